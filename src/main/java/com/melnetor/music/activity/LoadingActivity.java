/*
 * Either a media-mount broadcast or a 5000 ms timer, whichever fires first, calls openPlayPage.
 * That method sets CustomApplication.mUsbResult, starts MainActivity and finishes this activity.
 * onDestroy removes both the receiver and the timer.
 */
package com.melnetor.music.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;

import com.melnetor.music.MainActivity;
import com.melnetor.music.R;

/**
 * Shown while the USB stick of the last play list is not mounted: waits for a volume to mount, or a
 * short timeout, then opens the play page.
 */
public class LoadingActivity extends BaseActivity {
	private static final long TIMEOUT = 5000;
	private final Handler mHandler = new Handler();

	private final BroadcastReceiver mMountReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			openPlayPage();
		}
	};

	private final Runnable mTimeout = new Runnable() {
		@Override
		public void run() {
			openPlayPage();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loading_activity_layout);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
		// Mount broadcasts carry a file: URI of the volume, and a filter with no data scheme
		// matches only intents without data, so without this line the receiver would never fire.
		filter.addDataScheme("file");
		registerReceiver(mMountReceiver, filter);
		mHandler.postDelayed(mTimeout, TIMEOUT);
	}

	private void openPlayPage() {
		// After the first trigger finishes the activity, a broadcast or timer that still arrives
		// before onDestroy does nothing, so the play page is opened only once.
		if (isFinishing()) {
			return;
		}
		CustomApplication.mUsbResult = true;
		startActivity(new Intent(this, MainActivity.class));
		finish();
	}

	@Override
	protected void onDestroy() {
		mHandler.removeCallbacks(mTimeout);
		unregisterReceiver(mMountReceiver);
		super.onDestroy();
	}
}
