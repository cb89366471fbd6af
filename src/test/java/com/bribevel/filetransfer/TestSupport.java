/*
 * Sets up and drives end-to-end transfer tests under Robolectric, with a real receiver and a real
 * sender talking over 127.0.0.1. setUpMediaStore must run first in each test: it registers the
 * MediaStore provider and resets state that would otherwise leak between tests. startListener then
 * brings up a ConnectionListener on a port from freePort and returns only once that port accepts
 * connections. send and sendFile run DataTransferService synchronously, one Intent at a time.
 * waitFor pumps the main looper so the receiver's broadcasts and toasts are delivered, and
 * mediaPath and addMedia read and write MediaStore rows through the ContentResolver.
 */
package com.bribevel.filetransfer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.bribevel.filetransfer.transfer.ConnectionListener;
import com.bribevel.filetransfer.transfer.DataTransferService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import mediastore.MediaStoreProvider;

/** Shared steps of the tests: MediaStore, the receiver, the sender and test files. */
final class TestSupport {
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Registers the MediaStore stand-in and clears the receiver's state between tests. */
    static void setUpMediaStore() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        // These are static fields of ConnectionListener, so values left by the previous test's
        // transfer would carry into the next one unless reset here.
        ConnectionListener.strFileName = "";
        ConnectionListener.fileSize = 0;
        ConnectionListener.ext = "";
        // FileProvider keeps the roots it read in a static cache; each test has new storage roots.
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    static int freePort() throws IOException {
        // Binding port 0 lets the OS choose an unused port; try-with-resources closes the socket
        // before returning, so the listener can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Starts a receiver on 127.0.0.1 and waits until it accepts connections. */
    static ConnectionListener startListener(int port) throws Exception {
        ConnectionListener listener = new ConnectionListener(app(), port);
        listener.start();
        // start() returns before the receiver's socket is bound, so sending right away could be
        // refused; waitForPort bridges that gap.
        waitForPort(port);
        return listener;
    }

    /** Waits until a receiver accepts connections on the port; the probe carries no data. */
    static void waitForPort(int port) throws Exception {
        // 200 attempts with 50 ms sleeps give roughly 10 s, plus connect time, before the test
        // fails with AssertionError.
        for (int i = 0; i < 200; i++) {
            try (Socket probe = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException e) {
                Thread.sleep(50);
            }
        }
        throw new AssertionError("receiver did not start");
    }

    /** Runs DataTransferService for one Intent, as Android does for a started IntentService. */
    static void send(Intent intent, int port) {
        intent.setClass(app(), DataTransferService.class);
        intent.putExtra(DataTransferService.DEST_IP_ADDRESS, "127.0.0.1");
        intent.putExtra(DataTransferService.DEST_PORT_NUMBER, port);
        // handleIntent runs onHandleIntent on the calling thread, so send returns only after the
        // service has finished with this Intent.
        Robolectric.buildIntentService(DataTransferService.class, intent).create().handleIntent();
    }

    static void sendFile(String path, long duration, int port) {
        // A file always goes as two Intents, the name action first and then the contents action,
        // both carrying the same path and duration.
        for (String action : new String[]{DataTransferService.ACTION_SEND_FILE_NAME, DataTransferService.ACTION_SEND_FILE}) {
            send(new Intent(action).putExtra(DataTransferService.EXTRAS_FILE_PATH, path)
                    .putExtra(DataTransferService.EXTRAS_FILE_DURATION, duration), port);
        }
    }

    /** Runs the main looper until the condition holds, for 10 s at most. */
    static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before every pass, so it costs nothing if it already holds;
        // otherwise up to 200 passes, each advancing the looper clock 20 ms and sleeping 50 ms in
        // real time for the receiver's thread.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            // Lets the clock run too, so that frames (and with them Glide's size checks) come.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            Thread.sleep(50);
        }
        // The loop never fails on timeout; this final idle runs tasks queued after the last check,
        // and callers assert the outcome themselves.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The _data of the row with that display name and relative path, or null. */
    static String mediaPath(Uri collection, String relativePath, String displayName) {
        try (Cursor cursor = app().getContentResolver().query(collection, new String[]{MediaStore.MediaColumns.DATA},
                MediaStore.MediaColumns.RELATIVE_PATH + "=? AND " + MediaStore.MediaColumns.DISPLAY_NAME + "=?",
                new String[]{relativePath, displayName}, null)) {
            // Only the first matching row counts; no match gives null.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    /** Publishes bytes to MediaStore as an app does and returns the file it holds. */
    static File addMedia(Uri collection, String relativePath, String name, byte[] bytes, ContentValues extra) throws IOException {
        // The row starts as a copy of extra, so the caller's ContentValues are left unchanged.
        ContentValues values = new ContentValues(extra);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        Uri uri = app().getContentResolver().insert(collection, values);
        try (OutputStream out = app().getContentResolver().openOutputStream(uri)) {
            out.write(bytes);
        }
        // The provider stores RELATIVE_PATH with a trailing '/', so the lookup adds one:
        // "DCIM/images" is stored and found as "DCIM/images/"; if no row matched, new File(null)
        // throws NullPointerException.
        return new File(mediaPath(collection, relativePath + "/", name));
    }

    static byte[] image(int width, int height, Bitmap.CompressFormat format) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank bitmap of the requested size; the quality of 90 affects JPEG and WEBP, while PNG
        // is lossless and ignores it.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(format, 90, out);
        return out.toByteArray();
    }
}
