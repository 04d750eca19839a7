/*
 * Application object that holds process-wide state: the theme index, a shared Toast, display
 * density, a lazily built SDK client and image options, and the theme change callbacks. onCreate
 * installs the crash handler, initialises the image loader, reads the theme from a content
 * provider, registers a screen on/off receiver and a theme observer, then starts the player
 * service. On a provider change the theme is read again, the image options are rebuilt and each
 * callback's doReCreate runs. Screen off finishes all activities and either stops the service
 * while remembering playback or shuts the app down. Screen on restores playback from the PlayInfo
 * preferences.
 */
package com.melnetor.music.activity;

import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Toast;

import com.melnetor.music.custom.ChangeModeCallback;
import com.melnetor.music.singleton.PlayingData;
import com.melnetor.music.utils.ConstantUtil;
import com.melnetor.music.utils.CrashHandler;
import com.melnetor.music.utils.ScreenManager;
import com.melnetor.music.utils.ThemeRes;
import com.melnetor.music.utils.UsbModel;
import com.melnetor.service.PlayerService;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.xiami.sdk.XiamiSDK;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CustomApplication extends Application {

	public static final String TAG = "CustomApplication";
	// Imageloader的对象实例化，包括下载显示图片以及存储数据以避免重复下载
	static DisplayImageOptions options;
	/**
	 * Provider row holding the current day or night mode; notifyThemeChanged reads it and
	 * ThemeChangeObserver watches it.
	 */
	public static final Uri ThemeModeUri = Uri.parse("content://com.melnetor.voice.main.server/appearance_info");

	// app的当前的主题
	public static String mPackageInfo = "com.melnetor.music";
	public static final int DAY_THEME = 0;
	public static final int NIGHT_THEME = 1;

	/**
	 * Index into the ThemeRes arrays; stays at night until the provider supplies a row.
	 */
	public static int userTheme = NIGHT_THEME;

	/**
	 * Copy-on-write lets the observer iterate while activities add or remove themselves from other
	 * threads.
	 */
	public static List<ChangeModeCallback> lstChangeModeCallback = new CopyOnWriteArrayList<ChangeModeCallback>();
	static CustomApplication instance;

	static XiamiSDK mSdk;
	//全局的toast
	static Toast mToast = null;
	//全局的Context
	public static Context globalContext;
	//常驻属性 系统亮灭屏 前台后台 usb 插拔
	public static final String SCREEN_OFF = "android.intent.action.SCREEN_OFF";
	public static final String SCREEN_ON = "android.intent.action.SCREEN_ON";
	public static final String SCREEN_NORMAL = "";
	
	public static boolean mHasFocus = true;//默认就有焦点的，有时候我们会用到
	public static boolean mUsbResult = false;
	public static float mDpi = 0;
	/**
	 * isTop and isPlay carry state from a screen off event to the next screen on event in
	 * mScreenOnOrOffReceiver.
	 */
	boolean isTop = false;
	boolean isPlay = false;
	public boolean mPlay = true;

	public static CustomApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;

		CrashHandler.getInstance().init("log/jidou_music.log");
		 globalContext = getApplicationContext();
		 //获得dpi
		 DisplayMetrics displayMetrics = new DisplayMetrics();
	    WindowManager windowManger = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
	    windowManger.getDefaultDisplay().getMetrics(displayMetrics);
	    mDpi =  displayMetrics.density;
		 
		// 为ImageLoader准备参数
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(globalContext));
		// The theme must be known before getOptions builds options, because the default album
		// images depend on it.
		notifyThemeChanged();
		// 注册主题监听
		ContentResolver contentResolver = getContentResolver();
		
		registerComponent();
		
		// The observer was created with a null Handler, so onChange runs on a binder thread rather
		// than the main thread.
		contentResolver.registerContentObserver(ThemeModeUri, true, ThemeChangeObserver);
		startService(new Intent(this, PlayerService.class));
	}
	
	public synchronized boolean checkNet() {
		ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = manager.getActiveNetworkInfo();
		if (networkInfo != null) {
			return true;
		} else {
			return false;
		}
	}

	//return虾米sdk的一些对象
	
	public static synchronized XiamiSDK getSdk() {
		// Built once with the application instance, so this must not be called before onCreate
		// sets instance.
		if(mSdk == null) {
			mSdk = new XiamiSDK(instance, "YOUR_XIAMI_APP_KEY", "YOUR_XIAMI_APP_SECRET");
			return mSdk;
		} else {
			return mSdk;
		}
	}
	
	//return 图片显示时的一些option
	public static synchronized DisplayImageOptions getOptions() {
		// Built once with the theme current at that moment; the observer replaces it on a theme
		// change, so callers should fetch it again rather than keep a copy.
		if(options == null) {
			options = new DisplayImageOptions.Builder().showImageOnLoading(null)
					.showImageForEmptyUri(ThemeRes.Default_Item_Album[userTheme]).showImageOnFail(ThemeRes.Default_Item_Album[userTheme]).cacheInMemory(true)
					.cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();
		}
		return options;
	}

	private int getImgByStr(String str) {
		int ret = 0;
		
		return ret;
	}

	private ContentObserver ThemeChangeObserver = new ContentObserver(null) {

		@Override
		public boolean deliverSelfNotifications() {
			return super.deliverSelfNotifications();
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			notifyThemeChanged();
			
			// Rebuilt because the empty-URI and failure images depend on the new theme.
			options = new DisplayImageOptions.Builder().showImageOnLoading(null)
					.showImageForEmptyUri(ThemeRes.Default_Item_Album[userTheme]).showImageOnFail(ThemeRes.Default_Item_Album[userTheme]).cacheInMemory(true)
					.cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();
			for (ChangeModeCallback call : lstChangeModeCallback) {
				call.doReCreate();
			}
		}
	};

	public void notifyThemeChanged() {
			Cursor cursor = getContentResolver().query(ThemeModeUri, null, null, null, null);
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				// Column 1 decides first: 1 gives day and 2 gives night. Any other value falls
				// back to column 2, where 0 gives day and anything else night. Example: column 1 =
				// 0 and column 2 = 3 gives night. With no row the previous theme is kept.
				if (cursor.getInt(1) == 1) {
					userTheme = DAY_THEME;
				} else if (cursor.getInt(1) == 2) {
					userTheme = NIGHT_THEME;
				} else if (cursor.getInt(2) == 0) {
					userTheme = DAY_THEME;
				} else {
					userTheme = NIGHT_THEME;
				}
			}
			if (cursor != null) {
				cursor.close();
			}
		}

	@Override
	public void onTerminate() {
		super.onTerminate();
		// Broadcasts music_status false before removing the receiver, the observer and the USB
		// module, stopping the player service, closing all activities and ending the process.
		Intent card = new Intent();
		card.setAction("com.melnetor.card.music");
		card.putExtra("music_status", false);
		sendBroadcast(card);
		unregisterComponent();
		getContentResolver().unregisterContentObserver(ThemeChangeObserver);
		//反注册usb模块
		UsbModel.getInstance(globalContext).stop();
		mUsbResult = false;
		Intent intent = new Intent(getApplicationContext(),PlayerService.class);
		stopService(intent);
		ScreenManager.getScreenManager().AppExit(this);
		System.exit(0);
	}

	/**
	 * 显示提示信息，用同一个对象，每次弹出时更新即可刷新会比较流畅
	 * @param str
	 */
	public static void showToast(final String str) {
		// Cancelling the previous toast lets rapid messages replace each other instead of
		// queueing.
		if (mToast != null) {
			mToast.cancel();
			mToast = null;
		}
		try{
			// Posting to the main looper lets callers on any thread show a toast, since a Toast
			// needs a looper thread.
			Handler mHandler =  new Handler(Looper.getMainLooper()); 
			mHandler.post(new Runnable() {
				public void run() {
					// A caller on another thread may null mToast meanwhile, so this task keeps its own.
					Toast toast = mToast;
					if(toast == null) {
						toast = mToast = Toast.makeText(globalContext, "",Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.BOTTOM,0,100);
						toast.setDuration(Toast.LENGTH_SHORT);
						
					}
					toast.setText(str);
					toast.show();
				}
			});
		}catch (Exception e) {
			e.printStackTrace();
		}
			}

	public static void addChangeModeCallback(ChangeModeCallback changeModeCallback) {
		lstChangeModeCallback.add(changeModeCallback);
	}

	public static void removeChangeModeCallback(ChangeModeCallback changeModeCallback) {
		lstChangeModeCallback.remove(changeModeCallback);
	}
	
	/**
	 * Registered at runtime in registerComponent, because screen on and off broadcasts reach only
	 * receivers registered that way.
	 */
	private BroadcastReceiver mScreenOnOrOffReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// 屏幕熄灭
			if (SCREEN_OFF.equals(intent.getAction())) {
				UsbModel.SCREEN_STATUS = SCREEN_OFF;
				if(UsbModel.sInstance != null)
				UsbModel.getInstance(globalContext).stop();
				
				//判断当前的top
				ActivityManager am = 
				        (ActivityManager)getSystemService(ACTIVITY_SERVICE);
				// isTop is set only here and cleared only in the screen on branch that restarts
				// the service with a startup bundle.
				ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
				String packageName = cn.getPackageName(); 
				
				if(getPackageName().equals(packageName) )
				{
				   isTop = true;    
				}
				//关掉所有的acitivity
				ScreenManager.getScreenManager().finishAllActivity();
				// If music is playing, the service is stopped and isPlay marks that it should
				// restart on screen on. If not, the whole app shuts down through onTerminate.
				if(PlayingData.getInstance().getPlaying()) {
					isPlay = true;
					Intent stop = new Intent(getApplicationContext(),PlayerService.class);
					stopService(stop);
				} else {
					isPlay = false;
					onTerminate();
				}
				
			} else if (SCREEN_ON.equals(intent.getAction())) {
				UsbModel.SCREEN_STATUS = SCREEN_ON;
				if(isPlay) {
					
					isPlay = false;
					// When the app was on top, the playing data is cleared and the service is
					// restarted with the saved position, the play list and showPlayPage set.
					if(isTop) {
						isTop = false;
						SharedPreferences prefs = getSharedPreferences("PlayInfo", Context.MODE_PRIVATE);
						PlayingData.getInstance().clear();
						Intent startAct = new Intent();
						Bundle bundle = new Bundle();
						bundle.putInt("position", prefs.getInt("playPosition", 0));
						bundle.putSerializable("songlist",ConstantUtil.string2playlist(prefs.getString("playList", null)));
						bundle.putInt("method", PlayerService.STARTUP_BY_APPLICATION);
						bundle.putBoolean("showPlayPage", true);
						startAct.putExtra("startup", bundle);
			
						ComponentName cn = new ComponentName("com.melnetor.music",PlayerService.class.getName());
							startAct.setComponent(cn);
							startService(startAct);
					}else {
					Intent top = new Intent("com.melnetor.music.PLAYER_SERVICE");
					top.putExtra("control", PlayingData.RESUME);
					
					// Otherwise RESUME is sent. If the in-memory play list is empty, it is first
					// reloaded from PlayInfo. When the saved list is also missing, the list falls
					// back to LOCAL_LIST and the saved progress is reset to 0.
					if(PlayingData.getInstance().playList == null || PlayingData.getInstance().playList.size()<=0)
					{
						SharedPreferences prefs = getSharedPreferences("PlayInfo", Context.MODE_PRIVATE);
						PlayingData.getInstance().currentList = prefs.getString("currentList", null);
						PlayingData.getInstance().playMode = prefs.getInt("mode", PlayingData.LIST_CYCLE);
						PlayingData.getInstance().setPlayPosition(prefs.getInt("playPosition", 0));

						PlayingData.getInstance().playList = ConstantUtil.string2playlist(prefs.getString("playList", null));
						PlayingData.getInstance().playShufflePosition = prefs.getInt("playShufflePosition", 0);
						PlayingData.getInstance().playShuffleList = ConstantUtil.string2playshufflelist(prefs.getString("playShuffleList", null));
						if (PlayingData.getInstance().currentList == null || PlayingData.getInstance().playList == null || PlayingData.getInstance().playList.size() <= 0
							) {
							PlayingData.getInstance().currentList = PlayingData.LOCAL_LIST;
							SharedPreferences.Editor editor = prefs.edit();
							editor.putInt("playProgress", 0);
							editor.apply();
						}
					
					}
					startService(top);
					}
				}
			}
		}
	};
	public void registerComponent() {
		IntentFilter screenOnOrOffFilter = new IntentFilter();
		screenOnOrOffFilter.addAction(SCREEN_ON);
		screenOnOrOffFilter.addAction(SCREEN_OFF);
		registerReceiver(mScreenOnOrOffReceiver, screenOnOrOffFilter);

	}
	public void unregisterComponent() {
		if (mScreenOnOrOffReceiver != null) {
			// unregisterReceiver throws IllegalArgumentException if the receiver is not currently
			// registered.
			unregisterReceiver(mScreenOnOrOffReceiver);
		}
	}
	/**
	 * BaseActivity checks this so that regaining focus does not resume playback the user paused.
	 */
	public boolean humanPause = false;

}
