/*
 * Lists the files in the Download/filetransfer folder in a one- or two-column grid, opens a tapped
 * file in another app through a content uri, and deletes a multi-selected set through MediaStore.
 * The list Files is shared with the adapter and rebuilt, newest first, by refreshFilesList on
 * every resume and on every local "new_file_received" broadcast. Below Android 11 the folder is
 * read directly through Directory and an extension filter. From Android 11 on, MediaStore rows
 * whose relative path is that folder are queried instead. A delete removes the item from the
 * adapter, deletes its MediaStore row through getFileUri, then refreshes the list.
 */
package com.bribevel.filetransfer.fragments;

import android.annotation.SuppressLint;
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

import androidx.annotation.NonNull;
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
import java.util.Objects;

public class Doc_MultiFilePicker_Fragment extends Fragment                          // class Doc_MultiFilePicker_Fragment extends Fragment
{
    public static final String EXTRA_FILE_PATH = "file_path";
    /**
     * Set only below Android 11, in onCreateView, and read only in the matching branch of
     * refreshFilesList.
     */
    protected File Directory;
    /**
     * Handed to the adapter in onCreateView and cleared and refilled in place by refreshFilesList,
     * so the adapter only needs notifyDataSetChanged to show the new contents.
     */
    protected ArrayList<File> Files;
    protected ListViewAdapter listviewadapter;
    /**
     * Empty below Android 11, which makes ExtensionFilenameFilter accept every name, and never
     * assigned from Android 11 on, where the MediaStore branch does not read it.
     */
    protected String[] acceptedFileExtensions;
    protected GridView list;
    protected boolean ShowHiddenFiles = false;
    private View view;
    private TextView textView_empty;
    private TextView textViewPath;
    private String curDir;
    private boolean isaudiofoldershown = false;
    /**
     * Non-null only between onCreateActionMode and onDestroyActionMode, so clearSelection can tell
     * whether a selection mode is open and needs finishing.
     */
    private ActionMode mActionMode = null;


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate( R.layout.listview_main, container, false );

        // The flag is added to the whole activity window, not only to this fragment's view.
        Objects.requireNonNull(getActivity()).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The directory path is built only on older releases, because from Android 11 on the list
        // comes from MediaStore and no File for the folder is kept.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            curDir = Environment
                    .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                    .toString() + "/filetransfer/";

            Directory = new File(curDir);
            if (!Directory.exists()) {
                // mkdir creates only the last folder, so if Download itself is missing the call
                // fails and the later listFiles returns null, which shows the empty view.
                Directory.mkdir();
            }

