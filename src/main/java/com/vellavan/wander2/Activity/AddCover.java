/*
 * Lets the user replace their cover photo. onCreate starts a background task that fetches the
 * profile, downloads the current cover into cover.jpg in the files directory, and then shows it,
 * or a bundled default when there is none. A tap opens a chooser of gallery and camera, and the
 * chosen picture goes to the Crop library. handleCrop copies the crop into cover.jpg, reads its
 * EXIF orientation, decodes a downsampled bitmap, turns it upright and writes it back over
 * cover.jpg. It then shows the result at once and uploads it in the background. user and
 * photo_filename are shared by the UI thread and both AsyncTasks.
 */
package com.vellavan.wander2.Activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.jni.bitmap_operations.JniBitmapHolder;
import com.soundcloud.android.crop.Crop;
import com.vellavan.wander2.R;
import com.vellavan.wander2.data.StoreData;
import com.vellavan.wander2.model.fbUser;
import com.vellavan.wander2.server.Server;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The cover photo, beside AddPhoto: shown from "cover.jpg" in the app's files directory. A tap picks
 * a new picture (gallery or camera), which is cropped, shown, and uploaded in the background.
 */
public class AddCover extends Template {
    /**
     * Request code of the chooser, matched again in onActivityResult.
     */
    static int ACTIVITY_PICTURE_CHOOSE = 1;

