/*
 * Renders a list of files as card rows showing each file's name, size, an optional duration and an
 * icon or thumbnail. getView reuses rows through a ViewHolder and colours each card from two
 * pieces of shared state: a highlighted index set by setitemSelectIndex, and a set of selected
 * positions changed by toggleSelection, selectView and removeSelection. It then picks the picture
 * by file extension. Audio, video and image rows query MediaStore by absolute path for duration,
 * artwork or thumbnails, while Word, Excel and PDF rows get fixed drawables. Every method that
 * changes the list or the selection ends with notifyDataSetChanged so the visible rows are
 * redrawn.
 */
package com.bribevel.filetransfer;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Size;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.res.ResourcesCompat;

import com.bribevel.filetransfer.utils.GetFileTypeByExtensionUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class ListViewAdapter extends ArrayAdapter<File> {
    /**
     * Chooses between the two colouring modes in getView. As an int field it starts at 0, so row 0
     * is highlighted until setitemSelectIndex is called; a negative value switches to multi-select
     * colouring.
     */
    private int rowIndex ;
    /**
     * Holds a row's child views in the row's tag, so a recycled row is rebound without repeating
     * findViewById.
     */
    private static class ViewHolder {
        private TextView textView;
        private TextView textSizeView;
        private TextView textDurationView;
        private ImageView imageView;
        private CardView cardView;
    }

    private LayoutInflater inflater;
    /**
     * This is the same list handed to the superclass, so remove() and getFiles() act on the
     * adapter's own backing data.
     */
    private List<File> Files;
    /**
     * Keys are list positions. Only true values are ever stored, because selectView deletes an
     * entry instead of storing false, so size() is the number of selected rows.
     */
    private SparseBooleanArray mSelectedItemsIds = new SparseBooleanArray();
    private Context context;

    public ListViewAdapter(Context context, int resourceId, List<File> objects) {
        super(context, resourceId, objects);
        this.context = context;
        this.Files = objects;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        ViewHolder viewHolder = null;
        // Reads the backing list directly, so position must lie inside its current bounds.
        File file = Files.get(position);
        // Inflates only when the list offers no recycled view; otherwise the holder saved in the
        // tag is reused.
        if (rowView == null) {
            viewHolder = new ViewHolder();
            rowView = inflater.inflate(R.layout.list_item, parent, false);
            viewHolder.textView = rowView.findViewById(R.id.file_picker_text);
            viewHolder.textSizeView = rowView.findViewById(R.id.file_size_text);
            viewHolder.textDurationView = rowView.findViewById(R.id.file_duration_text);
            viewHolder.imageView = rowView.findViewById(R.id.file_picker_image);
            viewHolder.cardView=rowView.findViewById(R.id.cardview);
            rowView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.textView.setText(file.getName());
        viewHolder.textSizeView.setText(humanReadableByteCount(file.length(), false));
        // Only audio and video rows show a duration; a recycled row must not keep one.
        viewHolder.textDurationView.setText("");

        // In highlight mode the row at rowIndex turns light blue and other rows turn white, but
        // rows listed in mSelectedItemsIds are left unchanged. With a negative rowIndex, selected
        // rows turn pink and the rest light grey.
        if(rowIndex>=0) {
            if (rowIndex == position) {
                if(!mSelectedItemsIds.get(position))
                viewHolder.cardView.setBackgroundColor(Color.parseColor("#a9defc"));
            } else {
                if(!mSelectedItemsIds.get(position))
                viewHolder.cardView.setBackgroundColor(Color.parseColor("#ffffff"));
            }
        }
        else{
            if (mSelectedItemsIds.get(position)) {
                viewHolder.cardView.setBackgroundColor(Color.parseColor("#f8acb5"));
            }else{
                viewHolder.cardView.setBackgroundColor(Color.rgb(240, 240, 240));
            }
        }
        // The extension passed on keeps its dot, so "song.mp3" is looked up as ".mp3".
        int fileType = GetFileTypeByExtensionUtils.getFileType(getFileExtensions(file.getName()));
        // The uri is set only in the audio case, as a fallback picture when no album bitmap could
        // be loaded.
        Uri uri = null;
        Bitmap bitmap = null;
        switch (fileType) {
            case GetFileTypeByExtensionUtils.TYPE_AUDIO: {
                long totalTime = 0;
                // Before Android 10 the stored duration is only read. From Android 10 on, a
                // missing duration is measured and written back to MediaStore.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    totalTime = getAudioFileDuration(context, file.getAbsolutePath());
                } else {
                    totalTime = getOrMeasureAudioFileDuration(context, file.getAbsolutePath());
                }
                viewHolder.textDurationView.setText(formatDuration(totalTime));
                String albumId = getAudioAlbumIDfromMediaStore(context, file.getAbsolutePath());
                bitmap = getAlbumThumbnail(albumId);
                // When a numeric album id exists but no bitmap loaded, the album-art content URI
                // is kept so the ImageView can try to load it itself. Long.parseLong would throw
                // on a non-numeric id.
                if (bitmap == null && albumId != null) {
                    uri = ContentUris.withAppendedId(
                            Uri.parse("content://media/external/audio/albumart"),
                            Long.parseLong(albumId));
                }

            }

            break;
            case GetFileTypeByExtensionUtils.TYPE_IMAGE: {
                bitmap = getImagesThumbnail(file.getAbsolutePath());
                if (bitmap == null) {
                    bitmap=BitmapFactory.decodeResource(context.getResources(), R.drawable.image_ic);
                }
            }
            break;
            case GetFileTypeByExtensionUtils.TYPE_VIDEO: {
                long videoDuration = getVideoFileDuration(context, file.getAbsolutePath());
                viewHolder.textDurationView.setText(formatDuration(videoDuration));

                bitmap = getVideoThumbnail(file.getAbsolutePath());
                if (bitmap == null) {
                    bitmap=BitmapFactory.decodeResource(context.getResources(), R.drawable.video_ic);
                }
            }
            break;
            case GetFileTypeByExtensionUtils.TYPE_WORD:
                // The casts require these drawables to be bitmap resources; any other drawable
                // type would throw ClassCastException here.
                bitmap = ((BitmapDrawable) ResourcesCompat.getDrawable(context.getResources(),R.drawable.word_ic,null)).getBitmap();
                break;
            case GetFileTypeByExtensionUtils.TYPE_EXCEL:
                bitmap = ((BitmapDrawable) ResourcesCompat.getDrawable(context.getResources(),R.drawable.excel_ic,null)).getBitmap();
                break;
            case GetFileTypeByExtensionUtils.TYPE_PDF:
                bitmap = ((BitmapDrawable) ResourcesCompat.getDrawable(context.getResources(),R.drawable.pdf,null)).getBitmap();
                break;
        }
        // EXIF rotation is applied only before Android 10 and only to image rows. Orientation
        // values other than the four handled ones, such as the mirrored variants, leave the bitmap
        // unchanged.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (fileType == GetFileTypeByExtensionUtils.TYPE_IMAGE) {
                try {
                    ExifInterface exif = new ExifInterface(file.getAbsolutePath());

                    String orientString = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
                    if (orientString != null && Integer.parseInt(orientString) > 0) {
                        int orientation = Integer.parseInt(orientString);

                        switch (orientation) {
                            case ExifInterface.ORIENTATION_NORMAL:
                                // Rotating by 0 still goes through createBitmap, so the thumbnail
                                // is replaced by an unrotated copy.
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
            }
        }
        // Directories always get the folder icon, whatever bitmap was computed. A file without a
        // bitmap gets the document icon if it is an image. Otherwise the view tries the saved URI,
        // which is null for every type but audio, and falls back to the audio icon when nothing
        // loads.
        if (file.isFile()) {
            if (bitmap != null) {
                viewHolder.imageView.setImageBitmap(bitmap);
            } else {
                if (fileType == GetFileTypeByExtensionUtils.TYPE_IMAGE) {
                    viewHolder.imageView.setImageResource(R.drawable.document_ic);
                } else {
                    viewHolder.imageView.setImageURI(uri);
                    if (viewHolder.imageView.getDrawable() == null)
                        viewHolder.imageView.setImageResource(R.drawable.audio_ic);
                }
            }
        } else {
            viewHolder.imageView.setImageResource(R.drawable.folder_ic);
        }
        return rowView;
    }

    /**
     * Returns the ALBUM_ID column (index 2 of the projection) from the first MediaStore audio row
     * whose DATA equals the path. It returns null when there is no matching row or the query
     * returns no cursor.
     */
    private String getAudioAlbumIDfromMediaStore(Context context, String filePath) {
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String[] projection = new String[]{
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ALBUM_ID};
        String selection = MediaStore.Audio.Media.DATA
                + "=?";
        String[] selectionArgs = new String[]{
                filePath};

        Cursor cursor = context.getContentResolver().query(
                uri,
                projection,
                selection,
                selectionArgs,
                null);
        String albumId = null;
        if (cursor != null && cursor.moveToFirst()) {
            albumId = cursor.getString(2);
        }
        if (cursor != null) {
            cursor.close();
        }
        return albumId;
    }

    /**
     * Up to Android 9 it reads the album_art file path from the albums table and decodes that
     * file. From Android 10 it asks the resolver for a 50x50 thumbnail of the album URI. A failed
     * load is logged and returns null.
     */
    private Bitmap getAlbumThumbnail(String albumId) {
        Bitmap result = null;
        if (albumId != null) {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                        new String[]{"album_art"},
                        MediaStore.Audio.Media._ID + " =?",
                        new String[]{albumId},
                        null
                );
                String albumart = null;
                if (cursor.moveToNext()) {
                    albumart = cursor.getString(0);
                }
                cursor.close();
                if (albumart != null) {
                    result = BitmapFactory.decodeFile(albumart);
                }
            } else {
                Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, Long.parseLong(albumId));

                try {
                    result = context.getContentResolver().loadThumbnail(uri, new Size(50, 50), null);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Returns the video's MediaStore DURATION in milliseconds for the row matching the path, or 0
     * when no row is found.
     */
    private static long getVideoFileDuration(Context context, String filePath) {
        Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        String[] projection = new String[]{
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.TITLE,
                MediaStore.Video.Media.DURATION};
        String selection = MediaStore.Video.Media.DATA
                + "=?";
        String[] selectionArgs = new String[]{
                filePath};

        Cursor cursor = context.getContentResolver().query(
                uri,
                projection,
                selection,
                selectionArgs,
                null);
        long totalTime = 0;
        if (cursor != null && cursor.moveToFirst()) {
            totalTime = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DURATION));
        }
        if (cursor != null) {
            cursor.close();
        }

        return totalTime;
    }

    // Reads the duration from MediaStore; if missing, measures it and writes it back
    private long getOrMeasureAudioFileDuration(Context context, String filePath) {
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String[] projection = new String[]{
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.DURATION};
        String selection = MediaStore.Audio.Media.DATA
                + "=?";
        String[] selectionArgs = new String[]{
                filePath};

        Cursor cursor = context.getContentResolver().query(
                uri,
                projection,
                selection,
                selectionArgs,
                null);
        // Both values stay 0 when no row matches the path, so a missing row and an unset duration
        // are treated alike below.
        long audioId = 0, totalTime = 0;
        if (cursor != null && cursor.moveToFirst()) {
            totalTime = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
            audioId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
        }
        if (cursor != null) {
            cursor.close();
        }
        // The update targets the id URI and also repeats the path selection. When no row was
        // found, audioId is 0 and the measured value is still returned. Only a SecurityException
        // from the write is caught; the measured duration is returned either way.
        if (totalTime == 0) {
            totalTime = measureAudioFileDuration(context, filePath);
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Media.DURATION, totalTime);
            Uri contentUri = ContentUris.withAppendedId(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, audioId);

            try {
                context.getContentResolver().update(contentUri, values, selection, selectionArgs);
            } catch (SecurityException e) {
                e.printStackTrace();
            }


        }
        return totalTime;
    }

    /**
     * Parses the plain file path as a Uri for MediaMetadataRetriever and returns the duration in
     * milliseconds, or 0 when it cannot be read.
     */
    private long measureAudioFileDuration(Context context, String url) {
        int timeInMilliSec = 0;
        Uri uri = Uri.parse(url);
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            mmr.setDataSource(context, uri);
            String timeString =
                    mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // An unreadable file makes setDataSource throw, and extractMetadata may return null or
            // a non-numeric string (a NumberFormatException); all end here and the duration stays 0.
            timeInMilliSec = Integer.parseInt(timeString);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        // The retriever is released whether or not extraction succeeded.
        try {
            // release() declares IOException from API 33 on.
            mmr.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return timeInMilliSec;
    }

    /**
     * Returns the stored audio duration in milliseconds for the row matching the path, or 0 when
     * no row is found. Unlike getOrMeasureAudioFileDuration, it never measures or writes.
     */
    private long getAudioFileDuration(Context context, String filePath) {
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String[] projection = new String[]{
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.DURATION};
        String selection = MediaStore.Audio.Media.DATA
                + "=?";
        String[] selectionArgs = new String[]{
                filePath};

        Cursor cursor = context.getContentResolver().query(
                uri,
                projection,
                selection,
                selectionArgs,
                null);
        long totalTime = 0;
        if (cursor != null && cursor.moveToFirst()) {
            totalTime = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
        }
        if (cursor != null) {
            cursor.close();
        }

        return totalTime;
    }

    /**
     * Converts milliseconds to minutes and seconds without zero-padding. For example, 125000 ms
     * gives 125 s, then 2 minutes and 5 seconds, which prints "Duration  2:5" with two spaces.
     */
    private String formatDuration(long totalTime) {
        String result = "";
        try {
            int seconds = (int) totalTime / 1000;
            int minutes = seconds / 60;
            int realSeconds = seconds % 60;
            result = "Duration " + " " + minutes + ":" + realSeconds;
        } catch (NumberFormatException e) {
            e.printStackTrace();
            result = "Duration: ?";
        }
        return result;
    }

    /**
     * Rotates about the bitmap's origin with filtering on and returns a new bitmap; at 90 or 270
     * degrees the width and height swap. A null input returns null.
     */
    public Bitmap rotate(Bitmap bitmap, int degree) {
        if (bitmap == null) return null;
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        Matrix mtx = new Matrix();
        mtx.setRotate(degree);

        return Bitmap.createBitmap(bitmap, 0, 0, w, h, mtx, true);
    }

    /**
     * Removes the file from the shared backing list and redraws. Selected positions are stored by
     * index and are not changed here.
     */
    @Override
    public void remove(File object) {
        Files.remove(object);
        notifyDataSetChanged();
    }

    /**
     * Returns the adapter's own list object, so changes made through it affect the rows without
     * triggering a redraw.
     */
    public List<File> getFiles() {
        return Files;
    }

    private int getPosition(int position) {
        // Returns the entry's index inside the sparse array, which is negative when the position
        // is not selected.
        return mSelectedItemsIds.indexOfKey(position);
    }

    public void toggleSelection(int position) {
        selectView(position, !mSelectedItemsIds.get(position));
    }

    /**
     * Replaces the array instead of clearing it, so an array obtained earlier from getSelectedIds
     * keeps its old entries.
     */
    public void removeSelection() {
        mSelectedItemsIds = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    /**
     * Deleting on false keeps the invariant that every stored value is true.
     */
    public void selectView(int position, boolean value) {
        if (value)
            mSelectedItemsIds.put(position, value);
        else
            mSelectedItemsIds.delete(position);
        notifyDataSetChanged();
    }

    /**
     * Uses 1000 as the unit when si is true and 1024 otherwise, and picks the prefix from the
     * exponent. For example, 1536 bytes with si false gives exp = floor(ln 1536 / ln 1024) = 1, so
     * the prefix is "K" and 1536/1024 prints as "1.5 Kb". Values below the unit print as whole
     * bytes, such as "512 B".
     */
    public static String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) return bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + "";
        // Locale.US keeps the decimal separator a dot on every device.
        return String.format(Locale.US, "%.1f %sb", bytes / Math.pow(unit, exp), pre);
    }

    // Get selected count
    public int getSelectedCount() {
        return mSelectedItemsIds.size();
    }

    // Get selected Items
    public SparseBooleanArray getSelectedIds() {
        return mSelectedItemsIds;
    }

    public void setitemSelectIndex(int position){
        // Any negative value switches getView to the multi-select colouring.
        rowIndex=position;
        notifyDataSetChanged();
    }

    // Returns the name from its last '.' on, including the dot
