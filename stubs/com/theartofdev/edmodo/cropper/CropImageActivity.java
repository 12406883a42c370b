// Stand-in for com.theartofdev.edmodo.cropper.CropImageActivity (Android-Image-Cropper, not on
// Maven Central), started by CropImage.ActivityBuilder.start(). Without a source uri it first asks
// the system for an image (ACTION_GET_CONTENT). It then crops the largest centred area with the
// requested aspect ratio, scales it down to fit the requested size and up to the minimum size,
// writes it as a JPEG in the cache folder and returns RESULT_OK with that file's uri as the data.
// A failure returns CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE with the exception; no pick, RESULT_CANCELED.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {

    private static final int PICK_IMAGE_REQUEST_CODE = 200;
    /** A result without a requested size is kept at most this big (unless the minimum is bigger). */
    private static final int MAX_SIDE = 2048;
    private static final String STATE_STARTED = "started";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        root.addView(new ProgressBar(this), new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(root);
        if (savedInstanceState != null && savedInstanceState.getBoolean(STATE_STARTED)) return;

        // Only null counts as no source here. The library's activity also treats Uri.EMPTY as no
        // source and opens the picker for it.
        Uri source = getIntent().getParcelableExtra(CropImage.EXTRA_SOURCE);
        if (source != null) {
            cropInBackground(source);
            return;
        }
        // The chooser lists only ACTION_GET_CONTENT sources. Unlike the library's pick step, it
        // offers no camera apps to capture a photo.
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
        try {
            startActivityForResult(Intent.createChooser(pick, null), PICK_IMAGE_REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            finishWithError(null, e);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_STARTED, true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != PICK_IMAGE_REQUEST_CODE) return;
        if (resultCode == RESULT_OK && data != null && data.getData() != null) {
            cropInBackground(data.getData());
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    private void cropInBackground(final Uri source) {
        final Intent request = getIntent();
        new Thread(() -> {
            try {
                final Uri cropped = crop(source, request);
                runOnUiThread(() -> {
                    // The result is the intent's data plus extras that only this stub's
                    // CropImage.getActivityResult reads, not the library's parcelable result
                    // extra.
                    setResult(RESULT_OK, new Intent().setData(cropped).putExtra(CropImage.EXTRA_ORIGINAL, source));
                    finish();
                });
            } catch (Exception e) {
                runOnUiThread(() -> finishWithError(source, e));
            }
        }, "crop-image").start();
    }

    private void finishWithError(Uri source, Exception error) {
        setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE,
                new Intent().putExtra(CropImage.EXTRA_ORIGINAL, source).putExtra(CropImage.EXTRA_ERROR, error));
        finish();
    }

    /**
     * The user never sees or moves a crop window. The area is always the centred one computed
     * here, whereas the library's activity shows an interactive crop view.
     */
    private Uri crop(Uri source, Intent request) throws IOException {
        ContentResolver resolver = getContentResolver();
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream in = open(resolver, source)) {
            BitmapFactory.decodeStream(in, null, bounds);
        }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw new IOException("Not an image: " + source);
        int rotation = rotationOf(resolver, source);
        boolean sideways = rotation == 90 || rotation == 270;
        int width = sideways ? bounds.outHeight : bounds.outWidth;
        int height = sideways ? bounds.outWidth : bounds.outHeight;

        // The largest centred area with the aspect ratio, in the upright full-size image.
        int aspectX = request.getIntExtra(CropImage.EXTRA_ASPECT_X, 0);
        int aspectY = request.getIntExtra(CropImage.EXTRA_ASPECT_Y, 0);
        int cropWidth = width;
        int cropHeight = height;
        if (aspectX > 0 && aspectY > 0) {
            if ((long) width * aspectY > (long) height * aspectX) {
                cropWidth = Math.max(1, (int) ((long) height * aspectX / aspectY));
            } else {
                cropHeight = Math.max(1, (int) ((long) width * aspectY / aspectX));
            }
        }

        // The size of the result.
        int minWidth = request.getIntExtra(CropImage.EXTRA_MIN_WIDTH, 0);
        int minHeight = request.getIntExtra(CropImage.EXTRA_MIN_HEIGHT, 0);
        int maxWidth = request.getIntExtra(CropImage.EXTRA_REQ_WIDTH, 0);
        int maxHeight = request.getIntExtra(CropImage.EXTRA_REQ_HEIGHT, 0);
        if (maxWidth <= 0 || maxHeight <= 0) {
            maxWidth = Math.max(MAX_SIDE, minWidth);
            maxHeight = Math.max(MAX_SIDE, minHeight);
        }
        double scale = 1;
        if (cropWidth > maxWidth || cropHeight > maxHeight) {
            scale = Math.min((double) maxWidth / cropWidth, (double) maxHeight / cropHeight);
        }
        if (cropWidth * scale < minWidth || cropHeight * scale < minHeight) {
            scale = Math.max((double) minWidth / cropWidth, (double) minHeight / cropHeight);
        }
        int outWidth = Math.max(1, (int) Math.round(cropWidth * scale));
        int outHeight = Math.max(1, (int) Math.round(cropHeight * scale));

        // Decode only as many pixels as the result needs.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (cropWidth / (options.inSampleSize * 2) >= outWidth && cropHeight / (options.inSampleSize * 2) >= outHeight) {
            options.inSampleSize *= 2;
        }
        Bitmap decoded;
        try (InputStream in = open(resolver, source)) {
            decoded = BitmapFactory.decodeStream(in, null, options);
        }
        if (decoded == null) throw new IOException("Cannot decode " + source);
        if (rotation != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            Bitmap upright = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true);
            if (upright != decoded) decoded.recycle();
            decoded = upright;
        }

        double factor = (double) decoded.getWidth() / width;
        int w = Math.max(1, Math.min(decoded.getWidth(), (int) Math.round(cropWidth * factor)));
        int h = Math.max(1, Math.min(decoded.getHeight(), (int) Math.round(cropHeight * factor)));
        Bitmap cropped = Bitmap.createBitmap(decoded, (decoded.getWidth() - w) / 2, (decoded.getHeight() - h) / 2, w, h);
        Bitmap result = Bitmap.createScaledBitmap(cropped, outWidth, outHeight, true);

        File file = new File(getCacheDir(), "cropped-" + System.currentTimeMillis() + ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            if (!result.compress(Bitmap.CompressFormat.JPEG, 90, out)) throw new IOException("Cannot write " + file);
        }
        return Uri.fromFile(file);
    }

    private static InputStream open(ContentResolver resolver, Uri uri) throws IOException {
        InputStream in = resolver.openInputStream(uri);
        if (in == null) throw new IOException("Cannot open " + uri);
        return in;
    }

    /** Degrees the image must be turned to stand upright, from its EXIF orientation. */
    private static int rotationOf(ContentResolver resolver, Uri uri) {
        try {
            ExifInterface exif;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                try (InputStream in = open(resolver, uri)) {
                    exif = new ExifInterface(in);
                }
            } else if ("file".equals(uri.getScheme()) && uri.getPath() != null) {
                exif = new ExifInterface(uri.getPath());
            } else {
                return 0;
            }
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException | RuntimeException e) {
            return 0;
        }
    }
}
