package com.bribevel.filetransfer.utils;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * The wire format of a file transfer and the stream copies on both ends. The header that
 * ConnectionListener reads in one read: byte 0 non-negative (a serialized object starts with a
 * negative byte), byte 3 the EXIF orientation, bytes 4..11 the size, 12..19 the duration, then the
 * name in UTF-8.
 */
public class Utility {
    private static final int HEADER_SIZE = 20;

    public static void sendFileName(OutputStream stream, String name, long size, long duration, byte orientation) throws IOException {
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        ByteBuffer header = ByteBuffer.allocate(HEADER_SIZE + nameBytes.length);
        header.put(3, orientation);
        header.putLong(4, size);
        header.putLong(12, duration);
        header.position(HEADER_SIZE);
        header.put(nameBytes);
        stream.write(header.array());
        stream.flush();
    }

    public static long bytesToLong(byte[] bytes) {
        return ByteBuffer.wrap(bytes).getLong();
    }

    /**
     * Copies the whole stream and closes both ends. A null input (the file could not be opened)
     * copies nothing.
     */
    public static boolean copySmallFile(Context context, InputStream in, OutputStream out, long size) {
        if (in == null) {
            return false;
        }
        try {
            copy(in, out);
            in.close();
            out.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Copies the first part of a file and leaves the output open for the rest; true on success.
     */
    public static boolean copyFirstChunk(InputStream in, OutputStream out) {
        try {
            copy(in, out);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Copies the rest of a file, chunk by chunk, until the stream ends, then closes both ends.
     */
    public static boolean copyFileInChunks(Context context, InputStream in, OutputStream out, long size) {
        return copySmallFile(context, in, out, size);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        out.flush();
    }
}