    Server server;
    /**
     * Replaced from background threads by download_image and add_cover.
     */
    fbUser user;
    /**
     * Set in onCreate before any task starts; every read and write of the cover goes through this
     * name.
     */
    String photo_filename;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_cover);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.title_activity_add_cover);

        server = new Server(getApplicationContext());
        photo_filename = "cover.jpg";
        // Starting from the stored profile gives download_image a cover URL even when getMyProfile
        // returns null.
        user = StoreData.getMe(getApplicationContext());

        findViewById(R.id.cover).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showActivity(ACTIVITY_PICTURE_CHOOSE);
            }
        });
        // Loaded once here, not on every resume, so coming back from the chooser or the crop keeps
        // the picture being picked.
        download_image();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    void showActivity(int activityId) {
        if (activityId == ACTIVITY_PICTURE_CHOOSE) {
            // EXTRA_OUTPUT makes the camera write its full picture to cameraFile() instead of
            // returning it in the result.
            Intent captureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
            captureIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile()));
            Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
            photoPickerIntent.addCategory(Intent.CATEGORY_OPENABLE);
            photoPickerIntent.setType("image/*");
            Intent chooserIntent = Intent.createChooser(photoPickerIntent, "Image Chooser");
            // The camera capture is offered beside the gallery pickers inside one chooser.
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{captureIntent});
            startActivityForResult(chooserIntent, ACTIVITY_PICTURE_CHOOSE);
        }
    }

    /** Where the camera writes its picture; the same file AddPhoto uses. */
    File cameraFile() {
        File imageStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Wander");
        // The result of mkdirs is not checked; the returned File is the same path either way.
        if (!imageStorageDir.exists()) imageStorageDir.mkdirs();
        return new File(imageStorageDir, "IMG_CAMERA_TEMP.jpg");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ACTIVITY_PICTURE_CHOOSE && resultCode == RESULT_OK) {
            // A gallery pick returns its Uri; the camera returns no data and wrote to cameraFile().
            Uri chosenImageUri = data != null && data.getData() != null ? data.getData() : Uri.fromFile(cameraFile());
            // The crop always goes to one cache file, overwritten on each pick, and its result
            // arrives later under Crop.REQUEST_CROP.
            new Crop(chosenImageUri).output(Uri.fromFile(new File(getCacheDir(), "cropped"))).start(this);
        }
        // Checked on its own, since the crop result comes in a separate call; handleCrop then
        // checks resultCode itself.
        if (requestCode == Crop.REQUEST_CROP) {
            handleCrop(resultCode, data);
        }
    }

    private void handleCrop(int resultCode, Intent result) {
        if (resultCode == RESULT_OK) {
            Uri chosenImageUri = Crop.getOutput(result);
            try {
                // The crop is copied to a local file first because ExifInterface here takes a file
                // path, not a Uri.
                savePhotoContact(photo_filename, chosenImageUri);
                int orientation = new ExifInterface(new File(getFilesDir(), photo_filename).getAbsolutePath())
                        .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

                // decodeUri reads the crop again, downsampled. Only one of the three rotations
                // below can match; with no orientation tag the default NORMAL leaves the bitmap as
                // it is.
                JniBitmapHolder jni = new JniBitmapHolder(decodeUri(chosenImageUri));
                if (orientation == ExifInterface.ORIENTATION_ROTATE_270) jni.rotateBitmapCcw90();
                if (orientation == ExifInterface.ORIENTATION_ROTATE_90) jni.rotateBitmapCw90();
                if (orientation == ExifInterface.ORIENTATION_ROTATE_180) jni.rotateBitmap180();
                // getBitmapAndFree releases the native copy; the rotated JPEG overwrites the file
                // copied above.
                saveBitmap(jni.getBitmapAndFree(), photo_filename);

                // The new cover shows before the upload starts, so the screen updates without
                // waiting for the server.
                refresh_display();
                add_cover();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    void refresh_display() {
        // Null when the file is absent, for example after download_image deleted it and the user
        // has no cover URL.
        Bitmap bitmap = LoadBitmap(photo_filename);
        if (bitmap != null) {
            ((ImageView) findViewById(R.id.cover_image)).setImageBitmap(bitmap);
        } else {
            ((ImageView) findViewById(R.id.cover_image)).setImageResource(R.drawable.wandercover);
        }
    }

    void download_image() {
        new AsyncTask<String, Void, String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showLoading();
            }

            @Override
            protected String doInBackground(String... params) {
                File f = new File(getApplicationContext().getFilesDir(), photo_filename);
                // The old local copy goes first, so a user without a cover URL ends up with no
                // file and sees the default image.
                f.delete();
                fbUser u = server.getMyProfile();
                // A failed profile fetch keeps the user already held rather than clearing it.
                if (u != null) user = u;
                if (user != null && user.getCover_url() != null) {
                    server.download(user.getCover_url().getURL(), f);
                }
                return null;
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                hideLoading();
                // onPostExecute runs on the UI thread, so it can touch the ImageView.
                refresh_display();
            }
        }.execute(null, null, null);
    }

    void add_cover() {
        new AsyncTask<String, Void, String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showLoading();
            }

            @Override
            protected String doInBackground(String... params) {
                // Uploads the file under photo_filename, then refetches the profile so user holds
                // the cover URL the server now reports.
                server.addCover(photo_filename);
                user = server.getMyProfile();
                return null;
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                hideLoading();
            }
        }.execute(null, null, null);
    }

    /**
     * Copies the content at uri into filename in the files directory. Returns false if opening or
     * copying fails.
     */
    public boolean savePhotoContact(String filename, Uri uri) {
        boolean result = false;
        InputStream input = null;
        BufferedOutputStream output = null;
        try {
            // A failed open throws FileNotFoundException, an IOException, so the method returns
            // false.
            input = new BufferedInputStream(getContentResolver().openInputStream(uri));
            output = new BufferedOutputStream(new FileOutputStream(new File(getFilesDir(), filename)));
            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at end of stream; each pass writes only the bytes actually read into
            // the 1 KB buffer.
            while ((length = input.read(buffer)) != -1) {
                output.write(buffer, 0, length);
            }
            // Set only after the whole stream is copied, so any exception while reading or writing
            // leaves it false.
            result = true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                // Both streams are closed here whether or not the copy succeeded; an error while
                // closing is ignored.
                if (input != null) input.close();
                if (output != null) output.close();
            } catch (IOException e) {
            }
        }
        return result;
    }

    /** JPEG at quality 80, replacing the file. */
    boolean saveBitmap(Bitmap bitmap, String filename) {
        try {
            FileOutputStream out = new FileOutputStream(new File(getFilesDir(), filename));
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            out.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /** Null when the file is missing or is not an image. */
    Bitmap LoadBitmap(String filename) {
        try {
            File imgFile = new File(getFilesDir(), filename);
            if (imgFile.exists()) {
                // decodeStream returns null for content that is not an image.
                return BitmapFactory.decodeStream(new FileInputStream(imgFile));
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /** Decoded at a power-of-2 sample size that keeps both sides at least 640, as AddPhoto does. */
    private Bitmap decodeUri(Uri selectedImage) throws FileNotFoundException {
        BitmapFactory.Options o = new BitmapFactory.Options();
        // First pass reads only the size, without allocating pixels.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(getContentResolver().openInputStream(selectedImage), null, o);
        int width_tmp = o.outWidth, height_tmp = o.outHeight, scale = 1;
        // Halves while both halves would stay at least 640; e.g. 3000x2000 becomes 1500x1000
        // (scale 2), then stops because 500 < 640. If the bounds could not be read, the sizes are
        // -1 and scale stays 1.
        while (width_tmp / 2 >= 640 && height_tmp / 2 >= 640) {
            width_tmp /= 2;
            height_tmp /= 2;
            scale *= 2;
        }
        BitmapFactory.Options o2 = new BitmapFactory.Options();
        o2.inSampleSize = scale;
        // A new stream is opened because the first was used up by the bounds pass.
        return BitmapFactory.decodeStream(getContentResolver().openInputStream(selectedImage), null, o2);
    }
}
