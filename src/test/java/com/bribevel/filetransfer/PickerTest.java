package com.bribevel.filetransfer;

import static com.bribevel.filetransfer.TestSupport.addMedia;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bribevel.filetransfer.fragments.HeicConverterActivity;
import com.bribevel.filetransfer.fragments.ImageSwiperActivity;
import com.bribevel.filetransfer.mediaselection.MediaAdapter;
import com.bribevel.filetransfer.mediaselection.MultiImageFileSelectActivity;
import com.bribevel.filetransfer.transfer.ConnectionListener;
import com.bribevel.filetransfer.transfer.DataTransferService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PickerTest {
    private static final String IMAGES = "DCIM/images";

    @Before
    public void setUp() {
        TestSupport.setUpMediaStore();
    }

    private void addImage(String name, int width, int height) throws Exception {
        addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGES, name, TestSupport.image(width, height, Bitmap.CompressFormat.PNG), new ContentValues());
    }

    private MultiImageFileSelectActivity startPicker() {
        Intent intent = new Intent(TestSupport.app(), MultiImageFileSelectActivity.class)
                .putExtra(DataTransferService.DEST_IP_ADDRESS, "127.0.0.1");
        MultiImageFileSelectActivity picker = Robolectric.buildActivity(MultiImageFileSelectActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return picker;
    }

    private RecyclerView.ViewHolder row(Activity picker, int position) {
        return ((RecyclerView) picker.findViewById(R.id.recyclerview)).findViewHolderForAdapterPosition(position);
    }

    @Test
    public void checkedImagesAreCountedAndSentToTheHostOfTheIntent() throws Exception {
        addImage("a.png", 8, 8);
        addImage("b.png", 9, 9);
        addImage("c.png", 10, 10);
        ConnectionListener listener = TestSupport.startListener(ConnectionListener.PORT);
        MultiImageFileSelectActivity picker = startPicker();
        assertEquals(3, ((RecyclerView) picker.findViewById(R.id.recyclerview)).getAdapter().getItemCount());

        row(picker, 0).itemView.findViewById(R.id.checkBox1).performClick();
        row(picker, 2).itemView.findViewById(R.id.checkBox1).performClick();
        assertEquals("2 files selected", picker.getTitle().toString());
        picker.findViewById(R.id.send).performClick();

        Intent service;
        while ((service = shadowOf(TestSupport.app()).getNextStartedService()) != null) {
            Robolectric.buildIntentService(DataTransferService.class, service).create().handleIntent();
        }
        TestSupport.waitFor(() -> TestSupport.mediaPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "DCIM/images/", "T1_c.png") != null);
        assertNotNull(TestSupport.mediaPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "DCIM/images/", "T1_a.png"));
        assertNotNull(TestSupport.mediaPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "DCIM/images/", "T1_c.png"));
        assertNull(TestSupport.mediaPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "DCIM/images/", "T1_b.png"));
        listener.tearDown();
    }

    @Test
    public void aRowReusedForAnEmptyFileNamesAndChecksThatFile() throws Exception {
        addImage("a.png", 8, 8);
        addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGES, "empty.png", new byte[0], new ContentValues());
        MultiImageFileSelectActivity picker = startPicker();
        RecyclerView.ViewHolder reused = row(picker, 0);
        ((RecyclerView) picker.findViewById(R.id.recyclerview)).getAdapter().bindViewHolder(reused, 1);

        assertEquals("empty.png", ((TextView) reused.itemView.findViewById(R.id.file_picker_text)).getText().toString());
        reused.itemView.findViewById(R.id.checkBox1).performClick();
        assertEquals("1 file selected", picker.getTitle().toString());
        assertEquals("empty.png", ((MediaAdapter) ((RecyclerView) picker.findViewById(R.id.recyclerview)).getAdapter()).getCheckedItems().get(0).getName());
    }

    private Intent converterIntent;

    private HeicConverterActivity openConverter(MultiImageFileSelectActivity picker, int position) {
        row(picker, position).itemView.performClick();
        ShadowActivity.IntentForResult open = shadowOf(picker).getNextStartedActivityForResult();
        converterIntent = open.intent;
        assertEquals(HeicConverterActivity.class.getName(), converterIntent.getComponent().getClassName());
        return Robolectric.buildActivity(HeicConverterActivity.class, converterIntent).setup().get();
    }

    @Test
    public void aHeicFileIsConvertedToAJpegOrCancelled() throws Exception {
        addImage("photo.heic", 12, 6);
        MultiImageFileSelectActivity picker = startPicker();

        HeicConverterActivity cancelled = openConverter(picker, 0);
        cancelled.findViewById(R.id.heic_bt_cancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
        assertTrue(cancelled.isFinishing());

        HeicConverterActivity converter = openConverter(picker, 0);
        converter.findViewById(R.id.heic_bt_convert).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(converter.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(converter).getResultCode());
        Intent result = shadowOf(converter).getResultIntent();
        assertEquals("photo", result.getStringExtra("FILECONVERTEDNAME"));
        assertNotNull(TestSupport.mediaPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "DCIM/images/", "photo.jpg"));

        shadowOf(picker).receiveResult(converterIntent, Activity.RESULT_OK, result);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, MultiImageFileSelectActivity.fileUrls.size());
    }

    @Test
    public void aFailedConversionIsCancelledAndAJpegThatCannotBePublishedIsKept() throws Exception {
        // As on a device, bytes that are no picture decode to nothing, so nothing is converted.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGES, "broken.heic", "not a picture".getBytes(), new ContentValues());
        addImage("kept.heic", 12, 6);
        // A folder already stands where MediaStore would write kept.jpg, so publishing fails.
        assertTrue(new File(Environment.getExternalStorageDirectory(), IMAGES + "/kept.jpg").mkdirs());
        MultiImageFileSelectActivity picker = startPicker();

        HeicConverterActivity failed = openConverter(picker, 0);
        failed.findViewById(R.id.heic_bt_convert).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4500));
        assertTrue(failed.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(failed).getResultCode());

        HeicConverterActivity unpublished = openConverter(picker, 1);
        unpublished.findViewById(R.id.heic_bt_convert).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(unpublished.isFinishing());
        assertTrue(new File(unpublished.getExternalFilesDir(Environment.DIRECTORY_DCIM), "kept.jpg").length() > 0);
    }

    private void fling(ImageView view, float fromX, float toX) {
        long start = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(start, start + 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(start, start + 100, MotionEvent.ACTION_UP, toX, 100, 0));
    }

    private static boolean isWide(ImageView view) {
        Drawable shown = view.getDrawable();
        return shown != null && shown.getIntrinsicWidth() > shown.getIntrinsicHeight();
    }

    /** Waits for Glide to show the wide image (true) or the tall one (false). */
    private void assertShowsWideImage(ImageView view, boolean wide) throws Exception {
        TestSupport.waitFor(() -> view.getDrawable() != null && isWide(view) == wide);
        assertEquals(wide, isWide(view));
    }

    @Test
    public void aJpegOpensInTheSwiperWhichStepsThroughTheListByFlings() throws Exception {
        addImage("wide.jpg", 40, 20);
        addImage("tall.jpg", 20, 40);
        MultiImageFileSelectActivity picker = startPicker();
        row(picker, 0).itemView.performClick();
        Intent open = shadowOf(picker).getNextStartedActivity();
        assertEquals(ImageSwiperActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(0, open.getIntExtra("IMAGEPOSITION", -1));

        ImageSwiperActivity swiper = Robolectric.buildActivity(ImageSwiperActivity.class, open).setup().get();
        ImageView image = swiper.findViewById(R.id.image_swipe_view);
        assertShowsWideImage(image, true);
        fling(image, 250, 50);
        assertShowsWideImage(image, false);
        fling(image, 50, 250);
        assertShowsWideImage(image, true);
        fling(image, 50, 250);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertShowsWideImage(image, true);
    }
}
