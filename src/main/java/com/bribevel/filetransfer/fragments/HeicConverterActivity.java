/*
 * Converts one HEIC image into a JPEG and publishes it to the shared image collection. The image
 * is chosen by index from the static list MultiImageFileSelectActivity.fileUrls, and onCreate
 * shows its name and the target name. The convert button starts HeifConverter, then a
 * CountDownTimer polls the app's external DCIM files directory for the output JPEG. When the file
 * appears, it is copied into a new MediaStore row under DCIM/images, the temporary copy is deleted
 * and the activity finishes. The caller gets RESULT_OK with the FILECONVERTEDNAME extra, or
 * RESULT_CANCELED when the user cancels or no JPEG appears within 4 s.
 */
package com.bribevel.filetransfer.fragments;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.bribevel.filetransfer.R;
import com.bribevel.filetransfer.mediaselection.MultiImageFileSelectActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

import linc.com.heifconverter.HeifConverter;

public class HeicConverterActivity extends AppCompatActivity {
    private ArrayList<File> files;
    private ProgressBar progressBar;
    private ImageButton btcancel;
    private ImageButton btconvert;
    private int position = 0;
    private TextView textView;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before anything else, so leaving with the back button, or any other exit before
        // conversion, reports cancelled to the caller.
        setResult(Activity.RESULT_CANCELED);
        setContentView(R.layout.heic_image_converter_activity);
        Intent intent = getIntent();
        files = MultiImageFileSelectActivity.fileUrls;
        // IMAGEPOSITION indexes the shared static list; it must be a valid index into fileUrls, or
        // the get() calls below throw.
        position = intent.getIntExtra("IMAGEPOSITION", 0);
        textView = findViewById(R.id.heic_tv_view);
        progressBar = findViewById(R.id.heic_progressbar);
        final String filename = files.get(position).getName();
        final String fullpath = files.get(position).getAbsolutePath();
        // The target base name is everything before the first dot, e.g. "IMG_01.edit.heic" becomes
        // "IMG_01" and the label shows "IMG_01.jpg".
        final String convertedname = getFileNamePart(filename);
        textView.setText(filename + "\nto\n"+convertedname+".jpg");

        btconvert = findViewById(R.id.heic_bt_convert);
        btconvert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                progressBar.setVisibility(View.VISIBLE);
                // Both buttons stay disabled while the timer runs, so neither cancel nor a second
                // conversion can start in the middle of a poll.
                enableButtons(false);
                convertHEICtoJPEG(fullpath, convertedname);
                Intent intent = new Intent();
                intent.putExtra("FILECONVERTEDNAME",convertedname);
                // The result is set to OK as soon as conversion starts; onFinish sets it back to
                // cancelled if no JPEG has appeared by the deadline.
                setResult(Activity.RESULT_OK,intent);
                final String jpegDirectory = getExternalFilesDir(Environment.DIRECTORY_DCIM).toString();
                // Polls about every 300 ms for 4000 ms; the first tick fires at once, so a file
                // that is already present is picked up on the first check.
                new CountDownTimer(4000, 300) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        File file = new File(jpegDirectory,convertedname+".jpg");
                        if (file.exists()){
                           // The temporary JPEG is deleted only when the MediaStore copy
                           // succeeded; on failure it is left in place, but the activity still
                           // reports completion and finishes.
                           if(saveAsImageFiles(file)){file.delete();}
                            progressBar.setVisibility(View.INVISIBLE);
                            Toast.makeText(getApplicationContext(), "File conversion is complete!",
                                    Toast.LENGTH_SHORT).show();
                            enableButtons(true);
                            // Cancelling stops the timer, so onFinish does not run afterwards and
                            // copy the same file a second time.
                            this.cancel();
                            finish();
                        }
                    }

                    @Override
                    public void onFinish() {
                        // This is a last check at the 4 s deadline. If the JPEG still does not
                        // exist, the activity closes as cancelled without publishing anything.
                        File file = new File(jpegDirectory,convertedname+".jpg");
                        if (file.exists()){
                            if(saveAsImageFiles(file)){file.delete();}
                        } else {
                            setResult(Activity.RESULT_CANCELED);
                        }enableButtons(true);
                        progressBar.setVisibility(View.INVISIBLE);
                        finish();
                    }
                }.start();
            }
        });

        btcancel = findViewById(R.id.heic_bt_cancel);
        btcancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });
    }

    private void enableButtons(boolean clickable){
        btcancel.setEnabled(clickable);
        btconvert.setEnabled(clickable);
    }

    /**
     * Copies the file into a new MediaStore image row. IS_PENDING is 1 while the bytes are written
     * and is cleared afterwards; a failed copy leaves it pending and returns false.
     */
    private boolean saveAsImageFiles(File file) {
        String fileName = file.getName();
        ContentValues values = new ContentValues();
        // This is the same folder that the image picker lists on newer Android versions.
        values.put(MediaStore.Images.Media.RELATIVE_PATH, "DCIM/images");
        values.put(MediaStore.Images.Media.TITLE, fileName);
        values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpg");
        // DATE_ADDED is in seconds and DATE_TAKEN in milliseconds, so a clock of 12345 ms stores
        // 12 in DATE_ADDED and 12345 in DATE_TAKEN.
        values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
        values.put(MediaStore.Images.Media.IS_PENDING, 1);
        //uri to current item in MediaStore
        Uri uriSavedMedia = getContentResolver()
                .insert(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
        try (ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(uriSavedMedia, "w");
             FileOutputStream fos = new FileOutputStream(pfd.getFileDescriptor());
             FileInputStream fis = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = fis.read(buffer)) > 0) fos.write(buffer, 0, len);
        } catch (Exception e) {e.printStackTrace();return false;}
        // Only IS_PENDING is sent in the update, so the other columns written at insert are left
        // as they are.
        values.clear();
        values.put(MediaStore.Images.Media.IS_PENDING, 0);
        try {getContentResolver().update(uriSavedMedia, values, null, null);
        } catch (NullPointerException e) {e.printStackTrace();return false;}
        return true;
    }

    /**
     * Configures the converter for JPEG at quality 85 under the given base name; the activity
     * learns of the result only by polling for the output file in the convert button's timer.
     */
    private void convertHEICtoJPEG(String fullpath, String filename) {
        HeifConverter
                .INSTANCE
                .useContext(this)
                .fromFile(fullpath)
                //choose output format
                .withOutputFormat(".jpg")
                //choose output quality
                .withOutputQuality(85)
                //optionally set a custom filename
                .saveFileWithName(filename)
                //save the output image to a file
                .saveResultImage(true)
                .convert();
    }

    /**
     * Cuts at the first dot; a name with no dot makes indexOf return -1, and substring then throws
     * StringIndexOutOfBoundsException.
     */
    private String getFileNamePart(String name) {
        //get name prefix
        return name.substring(0, name.indexOf('.'));
    }
    /**
     * Returns the last dot and everything after it, lower-cased, e.g. "Photo.HEIC" gives ".heic";
     * a name without a dot gives "".
     */
    private String getFileExtension(File file) {
        String name = file.getName();
        int lastIndexOf = name.lastIndexOf(".");
        if (lastIndexOf == -1) {return ""; // Empty extension
        }
        return name.substring(lastIndexOf).toLowerCase();
    }
}
