/*
 * Pages through a fixed list of pre-built views in a ViewPager. Each page object is the view
 * itself, added to the pager when instantiated and removed when destroyed.
 */
package com.calrenix.myfami.fragment;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * View 切换适配器
 */
public class PageControlAdapter extends PagerAdapter {
    /**
     * The constructor keeps the caller's list by reference, so the caller's later changes show
     * through getCount and the position lookups.
     */
    List<View> list = new ArrayList<>();

    public PageControlAdapter(List<View> list) {
        this.list = list;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ViewPager myPager = (ViewPager) container;
        myPager.removeView(list.get(position));
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ViewPager myPager = (ViewPager) container;
        myPager.addView(list.get(position));
        return list.get(position);
    }
    @Override
    public int getCount() {
        return list.size();
    }
    @Override
    public Object instantiateItem(View container, int position) {
        ViewPager myPager = (ViewPager) container;
        myPager.addView(list.get(position));
        return list.get(position);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity comparison works because instantiateItem returns the page view itself.
        return view == object;
    }
}
