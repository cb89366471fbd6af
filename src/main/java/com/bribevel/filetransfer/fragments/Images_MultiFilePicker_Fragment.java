/*
 * Lists the images in DCIM/images as a newest-first grid and lets the user open one or delete
 * several. Below Android 10 it reads the directory with File.listFiles and an extension filter.
 * From Android 10 on, it asks MediaStore for rows whose RELATIVE_PATH is DCIM/images/ and rebuilds
 * File objects from their DATA paths. Both paths refill the static Files list in place, which is
 * the list the ListViewAdapter shows, so the grid follows each refresh after notifyDataSetChanged.
 * Refreshes run in onResume and on each local "new_file_received" broadcast, which is received
 * only between onResume and onPause.
 */
package com.bribevel.filetransfer.fragments;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bribevel.filetransfer.ListViewAdapter;
import com.bribevel.filetransfer.R;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

public class Images_MultiFilePicker_Fragment extends Fragment {
    /**
     * This is the list handed to the adapter; refreshes clear and refill it rather than replace
     * it, so the adapter keeps seeing the current contents.
     */
    public static ArrayList<File> Files;
    public static final String EXTRA_FILE_PATH = "file_path";
    protected GridView list;
    protected ListViewAdapter listviewadapter;
    protected File Directory;
    protected boolean ShowHiddenFiles = false;
    protected String[] acceptedFileExtensions;
    private View view;
    private ActionMode mActionMode = null;
    private TextView textViewPath;
    private String curDir;
    private boolean isaudiofoldershown = false;
    private TextView textView_empty;

    public Images_MultiFilePicker_Fragment() {}


    @Nullable
    @Override
    public View onCreateView(LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, @Nullable Bundle savedInstanceState) {
        view = layoutInflater.inflate(R.layout.listview_main, viewGroup, false);
        //Keep the screen on
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Only the pre-Android 10 path sets Directory and acceptedFileExtensions; on newer
        // versions they stay null and only the MediaStore query is used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            curDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString() + "/images/";
            Directory = new File(curDir);
            if(!Directory.exists()) {
                // mkdir creates only the last level, so it succeeds only when the public DCIM
                // folder already exists.
                Directory.mkdir();
            }

            // An empty extension list makes ExtensionFilenameFilter accept every file.
            acceptedFileExtensions =  new String[] {};
        }
        // A new list is made before the adapter is built, so the adapter and Files start out as
        // the same object.
        Files = new ArrayList<>();
        list = view.findViewById(R.id.listview);
        //set columns by orientation
        boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (isLandscape) {
            list.setNumColumns(2);
        } else {
            list.setNumColumns(1);
        }

