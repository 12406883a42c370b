// Stand-in for com.theartofdev.edmodo.cropper.CropImage (Android-Image-Cropper, not on Maven
// Central). activity()/activity(uri) build the request and start(activity) opens the stand-in
// CropImageActivity for result CROP_IMAGE_ACTIVITY_REQUEST_CODE (203). That activity lets the user
// pick an image when no uri was given, and returns a centre crop of it at the requested aspect
// ratio, scaled down to fit the requested size and up to the minimum size, as a JPEG file in the
// cache folder. There is no interactive crop window.
package com.theartofdev.edmodo.cropper;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import androidx.annotation.Nullable;
import java.io.File;
import java.io.InputStream;

public final class CropImage {

    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;
    public static final int CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 204;

    static final String EXTRA_SOURCE = "CROP_IMAGE_EXTRA_SOURCE";
    static final String EXTRA_ASPECT_X = "CROP_IMAGE_EXTRA_ASPECT_X";
    static final String EXTRA_ASPECT_Y = "CROP_IMAGE_EXTRA_ASPECT_Y";
    static final String EXTRA_MIN_WIDTH = "CROP_IMAGE_EXTRA_MIN_WIDTH";
    static final String EXTRA_MIN_HEIGHT = "CROP_IMAGE_EXTRA_MIN_HEIGHT";
    static final String EXTRA_REQ_WIDTH = "CROP_IMAGE_EXTRA_REQ_WIDTH";
    static final String EXTRA_REQ_HEIGHT = "CROP_IMAGE_EXTRA_REQ_HEIGHT";
    static final String EXTRA_ERROR = "CROP_IMAGE_EXTRA_ERROR";
    static final String EXTRA_ORIGINAL = "CROP_IMAGE_EXTRA_ORIGINAL_URI";

    private CropImage() {
    }

    /** The user picks the image in the crop activity. */
    public static ActivityBuilder activity() {
        return new ActivityBuilder(null);
    }

    public static ActivityBuilder activity(@Nullable Uri uri) {
        return new ActivityBuilder(uri);
    }

    /**
     * The image of a pick result: the picked content's uri, or, when the result has no data (a
     * camera capture), the file the camera was asked to write in the cache folder.
     */
    public static Uri getPickImageResultUri(Context context, @Nullable Intent data) {
        boolean camera = data == null || data.getData() == null
                || android.provider.MediaStore.ACTION_IMAGE_CAPTURE.equals(data.getAction());
        return camera ? getCaptureImageOutputUri(context) : data.getData();
    }

    /** Where a camera capture is written: pickImageResult.jpeg in the (external) cache folder. */
    public static Uri getCaptureImageOutputUri(Context context) {
        File folder = context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir();
        return Uri.fromFile(new File(folder, "pickImageResult.jpeg"));
    }

    /** True when the app must still be granted READ_EXTERNAL_STORAGE to read the uri. */
    public static boolean isReadExternalStoragePermissionsRequired(Context context, Uri uri) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return false;
        if (context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return in == null;
        } catch (Exception e) {
            return true;
        }
    }

    /** The result of the crop activity, or null when there is no result intent. */
    public static ActivityResult getActivityResult(@Nullable Intent data) {
        if (data == null) return null;
        return new ActivityResult(data.getData(), (Uri) data.getParcelableExtra(EXTRA_ORIGINAL),
                (Exception) data.getSerializableExtra(EXTRA_ERROR));
    }

    public static final class ActivityBuilder {
        private final Uri source;
        private int aspectX;
        private int aspectY;
        private int minWidth;
        private int minHeight;
        private int requestedWidth;
        private int requestedHeight;
        private CropImageView.Guidelines guidelines = CropImageView.Guidelines.ON_TOUCH;
        private boolean allowRotation = true;

        ActivityBuilder(@Nullable Uri source) {
            this.source = source;
        }

        /** Fixes the crop's width:height ratio; both must be positive. */
        public ActivityBuilder setAspectRatio(int aspectRatioX, int aspectRatioY) {
            if (aspectRatioX <= 0 || aspectRatioY <= 0) {
                throw new IllegalArgumentException("Aspect ratio values must be greater than 0");
            }
            aspectX = aspectRatioX;
            aspectY = aspectRatioY;
            return this;
        }

        /** The result is at least this big (a smaller crop is scaled up). */
        public ActivityBuilder setMinCropResultSize(int width, int height) {
            minWidth = width;
            minHeight = height;
            return this;
        }

        /** The result fits inside this size (a bigger crop is scaled down, keeping its ratio). */
        public ActivityBuilder setRequestedSize(int width, int height) {
            requestedWidth = width;
            requestedHeight = height;
            return this;
        }

        /** Guidelines are drawn on the interactive crop window, which this stand-in does not have. */
        public ActivityBuilder setGuidelines(CropImageView.Guidelines guidelines) {
            this.guidelines = guidelines;
            return this;
        }

        /** Rotation is a control of the interactive crop window, which this stand-in does not have. */
        public ActivityBuilder setAllowRotation(boolean allowRotation) {
            this.allowRotation = allowRotation;
            return this;
        }

        public Intent getIntent(Context context) {
            return new Intent(context, CropImageActivity.class)
                    .putExtra(EXTRA_SOURCE, source)
                    .putExtra(EXTRA_ASPECT_X, aspectX)
                    .putExtra(EXTRA_ASPECT_Y, aspectY)
                    .putExtra(EXTRA_MIN_WIDTH, minWidth)
                    .putExtra(EXTRA_MIN_HEIGHT, minHeight)
                    .putExtra(EXTRA_REQ_WIDTH, requestedWidth)
                    .putExtra(EXTRA_REQ_HEIGHT, requestedHeight);
        }

        public void start(Activity activity) {
            activity.startActivityForResult(getIntent(activity), CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }

    public static final class ActivityResult {
        private final Uri uri;
        private final Uri originalUri;
        private final Exception error;

        ActivityResult(@Nullable Uri uri, @Nullable Uri originalUri, @Nullable Exception error) {
            this.uri = uri;
            this.originalUri = originalUri;
            this.error = error;
        }

        /** The cropped image (a file in the cache folder); null when the crop failed. */
        public Uri getUri() {
            return uri;
        }

        public Uri getOriginalUri() {
            return originalUri;
        }

        public Exception getError() {
            return error;
        }

        public boolean isSuccessful() {
            return error == null;
        }
    }
}
