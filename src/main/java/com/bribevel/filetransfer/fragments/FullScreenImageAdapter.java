/*
 * Supplies one full-screen page per file in the given list. Each page inflates its own layout and
 * has Glide load the file by absolute path into its image view. The page count follows the list's
 * size, and destroyItem removes exactly the view that instantiateItem added and returned.
 */
package com.bribevel.filetransfer.fragments;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.bribevel.filetransfer.R;

import java.io.File;
import java.util.ArrayList;

public class FullScreenImageAdapter extends PagerAdapter
{
    private ArrayList<File> files;
    private LayoutInflater inflater;
    private Activity _activity;

    public FullScreenImageAdapter(Activity activity, ArrayList<File> files)
    {
        this._activity = activity;
        this.files = files;
    }

    @Override
    public int getCount()
    {
        // The count is read from the list each time, so it follows the list's current size.
        return this.files.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object)
    {
        // instantiateItem returns the page's root view, so the page is that view itself.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        ImageView imgDisplay;
        inflater = (LayoutInflater) _activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View viewLayout = inflater.inflate(R.layout.layout_fullscreen_image, container, false);

        imgDisplay = viewLayout.findViewById(R.id.imgDisplay);
        // Glide loads the image asynchronously and binds the request to the activity's lifecycle,
        // so this method returns before the image appears.
        Glide.with(_activity).load(this.files.get(position).getAbsolutePath()).into(imgDisplay);

        // The page has to be added to the container before it is returned, and destroyItem later
        // removes this same view.
        container.addView(viewLayout);
        return viewLayout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        container.removeView((View) object);
    }
}
