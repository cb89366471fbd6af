/*
 * Sends one item per request Intent to another device over a new TCP socket: either file metadata,
 * the file's bytes, or a serialized ITransferable object. IntentService runs onHandleIntent on one
 * worker thread, one Intent at a time, so the blocking connect and write calls stay off the main
 * thread. Each branch reads host and port extras, connects, writes through the socket's output
 * stream, prints any IOException and closes the socket in finally. No state is kept between
 * requests, so each Intent must carry all of its own extras.
 */
package com.bribevel.filetransfer.transfer;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.media.ExifInterface;
import android.net.Uri;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bribevel.filetransfer.utils.Utility;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * A service that processes each transfer request Intent by opening a socket
 * connection to the given host and port and writing the file name, the file
 * or a data object to it.
 */
public class DataTransferService extends IntentService {
	
	/**
	 * Keys for the Intent extras and actions that callers must use; EXTRAS_FILE_PATH holds a plain
	 * filesystem path, because it is passed to File, ExifInterface and the name-splitting helper.
	 */
	public static final String EXTRAS_SHARE_DATA = "sharedata";
	public static final String EXTRAS_FILE_PATH = "file_url";
	public static final String EXTRAS_FILE_DURATION = "file_duration";
	public static final String DEST_IP_ADDRESS = "host";
	public static final String DEST_PORT_NUMBER = "port";
	public static final String ACTION_SEND_FILE_NAME = "com.bribevel.filetransfer.transfer.SEND_FILE_NAME";
	public static final String ACTION_SEND_FILE = "com.bribevel.filetransfer.transfer.SEND_FILE";
	public static final String ACTION_SEND_DATA = "com.bribevel.filetransfer.transfer.SEND_DATA";

	private static final int SOCKET_TIMEOUT = 5000;

	
	public DataTransferService(String name) {
		super(name);
	}

	/**
	 * Android creates manifest-declared services through a public no-argument constructor; the
	 * name only labels the worker thread.
	 */
	public DataTransferService() {
		super("DataTransferService");

	}
	
	/**
	 * Returns the text after the last '/', e.g. "/sdcard/DCIM/a.jpg" gives "a.jpg"; with no slash
	 * lastIndexOf is -1, so the whole path is returned.
	 */
	private String getFileNameFromPath(String path) {
		int slashIndex = path.lastIndexOf('/');
		
		return path.substring(slashIndex + 1);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		Context context = getApplicationContext();
		// The action must match one of the three constants; an Intent with any other action is
		// ignored.
		if (intent.getAction().equals(ACTION_SEND_FILE_NAME)) {
			String fileUri = intent.getExtras().getString(EXTRAS_FILE_PATH);
			// Bundle.getLong and getInt return 0 when the extra is absent.
			long fileDuration = intent.getExtras().getLong(EXTRAS_FILE_DURATION);
			String host = intent.getExtras().getString(DEST_IP_ADDRESS);
			Socket socket = null;
			int port = intent.getExtras().getInt(DEST_PORT_NUMBER);

			try {
				socket = new Socket(host, port);
				OutputStream stream = socket.getOutputStream();
				
				// get information about the file
				String filename = getFileNameFromPath(fileUri);
				// File.length() reports 0 when the file does not exist or cannot be read.
				long fileSize = new File(fileUri).length();
				
				// read the image orientation, 0 if it is not available
				byte orientation = 0;
				try {
					ExifInterface exif = new ExifInterface(fileUri);
					// The EXIF orientation tag is a small integer, so it fits in a byte; a missing
					// tag gives null, parseInt throws NumberFormatException, and orientation stays
					// 0.
					orientation = (byte) Integer.parseInt(exif.getAttribute(ExifInterface.TAG_ORIENTATION));
				} catch (IOException | NumberFormatException e) {
					e.printStackTrace();
				}
				Utility.sendFileName(stream, filename, fileSize, fileDuration, orientation);

			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// socket stays null when the connect itself failed, so only an opened socket is
				// closed here.
				if (socket != null) {
					if (socket.isConnected()) {
						try {
							socket.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		else if (intent.getAction().equals(ACTION_SEND_FILE)) {
			String fileUri = intent.getExtras().getString(EXTRAS_FILE_PATH);
			String host = intent.getExtras().getString(DEST_IP_ADDRESS);
			Socket socket = null;
			int port = intent.getExtras().getInt(DEST_PORT_NUMBER);

			try {

				socket = new Socket(host, port);
				OutputStream stream = socket.getOutputStream();
				ContentResolver cr = context.getContentResolver();
				InputStream is = null;
				// send the file

				try {
					is = cr.openInputStream(Uri.fromFile(new File(fileUri)));
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				long fileSize = new File(fileUri).length();
				// This local broadcast stays inside the app and is sent before copying starts, so
				// a listening screen can show its progress bar during the transfer.
				Intent progressBarIntent = new Intent("set_progressbar_visible");
				LocalBroadcastManager localBroadcastManager =  LocalBroadcastManager.getInstance(context);
				localBroadcastManager.sendBroadcast(progressBarIntent);
				
				// The byte count passed along is the length read from the File just above.
				Utility.copySmallFile(getApplicationContext(), is, stream, fileSize);

			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (socket != null) {
					if (socket.isConnected()) {
						try {
							socket.close();
						} catch (IOException e) {

							e.printStackTrace();
						}
					}
				}
			}
		} else if (intent.getAction().equals(ACTION_SEND_DATA)) {
			String host = intent.getExtras().getString(DEST_IP_ADDRESS);
			Socket socket = null;
			int port = intent.getExtras().getInt(DEST_PORT_NUMBER);
			// The extra must hold an ITransferable; the cast is done before any socket is opened.
			ITransferable data = (ITransferable) intent.getExtras().getSerializable(EXTRAS_SHARE_DATA);

			try {
				socket = new Socket(host, port);
				OutputStream stream = socket.getOutputStream();
				ObjectOutputStream oos = new ObjectOutputStream(stream);
				oos.writeObject(data);
				// Closing the object stream flushes the serialized bytes, and closing a socket's
				// output stream also closes the socket.
				oos.close();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (socket != null) {
					if (socket.isConnected()) {
						try {
							socket.close();
						} catch (Exception e) {

							e.printStackTrace();
						}
					}
				}
			}
		}
	}
}
