/*
 * Runs the main play screen: a two-page pager with playback controls and lyrics, a song-list
 * fragment and a popup menu, all kept in step with a player service. Button taps, seek-bar drags
 * and mode changes go out as intents to the player service. The nested PlayPageReceiver takes the
 * service's broadcasts for track change, progress, play status and play mode, and redraws the
 * title, artist, album art, a blurred album background and the lyric view on the UI thread.
 * Playback state lives in the PlayingData singleton, which onCreate restores from the "PlayInfo"
 * preferences when it is empty and onPause writes back. onResume re-applies the theme through
 * doReCreate and creates the list fragment on first resume, and pageCreated must be true for
 * onResume or onPause to touch any view.
 */
package com.melnetor.music;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.storage.StorageManager;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.melnetor.music.activity.BaseActivity;
import com.melnetor.music.activity.ContentActivity;
import com.melnetor.music.activity.CustomApplication;
import com.melnetor.music.activity.IncrementScanDlg;
import com.melnetor.music.activity.LoadingActivity;
import com.melnetor.music.activity.PlayListFragment;
import com.melnetor.music.activity.SettingActivity;
import com.melnetor.music.adapter.MenuAdapter;
import com.melnetor.music.adapter.PlayPagerAdapter;
import com.melnetor.music.custom.ChangeModeCallback;
import com.melnetor.music.custom.CircleImageView;
import com.melnetor.music.custom.PlayPageLyricView;
import com.melnetor.music.singleton.PlayingData;
import com.melnetor.music.utils.ConstantUtil;
import com.melnetor.music.utils.FastBlur;
import com.melnetor.music.utils.IncrementScan;
import com.melnetor.music.utils.IncrementScan.FinishCallback;
import com.melnetor.music.utils.Mp3Info;
import com.melnetor.music.utils.ScreenManager;
import com.melnetor.music.utils.SettingModel;
import com.melnetor.music.utils.SettingModel.SettingType;
import com.melnetor.music.utils.ThemeRes;
import com.melnetor.service.PlayerService;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.umeng.analytics.MobclickAgent;
import com.xiami.sdk.entities.BaseSong;
import com.xiami.sdk.entities.OnlineSong;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MainActivity extends BaseActivity implements OnClickListener,
		OnSeekBarChangeListener, ChangeModeCallback {
	/**
	 * Broadcast action registered in onCreate; its "duration" and "position" extras drive the
	 * seek-bar range, title and album art in PlayPageReceiver.
	 */
	public static final String UPDATE_MUSIC_INFO = "com.melnetor.action.UPDATE_MUSIC_INFO";
	public static final String UPDATE_TAB_LIST_SELECTED = "com.melnetor.action.UPDATE_TAB_LIST_SELECTED";
	/**
	 * Sent by PlayPageReceiver after it handles a play-status change, passing the same
	 * "userPlayStatus" value on to listeners of this action.
	 */
	public static final String UPDATE_TAB_LIST_PLAY_STATUS = "com.melnetor.action.UPDATE_TAB_LIST_PLAY_STATUS";
	/**
	 * Progress broadcast; the receiver reads "duration" and "elapse" in milliseconds and "buffer"
	 * as a percentage of the duration.
	 */
	public static final String UPDATE_PROGRESS = "com.melnetor.action.UPDATE_PROGRESS";

	/**
	 * Play-status broadcast; a "userPlayStatus" of 1 is treated as playing, and any other value
	 * (default 2) as paused.
	 */
	public static final String UPDATE_USER_PLAY_STATUS = "com.melnetor.action.UPDATE_USER_PLAY_STATUS";
	/**
	 * Play-mode broadcast, sent by this activity's own mode button and also received here to
	 * redraw that button.
	 */
	public static final String UPDATE_USER_PLAY_MODE = "com.melnetor.action.UPDATE_USER_PLAY_MODE";
	public static final String TAG = "melnetor mainactivity: ";
	/**
	 * Static so other components can read it; onResume sets it true and onPause sets it false.
	 */
	public static boolean sIsForeground = false;
	/**
	 * True while the user drags the progress bar; UPDATE_PROGRESS broadcasts are ignored meanwhile
	 * so the thumb is not pulled back under the finger.
	 */
	public static boolean isUserDragSeekBar = false;

	/** UI **/
	private ImageButton playpageSwitch, ibPlayPageCtrlPrevious,
			ibPlayPageCtrlPlay, ibPlayPageCtrlNext;
	private TextView tvPlayPageCtrlTitle, tvPlayPageCtrlArtist,
			tvPlayPageCtrlPlayTime;
	private SeekBar sbPlayPageCtrlProgress;
	private CircleImageView ivPlayPageCtrlAlbum;
	/**
	 * These three are Buttons rather than ImageButtons because doReCreate sets their text colour
	 * as well as their background.
	 */
	private Button ibPlayPageSet, ibPlayPageFolder, ibPlayPageMode;

	/**
	 * The control pane and the list pane. SwapScreen exchanges their on-screen rectangles and then
	 * swaps these two references, so playpageControl always names whichever layout sits in the
	 * first slot.
	 */
	private LinearLayout playpageControl, playpageList;
	private RelativeLayout markRoundFlow;
	private ImageView markRound0, markRound1;
	private PlayPageLyricView mPlayLrcView;
	private FrameLayout playpageAlbumBackground;
	private LinearLayout playswitchLayout;

	/**
	 * Holds two pages: index 0 is the control page with album art and buttons, index 1 is the
	 * lyric page.
	 */
	private ViewPager mViewPager;
	private List<View> listPageViews;

	private PlayListFragment listFragment;
	private FragmentManager mFragmentManager;
	/**
	 * Tag under which PlayListFragment is added, so onResume can find an existing instance in the
	 * fragment manager before creating a new one.
	 */
	private final String songListTag = "songList";

	/**
	 * Index of the page shown first and of the dot marked at start; swiping does not update it.
	 */
	private int currentPageIndex = 0;

	/** Thread **/
	private PlayPageReceiver mPlayPageReceiver;
	/**
	 * Created lazily by checkInitRotateAni and reused for every start of the album rotation.
	 */
	private Animation mRotateAnim;

	/** Music **/

	long downTime = 0;

	/**
	 * Dialog for a local scan; scanLocalMusic builds a new one on each call.
	 */
	IncrementScanDlg incrementScanDlg;
	IncrementScan asyncIncrementScan;
	/**
	 * True from the end of a scan until the dialog's positive button is pressed.
	 */
	boolean scanFinished = false;

	/**
	 * Cleared only in onCreate when the activity finishes early for an unmounted USB list.
	 */
	boolean pageCreated = true;

	/**
	 * Set by setPreviousAndNextImage; while true, previous and next seek within the track instead
	 * of changing songs.
	 */
	private boolean isLongMode = false;
	private View menuBgLayout;
	LinearLayout menuBg;
	ListView menuListView;
	MenuAdapter menuAdapter;
	Animation moveLeftOffsetAnimation, moveRightOffsetAnimation;
	AnimationSet moveLeftOffsetAnimationSet, moveRightOffsetAnimationSet;
	private View menuLayout;
	/**
	 * pop holds the menu list; popBg is a full-window backdrop shown behind it and dismissed
	 * whenever pop is dismissed.
	 */
	private PopupWindow pop, popBg;
	/**
	 * Created with the activity, so it posts to the main thread; doReCreate queues its theme work
	 * through it.
	 */
	Handler mHandler = new Handler();
	/**
	 * Cross-fade from the old background to the new blurred album background; the receiver builds
	 * it on a worker thread and starts it on the UI thread.
	 */
	TransitionDrawable mBGTransDrawable;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registers this activity with the screen stack; onDestroy pops it again.
		ScreenManager.getScreenManager().pushActivity(this);
		// From KitKat on, the status and navigation bars are made translucent so the background
		// can draw behind them.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		}

		/** 上次的播放列表在usb上而usb没有挂载时，直接跳转到loading界面 **/
		if (!CustomApplication.mUsbResult) {
			// The saved list is checked only when the application reports no USB result: a list
			// name containing "usbotg" with no mounted OTG volume sends the user to
			// LoadingActivity.
			SharedPreferences play = getSharedPreferences("PlayInfo", MODE_PRIVATE);
			if (null != play) {
				String currentList = play.getString("currentList", null);
				if (currentList != null && currentList.contains("usbotg")) {
					if (!checkUsbMounted()) {
						finish();
						// pageCreated false makes onResume and onPause return early. This activity is
						// finishing without setContentView, so its views and fragment were never
						// set up.
						pageCreated = false;
						startActivity(new Intent(this, LoadingActivity.class));
						return;
					}
				}
			}
		}

		// initViewPager must run before initViews, because initViews looks up widgets inside the
		// page views that initViewPager inflates.
		setContentView(R.layout.playpage);
		initViewPager();
		initViews();

		// The "swap" flag is written by SwapScreen when the user toggles the panes; here the swap
		// is re-applied with reset true, so no animation runs and the flag is not flipped again.
		SharedPreferences setting = this.getSharedPreferences("setting", MODE_PRIVATE);
		// 如果记录上次用户反转了界面，则在oncreat时直接交换，免动画
		if (setting.getBoolean("swap", false)) {
			SwapScreen(true);
		} else {
			playpageControl.setVisibility(View.VISIBLE);
			playpageList.setVisibility(View.VISIBLE);
		}

		// The receiver is registered for four actions here and unregistered only in onDestroy, so
		// it keeps updating views while the activity is stopped.
		mPlayPageReceiver = new PlayPageReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(UPDATE_MUSIC_INFO);
		filter.addAction(UPDATE_PROGRESS);
		filter.addAction(UPDATE_USER_PLAY_STATUS);
		filter.addAction(UPDATE_USER_PLAY_MODE);
		registerReceiver(mPlayPageReceiver, filter);

		// If the launch intent carries a file URI, that file is queued to the player service
		// before any saved state is restored.
		audioPlay(getIntent());
		mFragmentManager = getFragmentManager();
		// A missing or empty in-memory playlist means saved state must be loaded from preferences;
		// otherwise only the screen-on launch action asks the service to resume.
		if (null == PlayingData.getInstance().playList
				|| PlayingData.getInstance().playList.size() <= 0) {
			startWithInit();
		} else {
			if ("com.melnetor.screenon".equals(getIntent().getAction()))
				startWithScreenOn();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Analytics session start, paired with MobclickAgent.onPause in onPause.
		MobclickAgent.onResume(this);
		sIsForeground = true;
		if (!pageCreated)
			return;

		// 数据同步
		doReCreate();
		// 监听滑动
		mViewPager.setOnPageChangeListener(new AnimationOnPageChangeListener());

		// 须添加每次OnResume执行的监听
		CustomApplication.addChangeModeCallback(this);

		// 文件列表
		if (listFragment == null) {
			// After the activity is recreated the fragment manager may still hold a fragment under
			// songListTag, so it is looked up first; when one is found, the transaction is left
			// uncommitted with nothing added.
			FragmentTransaction transaction = mFragmentManager.beginTransaction();
			listFragment = (PlayListFragment) mFragmentManager
					.findFragmentByTag(songListTag);
			if (listFragment == null) {
				listFragment = new PlayListFragment();
				transaction.add(R.id.playpage_list, listFragment, songListTag);
				transaction.show(listFragment);
				transaction.commit();
			}
		} else {
			// On later resumes the file-name setting may have changed in SettingActivity, so the
			// adapter flag is re-read and the list redrawn.
			listFragment.mAdapter.showFilename = SettingModel
					.isChecked(SettingType.show_file_name);
			listFragment.mAdapter.notifyDataSetChanged();
		}

		// Any leftover rotation is cleared so the album animation restarts from a known state
		// below.
		if (ivPlayPageCtrlAlbum != null) {
			ivPlayPageCtrlAlbum.clearAnimation();
		}

		// 正在播放时，恢复歌词和唱片旋转
		if (PlayingData.getInstance().getPlaying()) {
			mPlayLrcView.pause();
			if (mPlayLrcView != null) {
				mPlayLrcView.resume();
				// The position is range-checked against the playlist before a song is read, so -1
				// or a stale index skips lyric loading.
				int position = PlayingData.getInstance().getPlayPosition();
				if (position >= 0
						&& null != PlayingData.getInstance().playList
						&& PlayingData.getInstance().playList.size() > position) {
					BaseSong playSong = PlayingData.getInstance().playList
							.get(position);
					if (playSong != null) {
						// 歌词与播放同步
						mPlayLrcView.readLyric();
						mPlayLrcView.init();// 显示歌词，并没有播放歌词
					}
				}
			}

			// checkInitRotateAni always returns true; it is called for its side effect of creating
			// mRotateAnim on first use.
			if (checkInitRotateAni() && null != ivPlayPageCtrlAlbum) {
				ivPlayPageCtrlAlbum.startAnimation(mRotateAnim);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (!pageCreated)
			return;

		// Leaves any list edit mode before the screen goes away.
		if (listFragment != null) {
			listFragment.hideEdit();
		}

		MobclickAgent.onPause(this);
		sIsForeground = false;

		// Paired with addChangeModeCallback in onResume, so this activity is registered for mode
		// changes only while resumed.
		CustomApplication.removeChangeModeCallback(this);

		// 保存播放数据
		SharedPreferences play = getSharedPreferences("PlayInfo", MODE_PRIVATE);
		// The same keys are read back by startWithInit and startWithScreenOn.
		SharedPreferences.Editor editor = play.edit();

		String strCurrentList = PlayingData.getInstance().currentList;
		editor.putString("currentList", strCurrentList);
		editor.putInt("mode", PlayingData.getInstance().playMode);
		editor.putInt("playPosition", PlayingData.getInstance().getPlayPosition());
		editor.putInt("playShufflePosition",
				PlayingData.getInstance().playShufflePosition);
		// The playlist and the shuffle order are each stored as one string built by ConstantUtil
		// and read back with string2playlist and string2playshufflelist.
		String strPlaylist = ConstantUtil
				.playlist2string((ArrayList<BaseSong>) PlayingData
						.getInstance().playList);
		editor.putString("playList", strPlaylist);

		String strShufflePlayList = ConstantUtil
				.playshufflelist2string((ArrayList<Integer>) PlayingData
						.getInstance().playShuffleList);
		editor.putString("playShuffleList", strShufflePlayList);

		// apply writes in the background, so onPause does not wait on disk I/O.
		editor.apply();
	}

	/**
	 * Restores playback state from "PlayInfo" into PlayingData, then asks the player service to
	 * resume. Defaults are list-cycle mode, position 0 and null list strings. After missing local
	 * files are dropped, a null list name or an empty list falls back to the local list and sets
	 * the saved "playProgress" to 0.
	 */
	public void startWithInit() {
		Log.w(TAG, "startWithInit");
		SharedPreferences play = getSharedPreferences("PlayInfo", MODE_PRIVATE);
		PlayingData.getInstance().currentList = play.getString("currentList",
				null);
		PlayingData.getInstance().playMode = play.getInt("mode", PlayingData.LIST_CYCLE);
		// The position is set before the playlist is loaded because removeInvalidMusic reads it
		// and shifts it past removed songs.
		PlayingData.getInstance().setPlayPosition(play.getInt("playPosition", 0));
		PlayingData.getInstance().playList = ConstantUtil.string2playlist(play
				.getString("playList", null));

		PlayingData.getInstance().playShufflePosition = play.getInt(
				"playShufflePosition", 0);
		PlayingData.getInstance().playShuffleList = ConstantUtil
				.string2playshufflelist(play
						.getString("playShuffleList", null));

		// 移除无效的歌曲
		removeInvalidMusic(PlayingData.getInstance().playList);
		if (null == PlayingData.getInstance().currentList
				|| null == PlayingData.getInstance().playList
				|| PlayingData.getInstance().playList.size() <= 0) {
			// 上次的播放列表为空，则设置播放列表为本地列表
			PlayingData.getInstance().currentList = PlayingData.LOCAL_LIST;
			SharedPreferences.Editor editor = play.edit();
			editor.putInt("playProgress", 0);
			editor.apply();
		}

		// The service is reached through an implicit action string; the "control" extra selects
		// the command, here RESUME.
		Intent intent = new Intent("com.melnetor.music.PLAYER_SERVICE");
		intent.putExtra("control", PlayingData.RESUME);
		startService(intent);
	}

	/**
	 * Works like startWithInit, except that preferences are read only when PlayingData has no
	 * playlist; an in-memory list is kept and the service is just told to resume.
	 */
	public void startWithScreenOn() {
		Log.w(TAG, "startWithScreenOn");
		Intent intent = new Intent("com.melnetor.music.PLAYER_SERVICE");
		intent.putExtra("control", PlayingData.RESUME);

		// 如果没有播放列表需要恢复，直接从存储获取
		// 如果已存在播放列表，不从存储获取，直接进行播放控制
		if (null == PlayingData.getInstance().playList
				|| PlayingData.getInstance().playList.size() <= 0) {
			SharedPreferences play = getSharedPreferences("PlayInfo", MODE_PRIVATE);
			PlayingData.getInstance().currentList = play.getString(
					"currentList", null);
			PlayingData.getInstance().playMode = play.getInt("mode", PlayingData.LIST_CYCLE);

			PlayingData.getInstance().setPlayPosition(play.getInt("playPosition", 0));

			PlayingData.getInstance().playList = ConstantUtil
					.string2playlist(play.getString("playList", null));

			PlayingData.getInstance().playShufflePosition = play.getInt(
					"playShufflePosition", 0);
			PlayingData.getInstance().playShuffleList = ConstantUtil
					.string2playshufflelist(play.getString("playShuffleList",
							null));
			// 移除无效的歌曲
			removeInvalidMusic(PlayingData.getInstance().playList);

			if (null == PlayingData.getInstance().currentList
					|| null == PlayingData.getInstance().playList
					|| PlayingData.getInstance().playList.size() <= 0) {
				// 上次的播放列表为空，则设置播放列表为本地列表
				PlayingData.getInstance().currentList = PlayingData.LOCAL_LIST;
				SharedPreferences.Editor editor = play.edit();
				editor.putInt("playProgress", 0);
				editor.apply();
			}
		}

		startService(intent);
	}

	/**
	 * 移除播放列表中不存在的歌曲
	 * 
	 * @param playlist
	 */
	public void removeInvalidMusic(List<BaseSong> playlist) {
		// Only Mp3Info entries are checked, and other song types are always kept. A path is tried
		// as stored and then URL-decoded as UTF-8, and the song is removed only if neither form
		// names an existing file.
		if (null != playlist && playlist.size() > 0) {
			Iterator<BaseSong> iter = playlist.iterator();
			// 移除播放位置之前的歌曲时，播放位置随之前移
			int position = PlayingData.getInstance().getPlayPosition(), index = -1, shift = 0;

			// index counts every song seen, removed or not, so it is the song's place in the
			// original list. Example: position 3 with songs at indices 0 and 5 missing gives shift
			// 1 and new position 2, still on the same song. If the playing song itself is removed,
			// the position stays and names whatever song moved into its slot.
			while (iter.hasNext()) {
				BaseSong baseSong = iter.next();
				index++;

				// 只处理本地歌曲的判断
				if (baseSong instanceof Mp3Info) {
					File file = null;
					try {
						file = new File(((Mp3Info) baseSong).path);
						if (null != file && !file.exists()) {
							file = new File(URLDecoder.decode(
									((Mp3Info) baseSong).path, "utf-8"));
						}

					} catch (Exception e) {
						e.printStackTrace();
					}

					if (null != file && file.exists()) {
						// 文件存在，不移除播放列表
						continue;
					}
				} else {
					continue;
				}
				iter.remove();
				if (index < position)
					shift++;
			}
			// Written back even when nothing was removed; shift is then 0 and the position is
			// unchanged.
			PlayingData.getInstance().setPlayPosition(position - shift);
		}
	}

	/**
	 * Returns false only when the intent has no data URI. Otherwise the URI path is parsed into a
	 * song and sent to PlayerService under "append", with "resume" true; a parse failure is
	 * printed and the method still returns true.
	 */
	private boolean audioPlay(Intent intent) {
		boolean result = true;
		if (null != intent && null != intent.getData()) {
			Uri uri = intent.getData();
			String path = uri.getPath();
			Intent serverIntent = new Intent(this, PlayerService.class);
			Bundle serverBundle = new Bundle();
			try {
				BaseSong song = PlayingData.getInstance().parseMp3Info(
						new File(path));
				serverBundle.putSerializable("append_song", song);
				serverBundle.putSerializable("resume", true);
				serverIntent.putExtra("append", serverBundle);

				startService(serverIntent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else
			result = false;
		return result;
	}

	/**
	 * 判断插入的usb是否成功挂载
	 */
	public boolean checkUsbMounted() {
		// StorageManager's getVolumePaths and getVolumeState are found by reflection. If the path
		// list cannot be read, paths stays null, the loop is skipped and the result is false, and
		// a missing getVolumeState also gives false.
		StorageManager mStorageManager;
		Method getVolumePathsMethod;
		Method getVolumeStateMethod;
		String[] paths = null;

		mStorageManager = (StorageManager) getSystemService(STORAGE_SERVICE);

		try {
			getVolumePathsMethod = mStorageManager.getClass()
					.getDeclaredMethod("getVolumePaths", new Class[] {});
			paths = (String[]) getVolumePathsMethod.invoke(mStorageManager,
					new Object[] {});

		} catch (Exception e1) {
			e1.printStackTrace();
		}

		try {
			getVolumeStateMethod = mStorageManager.getClass()
					.getDeclaredMethod("getVolumeState", String.class);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			return false;
		}

		boolean result = false;
		// Returns true at the first path that both contains "otg" and reports
		// Environment.MEDIA_MOUNTED; an exception for one path is printed and the loop moves on.
		for (int i = 0; paths != null && i < paths.length; i++) {
			try {
				if (((String) getVolumeStateMethod.invoke(mStorageManager,
						paths[i])).equals(Environment.MEDIA_MOUNTED)
						&& paths[i].contains("otg")) {
					result = true;
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	/**
	 * 初始化ViewPaper
	 */
	private void initViewPager() {
		// The inflated pages are kept in listPageViews so initViews can find widgets in them;
		// their order here fixes which index markRoundFlowChange marks for each page.
		mViewPager = (ViewPager) findViewById(R.id.playViewPager);
		listPageViews = new ArrayList<View>();
		LayoutInflater mInflater = getLayoutInflater();
		listPageViews.add(mInflater.inflate(R.layout.playpage_ctrl, null));
		listPageViews.add(mInflater.inflate(R.layout.playpage_lyric, null));

		mViewPager.setAdapter(new PlayPagerAdapter(listPageViews));
		mViewPager.setCurrentItem(currentPageIndex);
	}

	private void initViews() {
		markRoundFlow = (RelativeLayout) findViewById(R.id.markRoundFlow);
		markRound0 = (ImageView) markRoundFlow.findViewById(R.id.markRound_0);
		markRound1 = (ImageView) markRoundFlow.findViewById(R.id.markRound_1);

		// Marks the dot for the starting page; later changes come from
		// AnimationOnPageChangeListener.
		markRoundFlowChange(currentPageIndex);

		playpageAlbumBackground = (FrameLayout) findViewById(R.id.Play_Page_Album_Bg);
		// userTheme is used as an index into the ThemeRes arrays here and throughout the class.
		playpageAlbumBackground
				.setBackgroundResource(ThemeRes.Main_Background[CustomApplication.userTheme]);

		playpageControl = (LinearLayout) findViewById(R.id.playpage_control);
		playpageList = (LinearLayout) findViewById(R.id.playpage_list);
		playpageSwitch = (ImageButton) findViewById(R.id.ib_Play_Page_Switch);
		playswitchLayout = (LinearLayout) findViewById(R.id.ly_playswitch);
		tvPlayPageCtrlTitle = (TextView) findViewById(R.id.tv_Play_Page_Ctrl_Title);
		tvPlayPageCtrlArtist = (TextView) findViewById(R.id.tv_Play_Page_Ctrl_Artist);
		sbPlayPageCtrlProgress = (SeekBar) findViewById(R.id.sb_Play_Page_Ctrl_Progress);
		tvPlayPageCtrlPlayTime = (TextView) findViewById(R.id.tv_Play_Page_Ctrl_PlayTime);

		// Control-page widgets are found through the inflated page view rather than the activity,
		// since the pager only adds its pages when it lays out.
		View playpageCtrl = listPageViews.get(0);
		ivPlayPageCtrlAlbum = (CircleImageView) playpageCtrl
				.findViewById(R.id.iv_Play_Page_Ctrl_Album);
		ibPlayPageCtrlPrevious = (ImageButton) playpageCtrl
				.findViewById(R.id.ib_Play_Page_Ctrl_Previous);
		ibPlayPageCtrlPlay = (ImageButton) playpageCtrl
				.findViewById(R.id.ib_Play_Page_Ctrl_Play);
		ibPlayPageCtrlNext = (ImageButton) playpageCtrl
				.findViewById(R.id.ib_Play_Page_Ctrl_Next);

		mPlayLrcView = (PlayPageLyricView) listPageViews.get(1).findViewById(
				R.id.playLrc);

		ibPlayPageMode = (Button) findViewById(R.id.ib_Play_Page_Ctrl_Mode);
		ibPlayPageSet = (Button) findViewById(R.id.ib_Play_Page_Ctrl_Menu);
		ibPlayPageFolder = (Button) findViewById(R.id.ib_Play_Page_Ctrl_Floder);

		// The activity handles all of these clicks in onClick, switching on the view id.
		ibPlayPageSet.setOnClickListener(this);
		ibPlayPageFolder.setOnClickListener(this);
		sbPlayPageCtrlProgress.setOnSeekBarChangeListener(this);
		ibPlayPageCtrlPrevious.setOnClickListener(this);
		ibPlayPageCtrlPlay.setOnClickListener(this);
		ibPlayPageCtrlNext.setOnClickListener(this);
		ibPlayPageMode.setOnClickListener(this);
		playpageSwitch.setOnClickListener(this);
	}

	/**
	 * 扫描文件列表
	 */
	synchronized public void scanLocalMusic() {
		// Each call builds a new dialog and a new IncrementScan. When the scan finishes, the list
		// fragment is refreshed and the dialog switches to its result, whose tap opens
		// ContentActivity with "show_result" set to true.
		scanFinished = false;
		incrementScanDlg = new IncrementScanDlg(MainActivity.this,
				R.string.scan_dialog_title);

		asyncIncrementScan = new IncrementScan(new FinishCallback() {

			@Override
			public void onFinish(int numSongs) {
				if (null != listFragment) {
					listFragment.refresh();
				}
				scanFinished = true;
				incrementScanDlg.stopAnimation();
				incrementScanDlg.showScanFinishedImage();
				incrementScanDlg.showResult(new OnClickListener() {
					@Override
					public void onClick(View v) {
						incrementScanDlg.dismiss();
						Intent intent_to = new Intent(MainActivity.this,
								ContentActivity.class);
						intent_to.putExtra("show_result", true);
						startActivity(intent_to);
					}
				});
				incrementScanDlg.setBtnText(getString(R.string.done));
			}
		});

		// The positive button only closes the dialog and clears scanFinished.
		incrementScanDlg.setOnPositiveListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				scanFinished = false;
				incrementScanDlg.dismiss();
			}
		});

		incrementScanDlg.show();
	}

	// 来自通知栏的音乐文件点击
	@Override
	protected void onNewIntent(Intent intent) {
		// Called while the activity already exists; the new intent may carry a file to append, as
		// in onCreate.
		super.onNewIntent(intent);

		audioPlay(intent);

		// 未要求延迟刷新时，立即刷新歌曲列表
		if (null != listFragment) {
			// The key must match the sender's extra exactly as spelled; a missing extra means
			// refresh now.
			boolean refreshDelayed = intent.getBooleanExtra("refresh_deleay",
					false);
			if (refreshDelayed == false) {
				listFragment.refresh();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The menu key toggles the popup and records its down time, which the menu list's key
		// listener compares so that the same key press does not close the menu it just opened.
		// Back closes the menu if shown and otherwise falls through to the default handling.
		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
			downTime = event.getDownTime();
			return changeMenu();
		case KeyEvent.KEYCODE_BACK:
			if (null != pop && pop.isShowing()) {
				pop.dismiss();
				return true;
			}

		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		// Shared service intent for the plain control commands; the long-mode seek branches build
		// their own intents.
		Intent intent = new Intent("com.melnetor.music.PLAYER_SERVICE");
		switch (v.getId()) {
		case R.id.ib_Play_Page_Ctrl_Floder:
			Intent intent_to = new Intent(MainActivity.this,
					ContentActivity.class);
			startActivity(intent_to);
			break;
		case R.id.ib_Play_Page_Ctrl_Menu:
			changeMenu();
			break;
		case R.id.ib_Play_Page_Ctrl_Mode:// 用户点击了播放模式
			int mode = PlayingData.getInstance().playMode;

			Intent userPlayModeIntent = new Intent(UPDATE_USER_PLAY_MODE);
			String toast = null;
			// The mode cycles list loop → single cycle → shuffle → list loop. Any other value
			// leaves toast null and sends the broadcast with no extra, and the receiver then reads
			// list loop.
			if (mode == PlayingData.LIST_CYCLE) {
				PlayingData.getInstance().playMode = PlayingData.SINGLE_CYCLE;
				userPlayModeIntent.putExtra("userPlayMode", PlayingData.SINGLE_CYCLE);
				toast = getString(R.string.single_cycle);
			} else if (mode == PlayingData.SINGLE_CYCLE) {
				PlayingData.getInstance().playMode = PlayingData.SHUFFLE;
				userPlayModeIntent.putExtra("userPlayMode", PlayingData.SHUFFLE);
				toast = getString(R.string.shuffle_play);
			} else if (mode == PlayingData.SHUFFLE) {
				PlayingData.getInstance().playMode = PlayingData.LIST_CYCLE;
				userPlayModeIntent.putExtra("userPlayMode", PlayingData.LIST_CYCLE);
				toast = getString(R.string.list_loop);
			}

			// 广播播放模式改变
			CustomApplication.showToast(toast);
			sendBroadcast(userPlayModeIntent);
			break;
		case R.id.ib_Play_Page_Switch: {
			SwapScreen(false);
		}
			break;
		case R.id.ib_Play_Page_Ctrl_Next:// 下一首按钮
			// In long mode, next jumps 30 s ahead, capped at the track length. Example: progress
			// 1180000 with max 1200000 gives 1210000, which is sent as 1200000.
			if (isLongMode) {

				Intent forword = new Intent("com.melnetor.music.PLAYER_SERVICE");
				int bv = sbPlayPageCtrlProgress.getProgress();
				int m = sbPlayPageCtrlProgress.getMax();
				bv += 30 * 1000;// 毫秒
				if (bv > m)
					bv = m;
				forword.putExtra("seekbar", bv);
				this.startService(forword);
			} else {
				intent.putExtra("control", PlayingData.NEXT);
				startService(intent);
			}
			break;
		case R.id.ib_Play_Page_Ctrl_Previous:// 上一首按钮
			// In long mode, previous jumps 10 s back, floored at 0. Example: progress 4000 gives
			// -6000, which is sent as 0.
			if (isLongMode) {

				Intent back = new Intent("com.melnetor.music.PLAYER_SERVICE");
				int bv = sbPlayPageCtrlProgress.getProgress();
				bv -= 10 * 1000;// 毫秒
				if (bv < 0)
					bv = 0;
				back.putExtra("seekbar", bv);
				this.startService(back);
			} else {
				intent.putExtra("control", PlayingData.PREVIOUS);
				startService(intent);
			}
			break;
		case R.id.ib_Play_Page_Ctrl_Play:// 播放/暂停按钮
			// Picks pause or resume from the current playing flag. The play icon is not changed
			// here; the receiver changes it when an UPDATE_USER_PLAY_STATUS broadcast arrives.
			if (PlayingData.getInstance().getPlaying()) {
				intent.putExtra("control", PlayingData.PAUSE);
			} else {
				intent.putExtra("control", PlayingData.RESUME);
			}
			startService(intent);
			break;
		}
	}

	/**
	 * 拖动SeekBar变化音乐播放进度
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// 用户拖动进度条
		if (seekBar.getId() == R.id.sb_Play_Page_Ctrl_Progress && fromUser) {
			// Only user drags are handled, since the receiver's own setProgress calls arrive with
			// fromUser false. During a drag only the time label follows the thumb; the seek itself
			// is sent once, in onStopTrackingTouch.
			isUserDragSeekBar = true;
			seekBar.setProgress(progress);
			tvPlayPageCtrlPlayTime.setText(ConstantUtil
					.formatMilliSecond(progress));
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		if (seekBar.getId() == R.id.sb_Play_Page_Ctrl_Progress) {
			// Clearing the flag lets progress broadcasts move the bar again; the service receives
			// the dropped position in milliseconds under "seekbar".
			isUserDragSeekBar = false;
			Intent intent = new Intent("com.melnetor.music.PLAYER_SERVICE");
			intent.putExtra("seekbar", seekBar.getProgress());
			startService(intent);
		}
	}

	@Override
	protected void onDestroy() {
		// The try covers the early-finish path from onCreate, where no receiver was registered and
		// no lyric view was found.
		try {
			unregisterReceiver(mPlayPageReceiver);
			mPlayLrcView.pause();
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();

		ScreenManager.getScreenManager().popActivity(this);
	}

	/**
	 * 设置上一首/下一首按钮图标
	 */
	public void setPreviousAndNextImage() {
		// Long mode needs both the long_music setting and a track over 15 minutes (900000 ms),
		// judged from the seek-bar max. Example: a 20-minute track sets max 1200000, so the long
		// icons are shown and previous and next start seeking.
		if (SettingModel.isChecked(SettingType.long_music)
				&& sbPlayPageCtrlProgress.getMax() > 15 * 60 * 1000) {
			ibPlayPageCtrlPrevious
					.setImageResource(ThemeRes.Playpage_Long_Previous_Res[CustomApplication.userTheme]);
			ibPlayPageCtrlNext
					.setImageResource(ThemeRes.Playpage_Long_Next_Res[CustomApplication.userTheme]);
			isLongMode = true;
		} else {
			isLongMode = false;
			ibPlayPageCtrlPrevious
					.setImageResource(ThemeRes.Playpage_Previous_Res[CustomApplication.userTheme]);
			ibPlayPageCtrlNext
					.setImageResource(ThemeRes.Playpage_Next_Res[CustomApplication.userTheme]);
		}
	}

	/**
	 * doReCreate UI数据同步
	 */
	@Override
	public void doReCreate() {
		// The theme is read once so the posted work uses the value from call time. All view
		// updates are then posted through mHandler with zero delay, so they run after the current
		// main-thread task finishes.
		final int userTheme = CustomApplication.userTheme;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (null != mDayBgDrawable) {
				}
			}
		});

		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {

				setPreviousAndNextImage();
				// Text colours come from ThemeRes as colour strings parsed with Color.parseColor,
				// while the button text colours are resource ids.
				tvPlayPageCtrlTitle.setTextColor(Color
						.parseColor(ThemeRes.Playpage_Title_Res[userTheme]));
				tvPlayPageCtrlArtist.setTextColor(Color
						.parseColor(ThemeRes.Playpage_Artist_Res[userTheme]));

				ibPlayPageFolder
						.setBackgroundResource(ThemeRes.Playpage_Folder[userTheme]);
				ibPlayPageSet
						.setBackgroundResource(ThemeRes.Playpage_Menu[userTheme]);
				ibPlayPageFolder.setTextColor(getResources().getColor(
						ThemeRes.button_text_color[userTheme]));
				ibPlayPageSet.setTextColor(getResources().getColor(
						ThemeRes.button_text_color[userTheme]));
				ibPlayPageMode.setTextColor(getResources().getColor(
						ThemeRes.button_text_color[userTheme]));

				tvPlayPageCtrlPlayTime.setTextColor(Color
						.parseColor(ThemeRes.Playpage_PlayTime_Res[userTheme]));

				playpageSwitch
						.setImageResource(ThemeRes.Playpage_Switch_Res[userTheme]);
				ivPlayPageCtrlAlbum
						.setBorderColor(Color
								.parseColor(ThemeRes.CircleImageViewBorderColor[CustomApplication.userTheme]));
				sbPlayPageCtrlProgress
						.setProgressDrawable(getResources()
								.getDrawable(
										ThemeRes.Playpage_Progress_Res[userTheme]));

				// The pause icon shows while PlayingData reports playing, and the play icon
				// otherwise.
				if (PlayingData.getInstance().getPlaying()) {
					ibPlayPageCtrlPlay
							.setImageResource(ThemeRes.Playpage_Pause_Res[userTheme]);
				} else {
					ibPlayPageCtrlPlay
							.setImageResource(ThemeRes.Playpage_Play_Res[userTheme]);
				}

				// A mode other than the three known ones leaves the mode button as it was.
				int mode = PlayingData.getInstance().playMode;
				if (mode == PlayingData.LIST_CYCLE) {
					ibPlayPageMode
							.setBackgroundResource(ThemeRes.Playpage_Mode_ListCycle_Res[CustomApplication.userTheme]);
					ibPlayPageMode
							.setText(getString(R.string.play_mode_order));
				} else if (mode == PlayingData.SINGLE_CYCLE) {
					ibPlayPageMode
							.setBackgroundResource(ThemeRes.Playpage_Mode_SingleCycle_Res[CustomApplication.userTheme]);
					ibPlayPageMode
							.setText(getString(R.string.play_mode_single));
				} else if (mode == PlayingData.SHUFFLE) {
					ibPlayPageMode
							.setBackgroundResource(ThemeRes.Playpage_Mode_Shuffle_Res[CustomApplication.userTheme]);
					ibPlayPageMode
							.setText(getString(R.string.play_mode_shuffle));
				}

				if (menuBg != null)
					menuDayNight(userTheme);

				mPlayLrcView.updateTheme(userTheme);

				// Both page dots use the theme's selector; the selected state set in
				// markRoundFlowChange picks which image each shows.
				markRound0.setBackgroundResource(selectorArr[userTheme]);
				markRound1.setBackgroundResource(selectorArr[userTheme]);

				int position = PlayingData.getInstance().getPlayPosition();
				// Position -1 means no song is selected, so the placeholder title, artist and
				// album are shown with the cached or plain themed background.
				if (position == -1) {
					tvPlayPageCtrlTitle.setText(R.string.play_music);
					tvPlayPageCtrlArtist.setText(R.string.artist);
					ivPlayPageCtrlAlbum
							.setImageResource(ThemeRes.Default_Album[0]);

					// With no background cached, the plain day and night backgrounds are loaded
					// into the same fields that the album blur fills later.
					if (mDayBgDrawable == null) {
						mDayBgDrawable = getResources().getDrawable(
								R.drawable.day_main_background);
						mNightBgDrawable = getResources().getDrawable(
								R.drawable.night_main_background);
					}

					if (userTheme == CustomApplication.DAY_THEME) {
						playpageAlbumBackground.setBackground(mDayBgDrawable);
					} else {
						playpageAlbumBackground
								.setBackground(mNightBgDrawable);
					}

				} else {
					// A position other than -1 with an empty list ends the posted task here, after
					// the theme changes above have been applied.
					if (PlayingData.getInstance().playList == null
							|| PlayingData.getInstance().playList.size() < 1)
						return;
					BaseSong playSong = PlayingData.getInstance().playList
							.get(position);
					String imgUri = "";
					String title = "", artist = "";
					String filename = "";
					// Local files supply the path-based fields. Online songs supply a 720-size
					// image URL and no file name, so their title is always shown.
					if (playSong instanceof Mp3Info) {
						imgUri = ((Mp3Info) playSong).albumuri;
						title = ((Mp3Info) playSong).title;
						artist = ((Mp3Info) playSong).artist;
						filename = ((Mp3Info) playSong).filename;
						// 没有文件名时，从路径中取
						if (TextUtils.isEmpty(filename)) {
							String file = ((Mp3Info) playSong).path;
							// The display name is the part of the path between the last '/' and
							// the last '.'. For example, "/mnt/a/song.mp3" gives "song". A name
							// with no '.' of its own is kept whole.
							int start = file.lastIndexOf("/") + 1, end = file.lastIndexOf(".");
							filename = file.substring(start, end < start ? file.length() : end);
						}
					} else if (playSong instanceof OnlineSong) {
						imgUri = ((OnlineSong) playSong).getImageUrl(720);
						title = ((OnlineSong) playSong).getSongName();
						artist = ((OnlineSong) playSong).getArtistName();
					}

					// 显示文件名还是歌曲名
					if (SettingModel
							.isChecked(SettingModel.SettingType.show_file_name)
							&& !TextUtils.isEmpty(filename)) {
						tvPlayPageCtrlTitle.setText(filename);
					} else {
						tvPlayPageCtrlTitle.setText(title);
					}
					tvPlayPageCtrlArtist.setText(artist);

					// The album image is loaded only when no background is cached. Otherwise the
					// cached day or night background is reused, so a theme switch does not reload
					// the image.
					if (mDayBgDrawable == null) {
						ImageLoader.getInstance().displayImage(imgUri,
								ivPlayPageCtrlAlbum,
								CustomApplication.getOptions(),
								new SimpleImageLoadingListener() {
									@Override
									public void onLoadingFailed(
											String imageUri, View view,
											FailReason failReason) {
										playpageAlbumBackground
												.setBackgroundResource(ThemeRes.Main_Background[userTheme]);
									}

									@Override
									public void onLoadingComplete(
											String imageUri, View view,
											Bitmap loadedImage) {
										// The blur source is the image view's current drawable,
										// not loadedImage.
										Bitmap bgAlbum = ConstantUtil
												.drawableToBitmap(ivPlayPageCtrlAlbum
														.getDrawable());
										// If the blur throws ArrayIndexOutOfBoundsException,
										// bgAlbum keeps the unblurred bitmap and the steps below
										// continue with it.
										try {
											bgAlbum = FastBlur.doBlur(bgAlbum,
													50, true);
										} catch (ArrayIndexOutOfBoundsException e) {

										}
										// Two blank bitmaps of the blurred image's size and config
										// are passed with it to drawMaskOnBitmap, and the results
										// become the cached day and night backgrounds.
										Bitmap dayBitmap = Bitmap
												.createBitmap(bgAlbum
														.getWidth(), bgAlbum
														.getHeight(), bgAlbum
														.getConfig());
										Bitmap nightBitmap = Bitmap
												.createBitmap(bgAlbum
														.getWidth(), bgAlbum
														.getHeight(), bgAlbum
														.getConfig());
										ConstantUtil.drawMaskOnBitmap(bgAlbum,
												dayBitmap, nightBitmap);

										mDayBgDrawable = new BitmapDrawable(
												getResources(), dayBitmap);
										mNightBgDrawable = new BitmapDrawable(
												getResources(), nightBitmap);

										if (userTheme == CustomApplication.DAY_THEME) {
											playpageAlbumBackground
													.setBackground(mDayBgDrawable);
										} else {
											playpageAlbumBackground
													.setBackground(mNightBgDrawable);
										}
									}
								});
					} else {
						if (userTheme == CustomApplication.DAY_THEME) {
							playpageAlbumBackground.setBackground(mDayBgDrawable);
						} else {
							playpageAlbumBackground.setBackground(mNightBgDrawable);
						}
					}

				}
			}
		}, 0);

	}

	/**
	 * Loads the rotation once and gives it a linear interpolator, so the album turns at a constant
	 * speed.
	 */
	public boolean checkInitRotateAni() {
		if (mRotateAnim == null) {
			mRotateAnim = AnimationUtils.loadAnimation(MainActivity.this,
					R.anim.play_rotate);
			LinearInterpolator li = new LinearInterpolator();
			mRotateAnim.setInterpolator(li);
		}
		return true;
	}

	public boolean checkInitOffsetAnim() {
		// Builds the two slide animations once. Offsets are fractions of each view's own width:
		// the left set starts 1.2 widths to the right and slides into place, and the right set
		// starts 1.2 widths to the left. Both report to animationListener.
		if (moveLeftOffsetAnimationSet == null
				|| moveRightOffsetAnimationSet == null) {
			moveLeftOffsetAnimationSet = new AnimationSet(true);
			moveLeftOffsetAnimation = getOffsetMoveAnimation(1.2f, 0.0f);
			moveLeftOffsetAnimationSet.addAnimation(moveLeftOffsetAnimation);

			moveRightOffsetAnimationSet = new AnimationSet(true);
			moveRightOffsetAnimation = getOffsetMoveAnimation(-1.2f, 0.0f);
			moveRightOffsetAnimationSet.addAnimation(moveRightOffsetAnimation);

			moveLeftOffsetAnimation.setAnimationListener(animationListener);
			moveRightOffsetAnimation.setAnimationListener(animationListener);
		}
		return true;
	}

	/**
	 * Both callers pass startY 0, so the movement is only horizontal; each slide lasts 300 ms.
	 */
	private Animation getOffsetMoveAnimation(float startX, float startY) {
		TranslateAnimation mTranslateAnimation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, startX, Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, startY,
				Animation.RELATIVE_TO_SELF, 0.0f);
		mTranslateAnimation.setDuration(300);
		return mTranslateAnimation;
	}

	/**
	 * Restores the switch button that SwapScreen hid: it becomes visible when either slide ends,
	 * and clickable again only when moveLeftOffsetAnimation ends.
	 */
	Animation.AnimationListener animationListener = new Animation.AnimationListener() {

		public void onAnimationEnd(Animation animation) {
			if (animation == moveLeftOffsetAnimation) {
				playpageSwitch.setClickable(true);
			}
			playpageSwitch.setVisibility(View.VISIBLE);

		}

		public void onAnimationRepeat(Animation animation) {
		}

		public void onAnimationStart(Animation animation) {
		}
	};

	/**
	 * Exchanges the control and list panes by laying each one out at the other's current bounds,
	 * while the switch button keeps its place and is brought to the front. With reset false, the
	 * swap is animated, the switch is locked until a slide ends and the stored "swap" flag is
	 * flipped. With reset true, as called from onCreate, the swap is instant and the flag is left
	 * alone.
	 */
	private synchronized void SwapScreen(boolean reset) {
		SharedPreferences setting = this.getSharedPreferences("setting", MODE_PRIVATE);

		if (!reset) {
			playpageSwitch.setClickable(false);
			playpageSwitch.setVisibility(View.INVISIBLE);
		}
		// All bounds are read before any layout call, since each layout call changes what a later
		// read would return.
		int left1 = playpageControl.getLeft();
		int top1 = playpageControl.getTop();
		int right1 = playpageControl.getRight();
		int bottom1 = playpageControl.getBottom();
		int left2 = playpageList.getLeft();
		int top2 = playpageList.getTop();
		int right2 = playpageList.getRight();
		int bottom2 = playpageList.getBottom();
		int btn_left = playswitchLayout.getLeft();
		int btn_top = playswitchLayout.getTop();
		int btn_right = playswitchLayout.getRight();
		int btn_bottom = playswitchLayout.getBottom();

		// 交换控制区与列表区的位置，切换按钮保持原位并置于最前
		playpageControl.setVisibility(View.INVISIBLE);
		playpageList.setVisibility(View.INVISIBLE);
		// Both panes are hidden while they are moved and shown again only once both have been
		// placed.
		playpageList.layout(left1, top1, right1, bottom1);
		playswitchLayout.layout(btn_left, btn_top, btn_right, btn_bottom);
		playswitchLayout.bringToFront();
		playpageControl.layout(left2, top2, right2, bottom2);
		playpageControl.bringToFront();
		playpageControl.setVisibility(View.VISIBLE);
		playpageList.setVisibility(View.VISIBLE);

		// checkInitOffsetAnim always returns true and builds the animations on first use; the old
		// control pane slides in from the left and the old list pane from the right.
		if (!reset && checkInitOffsetAnim()) {

			playpageControl.startAnimation(moveRightOffsetAnimationSet);
			playpageList.startAnimation(moveLeftOffsetAnimationSet);

		}

		// The references are swapped last, so playpageControl keeps naming the pane in the first
		// slot and the next swap moves the panes back.
		LinearLayout tmpLayout = playpageControl;
		playpageControl = playpageList;
		playpageList = tmpLayout;

		if (!reset) {
			// The flag is toggled rather than set, so it records whether an odd number of swaps
			// has happened.
			setting.edit().putBoolean("swap",
					!setting.getBoolean("swap", false)).apply();
		}
	}

	/**
	 * Creates the menu on first use, then toggles it; always returns true, so onKeyDown reports
	 * the menu key as handled.
	 */
	private boolean changeMenu() {
		if (pop == null) {
			initMenu();
		}

		if (pop != null && pop.isShowing()) {
			pop.dismiss();
		} else {
			showPopUp(ibPlayPageSet);
		}

		return true;
	}

	private void showPopUp(View v) {
		// The backdrop is shown before the menu so the menu sits above it; both are centred in the
		// window, using the title view only as the anchor for the window token.
		if (pop == null || !pop.isShowing()) {
			// Focus lets the menu list receive key events, which its key listener relies on.
			pop.setFocusable(true);
			pop.setOutsideTouchable(true);
			int[] location = new int[2];
			v.getLocationOnScreen(location);

			popBg.showAtLocation(tvPlayPageCtrlTitle, Gravity.CENTER, 0, 0);
			popBg.update();
			pop.showAtLocation(tvPlayPageCtrlTitle, Gravity.CENTER, 0, 0);
			pop.update();
			// Any touch that reaches the content view closes the menu; returning false leaves the
			// event unconsumed.
			pop.getContentView().setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					pop.setFocusable(false);
					pop.dismiss();
					return false;
				}
			});
		}
	}

	private void initMenu() {
		// Builds both popups and their listeners; changeMenu calls this only while pop is null, so
		// it runs once.
		menuBgLayout = getLayoutInflater()
				.inflate(R.layout.menu_background, null);
		// The backdrop fills the window.
		popBg = new PopupWindow(menuBgLayout, ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);

		menuLayout = getLayoutInflater().inflate(R.layout.menu, null);
		// The menu's root LinearLayout is what menuDayNight restyles.
		menuBg = (LinearLayout) menuLayout;
		menuListView = (ListView) menuLayout.findViewById(R.id.menu_list);

		menuAdapter = new MenuAdapter(this);
		menuListView.setAdapter(menuAdapter);

		// The menu window sizes itself to its content, and the PopupAnimation style animates its
		// showing and hiding.
		pop = new PopupWindow(menuLayout,
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		pop.setAnimationStyle(R.style.PopupAnimation);

		menuListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, View view,
					final int position, long id) {
				MenuAdapter.MenuItem item = (MenuAdapter.MenuItem) menuAdapter.getItem(position);
				// Items are matched by menuID rather than by list position; scan, equalizer and
				// setting are handled, and the menu closes after any tap.
				if (item.menuID == MenuAdapter.MenuID.scan) {
					scanLocalMusic();
				} else if (item.menuID == MenuAdapter.MenuID.equalizer) {
					Intent intent = new Intent("com.melnetor.ACTION_EQUILIBRIM");
					if (intent != null)
						startActivity(intent);
				} else if (item.menuID == MenuAdapter.MenuID.setting) {
					Intent intent = new Intent(MainActivity.this,
							SettingActivity.class);
					startActivity(intent);
				}

				if (pop != null)
					pop.dismiss();
			}
		});

		menuListView.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// A key event from any press other than the menu-key press that opened the menu
				// closes it; the key is never consumed here.
				if (downTime != event.getDownTime()) {
					pop.dismiss();
				}
				return false;
			}
		});

		// Ties the backdrop to the menu, so every way of dismissing the menu also removes popBg.
		pop.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				popBg.dismiss();
			}
		});

		// Styles the menu for the current theme right after it is built; on later theme changes
		// doReCreate calls menuDayNight again once menuBg exists.
		menuDayNight(CustomApplication.userTheme);
	}

	private void menuDayNight(int userTheme) {
		// Any theme other than DAY_THEME gets the night drawables.
		if (userTheme == CustomApplication.DAY_THEME) {
			menuBg.setBackgroundResource(R.drawable.day_dialog_bg);
			menuListView.setSelector(R.drawable.day_menu_item_selector);
			menuListView.setDivider(getResources().getDrawable(
					R.color.day_menu_divider));
		} else {
			menuBg.setBackgroundResource(R.drawable.night_dialog_bg);
			menuListView.setSelector(R.drawable.night_menu_item_selector);
			menuListView.setDivider(getResources().getDrawable(
					R.color.night_menu_divider));
		}

		int dividerHeight = getResources().getDimensionPixelSize(
				R.dimen.divider_height);
		menuListView.setDividerHeight(dividerHeight);
		// The adapter is told the new theme, and notifyDataSetInvalidated makes the list rebuild
		// its rows in it.
		menuAdapter.changeMode(userTheme);
		menuAdapter.notifyDataSetInvalidated();
	}

	public void markRoundFlowChange(int currentMarkRound) {
		// Marks page 0 or 1 as selected; any other index falls back to page 0.
		switch (currentMarkRound) {
		case 0:
			markRound0.setSelected(true);
			markRound1.setSelected(false);
			break;
		case 1:
			markRound0.setSelected(false);
			markRound1.setSelected(true);
			break;
		default:
			markRound0.setSelected(true);
			markRound1.setSelected(false);
			break;
		}
	}

	// 背景图，日间和夜间主题各一份
	Drawable mDayBgDrawable;
	/**
	 * Background per theme: the blurred album art, or the plain theme image when nothing is
	 * selected. doReCreate reuses these on a theme change, and the receiver replaces them on each
	 * track change.
	 */
	Drawable mNightBgDrawable;

	/**
	 * A two-entry array indexed by userTheme.
	 */
	int[] selectorArr = { R.drawable.day_mark_round_selector,
			R.drawable.night_mark_round_selector };

	/**
	 * Only page selection matters: it moves the dot indicator, and the scroll callbacks are empty.
	 */
	public class AnimationOnPageChangeListener implements OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			markRoundFlowChange(position);
		}

	}

	/**
	 * Handles the four actions registered in onCreate. Each branch posts its view updates with
	 * runOnUiThread and reads the intent's extras inside the posted task.
	 */
	public class PlayPageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// The action is tested against each constant with separate ifs, so at most one branch
			// runs.
			String action = intent.getAction();

			// 正在播放的音乐发生了变化
			if (action.equals(UPDATE_MUSIC_INFO)) {

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// A new track resets progress and buffer to 0 and sets the range from
						// "duration", which defaults to 3 minutes (180000 ms).
						sbPlayPageCtrlProgress.setProgress(0);
						sbPlayPageCtrlProgress.setSecondaryProgress(0);
						sbPlayPageCtrlProgress.setMax(intent.getIntExtra(
								"duration", 3 * 60 * 1000));
						// Called after setMax, so long mode is judged on the new track's length.
						setPreviousAndNextImage();
						// 切换歌曲时立即刷新一次进度
						tvPlayPageCtrlPlayTime.setText(ConstantUtil
								.formatMilliSecond(0));

						String title = "", artist = "", albumuri = "";
						// 优先使用广播中携带的播放位置
						int position = intent.getIntExtra("position", -1);
						// A "position" extra overrides the shared position; if both are -1, the
						// title and art stay as they were.
						if (-1 == position) {
							position = PlayingData.getInstance().getPlayPosition();
						}

						if (position != -1) {
							BaseSong playSong = null;
							// The list read is wrapped in a try, so a null list or an index beyond
							// the list is printed and the song is skipped.
							try {
								playSong = PlayingData.getInstance().playList
										.get(position);
							} catch (Exception e) {
								e.printStackTrace();
							}

							if (playSong != null) {
								String filename = "";
								if (playSong instanceof Mp3Info) {
									title = ((Mp3Info) playSong).title;
									artist = ((Mp3Info) playSong).artist;
									albumuri = ((Mp3Info) playSong).albumuri;
									filename = ((Mp3Info) playSong).filename;
								} else if (playSong instanceof OnlineSong) {
									title = ((OnlineSong) playSong)
											.getSongName();
									artist = ((OnlineSong) playSong)
											.getArtistName();
									albumuri = ((OnlineSong) playSong)
											.getImageUrl(720);
								}
								// The list is refreshed and its selection moved to the new track.
								if (listFragment != null) {
									listFragment.refresh();
									listFragment.updateListSelected();
								}

								// 显示文件名还是歌曲名
								if (SettingModel
										.isChecked(SettingModel.SettingType.show_file_name)
										&& !TextUtils.isEmpty(filename)) {
									tvPlayPageCtrlTitle.setText(filename);
								} else {
									tvPlayPageCtrlTitle.setText(title);
								}

								tvPlayPageCtrlArtist.setText(artist);


								// Loads the album art into the round view; the listener then
								// builds the blurred background from it.
								ImageLoader.getInstance().displayImage(
										albumuri,
										ivPlayPageCtrlAlbum,
										CustomApplication.getOptions(),
										new SimpleImageLoadingListener() {
											@Override
											public void onLoadingStarted(
													String imageUri, View view) {
											}

											@Override
											public void onLoadingFailed(
													String imageUri, View view,
													FailReason failReason) {
												playpageAlbumBackground
														.setBackgroundResource(ThemeRes.Main_Background[CustomApplication.userTheme]);
											}

											@Override
											public void onLoadingComplete(
													final String imageUri,
													View view,
													final Bitmap loadedImage) {
												// Blurring runs on a new thread, and view changes
												// are posted back with playpageAlbumBackground.post
												// because views may only be changed on the UI
												// thread.
												new Thread(new Runnable() {
													@Override
													public void run() {
														try {
															Bitmap bgAlbum = FastBlur
																	.doBlur(
																			ConstantUtil
																					.drawableToBitmap(ivPlayPageCtrlAlbum
																							.getDrawable()),
																			50,
																			true);
															Bitmap dayBitmap = Bitmap
																	.createBitmap(
																			bgAlbum.getWidth(),
																			bgAlbum.getHeight(),
																			bgAlbum.getConfig());
															Bitmap nightBitmap = Bitmap
																	.createBitmap(
																			bgAlbum.getWidth(),
																			bgAlbum.getHeight(),
																			bgAlbum.getConfig());

															ConstantUtil
																	.drawMaskOnBitmap(
																			bgAlbum,
																			dayBitmap,
																			nightBitmap);

															mDayBgDrawable = new BitmapDrawable(
																	getResources(),
																	dayBitmap);

															mNightBgDrawable = new BitmapDrawable(
																	getResources(),
																	nightBitmap);

														// 从当前背景渐变到新背景
														Drawable currentBgDrawable = playpageAlbumBackground.getBackground();
														if (currentBgDrawable instanceof TransitionDrawable) {
															if (CustomApplication.userTheme == CustomApplication.DAY_THEME) {

																mBGTransDrawable = new TransitionDrawable(
																		new Drawable[] {
																				((TransitionDrawable) currentBgDrawable)
																						.getDrawable(1),
																				mDayBgDrawable });
															} else {
																mBGTransDrawable = new TransitionDrawable(
																		new Drawable[] {
																				((TransitionDrawable) currentBgDrawable)
																						.getDrawable(1),
																				mNightBgDrawable });
															}
														} else {
															if (CustomApplication.userTheme == CustomApplication.DAY_THEME) {
																mBGTransDrawable = new TransitionDrawable(
																		new Drawable[] {
																				currentBgDrawable,
																				mDayBgDrawable });
															} else {
																mBGTransDrawable = new TransitionDrawable(
																		new Drawable[] {
																				currentBgDrawable,
																				mNightBgDrawable });
															}
														}

														playpageAlbumBackground
																.post(new Runnable() {
																			@Override
																			public void run() {
                                                                                // The album rotation restarts only here, once the
                                                                                // new art and background are ready; the track-change
                                                                                // code below only clears it.
                                                                                ivPlayPageCtrlAlbum.clearAnimation();
																				if (checkInitRotateAni()) {
																					ivPlayPageCtrlAlbum
																							.startAnimation(mRotateAnim);
																				}
																				playpageAlbumBackground
																						.setBackground(mBGTransDrawable);
																				// 500 ms cross-fade from the old background to the
																				// new one.
																				mBGTransDrawable
																						.startTransition(500);
																			}
																		});

														} catch (Exception e) {
															// On any failure in the thread, the cached day or
															// night drawable is set without a fade; if the
															// failure came before the cache was replaced, this
															// is still the previous track's background.
															playpageAlbumBackground.post(new Runnable() {
																@Override
																public void run() {
															if (CustomApplication.userTheme == CustomApplication.DAY_THEME) {

																	playpageAlbumBackground
																			.setBackground(mDayBgDrawable);

															} else {
																	playpageAlbumBackground
																			.setBackground(mNightBgDrawable);
																}
																}
															});
															}
														}
													}).start();
											}
										});

								// The rotation is cleared whether or not the song is playing; only
								// the play icon differs.
								if (PlayingData.getInstance().getPlaying()) {
									if (listFragment != null) {
										listFragment.hideEdit();
									}
									ivPlayPageCtrlAlbum.clearAnimation();
									ibPlayPageCtrlPlay
											.setImageResource(ThemeRes.Playpage_Pause_Res[CustomApplication.userTheme]);
								} else {
									ivPlayPageCtrlAlbum.clearAnimation();
									ibPlayPageCtrlPlay
											.setImageResource(ThemeRes.Playpage_Play_Res[CustomApplication.userTheme]);
								}

								// Lyrics for the new track are read and the view initialised; a
								// failure here is printed and the rest of the update stands.
								try {
									mPlayLrcView.readLyric();
									mPlayLrcView.init();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}

						}
					}
				});


			}

			if (action.equals(UPDATE_PROGRESS)) {

				// While the user drags, progress broadcasts are dropped rather than queued.
				if (isUserDragSeekBar == false) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							int duration = intent.getIntExtra("duration", 3 * 60 * 1000);
							int elapse = intent.getIntExtra("elapse", 0);
							int buffer = intent.getIntExtra("buffer", 0);
							sbPlayPageCtrlProgress.setMax(duration);

							setPreviousAndNextImage();

							sbPlayPageCtrlProgress.setProgress(elapse);
							// buffer is a percentage, scaled here to milliseconds. Example: buffer
							// 40 on a 200000 ms track gives secondary progress 80000.
							sbPlayPageCtrlProgress.setSecondaryProgress(buffer
									* duration / 100);
							tvPlayPageCtrlPlayTime.setText(ConstantUtil
									.formatMilliSecond(elapse));
							// The lyric view is given the same elapsed milliseconds as the bar.
							mPlayLrcView.resetElapse(elapse);
						}
					});
				}

			}

			if (action.equals(UPDATE_USER_PLAY_STATUS)) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Status 1 means playing; a missing extra defaults to 2 and takes the
						// paused branch.
						int userPlayStatus = intent.getIntExtra(
								"userPlayStatus", 2);
						if (userPlayStatus == 1) {
							if (listFragment != null) {
								listFragment.hideEdit();
							}
							ivPlayPageCtrlAlbum.clearAnimation();
							if (checkInitRotateAni()) {
								ivPlayPageCtrlAlbum.startAnimation(mRotateAnim);
							}
							ibPlayPageCtrlPlay
									.setImageResource(ThemeRes.Playpage_Pause_Res[CustomApplication.userTheme]);
							mPlayLrcView.resume();
						} else {
							ivPlayPageCtrlAlbum.clearAnimation();
							ibPlayPageCtrlPlay
									.setImageResource(ThemeRes.Playpage_Play_Res[CustomApplication.userTheme]);
							mPlayLrcView.pause();
						}

						// The status is re-broadcast unchanged under UPDATE_TAB_LIST_PLAY_STATUS.
						Intent listItemStatusIntent = new Intent(
								UPDATE_TAB_LIST_PLAY_STATUS);
						listItemStatusIntent.putExtra("userPlayStatus",
								userPlayStatus);
						sendBroadcast(listItemStatusIntent);

					}
				});

			}

			if (action.equals(UPDATE_USER_PLAY_MODE)) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// A missing extra is read as list cycle; an unknown value leaves the mode
						// button unchanged.
						int userPlayMode = intent.getIntExtra("userPlayMode", PlayingData.LIST_CYCLE);
						if (userPlayMode == PlayingData.LIST_CYCLE) {
							ibPlayPageMode
									.setBackgroundResource(ThemeRes.Playpage_Mode_ListCycle_Res[CustomApplication.userTheme]);
							ibPlayPageMode.setText(getString(R.string.play_mode_order));

						} else if (userPlayMode == PlayingData.SINGLE_CYCLE) {
							ibPlayPageMode
									.setBackgroundResource(ThemeRes.Playpage_Mode_SingleCycle_Res[CustomApplication.userTheme]);
							ibPlayPageMode.setText(getString(R.string.play_mode_single));
						} else if (userPlayMode == PlayingData.SHUFFLE) {
							ibPlayPageMode
									.setBackgroundResource(ThemeRes.Playpage_Mode_Shuffle_Res[CustomApplication.userTheme]);
							ibPlayPageMode.setText(getString(R.string.play_mode_shuffle));
						}

					}
				});

			}

		}
	}
}
