/*
 * Hosts four file tabs (video, images, audio and other files) in a ViewPager and keeps a
 * ConnectionListener running from onCreate to onDestroy. The selected tab index is read from
 * private preferences at creation to choose the first page, tracked on every page change, and
 * written back in onDestroy. Each page change clears any multi-selection in the tab that has just
 * been shown.
 */
package com.bribevel.filetransfer.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.bribevel.filetransfer.R;
import com.bribevel.filetransfer.transfer.ConnectionListener;
import com.google.android.material.tabs.TabLayout;

public class FragmentMainActivity extends AppCompatActivity{                                          // FragmentMainActivity Class

    private ViewPagerAdapter adapter;
    private ViewPager viewPager;
    /**
     * Holds the current tab index. It is loaded before setupViewPager, which uses it as the
     * starting page, and updated by onPageSelected.
     */
    private int fragmentNumber;
    private static final int REQUEST_PERMISSIONS = 10;
    private ConnectionListener connectionListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Window features have to be requested before setContentView, which is why this comes
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView( R.layout.activity_main_fragment );
        connectionListener = new ConnectionListener(getApplicationContext(), ConnectionListener.PORT);
        connectionListener.start();

        // On the first run the key is absent and the default 0 opens the Video tab.
        fragmentNumber = getSharedPreferences("ESRecorder", MODE_PRIVATE).getInt("FRAGMENT_NUM", 0);
        viewPager = findViewById(R.id.viewPager);

        TabLayout tabLayout = findViewById(R.id.tabLayout);
        setupViewPager(viewPager);
        tabLayout.setupWithViewPager(viewPager);

        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
        {
            @Override
            public void onPageSelected(int position) {
                // Clears any selection in the tab just shown, through this activity's adapter.
                fragmentNumber = position;
                // The casts below depend on the order of the addFrag calls in setupViewPager
                // (Video, Images, Audio, Files), and reordering those calls would make a cast fail
                // with ClassCastException.
                if (fragmentNumber == 0)
                {
                    Fragment fragment = getFragment(0);
                    if (fragment != null)
                    {
                        ((Video_MultiFilePicker_Fragment)fragment).clearSelection();
                    }
                }
                if (fragmentNumber == 1)
                {
                    Fragment fragment = getFragment(1);
                    if (fragment != null)
                    {
                        ((Images_MultiFilePicker_Fragment)fragment).clearSelection();
                    }
                }
                else if (fragmentNumber == 2)
                {
                    Fragment fragment = getFragment(2);
                    if (fragment != null)
                    {
                        ((Audio_MultiFilePicker_Fragment)fragment).clearSelection();
                    }
                }
                else if (fragmentNumber == 3)
                {
                    Fragment fragment = getFragment(3);
                    if (fragment != null)
                    {
                        ((Doc_MultiFilePicker_Fragment)fragment).clearSelection();
                    }
                }
            }
        });
    }

    @SuppressLint("RestrictedApi")
    private void setupViewPager(ViewPager viewPager) {
        adapter = new ViewPagerAdapter(getSupportFragmentManager());

        adapter.addFrag(new Video_MultiFilePicker_Fragment(), "Video");
        adapter.addFrag(new Images_MultiFilePicker_Fragment(), "Images");
        adapter.addFrag(new Audio_MultiFilePicker_Fragment(), "Audio");
        adapter.addFrag(new Doc_MultiFilePicker_Fragment(), "Files");

        viewPager.setAdapter(adapter);
        // The saved index picks the starting tab, and the smooth-scroll flag asks the pager to
        // scroll to it.
        viewPager.setCurrentItem(fragmentNumber, true);
    }

    public Fragment getFragment(int fragmentNumber)
    {
        return adapter.getItem(fragmentNumber);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        connectionListener.tearDown();
        // The index saved here is the last page selected, and onCreate reads it back to choose the
        // starting tab on the next launch.
        getSharedPreferences("ESRecorder", MODE_PRIVATE).edit().putInt("FRAGMENT_NUM", fragmentNumber).apply();
    }
}
