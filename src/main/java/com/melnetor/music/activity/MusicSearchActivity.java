/*
 * Runs one keyword search at a time. The search button trims the text, refuses an empty one with a
 * toast, shows the loading view and hands a MusicInfo to MusicSearcher; its onResult or onError
 * hides the loading view again. Results fill the grid, and a tap passes the chosen song to
 * SongListActivity.playOnPlayPage. The activity is registered with ScreenManager from onCreate to
 * onDestroy, and it listens for theme changes only while resumed.
 */
package com.melnetor.music.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;

import com.melnetor.music.R;
import com.melnetor.music.adapter.MusicAdapter;
import com.melnetor.music.ui.SongListActivity;
import com.melnetor.music.custom.ChangeModeCallback;
import com.melnetor.music.utils.MusicInfo;
import com.melnetor.music.utils.MusicSearcher;
import com.melnetor.music.utils.ScreenManager;
import com.melnetor.music.utils.ThemeRes;
import com.xiami.sdk.entities.BaseSong;

import java.util.ArrayList;

/**
 * Searches local songs and the online service for one keyword; a tap plays the song.
 */
public class MusicSearchActivity extends BaseActivity implements View.OnClickListener, ChangeModeCallback,
		MusicSearcher.MusicSearcherListener {
	private EditText mEdit;
	private View mLoading;
	private MusicAdapter mAdapter;
	private MusicSearcher mSearcher;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ScreenManager.getScreenManager().pushActivity(this);
		setContentView(R.layout.music_search_layout);
		mEdit = (EditText) findViewById(R.id.search_edit);
		mLoading = findViewById(R.id.search_loading);
		findViewById(R.id.search_clear).setOnClickListener(this);
		findViewById(R.id.search_right).setOnClickListener(this);
		GridView grid = (GridView) findViewById(R.id.search_gridview);
		mAdapter = new MusicAdapter(getResources());
		grid.setAdapter(mAdapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				SongListActivity.playOnPlayPage(MusicSearchActivity.this, mAdapter.getItem(position));
			}
		});
		mSearcher = new MusicSearcher(this, this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reapplies the theme first, because theme changes made while the activity was paused were
		// not delivered to it.
		doReCreate();
		CustomApplication.addChangeModeCallback(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		CustomApplication.removeChangeModeCallback(this);
	}

	@Override
	protected void onDestroy() {
		// Cancels any search still running before the activity is torn down.
		mSearcher.cancel();
		super.onDestroy();
		ScreenManager.getScreenManager().popActivity(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.search_clear:
			mEdit.setText("");
			break;
		case R.id.search_right:
			String keyword = mEdit.getText().toString().trim();
			// Whitespace-only input trims to empty and is refused the same way.
			if (TextUtils.isEmpty(keyword)) {
				CustomApplication.showToast(getString(R.string.enter_key_word));
				return;
			}
			MusicInfo info = new MusicInfo();
			info.keyword = keyword;
			mLoading.setVisibility(View.VISIBLE);
			mSearcher.asyncQueryMusic(info);
			break;
		}
	}

	@Override
	public void onResult(String keyword, ArrayList<BaseSong> musics) {
		mLoading.setVisibility(View.GONE);
		mAdapter.refresh(musics, keyword);
	}

	@Override
	public void onError() {
		mLoading.setVisibility(View.GONE);
	}

	@Override
	public void doReCreate() {
		// The theme index is read once, so every view in the runnable uses the same value even if
		// userTheme changes before the runnable runs.
		final int theme = CustomApplication.userTheme;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				findViewById(R.id.search_bg).setBackgroundResource(ThemeRes.Search_Bg[theme]);
				findViewById(R.id.search_edit_bg).setBackgroundResource(ThemeRes.Search_Item_Search_Bg[theme]);
				mEdit.setTextColor(getResources().getColor(ThemeRes.Search_EditText_Color[theme]));
				findViewById(R.id.search_gridview_divider).setBackgroundResource(ThemeRes.Search_Item_Divider_Color[theme]);
				// The adapter gets the same index to restyle its cells.
				mAdapter.doRecreate(theme);
			}
		});
	}
}