        textView_empty = view.findViewById(R.id.textview_empty);
        textViewPath = view.findViewById(R.id.textview_title);
        textViewPath.setText("Path: .../DCIM/images/");
        listviewadapter = new ListViewAdapter(getActivity(), R.layout.list_item, Files);
        list.setAdapter(listviewadapter);
        // In modal multiple choice, a long press starts the action mode below, while a plain tap
        // still goes to the item click listener.
        list.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                listviewadapter.setitemSelectIndex(position);
                Intent intent = new Intent(getActivity(), FullImageViewActivity.class);
                // The position is an index into the current Files order, which is newest first.
                intent.putExtra("IMAGEPOSITION", position);
                startActivity(intent);
            }
        });

        list.setMultiChoiceModeListener( new AbsListView.MultiChoiceModeListener() {
              @Override
              public boolean onActionItemClicked(ActionMode mode, MenuItem menuItem) {
                  int id = menuItem.getItemId();
                  if (id == R.id.delete) {
                      SparseBooleanArray selectedItems = listviewadapter.getSelectedIds();
                      // Walks the checked positions from the highest down, so removing one item
                      // never shifts the positions of those still to be handled.
                      for (int i = (selectedItems.size() - 1); i >= 0; i--) {
                          if (selectedItems.valueAt(i)) {
                              File file = listviewadapter.getItem(selectedItems.keyAt(i));
                              listviewadapter.remove(file);
                              deleteViaContentProvider(getActivity(),file.getAbsolutePath());
                              // Rebuilds Files from storage after each delete, so the grid drops
                              // the file once MediaStore or the directory no longer lists it.
                              refreshFilesList();
                          }
                      }
                      // Finishing the mode runs onDestroyActionMode, which clears the adapter's
                      // selection.
                      mode.finish();
                      return true;
                  } else return false;
              }

              @Override
              public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                  MenuInflater inflater = actionMode.getMenuInflater();
                  inflater.inflate(R.menu.activity_main, menu);
                  mActionMode = actionMode;
                  listviewadapter.setitemSelectIndex(-1);
                  return true;
              }

              @Override
              public void onDestroyActionMode(ActionMode actionMode) {

                  listviewadapter.removeSelection();
                  mActionMode = null;
              }

              @Override
              public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                  return false;
              }

              @Override
              public void onItemCheckedStateChanged(ActionMode actionMode, int position, long id, boolean checked) {
                  // For example, three checked items give the title "3 Selected".
                  actionMode.setTitle(list.getCheckedItemCount() + " Selected");
                  // Each check change flips the adapter's own selection once, which keeps the set
                  // later read by getSelectedIds in step with the grid's checks.
                  listviewadapter.toggleSelection(position);
              }

          }
        );

        return view;
    }

    @Override
    public void onConfigurationChanged(Configuration newconfig) {
        // Checks the orientation of the screen and sets the number of columns
        super.onConfigurationChanged(newconfig);
        // This runs only when the host activity handles orientation changes itself; otherwise the
        // view is rebuilt and onCreateView picks the column count.
        boolean isLandscape = (newconfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
        if (isLandscape) {
            list.setNumColumns(2);
        } else {
            list.setNumColumns(1);
        }
    }

    /**
     * Returns one File per MediaStore image row whose RELATIVE_PATH equals path exactly, built
     * from the DATA column; the array is sized to the row count, and a null cursor gives null
     * rather than an empty array.
     */
    public File[] getImgFilesFromMediaStoreRelativePath(String path){
        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] projection = { MediaStore.Images.Media.RELATIVE_PATH, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATA};
        String selection = MediaStore.Images.Media.RELATIVE_PATH + "=?";
        String[] selectionArgs = new String[] {path};

        Cursor mediaCursor = getActivity().getContentResolver().query(uri, projection, selection, selectionArgs, null);
        File[] imageFiles = null;
        if (mediaCursor != null) {
            imageFiles = new File[mediaCursor.getCount()];
            int i = 0;
            while (mediaCursor.moveToNext()) {
                int columnIndex = mediaCursor.getColumnIndex(MediaStore.Images.Media.DATA);
                String filePath = mediaCursor.getString(columnIndex);
                imageFiles[i] = new File(filePath);
                i++;
            }
            mediaCursor.close();
        }
        return imageFiles;
    }

    /**
     * Finishing an active action mode also runs onDestroyActionMode, so the selection is cleared
     * there a second time.
     */
    public void clearSelection() {
        listviewadapter.removeSelection();
        listviewadapter.notifyDataSetChanged();
        if (mActionMode != null) mActionMode.finish();
    }

    /**
     * Looks up, or creates, the MediaStore Files row for the path, sets its MEDIA_TYPE to image,
     * then deletes it; returns true only when at least one row was deleted, and false when no uri
     * is found or anything throws.
     */
    public static boolean deleteViaContentProvider(Context context, String fullFilePath) {
        final Uri uri = getFileUri( context, fullFilePath );
        if ( uri == null )
            return false;
        try {
            final ContentResolver resolver = context.getContentResolver();

            final ContentValues values = new ContentValues();
            values.put( MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE );
            resolver.update( uri, values, null, null );

            return resolver.delete( uri, null, null ) > 0;
        }
        catch ( final Throwable e ) {
            e.printStackTrace();
        }
        return false;
    }
    /**
     * Maps a path to a MediaStore Files uri by exact DATA match, and inserts a row when none
     * matches. Returns null if the first row's DATA differs, the query gives no cursor or the
     * lookup throws.
     */
    private static Uri getFileUri(final Context context, final String fullFilePath ) {
        try {
            final ContentResolver resolver = context.getContentResolver();
            if ( resolver == null )
                return null;
            final Uri contentUri = MediaStore.Files.getContentUri( "external" );
            // Rows are ordered by _ID, so when there are several matches the lowest id comes
            // first.
            final Cursor cursor = resolver.query( contentUri, new String[]{ MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA }, MediaStore.MediaColumns.DATA + " = ? ", new String[]{ fullFilePath }, MediaStore.MediaColumns._ID );
            if ( cursor != null ) {
                try {
                    if ( cursor.getCount() > 0 ) {  //file found
                        cursor.moveToFirst();
                        final String data = cursor.getString( cursor.getColumnIndex( MediaStore.MediaColumns.DATA ) );
                        // Checks for an exact match again even though the query filtered on it; a
                        // different value yields no uri.
                        if ( data.equals( fullFilePath ) ) {
                            final long id = cursor.getLong( cursor.getColumnIndex( MediaStore.MediaColumns._ID ) );
                            return MediaStore.Files.getContentUri( "external", id );
                        } else
                            return null;
                    }
                    else {  //file not found, create it
                        final ContentValues values = new ContentValues();
                        values.put( MediaStore.MediaColumns.DATA, fullFilePath );
                        // The returned uri names the newly inserted row, so a path that MediaStore
                        // did not know is then deleted through that new row.
                        return resolver.insert( MediaStore.Files.getContentUri( "external" ), values );
                    }
                }
                catch ( final Throwable e ) {
                    return null;
                }
                finally {
                    // Runs even after the returns above, so the cursor is closed on every path.
                    cursor.close();
                }
            }
        }
        catch ( final Throwable e ) {
            // no uri available
        }
        // No cursor, or the lookup threw: no single item to name, so no uri.
        return null;
    }

    /**
     * The last dot wins because each later dot overwrites the result, e.g. "a.b.jpg" gives ".jpg";
     * a name with no dot gives "".
     */
    private String getFileExtensions(String file) {
        String extensions = "";
        for (int i=0; i<file.length(); i++)
            if (file.substring(i,i+1).equals("."))
                extensions = file.substring(i);
        return extensions;
    }

    /**
     * Accepts every directory, and accepts a file only if its name ends with one of the
     * extensions, compared case-sensitively; a null or empty list accepts all files.
     */
    private static class ExtensionFilenameFilter implements FilenameFilter {
        private String[] Extensions;

        public ExtensionFilenameFilter(String[] extensions) {
            super();
            Extensions = extensions;
        }

        public boolean accept(File dir, String name) {
            if (new File(dir, name).isDirectory()) {
                // Allow directories
                return true;
            }
            if (Extensions != null && Extensions.length> 0) {
                for (int i = 0; i < Extensions.length; i++)
                    if (name.endsWith(Extensions[i])) return true;
                return false; //The filename does not end with any of the extensions ==> reject
            }
            return true; //no extension filter is set. Accept all files.
        }
    }


    @Override
    public void onPause() {
        // Paired with registration in onResume, so broadcasts are handled only while the fragment
        // is resumed.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(localFileReceiver);
        super.onPause();
    }

    private BroadcastReceiver localFileReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only the "new_file_received" action triggers a refresh, and it is the only action
            // the filter registers.
            if (action.equals("new_file_received")) {
                refreshFilesList();
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter localFileIntentFilter = new IntentFilter();
        localFileIntentFilter.addAction("new_file_received");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(localFileReceiver, localFileIntentFilter);
        // Refreshes on each resume, so changes made while the fragment was paused show up.
        refreshFilesList();
    }

     protected void refreshFilesList() {
         // Cleared first, so each refresh rebuilds the list from scratch instead of appending
         // duplicates.
         Files.clear();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
        //android sdk < api29
            FilenameFilter filter = new ExtensionFilenameFilter(acceptedFileExtensions);
            File[] files = Directory.listFiles(filter);
            if(files != null && files.length > 0) {
                textView_empty.setVisibility(View.GONE);

                // newest first
                final Comparator<File> fileComparator = (file1, file2) -> Long.compare(file2.lastModified(), file1.lastModified());
                Arrays.sort(files, fileComparator);

                for (File file : files) {
                    // Hidden files are skipped unless ShowHiddenFiles is set.
                    if (!file.isHidden() || ShowHiddenFiles) {
                        Files.add(file);
                    }
                }
            } else
                    textView_empty.setVisibility(View.VISIBLE);
        } else {
           //android sdk > api 28
            File[] dirFiles = getImgFilesFromMediaStoreRelativePath("DCIM/images/");

            // Same newest-first order as the older path: a file modified at 2000 ms sorts before
            // one modified at 1000 ms.
            final Comparator<File> fileComparator = (file1, file2) -> Long.compare(file2.lastModified(), file1.lastModified());
            Arrays.sort(dirFiles, fileComparator);

            if (dirFiles != null && dirFiles.length> 0) {
                textView_empty.setVisibility(View.GONE);
                Collections.addAll(Files, dirFiles);
            } else
                textView_empty.setVisibility(View.VISIBLE);
        }
        // Tells the adapter the shared list changed, including when it ended up empty.
        listviewadapter.notifyDataSetChanged();
    }
}
