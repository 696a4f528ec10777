// Stand-in for Android-Image-Cropper's CropImage: builds the Intent for CropImageActivity and reads its result back.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * ActivityResult holds only the output Uri and an error, without the original Uri, crop rectangle,
 * rotation or sample size that the library's result carries.
 */
public final class CropImage {
    static final String EXTRA_GUIDELINES = "cropper.guidelines";
    static final String EXTRA_FIXED_ASPECT_RATIO = "cropper.fixedAspectRatio";
    static final String EXTRA_ASPECT_RATIO_X = "cropper.aspectRatioX";
    static final String EXTRA_ASPECT_RATIO_Y = "cropper.aspectRatioY";
    static final String EXTRA_COMPRESS_FORMAT = "cropper.compressFormat";
    static final String EXTRA_OUTPUT_URI = "cropper.outputUri";
    static final String EXTRA_CROP_BUTTON_TITLE = "cropper.cropButtonTitle";
    static final String EXTRA_PADDING_RATIO = "cropper.initialCropWindowPaddingRatio";
    static final String EXTRA_RESULT = "cropper.result";

    private CropImage() {
    }

    public static ActivityBuilder activity() {
        return new ActivityBuilder();
    }

    public static ActivityResult getActivityResult(Intent data) {
        if (data == null) {
            return null;
        }
        data.setExtrasClassLoader(ActivityResult.class.getClassLoader());
        return data.getParcelableExtra(EXTRA_RESULT);
    }

    public static final class ActivityResult extends CropImageView.CropResult implements Parcelable {
        public static final Creator<ActivityResult> CREATOR = new Creator<ActivityResult>() {
            @Override
            public ActivityResult createFromParcel(Parcel in) {
                Uri uri = in.readParcelable(Uri.class.getClassLoader());
                Exception error = (Exception) in.readSerializable();
                return new ActivityResult(uri, error);
            }

            @Override
            public ActivityResult[] newArray(int size) {
                return new ActivityResult[size];
            }
        };

        ActivityResult(Uri uri, Exception error) {
            super(uri, error);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(getUri(), flags);
            dest.writeSerializable(getError());
        }

        @Override
        public int describeContents() {
            return 0;
        }
    }

    public static final class ActivityBuilder {
        private CropImageView.Guidelines guidelines = CropImageView.Guidelines.ON_TOUCH;
        private boolean fixAspectRatio;
        private int aspectRatioX = 1;
        private int aspectRatioY = 1;
        private Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
        private Uri outputUri;
        private CharSequence cropButtonTitle;
        private float paddingRatio = 0.1f;

        private ActivityBuilder() {
        }

        public ActivityBuilder setGuidelines(CropImageView.Guidelines guidelines) {
            this.guidelines = guidelines;
            return this;
        }

        public ActivityBuilder setAspectRatio(int x, int y) {
            if (x <= 0 || y <= 0) {
                throw new IllegalArgumentException("Aspect ratio values must be positive");
            }
            this.fixAspectRatio = true;
            this.aspectRatioX = x;
            this.aspectRatioY = y;
            return this;
        }

        public ActivityBuilder setOutputCompressFormat(Bitmap.CompressFormat format) {
            this.compressFormat = format;
            return this;
        }

        public ActivityBuilder setOutputUri(Uri uri) {
            this.outputUri = uri;
            return this;
        }

        public ActivityBuilder setCropMenuCropButtonTitle(CharSequence title) {
            this.cropButtonTitle = title;
            return this;
        }

        public ActivityBuilder setInitialCropWindowPaddingRatio(float ratio) {
            if (ratio < 0 || ratio >= 0.5f) {
                throw new IllegalArgumentException("Padding ratio must be in [0, 0.5)");
            }
            this.paddingRatio = ratio;
            return this;
        }

        public Intent getIntent(Context context) {
            Intent intent = new Intent(context, CropImageActivity.class);
            if (guidelines != null) {
                intent.putExtra(EXTRA_GUIDELINES, guidelines.name());
            }
            intent.putExtra(EXTRA_FIXED_ASPECT_RATIO, fixAspectRatio);
            intent.putExtra(EXTRA_ASPECT_RATIO_X, aspectRatioX);
            intent.putExtra(EXTRA_ASPECT_RATIO_Y, aspectRatioY);
            if (compressFormat != null) {
                intent.putExtra(EXTRA_COMPRESS_FORMAT, compressFormat.name());
            }
            if (outputUri != null) {
                intent.putExtra(EXTRA_OUTPUT_URI, outputUri);
            }
            if (cropButtonTitle != null) {
                intent.putExtra(EXTRA_CROP_BUTTON_TITLE, cropButtonTitle);
            }
            intent.putExtra(EXTRA_PADDING_RATIO, paddingRatio);
            return intent;
        }
    }
}
