/*
 * End-to-end checks of file and data transfer from DataTransferService to ConnectionListener, plus
 * the extension-to-type mapping. Before each test a fresh MediaStore provider is registered, a
 * receiver is started on a free port, and a temp folder is created for the files to send. Each
 * test writes files there, sends them with TestSupport.sendFile, and polls with waitFor until the
 * receiver has announced or stored them. It then reads the resulting MediaStore rows and compares
 * bytes, EXIF tags or durations. The assertions fix where each kind lands: images in DCIM/images,
 * PDFs in Download/filetransfer, video in DCIM/filetransfer, audio in Music/filetransfer, all with
 * a "T1_" prefix, and in the app's external files folder when MediaStore cannot take the file.
 */
package com.bribevel.filetransfer;

import static com.bribevel.filetransfer.TestSupport.app;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bribevel.filetransfer.transfer.ConnectionListener;
import com.bribevel.filetransfer.transfer.DataTransferService;
import com.bribevel.filetransfer.transfer.TransferData;
import com.bribevel.filetransfer.utils.GetFileTypeByExtensionUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class TransferTest {
    private int port;
    private ConnectionListener listener;
    private File dir;

    @Before
    public void setUp() throws Exception {
        TestSupport.setUpMediaStore();
        port = TestSupport.freePort();
        listener = TestSupport.startListener(port);
        // Files to send live in a temp folder outside external storage, so no file a test sends
        // can be mistaken for one the receiver stored.
        dir = Files.createTempDirectory("send").toFile();
    }

    @After
    public void tearDown() {
        // setUp starts a new receiver for every test, so each one is torn down here.
        listener.tearDown();
    }

    private File write(String name, byte[] bytes) throws Exception {
        File file = new File(dir, name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    /** Counts the receiver's new_file_received broadcasts. */
    private AtomicInteger countAnnouncements() {
        // The counter is a mutable holder that the receiver callback and the waitFor lambda share;
        // broadcasts reach it only while waitFor idles the main looper.
        AtomicInteger announced = new AtomicInteger();
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                announced.incrementAndGet();
            }
        }, new IntentFilter(ConnectionListener.NEW_FILE_RECEIVED));
        return announced;
    }

    @Test
    public void imageAndPdfArriveByTypeAndAreAnnounced() throws Exception {
        AtomicInteger announced = countAnnouncements();
        File photo = write("photo.jpg", TestSupport.image(40, 20, Bitmap.CompressFormat.JPEG));
        ExifInterface exif = new ExifInterface(photo.getAbsolutePath());
        // Orientation 6 means "rotate 90° clockwise" in EXIF; it is stored as a tag only, and the
        // pixels stay 40×20.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
        exif.saveAttributes();
        File pdf = write("doc.pdf", "%PDF-1.4 a small document".getBytes());

        TestSupport.sendFile(photo.getAbsolutePath(), 0, port);
        TestSupport.sendFile(pdf.getAbsolutePath(), 0, port);

        // waitFor does not fail by itself; if fewer than two announcements arrive, the assertion
        // at the end of the test reports it.
        TestSupport.waitFor(() -> announced.get() == 2);
        String storedPhoto = TestSupport.mediaPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "DCIM/images/", "T1_photo.jpg");
        // The receiver writes the orientation again, so the EXIF block is rewritten; the picture stays.
        assertEquals(20, BitmapFactory.decodeFile(storedPhoto).getHeight());
        assertEquals("6", new ExifInterface(storedPhoto).getAttribute(ExifInterface.TAG_ORIENTATION));
        String storedPdf = TestSupport.mediaPath(MediaStore.Files.getContentUri("external"), "Download/filetransfer/", "T1_doc.pdf");
        // The PDF must arrive byte for byte, with no change on the way.
        assertArrayEquals(Files.readAllBytes(pdf.toPath()), Files.readAllBytes(new File(storedPdf).toPath()));
        assertEquals(2, announced.get());
    }

    @Test
    public void videoArrivesWholeWithItsDurationAndAudioUnderMusic() throws Exception {
        byte[] video = new byte[300_000];
        // A fixed seed makes the 300,000 bytes the same on every run.
        new Random(1).nextBytes(video);
        video[0] = 0;
        File clip = write("clip.mp4", video);
        File song = write("song.mp3", "ID3 some audio".getBytes());

        // A duration of 125,000 is sent with the clip and is expected back unchanged in the video
        // row's DURATION column.
        TestSupport.sendFile(clip.getAbsolutePath(), 125_000, port);
        TestSupport.sendFile(song.getAbsolutePath(), 0, port);

        // The song is sent after the clip, so the test waits for the song's row and then reads the
        // clip's.
        TestSupport.waitFor(() -> TestSupport.mediaPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "Music/filetransfer/", "T1_song.mp3") != null);
        try (Cursor cursor = app().getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Video.Media.DATA, MediaStore.Video.Media.DURATION},
                MediaStore.Video.Media.RELATIVE_PATH + "=?", new String[]{"DCIM/filetransfer/"}, null)) {
            assertTrue(cursor.moveToFirst());
            assertArrayEquals(video, Files.readAllBytes(new File(cursor.getString(0)).toPath()));
            assertEquals(125_000, cursor.getLong(1));
        }
    }

    @Test
    public void dataObjectReachesDataHandlerAndAMissingFileStoresNothingNorStopsTheNext() throws Exception {
        // The missing file goes first, so the later sends show that its failure does not stop the
        // receiver.
        TestSupport.sendFile(new File(dir, "missing.txt").getAbsolutePath(), 0, port);
        Intent data = new Intent(DataTransferService.ACTION_SEND_DATA)
                .putExtra(DataTransferService.EXTRAS_SHARE_DATA, new TransferData("MESSAGE", "hello peer", 7));
        TestSupport.send(data, port);

        // The TransferData text reaches the receiver's data handler, and the test expects it to
        // appear as the latest toast.
        TestSupport.waitFor(() -> "hello peer".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("hello peer", ShadowToast.getTextOfLatestToast());
        // The "external/file" URI carries no media_type filter in the provider, so a count of 0
        // means no row of any type was stored for the missing file.
        try (Cursor cursor = app().getContentResolver().query(MediaStore.Files.getContentUri("external"), null, null, null, null)) {
            assertEquals(0, cursor.getCount());
        }

        // A send after the failure still has to be stored, proving the receiver keeps accepting
        // connections.
        TestSupport.sendFile(write("next.pdf", "%PDF-1.4".getBytes()).getAbsolutePath(), 0, port);
        TestSupport.waitFor(() -> TestSupport.mediaPath(MediaStore.Files.getContentUri("external"), "Download/filetransfer/", "T1_next.pdf") != null);
        assertNotNull(TestSupport.mediaPath(MediaStore.Files.getContentUri("external"), "Download/filetransfer/", "T1_next.pdf"));
    }

    @Test
    public void aFileThatMediaStoreCannotTakeStaysWithTheReceiver() throws Exception {
        AtomicInteger announced = countAnnouncements();
        // A folder already stands where MediaStore would write each file, so each copy fails.
        File storage = Environment.getExternalStorageDirectory();
        // Each entry lists the name sent, the MediaStore relative path, and the folder under
        // getExternalFilesDir where the receiver is expected to keep the file.
        String[][] files = {{"photo.jpg", "DCIM/images", "images"}, {"doc.pdf", "Download/filetransfer", "filetransfer"},
                {"clip.mp4", "DCIM/filetransfer", "filetransfer"}};
        for (String[] file : files) {
            // mkdirs returns true only if it created the folder, so this also checks that nothing
            // stood at that path before.
            assertTrue(new File(storage, file[1] + "/T1_" + file[0]).mkdirs());
            TestSupport.sendFile(write(file[0], new byte[]{0, 1, 2, 3}).getAbsolutePath(), 0, port);
        }

        // All three files are still announced even though none reaches MediaStore.
        TestSupport.waitFor(() -> announced.get() == 3);
        for (String[] file : files) {
            // A length of 4 matches the four bytes sent, so the kept copy is whole.
            assertEquals(4, new File(app().getExternalFilesDir(null), file[2] + "/" + file[0]).length());
        }
    }

    @Test
    public void fileTypeComesFromTheExtension() {
        // ".MP4" in upper case still maps to video, so the lookup ignores case.
        assertEquals(GetFileTypeByExtensionUtils.TYPE_VIDEO, GetFileTypeByExtensionUtils.getFileType(".MP4"));
        assertEquals(GetFileTypeByExtensionUtils.TYPE_IMAGE, GetFileTypeByExtensionUtils.getFileType(".iff"));
        assertEquals(GetFileTypeByExtensionUtils.TYPE_AUDIO, GetFileTypeByExtensionUtils.getFileType(".mp3"));
        assertEquals(GetFileTypeByExtensionUtils.TYPE_WORD, GetFileTypeByExtensionUtils.getFileType(".docx"));
        assertEquals(GetFileTypeByExtensionUtils.TYPE_EXCEL, GetFileTypeByExtensionUtils.getFileType(".xls"));
        assertEquals(GetFileTypeByExtensionUtils.TYPE_PDF, GetFileTypeByExtensionUtils.getFileType(".pdf"));
        // An extension outside every known group, such as ".zip", gives -1.
        assertEquals(-1, GetFileTypeByExtensionUtils.getFileType(".zip"));
    }
}
