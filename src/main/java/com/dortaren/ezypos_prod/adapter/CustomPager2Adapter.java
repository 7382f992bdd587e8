/*
 * Supplies ViewPager2 with pages from two parallel lists, fragments and titles, which addFragment
 * fills together so index i of each belongs to the same page. createFragment and getItemCount read
 * only the fragment list, and getListTitle hands out the titles.
 */
package com.dortaren.ezypos_prod.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.ArrayList;
import java.util.List;

public class CustomPager2Adapter extends FragmentStateAdapter {

    /**
     * Fragments in the order added; createFragment returns the stored instance at the position
     * rather than building a new one.
     */
    private final List<Fragment> listItem = new ArrayList<>();
    private final List<String> listTitle = new ArrayList<>();

    public CustomPager2Adapter(@NonNull FragmentActivity fragmentActivity) {
        super(fragmentActivity);
    }

    /**
     * Returns the backing list itself, so changes a caller makes to it are seen here too.
     */
    public List<String> getListTitle() {
        return listTitle;
    }

    public void addFragment(Fragment fragment, String title) {
        listItem.add(fragment);
        listTitle.add(title);
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        return listItem.get(position);
    }

    @Override
    public int getItemCount() {
        return listItem.size();
    }
}
