/*
 * Base activity that ties the desktop lyric overlay and automatic playback to window focus.
 * Resuming hides the overlay. Gaining focus hides it again and, if a play list is loaded, nothing
 * is playing and the user did not pause, sends a RESUME control intent to the player service.
 * Losing focus asks the lyric controller to check and show the overlay.
 */
package com.melnetor.music.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.melnetor.music.singleton.DesktopLyricController;
import com.melnetor.music.singleton.PlayingData;
import com.melnetor.service.PlayerService;

public class BaseActivity extends Activity {

	final static String TAG = "melnetor BaseActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		DesktopLyricController.getInstance().hideDesktopLrc();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		PlayerService.CURRENT_FOCUS = 1;
		CustomApplication.mHasFocus = hasFocus;
		if (hasFocus) {
			// Posting runs the work after this focus callback returns, on the looper of the thread
			// that created the Handler.
			new Handler().post(new Runnable() {
				
				@Override
				public void run() {
					//#获得焦点的时候判断下是不是在播放肯定没播放了，就去播放#
					DesktopLyricController.getInstance().hideDesktopLrc();
					// A null or empty play list leaves nothing to resume, and the application's
					// humanPause flag keeps a user pause from being undone.
					if(PlayingData.getInstance().playList != null && PlayingData.getInstance().playList.size() > 0 && !PlayingData.getInstance().getPlaying()
							&& !CustomApplication.getInstance().humanPause) {
						Intent continuplay = new Intent("com.melnetor.music.PLAYER_SERVICE");
						continuplay.putExtra("control", PlayingData.RESUME);
						startService(continuplay);
					}
				}
			});
		} else {
			new Handler().post(new Runnable() {
				
				@Override
				public void run() {
					DesktopLyricController.getInstance().checkAndShow();
				}
			});
		}
	}

	//判断当前app是否是塔顶的activity
	private boolean isTop() {
		boolean istop = false;
		ActivityManager am = 
		        (ActivityManager)getSystemService(ACTIVITY_SERVICE);
		// Only the package of the top activity of the most recent running task is compared with
		// this app's package.
		ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
		String packageName = cn.getPackageName(); 
		
		if(this.getPackageName().equals(packageName) )
		{
		   istop = true;    
		}
		else
		{
			istop = false;	
		}
		return istop;
	}
}
