// Stand-in for CropImage of Android-Image-Cropper (com.theartofdev.edmodo:android-image-cropper), which no registry
// here serves: only the members this app calls. Builds the request that opens CropImageActivity and reads the
// cropped image's uri from its result.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;

public final class CropImage {

    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;

    static final String EXTRA_SOURCE_URI = "com.theartofdev.edmodo.cropper.SOURCE_URI";
    static final String EXTRA_GUIDELINES = "com.theartofdev.edmodo.cropper.GUIDELINES";
    static final String EXTRA_FLIP_HORIZONTALLY = "com.theartofdev.edmodo.cropper.FLIP_HORIZONTALLY";
    static final String EXTRA_FLIP_VERTICALLY = "com.theartofdev.edmodo.cropper.FLIP_VERTICALLY";
    static final String EXTRA_TITLE = "com.theartofdev.edmodo.cropper.TITLE";
    static final String EXTRA_ASPECT_RATIO_X = "com.theartofdev.edmodo.cropper.ASPECT_RATIO_X";
    static final String EXTRA_ASPECT_RATIO_Y = "com.theartofdev.edmodo.cropper.ASPECT_RATIO_Y";
    static final String EXTRA_RESULT_URI = "com.theartofdev.edmodo.cropper.RESULT_URI";

    private CropImage() {
    }

    public static ActivityBuilder activity(Uri uri) {
        return new ActivityBuilder(uri);
    }

    /**
     * The result CropImageActivity returned, or null when there is no result intent.
     */
    public static ActivityResult getActivityResult(Intent data) {
        if (data == null) {
            return null;
        }
        // Only the uri is carried, while the library's result also gives an error, isSuccessful
        // and the crop details. Here any non-null intent gives an ActivityResult, even one without
        // the uri extra, and its getUri is then null.
        Uri uri = data.getParcelableExtra(EXTRA_RESULT_URI);
        return new ActivityResult(uri);
    }

    public static final class ActivityBuilder {
        private final Uri source;
        private CropImageView.Guidelines guidelines = CropImageView.Guidelines.ON_TOUCH;
        private boolean flipHorizontally;
        private boolean flipVertically;
        private CharSequence activityTitle;
        // 0 means any aspect ratio: the whole image is kept.
        private int aspectRatioX;
        private int aspectRatioY;

        private ActivityBuilder(Uri source) {
            this.source = source;
        }

        public ActivityBuilder setGuidelines(CropImageView.Guidelines guidelines) {
            this.guidelines = guidelines;
            return this;
        }

        public ActivityBuilder setFlipHorizontally(boolean flipHorizontally) {
            this.flipHorizontally = flipHorizontally;
            return this;
        }

        public ActivityBuilder setFlipVertically(boolean flipVertically) {
            this.flipVertically = flipVertically;
            return this;
        }

        public ActivityBuilder setActivityTitle(CharSequence activityTitle) {
            this.activityTitle = activityTitle;
            return this;
        }

        /**
         * Unlike the library, which also fixes the ratio and rejects values of 0 or less when the
         * intent is built, this stub stores any pair as given, and a 0 reaches the activity as
         * "any ratio".
         */
        public ActivityBuilder setAspectRatio(int aspectRatioX, int aspectRatioY) {
            this.aspectRatioX = aspectRatioX;
            this.aspectRatioY = aspectRatioY;
            return this;
        }

        public void start(Activity activity) {
            activity.startActivityForResult(getIntent(activity), CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }

        public void start(Context context, Fragment fragment) {
            fragment.startActivityForResult(getIntent(context), CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }

        private Intent getIntent(Context context) {
            Intent intent = new Intent(context, CropImageActivity.class);
            intent.putExtra(EXTRA_SOURCE_URI, source);
            intent.putExtra(EXTRA_GUIDELINES, guidelines);
            intent.putExtra(EXTRA_FLIP_HORIZONTALLY, flipHorizontally);
            intent.putExtra(EXTRA_FLIP_VERTICALLY, flipVertically);
            intent.putExtra(EXTRA_TITLE, activityTitle);
            intent.putExtra(EXTRA_ASPECT_RATIO_X, aspectRatioX);
            intent.putExtra(EXTRA_ASPECT_RATIO_Y, aspectRatioY);
            return intent;
        }
    }

    public static final class ActivityResult {
        private final Uri uri;

        ActivityResult(Uri uri) {
            this.uri = uri;
        }

        public Uri getUri() {
            return uri;
        }
    }
}
