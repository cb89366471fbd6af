/*
 * Shows one image at a time from a list of files passed in the intent, starting at the
 * IMAGEPOSITION index, and moves through the list with horizontal swipes. Glide loads each file by
 * its absolute path into the single ImageView. The index in count is the only state the swipe
 * callbacks change. The class also has EXIF-based rotation helpers that turn a decoded bitmap
 * upright, using the orientation stored in the file.
 */
package com.bribevel.filetransfer.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bribevel.filetransfer.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class ImageSwiperActivity extends AppCompatActivity {
    private ArrayList<File> files;
    private int count = 0;
    private ImageView imageView;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.swipe_image_view);

        Intent intent = getIntent();
        // The list arrives as a serialized ArrayList of File under FILELIST; the cast is
        // unchecked, so the sender must put exactly that type.
        files = (ArrayList<File>) intent.getSerializableExtra("FILELIST");
        count = intent.getIntExtra("IMAGEPOSITION", 0);
        imageView = findViewById(R.id.image_swipe_view);
        String path = files.get(count).getAbsolutePath();
        // Using the application context ties the load to the app's lifetime rather than to this
        // activity's.
        Glide.with(getApplicationContext()).load(path).into(imageView);
        // A left swipe shows the next file of the list, a right swipe the previous one.
        imageView.setOnTouchListener(new OnSwipeTouchListener(this) {
            @Override
            public void onSwipeLeft() {
                // Keeps the index in bounds: with 5 files and count at 4, a further left swipe
                // does nothing.
                if (count < files.size() - 1) {
                    count++;
                    Glide.with(getApplicationContext()).load(files.get(count).getAbsolutePath()).into(imageView);
                }
            }

            @Override
            public void onSwipeRight() {
                // Stops at the first file, so a right swipe at index 0 leaves the image unchanged.
                if (count > 0) {
                    count--;
                    Glide.with(getApplicationContext()).load(files.get(count).getAbsolutePath()).into(imageView);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Reads the EXIF orientation tag and rotates by 0, 90, 180 or 270 degrees to match it; other
     * tag values leave the bitmap as it is, and an IOException returns it unrotated.
     */
    private Bitmap setBitmapOrientation(Bitmap bitmap, String filePath) {
        try {
            ExifInterface ei = new ExifInterface(filePath);
            String orientAttribute = ei.getAttribute(ExifInterface.TAG_ORIENTATION);
            if (Integer.parseInt(orientAttribute) > 0) {
                switch (Integer.parseInt(orientAttribute)) {
                    case ExifInterface.ORIENTATION_NORMAL:
                        bitmap = rotate(bitmap, 0);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        bitmap = rotate(bitmap, 180);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        bitmap = rotate(bitmap, 90);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        bitmap = rotate(bitmap, 270);
                        break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    public Bitmap rotate(Bitmap bitmap, int rotation) {
        if (bitmap == null)
            return null;
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        Matrix mtx = new Matrix();
        mtx.setRotate(rotation);
        // With filter set to true, pixels are smoothed; at 90 or 270 degrees width and height
        // swap, e.g. 400x300 becomes 300x400.
        return Bitmap.createBitmap(bitmap, 0, 0, w, h, mtx, true);
    }
}
