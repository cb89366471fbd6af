package com.bribevel.filetransfer.fragments;

import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bribevel.filetransfer.R;

import java.io.File;

/**
 * The Audio tab: the Video tab's list, open and delete, on Music/filetransfer, where
 * ConnectionListener stores received audio.
 */
public class Audio_MultiFilePicker_Fragment extends Video_MultiFilePicker_Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        ((TextView) view.findViewById(R.id.textview_title)).setText("Path: .../Music/filetransfer/");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            Directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "filetransfer");
            Directory.mkdirs();
        }
        return view;
    }

    @Override
    protected Uri mediaStoreUri() {
        return MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    }

    @Override
    protected String mediaStoreRelativePath() {
        return "Music/filetransfer/";
    }
}
