/*
 * Runs a background TCP server that receives either serialized messages or files from peers, one
 * connection at a time. Each accepted connection goes to handleData, which reads a first chunk and
 * branches on its first byte. A negative byte marks a Java serialization stream, which is turned
 * into an ITransferable and passed to DataHandler; otherwise the chunk is a file header or, once a
 * header is stored, a file body. Header values sit in static fields between the header connection
 * and the body connection and are cleared after the body is saved. Saved files are published
 * through MediaStore and announced by a local broadcast; tearDown stops the loop from another
 * thread.
 */
package com.bribevel.filetransfer.transfer;

import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bribevel.filetransfer.utils.GetFileTypeByExtensionUtils;
import com.bribevel.filetransfer.utils.Utility;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.net.Inet4Address;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class ConnectionListener extends Thread {
    /**
     * Local broadcast action, sent only after a received file exists on disk with a length above
     * zero (see fileReceived in handleData).
     */
    public static final String NEW_FILE_RECEIVED = "new_file_received";
    /** The port the receiver listens on and the senders connect to. */
    public static final int PORT = 8988;
    /**
     * Used for storage directories, the content resolver and both kinds of broadcast, so every
     * file path and MediaStore entry is resolved against this context.
     */
    private final Context mContext;
    private final int mPort;
    /**
     * Volatile because tearDown closes it from another thread while run may be blocked in accept()
     * on it.
     */
    private volatile ServerSocket mServer;
    /**
     * Read at the top of every accept loop pass; tearDown clears it from another thread, hence
     * volatile.
     */
    private volatile boolean acceptRequests = true;
    /**
     * Static, so the values written by a header connection are still there when the following body
     * connection is handled. They are shared by every instance and reset only after a body has
     * been saved. fileSize and strFileName together decide the branch: both empty or zero means
     * the next non-serialized chunk is parsed as a header.
     */
    public static long fileSize = 0;
    public static long fileDuration = 0;
    /**
     * Holds the sanitized last path segment of the sender's name between the header and the body
     * connection.
     */
    public static String strFileName = "";
    /**
     * Extension including its leading dot, for example ".mp4"; callers strip the dot with
     * substring(1) to build MIME types such as "video/mp4".
     */
    public static String ext = "";

    public ConnectionListener(Context context, int port) {
        super();
        mContext = context;
        mPort = port;
    }

    /**
     * Handles connections strictly in sequence: each one is read to its end by handleData and
     * closed before the next accept(), so a header connection is fully processed before a later
     * body connection is read. Any IOException, including the one accept() throws when tearDown
     * closes the socket, leaves the loop and reaches the close steps below.
     */
    @Override
    public void run() {
        try {
            Socket socket = null;

            Log.d("DDDD", Build.MANUFACTURER + ": conn listener: " + mPort);
            mServer = new ServerSocket(mPort);
            mServer.setReuseAddress(true);
            if (mServer != null && !mServer.isBound()) {
                mServer.bind(new InetSocketAddress(mPort));
            }

            Log.d("DDDD", "Inet4Address: " + Inet4Address.getLocalHost().getHostAddress() + " Port: " + mPort);
            SystemClock.sleep(1500);
            Looper.prepare();

            // The flag is checked only between connections; a thread blocked in accept() is woken
            // by the socket close in tearDown, not by the flag.
            while (acceptRequests) {
                socket = mServer.accept();
                String hostName = socket.getInetAddress().getHostAddress();
                // The host address is handed on so DataHandler can tell which peer a message came
                // from.
                handleData(hostName, socket.getInputStream());
                socket.close();
            }

            Log.e("DDDD", Build.MANUFACTURER + ": Connection listener terminated. acceptRequests: " + acceptRequests);
            socket.close();
        } catch (IOException e) {
            Log.e("DXDX", Build.MANUFACTURER + ": Connection listener EXCEPTION. " + e.toString());
            e.printStackTrace();
            if(mServer != null && !mServer.isClosed()) {
                try {
                    Log.d("DDDD", "Closing Server connection");
                    mServer.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        // Runs after both the normal exit and the caught exceptions, so the port is released
        // however the loop ended; the isClosed check avoids closing twice.
        try {
            Log.i("DDDD", "Closing the connection");
            if (mServer != null && !mServer.isClosed()) {
                mServer.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads one connection and decides from its first chunk what it carries. Three paths lead out:
     * a header is stored in the static fields and the connection ends, a serialized ITransferable
     * is handed to DataHandler, or a file body is written to disk and published. Any
     * RuntimeException, such as an index error on a chunk shorter than the header, is caught at
     * the end, so one bad connection never stops the listener.
     */
    private void handleData(String hostName, InputStream inputstream) {
        try {
            ObjectInput oi = null;

            // Read data sent from client to determine whether a file or a message is received
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // baos keeps only the first chunk for header parsing, while baos2 collects the full
            // payload when the rest of the stream must be buffered.
            ByteArrayOutputStream baos2 = new ByteArrayOutputStream();
            byte[] readBuf = new byte[2064];
            byte[] headerByte;
            int readLen;

            try {
                // Only one read is made here, so everything parsed as a header must arrive within
                // this one read's bytes. On an immediately closed stream readLen is -1, headerByte
                // stays empty and the index at headerByte[0] throws, ending the connection through
                // the RuntimeException catch.
                readLen = inputstream.read(readBuf);
                if(readLen > -1) {
                    baos.write(readBuf, 0, readLen);
                    baos2.write(readBuf, 0, readLen);
                }
                baos.flush();
            } catch(IOException e) {
                e.printStackTrace();
            } // Read all header

            headerByte = baos.toByteArray();
            String headerText = baos.toString();

            // Java serialization streams begin with the magic value 0xAC, which is negative as a
            // signed byte, so a first byte below zero routes the connection to the object path
            // below.
            byte firstByte = headerByte[0];
            // Byte 3 of a header connection carries the image orientation; it is later written
            // into the saved image's EXIF data.
            byte orientation = headerByte[3]; // Orientation of photo file

            // Now processing Header data.
            if (firstByte >= 0) {
                // Both values must be empty or zero; after a header has set them, the next
                // non-serialized connection is treated as the body instead.
                if (strFileName.equals("") && fileSize == 0) {
                    byte[] sizeBytes = new byte[8];
                    for (int i = 4; i < 12; i++) { // File size from bytes 4..11
                        sizeBytes[i - 4] = headerByte[i];
                    }
                    fileSize = Utility.bytesToLong(sizeBytes);

                    byte[] durationBytes = new byte[8];
                    for (int i = 12; i < 20; i++) { // Duration from bytes 12..19
                        durationBytes[i - 12] = headerByte[i];
                    }
                    fileDuration = Utility.bytesToLong(durationBytes);

                    // The name is whatever the decoded first chunk holds from character 20 onward.
                    strFileName = headerText.substring(20);

                    // Take the extension from the file name (starting at the last dot)
                    StringBuilder sb = new StringBuilder();
                    int pos = 0;
                    // Each dot found overwrites ext with the text from that dot on, so the last
                    // dot wins: "clip.final.mp4" leaves ext as ".mp4". A name with no dot leaves
                    // ext unchanged.
                    while (pos < strFileName.length()) {
                        if (strFileName.substring(pos, pos + 1).equals(".")) {
                            ext = strFileName.substring(pos);
                            sb.append(".");
                        } else {
                            sb.append(strFileName.substring(pos, pos+1));
                        }
                        pos = pos + 1;
                    }
                    // Only the last path segment is kept, so the file stays in its folder. A header
                    // for an empty or missing file (size 0) leaves the receiver ready for the next one.
                    strFileName = fileSize > 0 ? new File(sb.toString()).getName() : "";

                    // The header connection carries no file bytes, so it ends here and the body is
                    // expected on the next connection.
                    inputstream.close();
                    return;
                } else {
                    // For non-video files, read the rest of the stream into baos2 and merge it
                    // with the first chunk so the whole object can be deserialized
                    if(!ext.equals("") && GetFileTypeByExtensionUtils.getFileType(ext) != GetFileTypeByExtensionUtils.TYPE_VIDEO) {
                        // The first chunk is already held in headerByte, so baos2 is cleared to
                        // collect only the remaining bytes before the two are joined.
                        baos2.reset();
                        while ((readLen = inputstream.read(readBuf)) > -1) {
                            baos2.write(readBuf, 0, readLen);
                        }
                        byte[] finalData = baos2.toByteArray();

                        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                        outputStream.write(headerByte);
                        outputStream.write(finalData);

                        // headerByte now holds the complete body: the first chunk followed by
                        // everything read after it.
                        headerByte = outputStream.toByteArray();

                        inputstream.close();
                    }
                    baos2.flush();
                }
            } else { // Read all data and transform to Object
                // A serialized message is read to the end of the stream before deserializing,
                // since one object may span many reads.
                try {
                    // Read all data until the end of the stream
                    while ((readLen = inputstream.read(readBuf)) > -1) {
                        baos2.write(readBuf, 0, readLen);
                    }
                    // copy to headerByte array
                    baos2.flush();
                    headerByte = baos2.toByteArray();
                    inputstream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Make an object with message data and process it
            try {
                // File bodies are not serialization streams, so creating the ObjectInputStream
                // throws an IOException for them and control falls through to the file-saving
                // code; only real ITransferable objects return early.
                ByteArrayInputStream bais = new ByteArrayInputStream(headerByte);
                // Only ITransferable classes are resolved; any other class ends the read.
                oi = new ObjectInputStream(bais) {
                    @Override
                    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                        Class<?> cls = super.resolveClass(desc);
                        if (!ITransferable.class.isAssignableFrom(cls)) {
                            throw new InvalidClassException(desc.getName(), "not an ITransferable");
                        }
                        return cls;
                    }
                };

                ITransferable mITransferable = (ITransferable) oi.readObject();
                DataHandler messageHandler = new DataHandler(mContext, hostName, mITransferable);
                messageHandler.process();

                oi.close();
                // A handled message ends the connection here, so the file-saving code below runs
                // only for bodies that failed to deserialize.
                return;
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e){
                e.printStackTrace();
            }

            // Process binary file sent
            int fileType = GetFileTypeByExtensionUtils.getFileType(ext);
            File file;
            if(strFileName.length() >= 20) {
                strFileName = strFileName.substring(strFileName.length() / 2);
            }
            // Nothing is saved unless a header has stored both a name and a size above zero.
            if(!strFileName.equals("") && fileSize > 0) {
                if(fileType == GetFileTypeByExtensionUtils.TYPE_AUDIO) { // Audio files
                    // Before Android 10 the file goes straight into a public folder with the "T1_"
                    // prefix. From Android 10 on it is first written to the app's external files
                    // folder without the prefix, then copied into MediaStore, which adds the
                    // prefix.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)
                                + "//filetransfer/" + "T1_" + strFileName);
                    } else {
                        file = new File(mContext.getExternalFilesDir(null)
                                + "//filetransfer/" + strFileName);
                    }
                } else if(fileType == GetFileTypeByExtensionUtils.TYPE_IMAGE) { // Image files
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
                                + "//images/" + "T1_" + strFileName);
                    } else {
                        file = new File(mContext.getExternalFilesDir(null)
                                + "//images/" + strFileName);
                    }
                } else if(fileType == GetFileTypeByExtensionUtils.TYPE_VIDEO) { // Video files
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
                                + "//filetransfer/" + "T1_" + strFileName);
                    } else {
                        file = new File(mContext.getExternalFilesDir(null)
                                + "//filetransfer/" + strFileName);
                    }
                } else { // other formats, not audio, image or video
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                                + "//filetransfer/" + "T1_" + strFileName);
                    } else {
                        file = new File(mContext.getExternalFilesDir(null)
                                + "//filetransfer/" + strFileName);
                    }
                }

                // Creates missing parent folders so createNewFile can succeed, then deletes any
                // older file of the same name so the new body replaces it.
                File toDir = new File(file.getParent());
                if (!toDir.exists()) {
                    toDir.mkdirs();
                }

                if (file.exists()) {
                    file.delete();
                }

                // If the file cannot be created the shared name and size are cleared.
                try {
                    if (!file.createNewFile()) {
                        strFileName = "";
                        fileSize = 0;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    strFileName = "";
                    fileSize = 0;
                }

                FileOutputStream fos = new FileOutputStream(file);
                // Shows the progress bar before copying starts, so the UI reflects a transfer that
                // may take a while.
                Intent intent = new Intent("set_progressbar_visible");
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

                if(fileType == GetFileTypeByExtensionUtils.TYPE_VIDEO) { // Video files
                    // The buffered first chunk is written first; only when that succeeds is the
                    // rest of the socket stream copied, up to fileSize bytes.
                    if(Utility.copyFirstChunk(new ByteArrayInputStream(headerByte), fos)) {
                        Utility.copyFileInChunks(mContext, inputstream, fos, fileSize);
                    }
                } else { // other file types
                    // Non-video bodies are already fully in headerByte, so they are written from
                    // memory.
                    Utility.copySmallFile(mContext, new ByteArrayInputStream(headerByte), fos, fileSize);
                    if(fileType == GetFileTypeByExtensionUtils.TYPE_IMAGE) {
                        try {
                            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
                            // The raw orientation byte becomes the EXIF orientation string, for
                            // example a byte value of 6 is stored as "6".
                            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
                            exif.saveAttributes();
                        } catch(IOException e) {
                            e.printStackTrace();
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Clearing both values makes the next non-serialized connection parse as a header
                // again, as the check at the top of the header branch requires.
                if (!strFileName.equals("") || fileSize > 0) {
                    strFileName = "";
                    fileSize = 0;
                }

                // Read before publishing, which deletes the local copy on SDK 29 and later.
                boolean fileReceived = file.exists() && file.length() > 0;
                // Before Android 10 the file is registered by its path and a media scan is
                // requested for the returned URI. From Android 10 on its bytes are copied into a
                // new MediaStore entry and, only when that copy succeeds, the local copy is
                // deleted.
                switch (fileType) {
                    case GetFileTypeByExtensionUtils.TYPE_VIDEO: // Video files
                        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                            ContentValues values = new ContentValues(6);
                            values.put(MediaStore.Video.Media.DISPLAY_NAME, file.getName());
                            values.put(MediaStore.Video.Media.TITLE, file.getName());
                            values.put(MediaStore.Video.Media.MIME_TYPE, "video/" + ext.substring(1));
                            values.put(MediaStore.Video.Media.DATA, file.getAbsolutePath());
                            values.put(MediaStore.Video.Media.DURATION, fileDuration);
                            Uri uri = mContext.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
                            mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
                        } else {
                            // ext.substring(1) drops the leading dot, so ".mp4" gives the MIME
                            // type "video/mp4".
                            if(file.exists() && addVideoToApi29Gallery(file, fileDuration, ext.substring(1))) {
                                file.delete();
                            }
                        }
                        break;
                    case GetFileTypeByExtensionUtils.TYPE_IMAGE: // Image files
                        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                            ContentValues values = new ContentValues(5);
                            values.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
                            values.put(MediaStore.Images.Media.TITLE, file.getName());
                            values.put(MediaStore.Images.Media.MIME_TYPE, "image/" + ext.substring(1));
                            values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
                            Uri uri = mContext.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                            mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
                        } else {
                            if(saveAsImageFiles(file)) {
                                file.delete();
                            }
                        }
                        break;
                    case GetFileTypeByExtensionUtils.TYPE_AUDIO: // Audio files
                        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                            ContentValues resolver_values = new ContentValues(6);
                            resolver_values.put(MediaStore.Audio.Media.DISPLAY_NAME, file.getName());
                            resolver_values.put(MediaStore.Audio.Media.TITLE, file.getName());
                            resolver_values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/" + ext.substring(1));
                            resolver_values.put(MediaStore.Audio.Media.DATA, file.getAbsolutePath());
                            resolver_values.put(MediaStore.Audio.Media.DURATION, fileDuration);

                            Uri audio_entry = mContext.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, resolver_values);
                            mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, audio_entry));
                        } else {
                            if(saveAsAudioFiles(file)) {
                                file.delete();
                            }
                        }
                        break;
                    default:
                        // Documents take their MIME type from the platform's extension table; an
                        // extension the table does not know yields null, which is passed on as it
                        // is.
                        String mimeType = MimeTypeMap.getSingleton()
                                .getMimeTypeFromExtension(ext.substring(1));
                        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                            ContentValues values = new ContentValues(4);
                            values.put(MediaStore.Files.FileColumns.DATA, file.getAbsolutePath());
                            values.put(MediaStore.Files.FileColumns.TITLE, file.getName());
                            values.put(MediaStore.Files.FileColumns.DISPLAY_NAME, file.getName());
                            values.put(MediaStore.Files.FileColumns.MIME_TYPE, mimeType);

                            Uri uri = mContext.getContentResolver().insert(
                                    MediaStore.Files.getContentUri("external"), values);
                            mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
                        } else {
                            if(saveAsDocFiles(file, mimeType)) {
                                file.delete();
                            }
                        }
                }

                // Uses the value taken before publishing, because from Android 10 on the local
                // file may already be deleted at this point.
                if (fileReceived) {
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(NEW_FILE_RECEIVED));
                }

                // Cleared last because every publishing branch above still reads ext.
                if(!ext.equals("")) {
                    ext = "";
                }
            }
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        } catch(RuntimeException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates a pending video entry under DCIM/filetransfer, copies the local file into it through
     * a writable file descriptor, then clears the pending flag. While the flag is set the provider
     * keeps the entry hidden from other apps, so it never shows a half-written video. Returns
     * false when opening or copying throws, and the caller keeps the local file in that case.
     */
    private boolean addVideoToApi29Gallery(File file, long duration, String format) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH,
                Environment.DIRECTORY_DCIM + "/filetransfer");
        contentValues.put(MediaStore.MediaColumns.TITLE, "T1_" + file.getName());
        contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, "T1_" + file.getName());
        contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "video/" + format);
        // DATE_ADDED is stored in seconds and DATE_TAKEN in milliseconds, hence the division by
        // 1000 only on the first.
        contentValues.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
        contentValues.put(MediaStore.MediaColumns.DATE_TAKEN, System.currentTimeMillis());
        contentValues.put(MediaStore.Video.VideoColumns.DURATION, duration);
        contentValues.put(MediaStore.MediaColumns.IS_PENDING, 1);

        Uri uri = mContext.getContentResolver().insert(
                MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY),
                contentValues);

        // Resources close in reverse order, so the input file, then the output stream, then the
        // descriptor are released even when the copy throws.
        try (ParcelFileDescriptor pfd = mContext.getContentResolver().openFileDescriptor(uri, "w");
             FileOutputStream out = new FileOutputStream(pfd.getFileDescriptor());
             FileInputStream in = new FileInputStream(file)) {
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        contentValues.clear();
        contentValues.put(MediaStore.Video.Media.IS_PENDING, 0);
        mContext.getContentResolver().update(uri, contentValues, null, null);
        return true;
    }

    /**
     * Clears the flag first so a loop between connections stops, then closes the socket so a
     * thread blocked in accept() is woken by an exception and leaves run.
     */
    public void tearDown() {
        acceptRequests = false;
        // Closing the server socket ends a blocked accept() and frees the port.
        try {
            if (mServer != null) {
                mServer.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same pending-entry copy as for videos, but into Downloads/filetransfer of the general files
     * collection with the given MIME type. The pending flag is cleared last, and a
     * NullPointerException during that update also gives false, so the caller keeps the local
     * file.
     */
    public boolean saveAsDocFiles(File file, String docType) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH,
                Environment.DIRECTORY_DOWNLOADS + "/filetransfer/");
        contentValues.put(MediaStore.MediaColumns.TITLE, "T1_" + file.getName());
        contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, "T1_" + file.getName());
        contentValues.put(MediaStore.MediaColumns.MIME_TYPE, docType);
        contentValues.put(MediaStore.MediaColumns.IS_PENDING, 1);

        Uri uri = mContext.getContentResolver().insert(
                MediaStore.Files.getContentUri("external"),
                contentValues);

        try (ParcelFileDescriptor pfd = mContext.getContentResolver().openFileDescriptor(uri, "w");
             FileOutputStream out = new FileOutputStream(pfd.getFileDescriptor());
             FileInputStream in = new FileInputStream(file)) {
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        contentValues.clear();
        contentValues.put(MediaStore.Files.FileColumns.IS_PENDING, 0);
        try {
            mContext.getContentResolver().update(uri, contentValues, null, null);
        } catch (NullPointerException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Publishes an image into DCIM/images with the "T1_" prefix, taking its MIME type from the
     * static ext. The bytes are copied into a pending entry that is released only after the copy,
     * and false is returned when the copy or the release fails.
     */
    private boolean saveAsImageFiles(File file) {
        String fileName = file.getName();
        ContentValues contentValues = new ContentValues();
        contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH,
                Environment.DIRECTORY_DCIM + "/images");
        contentValues.put(MediaStore.MediaColumns.TITLE, "T1_" + fileName);
        contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, "T1_" + fileName);
        contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/" + ext.substring(1));
        contentValues.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
        contentValues.put(MediaStore.MediaColumns.DATE_TAKEN, System.currentTimeMillis());
        contentValues.put(MediaStore.MediaColumns.IS_PENDING, 1);
        // content://media/external_primary/images/media
        Uri uri = mContext.getContentResolver().insert(
                MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY),
                contentValues);

        try (ParcelFileDescriptor pfd = mContext.getContentResolver().openFileDescriptor(uri, "w");
             FileOutputStream out = new FileOutputStream(pfd.getFileDescriptor());
             FileInputStream in = new FileInputStream(file)) {
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        contentValues.clear();
        contentValues.put(MediaStore.Images.Media.IS_PENDING, 0);
        try {
            mContext.getContentResolver().update(uri, contentValues, null, null);
        } catch (NullPointerException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Publishes an audio file into Music/filetransfer with the stored duration. Unlike the other
     * helpers it records success in a flag and clears the pending state only when the copy
     * finished, returning that same flag.
     */
    private boolean saveAsAudioFiles(File file) {
        String fileName = file.getName();
        ContentValues contentValues = new ContentValues();
        contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH,
                Environment.DIRECTORY_MUSIC + "/filetransfer");
        contentValues.put(MediaStore.MediaColumns.TITLE, "T1_" + fileName);
        contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, "T1_" + fileName);
        contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "audio/" + ext.substring(1));
        contentValues.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
        contentValues.put(MediaStore.MediaColumns.DATE_TAKEN, System.currentTimeMillis());
        contentValues.put(MediaStore.Audio.AudioColumns.DURATION, fileDuration);
        contentValues.put(MediaStore.MediaColumns.IS_PENDING, 1);

        Uri uri = mContext.getContentResolver().insert(
                MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY),
                contentValues);

        boolean results = false;
        try (ParcelFileDescriptor pfd = mContext.getContentResolver().openFileDescriptor(uri, "w");
             FileOutputStream out = new FileOutputStream(pfd.getFileDescriptor());
             FileInputStream in = new FileInputStream(file)) {
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            results = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        if(results) {
            contentValues.clear();
            contentValues.put(MediaStore.Audio.Media.IS_PENDING, 0);
            mContext.getContentResolver().update(uri, contentValues, null, null);
        }
        return results;
    }

    private void copyAllFilestoNewPlace(String path) {
        final File extMusic = new File(mContext.getExternalFilesDir(Environment.DIRECTORY_MUSIC).toString());

        final File[] allMusic = extMusic.listFiles();

        for (int i = 0; i < allMusic.length; i++) {
            String fileName = allMusic[i].getName();

            ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH,
                    Environment.DIRECTORY_MUSIC + "/" + path);
            contentValues.put(MediaStore.MediaColumns.TITLE, fileName);
            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
            contentValues.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
            contentValues.put(MediaStore.MediaColumns.DATE_TAKEN, System.currentTimeMillis());
            contentValues.put(MediaStore.MediaColumns.IS_PENDING, 1);

            Uri uri = mContext.getContentResolver().insert(
                    MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY),
                    contentValues);

            File extMusic2 = new File(mContext.getExternalFilesDir(Environment.DIRECTORY_MUSIC).toString());
            File file = new File(extMusic2, allMusic[i].getName());
            try (ParcelFileDescriptor pfd = mContext.getContentResolver().openFileDescriptor(uri, "w");
                 FileOutputStream out = new FileOutputStream(pfd.getFileDescriptor());
                 FileInputStream in = new FileInputStream(file)) {
                byte[] buf = new byte[8192];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            contentValues.clear();
            contentValues.put(MediaStore.Video.Media.IS_PENDING, 0);
            mContext.getContentResolver().update(uri, contentValues, null, null);

            Toast.makeText(mContext, allMusic[i].getName(), Toast.LENGTH_SHORT).show();
        }
    }
}
