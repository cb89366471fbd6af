package com.bribevel.filetransfer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.MediaStore;

import androidx.viewpager.widget.ViewPager;

import com.bribevel.filetransfer.fragments.FragmentMainActivity;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import mediastore.MediaStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @Before
    public void setUp() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    @Test
    public void showsFourTabsAndReopensTheTabSavedAtDestroy() {
        ActivityController<FragmentMainActivity> controller = Robolectric.buildActivity(FragmentMainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        TabLayout tabs = controller.get().findViewById(R.id.tabLayout);
        assertEquals(4, tabs.getTabCount());
        String[] titles = {"Video", "Images", "Audio", "Files"};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], tabs.getTabAt(i).getText().toString());
        }
        ViewPager pager = controller.get().findViewById(R.id.viewPager);
        assertEquals(0, pager.getCurrentItem());
        pager.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        controller.pause().stop().destroy();

        ActivityController<FragmentMainActivity> again = Robolectric.buildActivity(FragmentMainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ((ViewPager) again.get().findViewById(R.id.viewPager)).getCurrentItem());
        again.pause().stop().destroy();
    }
}
