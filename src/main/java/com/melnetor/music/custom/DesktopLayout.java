/*
 * Root layout of a floating lyric window that the user drags around the screen and taps to show or
 * hide a toolbar look. Finger positions in screen coordinates feed a static
 * WindowManager.LayoutParams, which updatePosition applies through the window manager. After a
 * drag, the final position is copied into the DesktopLyricController singleton. The shown or
 * hidden state lives in that singleton's mode (1 shown, 0 hidden), mirrored locally in mTouch.
 * show and hide swap background colors and the icon's visibility. Child views are looked up by id
 * on first touch, or in hide, and cached.
 */
package com.melnetor.music.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.melnetor.music.R;
import com.melnetor.music.singleton.DesktopLyricController;
import com.melnetor.music.utils.LogUtils;

public class DesktopLayout extends LinearLayout {
	static final String TAG = "DesktopLayout";

	/**
	 * Static, so one instance is shared by every DesktopLayout; updatePosition writes its x and y.
	 */
	public static WindowManager.LayoutParams params = new WindowManager.LayoutParams();
	private float startX;
	private float startY;
	// Screen position of the finger at ACTION_DOWN.
	private float downX;
	private float downY;
	public float x;
	public float y;
	/**
	 * Subtracted from raw Y so positions are measured below that height; it starts at 0.
	 */
	public static int TOOL_BAR_HIGH = 0;
	WindowManager wm = (WindowManager) getContext().getApplicationContext()
			.getSystemService(Context.WINDOW_SERVICE);
	/**
	 * Local mirror of whether the toolbar look is shown; a tap flips it.
	 */
	private boolean mTouch = false;
	/**
	 * When true, updatePosition still updates params but skips updateViewLayout.
	 */
	public boolean isRemove = false;
	private DesktopLayout instance = this;
	private TextViewSimple mTv;
	private ImageView iv;
	private LinearLayout mllHide;

	public DesktopLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DesktopLayout(Context context) {
		super(context);
	}

	public DesktopLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	// A tap toggles the toolbar; dragging moves the floating window
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Resyncs with the singleton only toward true; a mode of 0 leaves mTouch as it is.
		if (DesktopLyricController.getInstance().mode == 1) {
			mTouch = true;
		}
		x = event.getRawX();
		y = event.getRawY() - TOOL_BAR_HIGH;
		if (mTv == null) {
			mTv = (TextViewSimple) instance.findViewById(R.id.tv_desktop_simple);
		}
		if (iv == null) {
			iv = (ImageView) instance.findViewById(R.id.iv_desktop);
		}
		if (mllHide == null) {
			mllHide = (LinearLayout) instance.findViewById(R.id.ll_ds_hide);
		}

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: // 按下
			// The finger's offset inside the view, kept so that updatePosition leaves the same
			// point of the window under the finger.
			startX = event.getX();
			startY = event.getY();
			downX = x;
			downY = y;
			break;
		case MotionEvent.ACTION_MOVE: // 移动
			updatePosition();
			break;
		case MotionEvent.ACTION_UP: // 提起
			// The window follows the finger, so travel is measured on the screen.
			float x_delta = x - downX;
			float y_delta = y - downY;
			// Less than 10px of travel on both axes counts as a tap. For example, down at
			// (200,300) and up at (205,306) is a tap, while (200,300) to (230,300) is a drag.
			if (Math.abs(x_delta) < 10f
					&& Math.abs(y_delta) < 10f && instance != null) {
				if (!mTouch) {
					show();
					mTouch = !mTouch;
				} else {
					hide();
					mTouch = !mTouch;
				}
			} else {
				if (mTouch) {
					show();
					mTouch = !mTouch;
				}
				// Stores the dragged window's final position in the singleton.
				DesktopLyricController.getInstance().x = params.x;
				DesktopLyricController.getInstance().y = params.y;
				startX = startY = 0;
			}
		}
		// Every event is consumed, so children never get touches through this path.
		return true;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// The width is forced to a fixed 1024 or 904 px whatever r is, and the text child gets a
		// fixed span starting at x = 100.
		if (DesktopLyricController.mFullScreen) {
			super.onLayout(true, l, t, 1024, b);
			if (mTv != null) {
				mTv.layout(100, 0, 1004, mTv.getHeight());
			}
		} else {
			super.onLayout(true, l, t, 904, b);
			if (mTv != null) {
				mTv.layout(100, 0, 884, mTv.getHeight());
			}
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}

	/**
	 * Relies on mTv, mllHide and iv having been looked up in onTouchEvent; unlike hide, it does
	 * not look them up itself.
	 */
	public void show() {
		DesktopLyricController.getInstance().mode = 1;
		mTv.setBg(TextViewSimple.color_night_bg);
		mllHide.setBackgroundColor(TextViewSimple.color_night_bg);
		iv.setVisibility(VISIBLE);
	}

	public void hide() {
		DesktopLyricController.getInstance().mode = 0;
		if (mTv == null) {
			mTv = (TextViewSimple) instance.findViewById(R.id.tv_desktop_simple);
		}
		if (iv == null) {
			iv = (ImageView) instance.findViewById(R.id.iv_desktop);
		}
		if (mllHide == null) {
			mllHide = (LinearLayout) instance.findViewById(R.id.ll_ds_hide);
		}
		mTv.setBg(TextViewSimple.color_df);
		mllHide.setBackgroundColor(TextViewSimple.color_df);
		iv.setVisibility(INVISIBLE);
	}

	private void updatePosition() {
		// For example, a finger at raw (300,550) with TOOL_BAR_HIGH 50 and offset (40,20) gives y
		// = 500 and params (260,480).
		params.x = (int) (x - startX);
		params.y = (int) (y - startY);
		LogUtils.d(TAG, "updatePosition:x=" + params.x + ",y=" + params.y);
		if (!isRemove)
			wm.updateViewLayout(this, params);
	}
}
