/*
 * Lists the files of a shared transfer folder in a grid, opens a tapped file in an outside viewer,
 * and deletes multi-selected files through the MediaStore. Below Android Q the folder
 * DCIM/filetransfer is read straight from disk. From Q on, the list comes from a MediaStore query
 * by relative path, and two overridable methods supply the collection and the path. One Files list
 * is shared with the adapter, so each refresh clears and refills it in place and then notifies the
 * adapter. Refreshes run on every resume and on each local "new_file_received" broadcast that
 * arrives while the fragment is resumed.
 */
package com.bribevel.filetransfer.fragments;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bribevel.filetransfer.ListViewAdapter;
import com.bribevel.filetransfer.R;
import com.bribevel.filetransfer.utils.GetFileTypeByExtensionUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Video_MultiFilePicker_Fragment extends Fragment {
    public static final String EXTRA_FILE_PATH = "file_path";
    protected GridView list;
    protected ListViewAdapter listviewadapter;
    /**
     * Assigned only below Android Q, and refreshFilesList reads it only on that branch.
     */
    protected File Directory;
    /**
     * The adapter is built on this same list instance, so refreshFilesList must change it in
     * place; assigning a new list here would leave the adapter showing the old one.
     */
    protected ArrayList<File> Files;
    /**
     * Set only below Q, and only to an empty array, which makes ExtensionFilenameFilter accept
     * every file.
     */
    protected String[] acceptedFileExtensions;
    protected boolean ShowHiddenFiles = false;
    private View view;
    private String curDir;
    private boolean isaudiofoldershown = false;
    private TextView textView_empty;
    private TextView textViewPath;
    private ActionMode mActionMode = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.listview_main, container, false);

        // The flag is added to the host activity's window, so it stays in effect for the whole
        // window and not just this fragment.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            curDir = Environment.getExternalStoragePublicDirectory
                    (Environment.DIRECTORY_DCIM).toString() + "/filetransfer/";

            Directory = new File(curDir);
            if (!Directory.exists()) {
                // mkdir creates only the last folder level of curDir, and its boolean result is
                // not checked.
                Directory.mkdir();
            }
            acceptedFileExtensions = new String[]{};
        }
        Files = new ArrayList<>();
        list = view.findViewById(R.id.listview);

        // One column in portrait and two in landscape; onConfigurationChanged repeats this when
        // the activity handles a rotation itself.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            list.setNumColumns(2);
        } else {
            list.setNumColumns(1);
        }

        textView_empty = view.findViewById(R.id.textview_empty);
        textViewPath = view.findViewById(R.id.textview_title);
        // The label is fixed text and is not derived from curDir, so it reads the same on every
        // API level.
        textViewPath.setText("Path: " + ".../DCIM/Filetransfer/");


        listviewadapter = new ListViewAdapter(getActivity(),
                R.layout.list_item,
                Files);
        list.setAdapter(listviewadapter);
        // In this mode a long press starts the action mode set up by the listener below, and plain
        // taps still reach the click listener.
        list.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // User selected a file: open it in a matching viewer
                File Selected = (File) list.getItemAtPosition(position);
                listviewadapter.setitemSelectIndex(position);
                String fileName = Selected.getName();
                // getFileExtensions returns the suffix with its dot, e.g. "clip.mp4" gives ".mp4",
                // and that is the form passed to GetFileTypeByExtensionUtils.
                String extension = getFileExtensions(fileName);

                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // The authority is the package name plus ".provider"; FileProvider throws if no
                // provider is declared under that authority or if the file lies outside its
                // configured paths.
                Uri myuri = FileProvider.getUriForFile(
                        getActivity(),
                        getActivity().getPackageName() + ".provider",
                        Selected);

                // Video, image and audio files are opened as such; any other type falls back to
                // plain text.
                int filetype = GetFileTypeByExtensionUtils.getFileType(extension);

                switch (filetype) {
                    case GetFileTypeByExtensionUtils.TYPE_VIDEO:{
                        intent.setDataAndType(myuri, "video/*");
                        break;
                    }
                    case GetFileTypeByExtensionUtils.TYPE_IMAGE:{
                        intent.setDataAndType(myuri, "image/*");
                        break;
                    }
                    case GetFileTypeByExtensionUtils.TYPE_AUDIO:{
                        intent.setDataAndType(myuri, "audio/*");
                        break;
                    }
                    default:
                        intent.setDataAndType(myuri, "text/plain");
                        break;
                }

                // Queried once the uri and type are set, so only their viewers get read access.
                List<ResolveInfo> resolveinfolist = getActivity().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                for (ResolveInfo resolveInfo : resolveinfolist) {
                    String Packagename = resolveInfo.activityInfo.packageName;
                    getActivity().grantUriPermission(Packagename, myuri, Intent.FLAG_GRANT_READ_URI_PERMISSION);

                }
                // If no activity was resolved above, startActivity throws
                // ActivityNotFoundException, and this listener does not catch it.
                getActivity().startActivity(intent);
            }
        });


        list.setMultiChoiceModeListener(new GridView.MultiChoiceModeListener() {
            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.delete:
                        SparseBooleanArray selected = listviewadapter.getSelectedIds();
                        // SparseBooleanArray keys are ascending positions, so walking from the
                        // last entry down means each removal shifts only rows after it, and the
                        // lower positions still to be visited stay valid.
                        for (int i = (selected.size() - 1); i >= 0; i--) {
                            if (selected.valueAt(i)) {
                                File selecteditem = listviewadapter.getItem(selected.keyAt(i));
                                // remove Items from adapter
                                listviewadapter.remove(selecteditem);
                                // remove Items from files directory

                                deleteViaContentProvider(getActivity(), selecteditem.getAbsolutePath());
                                // Reloads Files from the folder or the MediaStore after each
                                // deletion, so the grid shows what is actually left rather than
                                // only the adapter removal.
                                refreshFilesList();
                            }
                        }
                        // Finishing the mode calls onDestroyActionMode, which clears the adapter
                        // selection and resets mActionMode.
                        mode.finish();
                        return true;

                    default:
                        return false;

                }
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                MenuInflater inflater=mode.getMenuInflater();
                inflater.inflate(R.menu.activity_main, menu);
                // Kept so clearSelection can end the mode from outside the listener; it is null
                // whenever no mode is active.
                mActionMode = mode;
                // Clears the single-tap highlight once multi-select begins.
                listviewadapter.setitemSelectIndex(-1);
                return true;
            }

            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returning false tells the framework the menu was not changed.
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                listviewadapter.removeSelection();
                mActionMode = null;

            }

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {

                // The title counts the GridView's own checked items, while the adapter keeps a
                // separate selection that onActionItemClicked reads for deletion.
                mode.setTitle(list.getCheckedItemCount() + " Selected");
                listviewadapter.toggleSelection(position);
            }
        });

        return view;
    }



    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        boolean isLandscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (isLandscape) {
            list.setNumColumns(2);
        } else {
            list.setNumColumns(1);
        }
    }


    /**
     * Clears and redraws the adapter selection, then ends the action mode if one is active; with
     * no active mode, mActionMode is null and only the adapter is reset.
     */
    public void clearSelection() {

        listviewadapter.removeSelection();
        listviewadapter.notifyDataSetChanged();
        if (null != mActionMode) {
            mActionMode.finish();

        }
    }

    /**
     * Resolves the path to a MediaStore row, inserting one if none exists, sets that row's media
     * type to image, and then deletes it. It returns true only when the delete removed at least
     * one row. A null URI returns false without touching the resolver, and any exception is
     * printed and also returns false.
     */
    public static boolean deleteViaContentProvider(Context context, String filePath) {
        Uri fileUri = getFileUri(context, filePath);
        if (fileUri == null)
            return false;
        try {
            ContentResolver contentResolver = context.getContentResolver();
            ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
            contentResolver.update(fileUri, contentValues, null, null);
            // The update's row count is ignored; only the delete's count decides the result.
            return (contentResolver.delete(fileUri, null, null) > 0);
        } catch (Throwable th) {
            th.printStackTrace();
            return false;
        }
    }
    /**
     * Looks up the external Files collection by exact _data path, ordered by _id. With no match,
     * it inserts a row holding just that path and returns the new URI, which may itself be null.
     * With a match, it builds the content URI from the first row's _id. Any exception returns
     * null, and the cursor is closed on every return path inside the query.
     */
    private static Uri getFileUri(Context context, String filePath) {
        try {
            ContentResolver contentResolver = context.getContentResolver();
            if (contentResolver == null)
                return null;
            Uri uri = MediaStore.Files.getContentUri("external");
            String[] projection = {"_id", "_data"};
            String selection = "_data = ? ";
            String[] selectionArgs = {filePath};
            Cursor cursor = contentResolver.query(uri, projection, selection, selectionArgs, "_id");
            if (cursor == null)
                return null;
            try {
                // A path with no row gets one inserted here, so deleteViaContentProvider still has
                // a URI to delete.
                if (cursor.getCount() <= 0) {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("_data", filePath);
                    Uri insertedUri = contentResolver.insert(MediaStore.Files.getContentUri("external"), contentValues);
                    cursor.close();
                    return insertedUri;
                }
                cursor.moveToFirst();
                String path = cursor.getString(cursor.getColumnIndex("_data"));
                // The first row's path is compared again; if it differs, the method falls through
                // and returns null.
                if (path.equals(filePath)) {
                    Uri itemUri = MediaStore.Files.getContentUri("external", cursor.getLong(cursor.getColumnIndex("_id")));
                    cursor.close();
                    return itemUri;
                }
            } catch (Throwable th) {
                cursor.close();
                return null;
            }
            cursor.close();
            return null;
        } catch (Throwable th) {
            return null;
        }
    }

    /**
     * Scans every character and overwrites the result at each dot, so it keeps the suffix from the
     * last dot: "a.tar.gz" gives ".gz", "notes" gives "", and ".hidden" gives ".hidden".
     */
    private String getFileExtensions(String filename) {
        String extension="";
        for(int i=0;i<filename.length();++i){
            if(filename.substring(i, i + 1).equals(".")){
                extension=filename.substring(i, filename.length());
            }
        }
        return extension;
    }

    @Override
    public void onPause() {
        // Paired with the registration in onResume, so broadcasts trigger refreshes only while the
        // fragment is resumed.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(localFileReceiver);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("new_file_received");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(localFileReceiver, intentFilter);
        // Also picks up files that arrived while paused, since the receiver was not registered
        // then.
        refreshFilesList();
    }

    protected void refreshFilesList() {
        Files.clear();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            FilenameFilter filter = new ExtensionFilenameFilter(acceptedFileExtensions);
            // listFiles returns null if the folder cannot be read, which the check below treats as
            // empty; directories pass the filter and are listed too.
            File[] filesarr = Directory.listFiles(filter);

            if (filesarr != null && filesarr.length > 0) {
                textView_empty.setVisibility(View.GONE);
                // Sorts newest first, because file2 is compared to file1: modification times 100
                // and 200 sort as 200, then 100.
                Arrays.sort(filesarr, (file1, file2) -> Long.compare(file2.lastModified(), file1.lastModified()));

                for (File file1 : filesarr) {
                    // Hidden entries are skipped unless ShowHiddenFiles is set.
                    if (!file1.isHidden() || ShowHiddenFiles) {
                        Files.add(file1);
                    }
                }
            } else {
                textView_empty.setVisibility(View.VISIBLE);
            }
        } else {
            //refresh by Mediastore
            File[] fileArr = getVideoFilesFromMediaStoreRelativePath(mediaStoreRelativePath());
            if (fileArr != null && fileArr.length > 0) {
                Arrays.sort(fileArr, (file1, file2) -> Long.compare(file2.lastModified(), file1.lastModified()));
                textView_empty.setVisibility(View.GONE);

                // Unlike the pre-Q branch, no hidden-file check is applied here.
                Collections.addAll(Files, fileArr);

            } else {
                textView_empty.setVisibility(View.VISIBLE);
            }
        }
        // Must run on both branches, including the empty case, because Files was cleared at the
        // top.
        listviewadapter.notifyDataSetChanged();
    }

    /**
     * The MediaStore collection and folder that this tab lists; the Audio tab overrides both.
     */
    protected Uri mediaStoreUri() {
        return MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    }

    protected String mediaStoreRelativePath() {
        // The query compares RELATIVE_PATH by exact equality, so the trailing slash is part of the
        // match.
        return "DCIM/filetransfer/";
    }

    /**
     * Registered for "new_file_received" only, so the action check in onReceive always passes for
     * broadcasts delivered through that filter.
     */
    private BroadcastReceiver localFileReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("new_file_received")) {
                refreshFilesList();
            }
        }
    };

    //my filetype filter
    private static class ExtensionFilenameFilter implements FilenameFilter {
        private String[] Extensions;

        public ExtensionFilenameFilter(String[] Extensions) {
            super();
            this.Extensions = Extensions;
        }

        /**
         * Accepts any directory, and accepts a file whose name ends with one of the listed
         * suffixes. With a null or empty list it accepts every file. Matching is case-sensitive:
         * ".mp4" does not match "CLIP.MP4".
         */
        public boolean accept(File dir, String name) {

            // check if it file is directory
            File file = new File(dir, name);
            if (file.isDirectory()) {
                //return directory
                return true;
            }

            if (Extensions != null && Extensions.length > 0) {
                for (int i = 0; i < Extensions.length; i++) {
                    if (name.endsWith(Extensions[i])) {
                        // return true if extension match
                        return true;
                    }
                }
                //return not found
                return false;
            }

            //no extension filter set, accept every file
            return true;
        }
    }

    /**
     * Queries mediaStoreUri() for rows whose RELATIVE_PATH equals the argument and turns each DATA
     * path into a File, in cursor order. It returns null when the query gives no cursor; otherwise
     * it returns an array sized to the row count, which is empty when nothing matches.
     */
    public  File[] getVideoFilesFromMediaStoreRelativePath(String relativePath) {
        Uri uri = mediaStoreUri();

        // The Video column constants are the shared MediaColumns names, so the same projection
        // works for whichever collection mediaStoreUri returns.
        String[] projection = new String[]{
                MediaStore.Video.VideoColumns.RELATIVE_PATH,
                MediaStore.Video.VideoColumns.DISPLAY_NAME,
                MediaStore.Video.VideoColumns.DATA,
        };
        String selection = MediaStore.Video.VideoColumns.RELATIVE_PATH + "=?";
        String[] selectionArgs = new String[]{relativePath};

        Cursor cursor = getActivity().getContentResolver().query(
                uri,
                projection,
                selection,
                selectionArgs,
                null
        );

        File fileArr[] = null;

        if (cursor != null) {
            fileArr = new File[cursor.getCount()];
            int i = 0;

            while (cursor.moveToNext()) {
                String filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DATA));
                File file = new File(filePath);
                fileArr[i] = file;
                i++;
            }
            cursor.close();
        }
        return fileArr;
    }
}
