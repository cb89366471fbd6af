/*
 * Shows a list of files in a RecyclerView, each row with a thumbnail, name, size and checkbox.
 * Three kinds of per-position state drive a row: checkbox checks, which feed getCheckedItems and
 * the activity title; the selection set, which paints rows pink through toggleSelection or
 * selectView; and a single clicked row, which setitemSelectIndex paints blue. Thumbnails come from
 * MediaStore, looked up by absolute path. Binding a row whose file has zero length removes that
 * path's MediaStore entry through deleteViaContentProvider and getFileUri.
 */
package com.bribevel.filetransfer.mediaselection;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bribevel.filetransfer.R;
import com.bribevel.filetransfer.utils.GetFileTypeByExtensionUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Rows are keyed by adapter position, not by file. Checkbox state lives in mSparseBooleanArray and
 * highlight state in mSelectedItemsIds; setData clears both, and the cached file type, for the new
 * list.
 */
public class MediaAdapter extends RecyclerView.Adapter<MediaAdapter.MyViewHolder> {

    /**
     * -1 means the type is not yet known. It is set from the extension of the first non-empty file
     * bound, then reused for every row until setData resets it.
     */
    private int fileType;
    private ArrayList<File> mFileList;
    private Context mContext;
    private SparseBooleanArray mSparseBooleanArray;
    /**
     * Number of checked files, recomputed on each checkbox change.
     */
    private int count;
    private final OnItemClickListener listener;
    private SparseBooleanArray mSelectedItemsIds;

    private CompoundButton.OnCheckedChangeListener mCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The tag is the adapter position that onBindViewHolder stored on this checkbox. The
            // cast below requires mContext to be an Activity.
            mSparseBooleanArray.put((Integer) buttonView.getTag(), isChecked);

            count = getCheckedItems().size();

