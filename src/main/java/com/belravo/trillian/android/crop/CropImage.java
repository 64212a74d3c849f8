/*
 * Shows a picked image under a round mask and returns the part inside the circle as a bitmap.
 * onCreate reads the output size, loads the source bitmap and cancels at once when there is none.
 * Otherwise it stacks the zoomable image, the circle overlay and a Cancel/OK row in one frame. OK
 * calls crop, which reads the circle from the overlay and maps it through the image view into
 * source pixels. It then cuts that rectangle and scales it to the output size. The fields are set
 * in onCreate and only read by crop, which the OK button, built after loading succeeds, triggers.
 */
package com.belravo.trillian.android.crop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.belravo.trillian.android.CircleCropOverlay;
import com.belravo.trillian.android.ZoomableImageView;

import java.io.InputStream;

/**
 * Crop screen started by the avatar pickers. Takes the image as the intent's data uri or as a
 * "data" Bitmap extra, lets the user pan and zoom it under a round mask, and returns the square
 * around the circle, scaled to "outputX" x "outputY", as the result's "data" extra.
 */
public class CropImage extends Activity {

    ZoomableImageView imageView;
    CircleCropOverlay overlay;
    Bitmap source;
    int outputX;
    int outputY;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // A missing extra gives 0, which crop reads as "keep the cut square's own size" for that
        // side.
        outputX = intent.getIntExtra("outputX", 0);
        outputY = intent.getIntExtra("outputY", 0);
        source = loadSource(intent);
        // A null source covers both a uri that could not be opened or decoded and an intent with
        // neither a uri nor a Bitmap extra.
        if (source == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF000000);
        imageView = new ZoomableImageView(this);
        root.addView(imageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        overlay = new CircleCropOverlay(this, null);
        root.addView(overlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        Button cancel = new Button(this);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        Button ok = new Button(this);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bitmap cropped = crop();
                if (cropped == null) {
                    setResult(RESULT_CANCELED);
                } else {
                    Intent result = new Intent();
                    result.putExtra("data", cropped);
                    setResult(RESULT_OK, result);
                }
                finish();
            }
        });
        // Width 0 with weight 1 on both buttons splits the row into two equal halves.
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        buttons.addView(ok, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        // FrameLayout draws children in the order they were added, so the buttons sit over the
        // overlay, which sits over the image.
        root.addView(buttons, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        setContentView(root);
        imageView.setCropMode(true);
        imageView.setImageBitmap(source);
    }

    /** The data uri wins over a "data" bitmap extra. */
    Bitmap loadSource(Intent intent) {
        Uri uri = intent.getData();
        if (uri != null) {
            InputStream in = null;
            try {
                in = getContentResolver().openInputStream(uri);
                // decodeStream gives null for data it cannot decode, and the catch gives null when
                // the uri cannot be opened; the finally still closes any stream that was opened.
                return BitmapFactory.decodeStream(in);
            } catch (Throwable t) {
                return null;
            } finally {
                try { if (in != null) in.close(); } catch (Throwable ignore) {}
            }
        }
        // Reached only without a uri; a uri that fails to decode returns null above without trying
        // this extra.
        Object data = intent.getParcelableExtra("data");
        return data instanceof Bitmap ? (Bitmap) data : null;
    }

    /**
     * The square around the overlay's circle, mapped into the source's pixels and scaled to the
     * requested output size (the square's own size when none was asked for).
     */
    Bitmap crop() {
        int radius = overlay.getCircleRadius();
        int cx = overlay.getCircleCenterX();
        int cy = overlay.getCircleCenterY();
        if (radius <= 0) {
            // With no usable circle, the largest centred circle in the view is used: a 1080x1920
            // view gives radius 540 centred at (540, 960).
            radius = Math.min(imageView.getWidth(), imageView.getHeight()) / 2;
            cx = imageView.getWidth() / 2;
            cy = imageView.getHeight() / 2;
        }
        Rect r = imageView.mapToImageRect(cx, cy, radius);
        if (r == null) {
            // Falling back to the whole source means the result need not be square.
            r = new Rect(0, 0, source.getWidth(), source.getHeight());
        }
        // The rectangle must lie within the source's bounds, since createBitmap rejects one that
        // reaches outside them.
        Bitmap square = Bitmap.createBitmap(source, r.left, r.top, r.width(), r.height());
        // With outputX 256, outputY 0 and a 400x400 square, w is 256 and h is 400, so the result
        // is stretched to 256x400.
        int w = outputX > 0 ? outputX : square.getWidth();
        int h = outputY > 0 ? outputY : square.getHeight();
        if (w == square.getWidth() && h == square.getHeight()) {
            // When no scaling is needed, the cut bitmap is returned as it is rather than copied
            // again.
            return square;
        }
        return Bitmap.createScaledBitmap(square, w, h, true);
    }
}
