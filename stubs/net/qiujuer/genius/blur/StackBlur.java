package net.qiujuer.genius.blur;

import android.graphics.Bitmap;

/**
 * Stand-in for Genius' StackBlur (its native build is not served by any registry reached here):
 * a box blur of the given radius, three passes each way, in Java, which approximates a Gaussian.
 */
public class StackBlur {

    public static Bitmap blurNatively(Bitmap original, int radius, boolean canReuseInBitmap) {
        Bitmap bitmap = canReuseInBitmap && original.isMutable() ? original : original.copy(Bitmap.Config.ARGB_8888, true);
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int r = Math.max(1, Math.min(radius, Math.max(w, h)) / 3);
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int pass = 0; pass < 3; pass++) {
            blur(pixels, w, h, r, 1, w);
            blur(pixels, h, w, r, w, 1);
        }
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /** Box blur along lines of length n (step between pixels), for count lines (stride between lines). */
    private static void blur(int[] px, int n, int count, int r, int step, int stride) {
        int[] line = new int[n];
        for (int l = 0; l < count; l++) {
            int base = l * stride;
            for (int i = 0; i < n; i++) line[i] = px[base + i * step];
            for (int i = 0; i < n; i++) {
                int a = 0, red = 0, g = 0, b = 0, k = 0;
                for (int j = Math.max(0, i - r); j <= Math.min(n - 1, i + r); j++, k++) {
                    int c = line[j];
                    a += c >>> 24; red += (c >> 16) & 0xff; g += (c >> 8) & 0xff; b += c & 0xff;
                }
                px[base + i * step] = (a / k) << 24 | (red / k) << 16 | (g / k) << 8 | (b / k);
            }
        }
    }
}
