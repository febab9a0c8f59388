/*
 * Supplies a ViewPager with pages from a replaceable list of fragments, and gives the page
 * indicator the same drawable as the icon for every page. Calling setFragments swaps in the new
 * list and notifies the pager.
 */
package nl.welvator.nva.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;

import com.viewpagerindicator.IconPagerAdapter;

import java.util.ArrayList;
import java.util.List;

import nl.welvator.nva.R;

public class ViewPagerAdapter extends FragmentStatePagerAdapter implements IconPagerAdapter {
    private List<Fragment> fragments = new ArrayList<Fragment>();

    public ViewPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    public void setFragments(List<Fragment> fragments) {
        Log.e(ViewPagerAdapter.class.getSimpleName(), "setFragments");
        // The caller's list is stored as is, so later changes the caller makes to it show up in
        // getItem and getCount.
        this.fragments = fragments;
        notifyDataSetChanged();
    }

    @Override
    public int getItemPosition(Object object) {
        // Returning POSITION_NONE for every page makes the pager drop and rebuild all pages after
        // notifyDataSetChanged, so the list from setFragments is shown instead of cached
        // fragments.
        return POSITION_NONE;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public int getIconResId(int index) {
        // drawable resource id used for every tab icon
        return R.drawable.indicator;
    }
}
