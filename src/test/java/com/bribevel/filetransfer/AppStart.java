package com.bribevel.filetransfer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.bribevel.filetransfer.transfer.ConnectionListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The start (not part of the test run; README): launches the app's launcher activity with the
 * MediaStore stand-in, sends every file of the folder -Dstart.folder to it over 127.0.0.1 as a
 * peer device does, then prints what each tab lists.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        TestSupport.setUpMediaStore();
        Context app = TestSupport.app();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, launcher).setup();

        AtomicInteger received = new AtomicInteger();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.incrementAndGet();
            }
        }, new IntentFilter(ConnectionListener.NEW_FILE_RECEIVED));
        TestSupport.waitForPort(ConnectionListener.PORT);
        File[] files = new File(System.getProperty("start.folder", ".")).listFiles(File::isFile);
        Arrays.sort(files);
        for (File file : files) {
            System.out.println("sending " + file.getName() + " (" + file.length() + " bytes)");
            TestSupport.sendFile(file.getAbsolutePath(), 0, ConnectionListener.PORT);
        }
        TestSupport.waitFor(() -> received.get() >= files.length);
        System.out.println(received.get() + " of " + files.length + " files received");

        ViewPager pager = controller.get().findViewById(R.id.viewPager);
        for (int tab = 0; tab < pager.getAdapter().getCount(); tab++) {
            pager.setCurrentItem(tab);
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("== " + pager.getAdapter().getPageTitle(tab));
            GridView grid = ((FragmentPagerAdapter) pager.getAdapter()).getItem(tab).getView().findViewById(R.id.listview);
            for (int i = 0; i < grid.getCount(); i++) {
                View row = grid.getAdapter().getView(i, null, grid);
                System.out.println("  " + text(row, R.id.file_picker_text) + " | " + text(row, R.id.file_size_text)
                        + " | " + text(row, R.id.file_duration_text));
            }
        }
        controller.pause().stop().destroy();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
