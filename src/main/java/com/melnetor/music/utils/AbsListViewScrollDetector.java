package com.melnetor.music.utils;

import android.widget.AbsListView;

/**
 * Tells whether a list moves on (scroll up) or back towards its top (scroll down), and when its
 * first row reaches the top.
 */
public abstract class AbsListViewScrollDetector implements AbsListView.OnScrollListener {
	private int mLastFirstVisible;
	private int mLastTop;

	public abstract void onScrollUp();

	public abstract void onScrollDown();

	public abstract void onFirstVisible();

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (view.getChildCount() == 0) {
			return;
		}
		int top = view.getChildAt(0).getTop();
		if (firstVisibleItem > mLastFirstVisible || (firstVisibleItem == mLastFirstVisible && top < mLastTop)) {
			onScrollUp();
		} else if (firstVisibleItem < mLastFirstVisible || top > mLastTop) {
			onScrollDown();
		}
		if (firstVisibleItem == 0 && top >= 0) {
			onFirstVisible();
		}
		mLastFirstVisible = firstVisibleItem;
		mLastTop = top;
	}
}
