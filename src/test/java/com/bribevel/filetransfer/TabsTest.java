package com.bribevel.filetransfer;

import static com.bribevel.filetransfer.TestSupport.addMedia;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ActionMode;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bribevel.filetransfer.fragments.FragmentMainActivity;
import com.bribevel.filetransfer.fragments.FullImageViewActivity;
import com.bribevel.filetransfer.transfer.ConnectionListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class TabsTest {
    private static final Uri VIDEO = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    private ActivityController<FragmentMainActivity> controller;

    @Before
    public void setUp() {
        TestSupport.setUpMediaStore();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private ContentValues duration(long millis) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DURATION, millis);
        return values;
    }

    /** Starts the main screen as the launcher does and shows the given tab; returns its grid. */
    private GridView showTab(int tab) {
        controller = Robolectric.buildActivity(FragmentMainActivity.class).setup();
        ViewPager pager = controller.get().findViewById(R.id.viewPager);
        pager.setCurrentItem(tab);
        shadowOf(Looper.getMainLooper()).idle();
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(tab).getView().findViewById(R.id.listview);
    }

    private View row(GridView grid, int position) {
        return grid.getAdapter().getView(position, null, grid);
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private Intent tap(GridView grid, int position) {
        grid.performItemClick(row(grid, position), position, position);
        return shadowOf(controller.get()).getNextStartedActivity();
    }

    @Test
    public void videoTabListsNewestFirstWithDurationAndOpensAVideoViewer() throws Exception {
        File older = addMedia(VIDEO, "DCIM/filetransfer", "older.mp4", new byte[2048], duration(125_000));
        File newer = addMedia(VIDEO, "DCIM/filetransfer", "newer.mp4", new byte[10], duration(61_000));
        assertTrue(older.setLastModified(1_000_000_000L));
        GridView grid = showTab(0);

        assertEquals(2, grid.getCount());
        assertEquals("newer.mp4", text(row(grid, 0), R.id.file_picker_text));
        View row = row(grid, 1);
        assertEquals("older.mp4", text(row, R.id.file_picker_text));
        assertEquals("2.0 Kb", text(row, R.id.file_size_text));
        assertEquals("Duration  2:5", text(row, R.id.file_duration_text));
        Intent view = tap(grid, 1);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("com.bribevel.filetransfer.provider", view.getData().getAuthority());
        assertEquals("video/*", view.getType());
        assertEquals(View.GONE, controller.get().findViewById(R.id.textview_empty).getVisibility());
    }

    @Test
    public void videoTabShowsTheEmptyTextWhenThereAreNoVideos() {
        GridView grid = showTab(0);
        assertEquals(0, grid.getCount());
        assertEquals(View.VISIBLE, ((View) grid.getParent()).findViewById(R.id.textview_empty).getVisibility());
    }

    @Test
    public void imagesTabOpensTheFullScreenPagerAtTheTappedImage() throws Exception {
        for (String name : new String[]{"a.png", "b.png", "c.png"}) {
            addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "DCIM/images", name, TestSupport.image(8, 8, Bitmap.CompressFormat.PNG), new ContentValues());
        }
        GridView grid = showTab(1);
        assertEquals(3, grid.getCount());
        Intent open = tap(grid, 1);
        assertEquals(FullImageViewActivity.class.getName(), open.getComponent().getClassName());

        FullImageViewActivity full = Robolectric.buildActivity(FullImageViewActivity.class, open).setup().get();
        ViewPager pager = full.findViewById(R.id.fullimg_viewpager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void audioTabListsMusicWithDurationAndOpensAnAudioPlayer() throws Exception {
        addMedia(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "Music/filetransfer", "song.mp3", new byte[100], duration(185_000));
        // No stored duration, and the file can't be read: the row shows 0:0.
        File broken = addMedia(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "Music/filetransfer", "broken.mp3", new byte[100], duration(0));
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(TestSupport.app(), Uri.parse(broken.getAbsolutePath())), new IllegalArgumentException());
        GridView grid = showTab(2);
        assertEquals(2, grid.getCount());
        int song = ((File) grid.getItemAtPosition(0)).getName().equals("song.mp3") ? 0 : 1;
        assertEquals("Duration  3:5", text(row(grid, song), R.id.file_duration_text));
        assertEquals("Duration  0:0", text(row(grid, 1 - song), R.id.file_duration_text));
        assertEquals("audio/*", tap(grid, 0).getType());
    }

    @Test
    public void aRowReusedForADocumentShowsNoDuration() throws Exception {
        Uri files = MediaStore.Files.getContentUri("external");
        addMedia(files, "Download/filetransfer", "a.pdf", new byte[10], new ContentValues());
        addMedia(files, "Download/filetransfer", "b.mp4", new byte[10], new ContentValues());
        GridView grid = showTab(3);
        int pdf = ((File) grid.getItemAtPosition(0)).getName().equals("a.pdf") ? 0 : 1;
        View videoRow = row(grid, 1 - pdf);
        assertEquals("Duration  0:0", text(videoRow, R.id.file_duration_text));
        assertEquals("", text(grid.getAdapter().getView(pdf, videoRow, grid), R.id.file_duration_text));
    }

    @Test
    public void filesTabShowsIconsByTypeAndOpensAViewer() throws Exception {
        Uri files = MediaStore.Files.getContentUri("external");
        String[] names = {"a.docx", "b.xlsx", "c.pdf"};
        int[] colours = {0xFF1565C0, 0xFF1B5E20, 0xFFD84315};
        for (String name : names) {
            addMedia(files, "Download/filetransfer", name, new byte[10], new ContentValues());
        }
        GridView grid = showTab(3);
        assertEquals(3, grid.getCount());
        for (int i = 0; i < 3; i++) {
            View row = row(grid, i);
            int expected = colours[java.util.Arrays.asList(names).indexOf(text(row, R.id.file_picker_text))];
            Bitmap icon = ((BitmapDrawable) ((ImageView) row.findViewById(R.id.file_picker_image)).getDrawable()).getBitmap();
            assertEquals(expected, icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2));
        }
        Intent view = tap(grid, 0);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("com.bribevel.filetransfer.provider", view.getData().getAuthority());
    }

    @Test
    public void deleteRemovesTheCheckedRowsAndFilesAndSwitchingTabsClearsASelection() throws Exception {
        File[] videos = new File[3];
        for (int i = 0; i < 3; i++) {
            videos[i] = addMedia(VIDEO, "DCIM/filetransfer", "v" + i + ".mp4", new byte[10], duration(1000));
            assertTrue(videos[i].setLastModified(1_000_000_000L * (i + 1)));
        }
        GridView grid = showTab(0);
        grid.setItemChecked(0, true);
        grid.setItemChecked(2, true);
        ActionMode mode = ReflectionHelpers.getField(grid, "mChoiceActionMode");
        mode.getMenu().performIdentifierAction(R.id.delete, 0);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, grid.getCount());
        assertEquals("v1.mp4", ((File) grid.getItemAtPosition(0)).getName());
        assertFalse(videos[0].exists());
        assertFalse(videos[2].exists());
        assertTrue(videos[1].exists());
        assertNull(TestSupport.mediaPath(VIDEO, "DCIM/filetransfer/", "v0.mp4"));

        grid.setItemChecked(0, true);
        ViewPager pager = controller.get().findViewById(R.id.viewPager);
        pager.setCurrentItem(1);
        pager.setCurrentItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ReflectionHelpers.getField(grid, "mChoiceActionMode"));
    }

    @Test
    public void aShowingTabRefreshesWhenAFileArrives() throws Exception {
        GridView grid = showTab(3);
        assertEquals(0, grid.getCount());
        TestSupport.waitForPort(ConnectionListener.PORT);
        File pdf = File.createTempFile("new", ".pdf");
        Files.write(pdf.toPath(), "%PDF-1.4".getBytes());
        TestSupport.sendFile(pdf.getAbsolutePath(), 0, ConnectionListener.PORT);
        TestSupport.waitFor(() -> grid.getCount() == 1);
        assertEquals(1, grid.getCount());
    }
}
