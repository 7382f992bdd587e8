/*
 * Feeds a ViewPager through FragmentPagerAdapter from two parallel lists that AddFragment fills
 * together, so position i names the same page in getItem and getPageTitle. getCount follows the
 * fragment list, and pageTag rebuilds the tag the base class gives a page.
 */
package com.dortaren.ezypos_prod.adapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class CustomPagerAdapter extends FragmentPagerAdapter {

    private final List<Fragment> listItem = new ArrayList<>();
    private final List<String> listTitle = new ArrayList<>();

    public CustomPagerAdapter(@NonNull FragmentManager fm) {
        super(fm);
    }

    public void AddFragment(Fragment fragment, String title) {
        listItem.add(fragment);
        listTitle.add(title);
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        // Uppercases with the default locale, so a title added as "Sales" shows as "SALES"; a
        // position past the title list throws IndexOutOfBoundsException.
        return listTitle.get(position).toUpperCase();
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return listItem.get(position);
    }

    @Override
    public int getCount() {
        return listItem.size();
    }

    /**
     * The tag under which FragmentPagerAdapter adds the page at this position, so a restored
     * screen can find the page that its pager shows.
     */
    public static String pageTag(int viewPagerId, int position) {
        return "android:switcher:" + viewPagerId + ":" + position;
    }
}