            acceptedFileExtensions = new String[]{};
        }

        Files = new ArrayList<File>();

        list = view.findViewById(R.id.listview);
        // The column count here must match the one set in onConfigurationChanged: 2 in landscape
        // and 1 otherwise.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            list.setNumColumns(2);
        }
        else
        {
            list.setNumColumns(1);
        }
        textView_empty = view.findViewById(R.id.textview_empty);

        textViewPath = view.findViewById(R.id.textview_title);
        textViewPath.setText("Path: .../Download/filetransfer/");

        // Listview Adapter
        listviewadapter = new ListViewAdapter(getActivity(), R.layout.list_item, Files);
        list.setAdapter(listviewadapter);
        // With the modal multi-choice mode, a long press starts an ActionMode and checked-state
        // changes go to the listener set below, while plain taps still reach the item click
        // listener.
        list.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);

        // When clicked, open the file in an external viewer
        list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @SuppressLint("ResourceType")
            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id)
            {
                File itemClick = (File)list.getItemAtPosition(position);
                listviewadapter.setitemSelectIndex(position);
                String file = itemClick.getName();
                // The extension keeps its leading dot, e.g. "clip.mp4" gives ".mp4", and a name
                // without a dot gives "".
                String extension = getFileExtensions(file);

                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                // The authority is the package name plus ".provider", e.g. package "a.b" gives
                // "a.b.provider", and it has to match a FileProvider declared for the app, or this
                // call throws.
                Uri uri = FileProvider.getUriForFile(
                        Objects.requireNonNull(getActivity()),
                        getActivity().getPackageName() + ".provider",
                        itemClick    //File
                );

                switch( GetFileTypeByExtensionUtils.getFileType(extension) )
                {
                    case GetFileTypeByExtensionUtils.TYPE_VIDEO:
                        intent.setDataAndType(uri ,"video/*");
                        break;
                    case GetFileTypeByExtensionUtils.TYPE_IMAGE:
                        intent.setDataAndType(uri, "image/*");
                        break;
                    case GetFileTypeByExtensionUtils.TYPE_AUDIO:
                        intent.setDataAndType(uri, "audio/*");
                        break;
                    default:
                        intent.setDataAndType(uri, "text/*");
                }

                // The query runs after setDataAndType, so it matches only the viewers of this uri
                // and type. Each package it returns gets read access to the uri.
                List<ResolveInfo> resInfoList = getActivity().getPackageManager()
                        .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

                for ( ResolveInfo resolveInfo : resInfoList )
                {
                    String packageName = resolveInfo.activityInfo.packageName;

                    getActivity().grantUriPermission(
                            packageName,
                            uri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION
                    );
                }

                getActivity().startActivity(intent);
            }
        });

        list.setMultiChoiceModeListener(new GridView.MultiChoiceModeListener()
        {
            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked)
            {
                // The title counts the grid's checked items, e.g. three checked gives "3
                // Selected", while the adapter keeps its own toggled set for the delete step.
                int checkedcount = list.getCheckedItemCount();
                mode.setTitle(checkedcount + " Selected");
                listviewadapter.toggleSelection(position);
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item)
            {
                if (item.getItemId() == R.id.delete)
                {
                    SparseBooleanArray selected = listviewadapter.getSelectedIds();

                    // Keys are visited from the highest position down, so a removal can shift only
                    // the entries after the current one, which have already been handled.
                    for (int i = (selected.size() - 1); i >= 0; i--)
                    {
                        if (selected.valueAt(i))
                        {
                            File selecteditem = listviewadapter.getItem(selected.keyAt(i));
                            listviewadapter.remove(selecteditem);

                            deleteViaContentProvider(getActivity(), selecteditem.getAbsolutePath());
                            refreshFilesList();
                        }
                    }
                    // Finishing the mode calls onDestroyActionMode, which clears the adapter
                    // selection and resets mActionMode.
                    mode.finish();
                    return true;
                }
                else
                {
                    // Returning false leaves any other menu item unhandled by this listener.
                    return false;
                }
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu)
            {
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.activity_main, menu);
                // Kept so that clearSelection can close this mode from outside, e.g. when the user
                // switches tabs.
                mActionMode = mode;
                listviewadapter.setitemSelectIndex(-1);
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                listviewadapter.removeSelection();
                mActionMode = null;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // False tells the framework the menu was not changed, so the menu inflated in
                // onCreateActionMode is shown as it is.
                return false;
            }

        });
        return view;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        // Unlike onCreateView, this sets the count straight from the new orientation and keeps the
        // adapter and data as they are.
        super.onConfigurationChanged(newConfig);

        boolean landscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;

        if (landscape)
        {
            list.setNumColumns(2);
        }
        else
        {
            list.setNumColumns(1);
        }
    }

    /**
     * Clears the adapter's selection and closes the action mode if one is open.
     */
    public void clearSelection()
    {
        listviewadapter.removeSelection();
        // Notifying after removeSelection makes the grid redraw the items that were shown as
        // selected.
        listviewadapter.notifyDataSetChanged();
        if (mActionMode != null) {
            mActionMode.finish();
        }
    }

    /**
     * Returns true only when the resolver reports at least one deleted row. A path with no uri, or
     * any Throwable during the update or delete, gives false.
     */
    public static boolean deleteViaContentProvider(Context context, String fullname)
    {
        // getFileUri inserts a row when the path has none, so even an unindexed file gets a uri
        // here, which the delete below then removes.
        Uri uri = getFileUri(context, fullname);
        if (uri == null)
        {
            return false;
        }
        try
        {
            ContentResolver resolver = context.getContentResolver();
            ContentValues values = new ContentValues();
            // The row's media type is set to image before the delete, so the delete runs on a row
            // marked as an image whatever the file holds.
            values.put(MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
            resolver.update(uri, values, null, null);
            return resolver.delete(uri, null, null) > 0;
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Looks up the external files row whose DATA equals filePath. If no row exists, it inserts one
     * with that path and returns the new uri. A path mismatch, a null cursor or any Throwable gives
     * null.
     */
    private static Uri getFileUri(Context context, String filePath)
    {
        try
        {
            ContentResolver contentResolver = context.getContentResolver();
            if (contentResolver == null) {
                return null;
            }
            Uri contentUri = MediaStore.Files.getContentUri("external");
            // The rows are sorted by _ID, so when more than one row has this path the lowest id is
            // the one that gets used.
            Cursor cursor = contentResolver.query(contentUri,
                    new String[]{
                            MediaStore.Images.Media._ID,
                            MediaStore.Images.Media.DATA
                    },
                    MediaStore.Images.Media.DATA + " = ? ",
                    new String[]{filePath},
                    MediaStore.Images.Media._ID);
            if (cursor == null) {
                return null;
            }

            try
            {
                if (cursor.getCount() > 0)
                {
                    cursor.moveToFirst();
                    String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                    if (path.equals(filePath))
                    {
                        return MediaStore.Files.getContentUri("external",
                                cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID)));
                    } else {
                        return null;
                    }
                } else
                {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.DATA, filePath);
                    return contentResolver.insert(MediaStore.Files.getContentUri("external"), values);
                }
            }
            catch (Throwable ignored) {
            }
            finally
            {
                // The finally closes the cursor on every path out of the inner try, including the
                // returns and a caught Throwable.
                cursor.close();
            }
        }
        catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Keeps the substring from the last dot to the end, because each later dot overwrites the
     * earlier match: "a.tar.gz" gives ".gz" and "notes" gives "".
     */
    private String getFileExtensions(String str)
    {
        String extension = "";

        for (int i = 0; i < str.length(); i++)
        {
            String text = str.substring(i, i + 1);
            if (text.equals("."))
            {
                extension = str.substring(i);
            }
        }
        return extension;
    }

    /**
     * Registered in onResume and unregistered in onPause, so broadcasts sent while the fragment is
     * paused do not refresh it, and onResume's own refresh covers that gap.
     */
    private BroadcastReceiver localFileReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if(intent.getAction().equals("new_file_received"))
            {
                refreshFilesList();
            }
        }
    };

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(localFileReceiver);
        super.onPause();
    }

    @Override
    public void onResume() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("new_file_received");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(localFileReceiver, intentFilter);
        // The list is rebuilt on every resume, so files added while the fragment was in the
        // background appear when it comes back.
        refreshFilesList();
        super.onResume();
    }

    protected void refreshFilesList()
    {
        // Clearing first means that a failed or empty listing leaves the grid empty rather than
        // showing stale entries.
        Files.clear();

        if  (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
        {
            FilenameFilter fileFilter = new ExtensionFilenameFilter(acceptedFileExtensions);
            File[] Filelist = Directory.listFiles(fileFilter);

            // A null result from listFiles, which happens when the folder is missing or
            // unreadable, is treated like an empty folder.
            if ((Filelist != null) && (Filelist.length > 0))
            {
                textView_empty.setVisibility(View.GONE);
                // The comparator compares the second file's time against the first, so the order
                // is newest first, e.g. times 100 and 200 sort as 200 then 100.
                Arrays.sort(Filelist, (object1, object2) -> Long.compare(object2.lastModified(),object1.lastModified()));

                for (File file : Filelist)
                {
                    // Hidden files are skipped unless ShowHiddenFiles is set, and this check
                    // exists only in the older branch, so the MediaStore branch adds every row it
                    // gets.
                    if (!file.isHidden() || ShowHiddenFiles)
                    {
                        Files.add(file);
                    }
                }
            }
            else
            {
                textView_empty.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            // The argument must match RELATIVE_PATH exactly, trailing slash included, so only
            // files directly in that folder are returned and files in its subfolders are not.
            File[] Filelist = getDocsFilesFromMediaStoreRelativePath("Download/filetransfer/");

            if ((Filelist != null) && (Filelist.length > 0))
            {
                textView_empty.setVisibility(View.GONE);
                Arrays.sort(Filelist, (object1, object2) -> Long.compare(object2.lastModified(), object1.lastModified()));
                Collections.addAll(Files, Filelist);
            }
            else
            {
                textView_empty.setVisibility(View.VISIBLE);
            }
        }
        // Called on both branches and on empty results too, so the grid always reflects the
        // cleared or refilled list.
        listviewadapter.notifyDataSetChanged();
    }

    /**
     * Builds one File per matching row from its DATA path, in cursor order, in an array sized by
     * the cursor's count. A null cursor gives null, which refreshFilesList treats as no files.
     */
    public File[] getDocsFilesFromMediaStoreRelativePath(String subDir)
    {
        Uri filesUri = MediaStore.Files.getContentUri("external");
        final String[] projection = {
                MediaStore.Files.FileColumns.RELATIVE_PATH,
                MediaStore.Files.FileColumns.DISPLAY_NAME,
                MediaStore.Files.FileColumns.DATA
        };

        String selection = MediaStore.Files.FileColumns.RELATIVE_PATH + "=?";
        String[] selectionArgs = new String[]{subDir};

        Cursor cursor = getActivity().getContentResolver().query(
                filesUri, projection, selection, selectionArgs, null);

        int count = 0;
        File[] docFiles = null;

        if (cursor != null) {
            docFiles = new File[cursor.getCount()];

            while (cursor.moveToNext())
            {
                @SuppressLint("Range")
                String data = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));
                docFiles[count] = new File(data);
                count++;
            }
            cursor.close();
        }
        return docFiles;
    }

    /**
     * Directories always pass, and a null or empty extension list accepts every name. Otherwise a
     * name passes only if it ends with one of the listed strings, case-sensitively: with {".pdf"},
     * "a.pdf" passes and "a.PDF" does not.
     */
    private static class ExtensionFilenameFilter implements FilenameFilter
    {
        private String[] Extensions;
        public ExtensionFilenameFilter(String[] extensions) { super(); Extensions = extensions; }
        public boolean accept(File dir, String name)
        {
            if (new File(dir, name).isDirectory())
            {
                return true;                              // Accept all directory names.
            }
            if (Extensions != null && Extensions.length > 0)
            {
                for (int i = 0; i < Extensions.length; i++)
                {
                    if (name.endsWith(Extensions[i]))
                    {
                        return true;
                    }
                }
                return false;
            }
            return true;
        }
    }
}
