// Stand-in for Android-Image-Cropper's CropImageActivity: picks a picture and crops it automatically (centred window, no crop UI).
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A result comes back as soon as the picker returns, with no confirm step, whereas the library
 * waits for the user to press its crop button.
 */
public class CropImageActivity extends Activity {
    private static final int PICK_IMAGE_REQUEST = 1;
    private static final int RESULT_ERROR = 204;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CharSequence title = getIntent().getCharSequenceExtra(CropImage.EXTRA_CROP_BUTTON_TITLE);
        if (title != null) {
            // The crop button title becomes the window title here, since there is no crop menu;
            // the library puts it on that menu's button.
            setTitle(title);
        }
        if (savedInstanceState == null) {
            startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_IMAGE_REQUEST);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != PICK_IMAGE_REQUEST) {
            return;
        }
        if (resultCode != RESULT_OK) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        try {
            if (data == null || data.getData() == null) {
                throw new IOException("No picture was picked");
            }
            Uri output = cropToOutput(data.getData());
            setResult(RESULT_OK, resultIntent(new CropImage.ActivityResult(output, null)));
        } catch (Exception | OutOfMemoryError e) {
            Exception error = e instanceof Exception ? (Exception) e : new IOException("Picture too large", e);
            setResult(RESULT_ERROR, resultIntent(new CropImage.ActivityResult(null, error)));
        }
        finish();
    }

    private Uri cropToOutput(Uri source) throws IOException {
        Intent options = getIntent();
        Bitmap picture;
        InputStream in = getContentResolver().openInputStream(source);
        if (in == null) {
            throw new IOException("Cannot open " + source);
        }
        try {
            picture = BitmapFactory.decodeStream(in);
        } finally {
            in.close();
        }
        if (picture == null) {
            throw new IOException("Cannot decode picture " + source);
        }

        int width = picture.getWidth();
        int height = picture.getHeight();
        int windowWidth = width;
        int windowHeight = height;
        if (options.getBooleanExtra(CropImage.EXTRA_FIXED_ASPECT_RATIO, false)) {
            long ratioX = Math.max(1, options.getIntExtra(CropImage.EXTRA_ASPECT_RATIO_X, 1));
            long ratioY = Math.max(1, options.getIntExtra(CropImage.EXTRA_ASPECT_RATIO_Y, 1));
            if (width * ratioY > height * ratioX) {
                windowWidth = (int) Math.max(1, height * ratioX / ratioY);
            } else {
                windowHeight = (int) Math.max(1, width * ratioY / ratioX);
            }
        }
        float padding = options.getFloatExtra(CropImage.EXTRA_PADDING_RATIO, 0.1f);
        padding = Math.max(0f, Math.min(padding, 0.49f));
        // The window cannot be moved or resized, unlike in the library. For example, a 1000x600
        // picture at 1:1 with padding 0.1 gives a window of 600x600, padX and padY of 60, left
        // 260, top 60, and a 480x480 crop.
        int padX = Math.round(windowWidth * padding);
        int padY = Math.round(windowHeight * padding);
        int left = (width - windowWidth) / 2 + padX;
        int top = (height - windowHeight) / 2 + padY;
        int cropWidth = Math.max(1, windowWidth - 2 * padX);
        int cropHeight = Math.max(1, windowHeight - 2 * padY);

        Bitmap cropped = Bitmap.createBitmap(picture, left, top, cropWidth, cropHeight);

        Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
        String formatName = options.getStringExtra(CropImage.EXTRA_COMPRESS_FORMAT);
        if (formatName != null) {
            format = Bitmap.CompressFormat.valueOf(formatName);
        }
        Uri output = options.getParcelableExtra(CropImage.EXTRA_OUTPUT_URI);
        if (output == null) {
            String suffix = format == Bitmap.CompressFormat.PNG ? ".png"
                    : format == Bitmap.CompressFormat.JPEG ? ".jpg" : ".webp";
            output = Uri.fromFile(File.createTempFile("cropped", suffix, getCacheDir()));
        }
        OutputStream out = getContentResolver().openOutputStream(output);
        if (out == null) {
            throw new IOException("Cannot write to " + output);
        }
        try {
            if (!cropped.compress(format, 90, out)) {
                throw new IOException("Cannot compress picture");
            }
        } finally {
            out.close();
            if (cropped != picture) {
                cropped.recycle();
            }
            picture.recycle();
        }
        return output;
    }

    private static Intent resultIntent(CropImage.ActivityResult result) {
        return new Intent().putExtra(CropImage.EXTRA_RESULT, result);
    }
}