            // Gives a singular title for exactly one file, for example "1 file selected" against
            // "3 files selected".
            if (count == 1) {
                ((Activity) mContext).setTitle(count + " file selected");
            } else {
                ((Activity) mContext).setTitle(count + " files selected");
            }
        }
    };

    /**
     * The context must be an Activity, because checkbox changes cast it to set the title. The list
     * is kept by reference, not copied.
     */
    public MediaAdapter(Context context, ArrayList<File> file, OnItemClickListener listener) {
        mContext = context;
        mSparseBooleanArray = new SparseBooleanArray();
        this.mFileList = file;
        count = 0;
        fileType = -1;
        this.listener = listener;
        this.mSelectedItemsIds = new SparseBooleanArray();

    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Every per-position map is replaced, because positions in the new list no longer refer to the
     * old files.
     */
    public void setData(ArrayList<File> mFileList) {
        this.mFileList = mFileList;
        mSparseBooleanArray = new SparseBooleanArray();
        mSelectedItemsIds = new SparseBooleanArray();
        fileType = -1;
        notifyDataSetChanged();
    }

    /**
     * Walks the whole list in order. SparseBooleanArray.get returns false for positions never
     * touched, so only rows explicitly checked are returned.
     */
    public ArrayList<File> getCheckedItems() {
        ArrayList<File> checkedFiles = new ArrayList<>();

        for (int i = 0; i < mFileList.size(); i++) {
            if (mSparseBooleanArray.get(i)) {
                checkedFiles.add(mFileList.get(i));
            }
        }
        return checkedFiles;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_multi_media_item, parent, false);
        return new MyViewHolder(view, listener);
    }

    public static class MyViewHolder extends RecyclerView.ViewHolder {
        private ImageView imageView;
        private TextView textView_fname, textView_fsize;
        private RelativeLayout relativelayout;
        private CheckBox checkBox;

        private MyViewHolder(View itemView, OnItemClickListener listener) {
            super(itemView);
            imageView = itemView.findViewById(R.id.imageView1);
            textView_fname = itemView.findViewById(R.id.file_picker_text);
            textView_fsize = itemView.findViewById(R.id.file_size_text);
            checkBox = itemView.findViewById(R.id.checkBox1);
            relativelayout = itemView.findViewById(R.id.relativelayout);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Written to a static field, so the value is shared by every MediaAdapter and
                    // read back through getPosition.
                    position = getAdapterPosition();
                    listener.onItemClick((int) position);
                }
            });
        }
    }

    /**
     * Returns everything from the last dot on, dot included: "a.tar.gz" gives ".gz", and a name
     * without a dot gives "".
     */
    private String getFileExtensions(String uri) {
        String s = "";
        String ext = "";

        for (int i = 0; i < uri.length(); i++) {
            s = uri.substring(i, i + 1);
            if (s.equals(".")) {
                ext = uri.substring(i);
            }
        }
        return ext;
    }

    public void toggleSelection(int position) {
        // An absent entry reads as false, so the first toggle of a position selects it.
        selectView(position, !mSelectedItemsIds.get(position));
    }

    // Clear all selections
    public void removeSelection() {
        mSelectedItemsIds = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    //Item checked on selection
    public void selectView(int position, boolean value) {
        if (value)
            mSelectedItemsIds.put(position, value);
        else
            mSelectedItemsIds.delete(position);
        notifyDataSetChanged();
    }

    // Get number of selected item
    public int getSelectedCount() {
        return mSelectedItemsIds.size();
    }

    public SparseBooleanArray getSelectedIds() {
        // Returns the live array. setData and removeSelection swap in new instances, so a
        // reference held by a caller stops tracking later changes.
        return mSelectedItemsIds;
    }

    protected File getItem(int position) {
        return mFileList.get(position);
    }

    /**
     * Last clicked adapter position, static and therefore common to all instances.
     */
    private static long position;

    private Bitmap getBitmapThumbnailByFileType(File file, int fileType) {
        Bitmap bitmap = null;
        switch (fileType) {
            case GetFileTypeByExtensionUtils.TYPE_VIDEO:
                bitmap = getVideoThumbnail(file.getAbsolutePath());
                break;
            case GetFileTypeByExtensionUtils.TYPE_IMAGE:
                bitmap = getImagesThumbnail(file.getAbsolutePath());
                break;
            // Any type other than video or image yields null, and onBindViewHolder then shows the
            // image_ic placeholder.
            default:
                break;
        }
        return bitmap;
    }

    @Override
    public void onBindViewHolder(MyViewHolder myViewHolder, int position) {
        File file = mFileList.get(position);
        Bitmap bm = null;
        // File.length() is 0 for a missing file as well as an empty one. Such rows get no thumbnail
        // or highlight, and binding one removes its MediaStore entry; every row gets its name, size
        // and checkbox below, so a recycled holder keeps nothing of its last file.
        if (file.length() > 0) {
            // Only the first non-empty file decides the type, so a list with mixed media uses that
            // one type for every row.
            if (fileType == -1) {
                fileType = GetFileTypeByExtensionUtils.getFileType(getFileExtensions(file.getName()));
            }

            bm = getBitmapThumbnailByFileType(file, fileType);
            if (bm == null) {
                bm = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.image_ic);
            }
            // Only before Android Q and only for the cached image type. The rotation applies to
            // whatever bitmap is in bm, including the placeholder.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && fileType == GetFileTypeByExtensionUtils.TYPE_IMAGE) {
                try {
                    ExifInterface exif = new ExifInterface(file.getAbsolutePath());
                    String orientString = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
                    // A missing or non-positive tag is skipped. Flip and transpose values fall
                    // through to the default case unchanged.
                    if (orientString != null && Integer.parseInt(orientString) > 0) {
                        int orientationFlag = Integer.parseInt(orientString);

                        switch (orientationFlag) {
                            case ExifInterface.ORIENTATION_ROTATE_90:
                                bm = rotate(bm, 90);
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_270:
                                bm = rotate(bm, 270);
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_180:
                                bm = rotate(bm, 180);
                                break;
                            case ExifInterface.ORIENTATION_NORMAL:
                                // A rotation of 0 still returns a new bitmap through createBitmap.
                                bm = rotate(bm, 0);
                                break;
                            default:
                                break;
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (mSelectedItemsIds.get(position)) {
                // A selected row drops any pending click highlight, so a row that is both selected
                // and clicked shows pink only.
                row_index = -1;
                myViewHolder.relativelayout.setBackgroundColor(0xFFF8ACB5);
            } else {
                if (row_index == position) {
                    // On the first bind after setitemSelectIndex, the row turns blue and mColor is
                    // set to 1. Later rebinds keep it blue until another row is chosen.
                    if (!isHighLightOnclick) {
                        mColor = 1;
                        myViewHolder.relativelayout.setBackgroundColor(0x99A9DEFC);
                        isHighLightOnclick = true;
                    } else {
                        if (mColor == 0) {
                            myViewHolder.relativelayout.setBackgroundColor(Color.parseColor("#ffffff"));
                        } else
                            myViewHolder.relativelayout.setBackgroundColor(0x99A9DEFC);
                    }
                } else {
                    myViewHolder.relativelayout.setBackgroundColor(Color.parseColor("#ffffff"));
                }
            }
        } else {
            deleteViaContentProvider(mContext, file.getAbsolutePath());
        }
        myViewHolder.imageView.setImageBitmap(bm);
        // The tag must be set before setChecked. setChecked can fire the listener attached by an
        // earlier bind, and that listener reads the tag, so the new position receives its own
        // stored state instead of writing into the old position.
        myViewHolder.checkBox.setTag(position);
        myViewHolder.checkBox.setChecked(mSparseBooleanArray.get(position));
        myViewHolder.checkBox.setOnCheckedChangeListener(mCheckedChangeListener);
        myViewHolder.textView_fname.setText(file.getName());
        // Uses binary units: 2048 bytes shows as "2.0 Kb".
        myViewHolder.textView_fsize.setText(humanReadableByteCount(file.length(), false));
    }

    /**
     * Returns null for a null source. For 90 and 270 degrees the result has width and height
     * swapped.
     */
    public Bitmap rotate(Bitmap source, int angle) {
        if (source == null)
            return null;
        int w = source.getWidth();
        int h = source.getHeight();

        Matrix mtx = new Matrix();
        mtx.setRotate(angle);

        return Bitmap.createBitmap(source, 0, 0, w, h, mtx, true);
    }

    private int row_index = -1;
    private int mColor = 0;
    private boolean isHighLightOnclick = false;

    public void setitemSelectIndex(int srow_index) {
        // Ignored for positions already in the selection. Otherwise the highlight flags are reset,
        // so the next bind of that row paints it blue.
        if (!mSelectedItemsIds.get(srow_index)) {
            isHighLightOnclick = false;
            mColor = 0;
            this.row_index = srow_index;
            notifyDataSetChanged();
        }
    }

    @Override
    public long getItemId(int position) {
        // IDs equal positions, so they do not follow a file when the list changes.
        return position;
    }

    @Override
    public int getItemCount() {
        return mFileList.size();
    }

    public int getPosition() {
        return (int) position;
    }

    /**
     * With si false, 1536 bytes gives exp = floor(log 1536 / log 1024) = 1, prefix 'K', and "1.5
     * Kb". Any value below the unit, such as 500, gives "500 B".
     */
    public static String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit)
            return bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        // exp is at least 1 here, because bytes >= unit, and at most 6 for a long, which reaches
        // the 'E' prefix.
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + "";
        return String.format(Locale.US, "%.1f %sb", bytes / Math.pow(unit, exp), pre);
    }

    //thumbnails video file path
    public Bitmap getVideoThumbnail(String path) {

        Bitmap bitmap = null;
        ContentResolver crThumb = mContext.getContentResolver();
        String[] projection = new String[]{MediaStore.Video.Media._ID};
        Cursor cursor = crThumb.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                projection, MediaStore.Video.Media.DATA + "=?", new String[]{path}, null);
        // Finds the MediaStore video row whose DATA column equals the path and uses its _ID. With
        // no match, or no cursor, the method returns null.
        if (cursor != null && cursor.moveToFirst()) {
            int indexId = cursor.getColumnIndex(MediaStore.Video.Media._ID);
            int id = cursor.getInt(indexId);
            // The cursor is closed before the thumbnail request, since only the id is needed from
            // it.
            cursor.close();
            bitmap = MediaStore.Video.Thumbnails.getThumbnail(
                    crThumb, id, MediaStore.Video.Thumbnails.MICRO_KIND, null);
        } else if (cursor != null) {
            cursor.close();

        }
        return bitmap;
    }

    public Bitmap getImagesThumbnail(String path) {

        Bitmap bitmap = null;
        ContentResolver crThumb = mContext.getContentResolver();
        String[] projection = new String[]{MediaStore.Images.Media._ID};
        Cursor cursor = crThumb.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection, MediaStore.Images.Media.DATA + "=?", new String[]{path}, null);
        // Same lookup as getVideoThumbnail, but against the image table and image thumbnails.
        if (cursor != null && cursor.moveToFirst()) {
            int indexId = cursor.getColumnIndex(MediaStore.Images.Media._ID);
            int id = cursor.getInt(indexId);
            cursor.close();
            bitmap = MediaStore.Images.Thumbnails.getThumbnail(
                    crThumb, id, MediaStore.Images.Thumbnails.MICRO_KIND, null);
        } else if (cursor != null) {
            cursor.close();
        }

        return bitmap;
    }

    /**
     * Delete a file's entry through the media content provider
     */
    public static boolean deleteViaContentProvider(Context cxt, String filename) {
        // getFileUri may insert a new row when none exists for the path, so this call can create
        // an entry only to delete it below.
        Uri uri = getFileUri(cxt, filename);
        if (uri == null) {
            return false;
        }
        boolean result = false;
        try {
            ContentResolver cr = cxt.getContentResolver();
            ContentValues values = new ContentValues();
            // The row's media type is set to image before the delete call. Any Throwable from
            // either call makes the method return false. A true result means at least one row was
            // deleted.
            values.put(MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
            cr.update(uri, values, null, null);
            result = cr.delete(uri, null, null) > 0;
        } catch (Throwable e) {
            result = false;
        }
        return result;
    }

    /**
     * Looks up the Files table for a row whose DATA equals filePath, ordered by _ID, and builds
     * its content Uri from the id.
     */
    private static Uri getFileUri(Context cxt, String filePath) {
        Uri uri = null;
        try {
            ContentResolver cr = cxt.getContentResolver();
            if (cr == null) {
                return null;
            }
            uri = MediaStore.Files.getContentUri("external");
            Cursor c = cr.query(uri, new String[]{
                    MediaStore.Images.ImageColumns._ID,
                    MediaStore.Images.ImageColumns.DATA
            }, MediaStore.Images.ImageColumns.DATA + " = ? ", new String[]{filePath}, MediaStore.Images.ImageColumns._ID);
            if (c != null) {
                try {
                    if (c.getCount() > 0) {
                        c.moveToFirst();
                        // Only the first row is checked. If its DATA does not equal filePath
                        // exactly, the result is null.
                        if (c.getString(c.getColumnIndex(MediaStore.Images.ImageColumns.DATA)).equals(filePath)) {
                            long _id = c.getLong(c.getColumnIndex(MediaStore.Images.ImageColumns._ID));
                            uri = MediaStore.Files.getContentUri("external", _id);
                        } else {
                            uri = null;
                        }
                    } else {
                        // insert
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Images.ImageColumns.DATA, filePath);
                        uri = cr.insert(MediaStore.Files.getContentUri("external"), values);
                    }
                } catch (Throwable e) {
                    uri = null;
                } finally {
                    c.close();
                }
            }
        } catch (Throwable e) {
            uri = null;
        }
        return uri;
    }
}
