/*
 * Pager adapter that serves a caller-supplied list of `ImageFragment` pages by position, with the
 * list size as the page count. As a `FragmentStatePagerAdapter`, it can destroy off-screen pages
 * and save their state, then call `getItem` again when they return.
 */
package ws.chief.food.tasty.video.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

import ws.chief.food.tasty.video.app.ImageFragment;

public class TabsPagerAdapter extends FragmentStatePagerAdapter {

	ArrayList<ImageFragment> fragments;

    public TabsPagerAdapter(FragmentManager fm,ArrayList<ImageFragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }


}
