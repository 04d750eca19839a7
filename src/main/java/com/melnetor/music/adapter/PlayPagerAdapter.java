/*
 * Serves a fixed list of prebuilt views as pager pages. Each view is added to the container when
 * its page is created and removed when the page is destroyed. The view itself is the page's key
 * object, so isViewFromObject compares by identity.
 */
package com.melnetor.music.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * The play page's pages (controls, lyrics) in the pager.
 */
public class PlayPagerAdapter extends PagerAdapter {
	private final List<View> mViews;

	public PlayPagerAdapter(List<View> views) {
		mViews = views;
	}

	@Override
	public int getCount() {
		return mViews.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		container.addView(mViews.get(position));
		return mViews.get(position);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
