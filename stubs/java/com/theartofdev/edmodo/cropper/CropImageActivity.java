// Stand-in for CropImageActivity of Android-Image-Cropper (com.theartofdev.edmodo:android-image-cropper), which no
// registry here serves: only what CropImage's request needs. Crops the image at the source uri to the requested
// aspect ratio around its centre, applies the requested flips, writes the result as a JPEG in the cache folder and
// shows it; the OK button returns its uri with RESULT_OK, back returns RESULT_CANCELED.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {

    // Larger images are decoded at a power-of-two fraction of their size, so that no side exceeds this.
    private static final int MAX_DECODE_SIZE = 2048;

    private Uri resultUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        CharSequence title = intent.getCharSequenceExtra(CropImage.EXTRA_TITLE);
        if (title != null) {
            setTitle(title);
        }

        Bitmap cropped;
        try {
            Uri source = intent.getParcelableExtra(CropImage.EXTRA_SOURCE_URI);
            // Unlike the library's CropImageActivity, where the user moves and resizes the crop
            // window over the image before confirming, this stub chooses the centred crop itself
            // as soon as the activity opens and shows only the result, so the user can only accept
            // it or go back.
            cropped = crop(decode(source),
                    intent.getIntExtra(CropImage.EXTRA_ASPECT_RATIO_X, 0),
                    intent.getIntExtra(CropImage.EXTRA_ASPECT_RATIO_Y, 0),
                    intent.getBooleanExtra(CropImage.EXTRA_FLIP_HORIZONTALLY, false),
                    intent.getBooleanExtra(CropImage.EXTRA_FLIP_VERTICALLY, false));
            resultUri = save(cropped);
        } catch (IOException e) {
            Log.e("CropImageActivity", "cropping failed", e);
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        CropImageView preview = new CropImageView(this);
        CropImageView.Guidelines guidelines = (CropImageView.Guidelines) intent.getSerializableExtra(CropImage.EXTRA_GUIDELINES);
        if (guidelines != null) {
            preview.setGuidelines(guidelines);
        }
        preview.setImageBitmap(cropped);
        layout.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        Button done = new Button(this);
        done.setText(android.R.string.ok);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent result = new Intent();
                result.putExtra(CropImage.EXTRA_RESULT_URI, resultUri);
                setResult(RESULT_OK, result);
                finish();
            }
        });
        layout.addView(done, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(layout);
    }

    private Bitmap decode(Uri source) throws IOException {
        if (source == null) {
            throw new IOException("no image uri");
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        InputStream in = getContentResolver().openInputStream(source);
        try {
            BitmapFactory.decodeStream(in, null, bounds);
        } finally {
            in.close();
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (bounds.outWidth / options.inSampleSize > MAX_DECODE_SIZE
                || bounds.outHeight / options.inSampleSize > MAX_DECODE_SIZE) {
            options.inSampleSize *= 2;
        }
        in = getContentResolver().openInputStream(source);
        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
        if (bitmap == null) {
            throw new IOException("cannot decode image " + source);
        }
        return bitmap;
    }

    /**
     * The largest centred part of the bitmap with the aspect ratio x:y (the whole bitmap when either is 0), flipped as asked.
     */
    private static Bitmap crop(Bitmap bitmap, int aspectX, int aspectY, boolean flipHorizontally, boolean flipVertically) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int cropWidth = width;
        int cropHeight = height;
        if (aspectX > 0 && aspectY > 0) {
            if ((long) width * aspectY > (long) height * aspectX) {
                cropWidth = Math.max(1, (int) ((long) height * aspectX / aspectY));
            } else {
                cropHeight = Math.max(1, (int) ((long) width * aspectY / aspectX));
            }
        }
        Matrix matrix = new Matrix();
        matrix.postScale(flipHorizontally ? -1 : 1, flipVertically ? -1 : 1);
        return Bitmap.createBitmap(bitmap, (width - cropWidth) / 2, (height - cropHeight) / 2,
                cropWidth, cropHeight, matrix, true);
    }

    private Uri save(Bitmap bitmap) throws IOException {
        File file = new File(getCacheDir(), "cropped-" + System.currentTimeMillis() + ".jpg");
        OutputStream out = new FileOutputStream(file);
        try {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                throw new IOException("cannot write " + file);
            }
        } finally {
            out.close();
        }
        return Uri.fromFile(file);
    }
}