private String getFileExtensions(String fileName) {
    String ext = "";
    int i = 0;
    // Scans every character and overwrites ext at each dot, so only the last dot counts.
    // "a.tar.gz" gives ".gz", a name with no dot gives "", and ".nomedia" gives the whole name.
    while (i < fileName.length()) {
        if (fileName.substring(i, i + 1).equals(".")) {
            ext = fileName.substring(i);
        }
        i++;
    }
    return ext;
}
    /**
     * Finds the video's MediaStore _ID by its path, then fetches a micro-kind thumbnail for that
     * id. It returns null when no row matches, and the cursor is closed on both paths.
     */
    public Bitmap getVideoThumbnail(String path) {
        ContentResolver cr = context.getContentResolver();
        String[] projection = {MediaStore.Video.Media._ID};
        String where = MediaStore.Video.Media.DATA + "=?";
        String[] selectionArgs = new String[]{path};
        Cursor cursor = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, where, selectionArgs, null);
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media._ID));
            cursor.close();
            return MediaStore.Video.Thumbnails.getThumbnail(cr, id, MediaStore.Video.Thumbnails.MICRO_KIND, null);
        } else if (cursor != null) {
            cursor.close();
        }
        return null;
    }

    /**
     * Works the same way as getVideoThumbnail but on the images table, returning a micro-kind
     * image thumbnail or null.
     */
    public Bitmap getImagesThumbnail(String path) {
        ContentResolver cr = context.getContentResolver();
        String[] projection = {MediaStore.Images.Media._ID};
        String where = MediaStore.Images.Media.DATA + "=?";
        String[] selectionArgs = new String[]{path};
        Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, where, selectionArgs, null);
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
            cursor.close();
            return MediaStore.Images.Thumbnails.getThumbnail(cr, id, MediaStore.Images.Thumbnails.MICRO_KIND, null);
        } else if (cursor != null) {
            cursor.close();
        }
        return null;
    }



}
