/*
 * Shows a full-screen, swipeable pager of images, starting at the position given by the
 * "IMAGEPOSITION" extra, which defaults to 0. The images come straight from the static Files list
 * of Images_MultiFilePicker_Fragment, not from the intent.
 */
package com.bribevel.filetransfer.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.bribevel.filetransfer.R;

import java.io.File;
import java.util.ArrayList;

public class FullImageViewActivity extends AppCompatActivity
{
    private ArrayList<File> files;
    private FullScreenImageAdapter adapter;
    private int count = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.full_image_view);

        Intent i = getIntent();

        // The adapter keeps this same list object, so what it shows depends on that list's
        // contents when pages are built.
        files = Images_MultiFilePicker_Fragment.Files;
        count = i.getIntExtra("IMAGEPOSITION", 0);
        ViewPager viewPager = findViewById(R.id.fullimg_viewpager);
        adapter = new FullScreenImageAdapter(this, files);

        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(count, true);
    }
}
