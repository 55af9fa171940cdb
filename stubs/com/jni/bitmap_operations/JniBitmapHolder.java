package com.jni.bitmap_operations;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * Stand-in for the AndroidJniBitmapOperations library (a native library that no registry serves):
 * the same scale, crop and rotate operations, done in Java with Android's Bitmap.
 */
public class JniBitmapHolder {
    public enum ScaleMethod { NearestNeighbour, BilinearInterpolation }

    private Bitmap bitmap;

    /**
     * Keeps the given Bitmap, where the library copies its pixels to native memory.
     */
    public JniBitmapHolder(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void scaleBitmap(int newWidth, int newHeight, ScaleMethod method) {
        bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, method == ScaleMethod.BilinearInterpolation);
    }

    public void cropBitmap(int left, int top, int right, int bottom) {
        bitmap = Bitmap.createBitmap(bitmap, left, top, right - left, bottom - top);
    }

    public void rotateBitmapCw90() {
        rotate(90);
    }

    public void rotateBitmapCcw90() {
        rotate(270);
    }

    public void rotateBitmap180() {
        rotate(180);
    }

    private void rotate(int degrees) {
        Matrix m = new Matrix();
        m.postRotate(degrees);
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, false);
    }

    /**
     * Here this only drops the reference.
     */
    public Bitmap getBitmapAndFree() {
        Bitmap result = bitmap;
        bitmap = null;
        return result;
    }
}
