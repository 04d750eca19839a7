/*
 * Main screen with a local folder tab, a live music tab and a search button that opens the search
 * activity. The selected tab is saved in the PlayInfo preferences under currentTab. onResume reads
 * it back, forcing the local tab when the launching intent carries show_result, repaints the theme
 * through doReCreate and then shows the matching fragment. The activity registers as a theme
 * change callback in onResume and unregisters in onPause, so theme changes repaint it only while
 * it is in the foreground.
 */
package com.melnetor.music.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melnetor.music.R;
import com.melnetor.music.custom.ChangeModeCallback;
import com.melnetor.music.utils.ScreenManager;
import com.melnetor.music.utils.ThemeRes;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class ContentActivity extends BaseActivity implements View.OnClickListener, ChangeModeCallback {
	private static final String TAG = "melnetor ContentActivity: ";

	/**
	 * These indices are also written to preferences, so changing their values changes the meaning
	 * of saved state.
	 */
	private static final int LOCAL_MUSIC_ITEM = 0;
	private static final int LIVE_MUSIC_ITEM = 1;
	/**
	 * Tags let setTabSelection find fragments that the fragment manager already holds after
	 * recreation, so a tab is not added twice.
	 */
	private static String liveTag = "live";
	private static String localFolderTag = "localFolder";
	/* Tabs */
	private TextView tvTabLocal;
	private TextView tvTabLive;
	/*search*/
	private ImageView ivSearch;

	private FragmentManager tabFragmentManager;
	private int currentTab = 0;
	private RelativeLayout mainbackground;

	/* Fragments */
	private LiveMusicFragment liveMusicFragment;
	private LocalFolderFragment localFolderFragment;

	private void initViews() {
		tvTabLocal = (TextView) findViewById(R.id.tv_Tab_Local);
		tvTabLive = (TextView) findViewById(R.id.tv_Tab_Live);
		mainbackground = (RelativeLayout) findViewById(R.id.main_bg);
		ivSearch = (ImageView) findViewById(R.id.iv_search);

		tvTabLocal.setOnClickListener(this);
		tvTabLive.setOnClickListener(this);
		ivSearch.setOnClickListener(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registering with the screen manager lets the application finish every activity at once
		// when the screen turns off.
		ScreenManager.getScreenManager().pushActivity(this);
		setContentView(R.layout.main);
		//透色状态栏
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
		    getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		}

		initViews();

		tabFragmentManager = getFragmentManager();
	}

	@Override
	protected void onResume() {
		// 友盟记录app打开关闭
		super.onResume();
		MobclickAgent.onResume(this);
		SharedPreferences prefs = getSharedPreferences("PlayInfo", Context.MODE_PRIVATE);
		// With no saved value the local tab is used.
		currentTab = prefs.getInt("currentTab", LOCAL_MUSIC_ITEM);
		boolean show_result = getIntent().getBooleanExtra("show_result", false);

		if (show_result) {
			currentTab = LOCAL_MUSIC_ITEM;
		}

		doReCreate();
		CustomApplication.addChangeModeCallback(this);
		setTabSelection(currentTab);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_Tab_Local:
			currentTab = LOCAL_MUSIC_ITEM;
			setTabSelection(currentTab);
			break;
		case R.id.iv_search:
			Intent searchIntent = new Intent(this,MusicSearchActivity.class);
			startActivity(searchIntent);
			break;
		case R.id.tv_Tab_Live:
			currentTab = LIVE_MUSIC_ITEM;
			setTabSelection(currentTab);
			break;
		default:
			break;
		}
	}

	/**
	 * select tab
	 * 
	 * @param tabItem
	 */
	synchronized private void setTabSelection(int tabItem) {
		// Store up to date tab item in case activity loses
		SharedPreferences prefs = getSharedPreferences("PlayInfo", Context.MODE_PRIVATE);
		// This saves currentTab rather than tabItem; both callers pass currentTab, so the two
		// agree.
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("currentTab", currentTab);
		editor.apply();

		// Both tabs are reset to the unselected colour, and the switch below recolours only the
		// chosen one. The colour arrays are indexed by the application's userTheme.
		tvTabLocal.setTextColor(Color.parseColor(ThemeRes.Main_Tab_Text_Color[CustomApplication.userTheme]));
		tvTabLive.setTextColor(Color.parseColor(ThemeRes.Main_Tab_Text_Color[CustomApplication.userTheme]));

		/* 开启Fragment事务 */
		FragmentTransaction transaction = tabFragmentManager.beginTransaction();
		List<Fragment> list = new ArrayList<Fragment>();
		Fragment showFrament = null;
		// The fragment fields are null after recreation, so the fragments are looked up by tag
		// before the code decides whether to add or show.
		if (localFolderFragment == null) {
			localFolderFragment = (LocalFolderFragment) tabFragmentManager.findFragmentByTag(localFolderTag);
		}
		list.add(localFolderFragment);

		if (liveMusicFragment == null) {
			liveMusicFragment = (LiveMusicFragment) tabFragmentManager.findFragmentByTag(liveTag);
		}
		list.add(liveMusicFragment);

		switch (tabItem) {
		case LOCAL_MUSIC_ITEM:
			tvTabLocal.setTextColor(Color.parseColor(ThemeRes.Main_Tab_Text_Selected_Color[CustomApplication.userTheme]));
			// A newly added fragment is visible by default and is not yet in the list, so
			// showFrament stays null and the loop hides only the other tab's fragment.
			if (localFolderFragment == null) {
				localFolderFragment = new LocalFolderFragment();
				transaction.add(R.id.fl_Tab_Content, localFolderFragment, localFolderTag);

			} else {
				showFrament = localFolderFragment;
			}
			break;
		case LIVE_MUSIC_ITEM:
			tvTabLive.setTextColor(Color.parseColor(ThemeRes.Main_Tab_Text_Selected_Color[CustomApplication.userTheme]));
			if (liveMusicFragment == null) {
				liveMusicFragment = new LiveMusicFragment();
				transaction.add(R.id.fl_Tab_Content, liveMusicFragment,liveTag);
			} else {
				showFrament = liveMusicFragment;
			}
			break;
		default:
			break;
		}

		/* 隐藏其余的Fragment */
		for (int i = 0; i < list.size(); i++) {
			Fragment fm = list.get(i);

			if (fm != null) {
				if (fm == showFrament) {// 只显示点击的那个
					transaction.show(fm);
				} else {
					transaction.hide(fm);
				}
			}
		}

		transaction.commit(); // 提交事务
		
	}

	@Override
	protected void onPause() {
		super.onPause();
		CustomApplication.removeChangeModeCallback(this);
		// 友盟记录app打开关闭
		MobclickAgent.onPause(this);
	}

	@Override
	public void doReCreate() {
		// The theme is read once, so the posted task uses a single theme even if it changes before
		// the task runs.
		final int userTheme = CustomApplication.userTheme;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mainbackground.setBackgroundResource(ThemeRes.Main_Background[userTheme]);
				tvTabLocal.setTextColor(Color.parseColor(ThemeRes.Main_Tab_Text_Color[userTheme]));
				tvTabLive.setTextColor(Color.parseColor(ThemeRes.Main_Tab_Text_Color[userTheme]));
				if (currentTab == LIVE_MUSIC_ITEM) {
					tvTabLive.setTextColor(Color.parseColor(ThemeRes.Main_Tab_Text_Selected_Color[userTheme]));
				} else {
					// Any tab value other than live is treated as local, which also normalises a
					// stray saved value.
					currentTab = LOCAL_MUSIC_ITEM;
					tvTabLocal.setTextColor(Color.parseColor(ThemeRes.Main_Tab_Text_Selected_Color[userTheme]));
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ScreenManager.getScreenManager().popActivity(this);
	}
}
