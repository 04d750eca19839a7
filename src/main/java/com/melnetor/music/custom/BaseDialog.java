/*
 * Decides whether the dialog should use its day or night look, and tells the subclass through
 * changeMode. It reads the theme setting from a content provider URI when the dialog is built and
 * again whenever that URI reports a change. The mode travels as a Handler message to changeMode,
 * so the subclass recolors its views only after its own constructor has finished. show registers
 * the observer and dismiss unregisters it, so an open dialog follows live theme changes.
 */
package com.melnetor.music.custom;

import android.app.Dialog;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;

import com.melnetor.music.activity.CustomApplication;

public abstract class BaseDialog extends Dialog {
	public Context mContext;
	protected static final String TAG = "BaseDialog";

	public BaseDialog(Context context, int theme) {
		super(context, theme);
		mContext = context;
		// Instance fields such as baseHandler and the observer are already set after super(), so
		// this works here; the message it posts is handled only after the subclass constructor
		// returns.
		getCurrentMode();
		// notifyForDescendants is false, so only changes to this exact URI trigger the observer.
		mContext.getContentResolver().registerContentObserver(
				CustomApplication.ThemeModeUri, false, ThemeChangeObserver);
	}

	protected abstract void changeMode(int dayOrNight);

	/**
	 * Bound to the looper of the thread that builds the dialog, so changeMode always runs there,
	 * even when a change is reported on another thread.
	 */
	private Handler baseHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case CustomApplication.DAY_THEME:
				changeMode(CustomApplication.DAY_THEME);
				break;
			default:
				changeMode(CustomApplication.NIGHT_THEME);
				break;
			}
		}
	};

	/**
	 * Column 1 holds a switch: 1 forces day, 2 forces night, and any other value falls back to
	 * column 2, where 0 means day. For example, row (_, 3, 0) gives day, and (_, 3, 1) gives
	 * night. A null or empty cursor keeps the night default.
	 */
	private void getCurrentMode() {
		int mode = CustomApplication.NIGHT_THEME;
		Cursor cursor = mContext.getContentResolver().query(
				CustomApplication.ThemeModeUri, null, null, null, null);
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			int turnOnOff = cursor.getInt(1);
			if (turnOnOff == 1) {
				mode = CustomApplication.DAY_THEME;
			} else if (turnOnOff == 2) {
				mode = CustomApplication.NIGHT_THEME;
			} else {
				boolean dayTime = cursor.getInt(2) == 0 ? true : false;
				if (dayTime) {
					mode = CustomApplication.DAY_THEME;
				} else {
					mode = CustomApplication.NIGHT_THEME;
				}
			}
		}
		if (cursor != null) {
			cursor.close();
		}

		// The mode is the message's what, which the handler maps back: DAY_THEME gives day, and
		// any other value gives night.
		baseHandler.sendEmptyMessage(mode);
	}

	/**
	 * With a null handler, onChange runs on a binder thread; it only re-queries and hands the
	 * result to baseHandler.
	 */
	private ContentObserver ThemeChangeObserver = new ContentObserver(null) {
		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			getCurrentMode();
		}
	};

	@Override
	public void show() {
		// dismiss unregisters the observer, so a dialog shown again registers it again, once.
		mContext.getContentResolver().unregisterContentObserver(ThemeChangeObserver);
		mContext.getContentResolver().registerContentObserver(
				CustomApplication.ThemeModeUri, false, ThemeChangeObserver);
		super.show();
	}

	@Override
	public void dismiss() {
		super.dismiss();
		mContext.getContentResolver().unregisterContentObserver(
				ThemeChangeObserver);
	}

}
