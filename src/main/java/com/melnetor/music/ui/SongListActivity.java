/*
 * Shows one online song list in a grid, chosen by the mode extra of the launching intent:
 * recommended songs, an album, a rank chart or a radio. onCreate shows a LoadingDialog, binds the
 * views, and then initEvent sets up the adapter and asks the SDK for songs. Each SDK callback
 * appends the batch to mSongs and passes it to refreshData. refreshData fills the adapter on the
 * UI thread, closes the dialog and shows the song count. Theme colors are applied on each resume
 * and whenever CustomApplication reports a mode change.
 */
package com.melnetor.music.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melnetor.music.MainActivity;
import com.melnetor.music.R;
import com.melnetor.music.activity.BaseActivity;
import com.melnetor.music.activity.CustomApplication;
import com.melnetor.music.custom.ChangeModeCallback;
import com.melnetor.music.utils.ScreenManager;
import com.melnetor.music.utils.ThemeRes;
import com.melnetor.service.PlayerService;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.umeng.analytics.MobclickAgent;
import com.xiami.sdk.callback.OnlineSongsCallback;
import com.xiami.sdk.entities.BaseSong;
import com.xiami.sdk.entities.OnlineSong;
import com.xiami.sdk.entities.RankType;

import java.util.ArrayList;
import java.util.List;

/**
 * 精选集列表
 */
public class SongListActivity extends BaseActivity implements View.OnClickListener, ChangeModeCallback, OnLineMusicAdapter.onCircleClickListener {

	private GridView mGV;
	private LinearLayout mBG;
	private LinearLayout mRBG, mLBG;
	private OnLineMusicAdapter mAdapter;
	private ArrayList<BaseSong> mSongs;
	private TextView mCounts, mTitle;
	/**
	 * mRanks and mRankStrs are parallel arrays. The same index from the intent picks both the
	 * chart and its title, so they must keep the same order and both hold 16 entries.
	 */
	private RankType[] mRanks = { RankType.music_all, RankType.newmusic_all, RankType.music_original, RankType.music_oumei, RankType.music_huayu,
			RankType.music_ri, RankType.music_han, RankType.newmusic_oumei, RankType.newmusic_ri, RankType.hito, RankType.billboard, RankType.mnet,
			RankType.newmusic_han, RankType.newmusic_huayu, RankType.jingge, RankType.uk, };
	private String[] mRankStrs;
	private LoadingDialog mDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The activity is registered with ScreenManager here and popped in onDestroy.
		ScreenManager.getScreenManager().pushActivity(this);

		mRankStrs = new String[] { "热歌榜", "新歌榜", "原创榜", "欧美榜", "华语榜", "日本榜", "韩国榜", "欧美新歌榜", "日本新歌榜", "HITO中文榜", "Billboard单曲榜", "M-net综合榜", "韩国新歌榜",
				"华语新歌榜", "香港劲歌榜", "英国UK单曲榜", };
		setContentView(R.layout.recommendsong_layout);

		// mDialog is always null on a new instance, so this creates the dialog on every onCreate.
		if (mDialog == null) {
			mDialog = new LoadingDialog(this);
		}
		mDialog.show();

		// initView must run first, because initEvent sets the adapter on mGV and getDataByMode
		// writes mTitle.
		initView();
		initEvent();
	}

	@Override
	public void onCircleClick(BaseSong song) {
		Intent serverIntent = new Intent(SongListActivity.this, PlayerService.class);

		Bundle serverBundle = new Bundle();
		// Only the service intent is sent here; unlike playOnPlayPage, no MainActivity is started.
		serverBundle.putSerializable("append_song", song);
		serverBundle.putSerializable("resume", true);
		serverIntent.putExtra("append", serverBundle);

		startService(serverIntent);
	}

	private void initEvent() {
		// mSongs must exist before any fetch starts, because the SDK callbacks only append when it
		// is non-null.
		mSongs = new ArrayList<BaseSong>();
		mAdapter = new OnLineMusicAdapter(this, this);
		mGV.setAdapter(mAdapter);

		// With no mode extra this falls back to 0, the recommended songs.
		getDataByMode(getIntent().getIntExtra(Values.Value.MODE, 0));

		findViewById(R.id.SongListBTN).setOnClickListener(this);

		// The two true flags pause image loading while the grid is scrolled and while it is flung.
		mGV.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));
		mGV.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View adapterItemView, int position, long idInAdapter) {
				// A grid position matches an index in mSongs because each launch runs one fetch,
				// and that fetch appends the same batch that the adapter shows.
				if (mSongs != null & mSongs.size() > 0) {
					playOnPlayPage(SongListActivity.this, mSongs.get(position));
				}
			}
		});
	}

	/** Plays the song on the play page; the search screen's results play the same way. */
	public static void playOnPlayPage(Activity from, BaseSong song) {
		Intent serverIntent = new Intent(from, PlayerService.class);

		Bundle serverBundle = new Bundle();
		serverBundle.putSerializable("append_song", song);
		serverBundle.putSerializable("resume", true);
		serverIntent.putExtra("append", serverBundle);

		Intent startMain = new Intent(from, MainActivity.class);
		startMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		// As when the service brings the play page up for an appended song, its list waits for
		// the song change: a refresh at once races the service's worker and selects the old song.
		startMain.putExtra("refresh_deleay", true);

		from.startActivity(startMain);
		from.startService(serverIntent);

		ScreenManager.getScreenManager().finishAllActivity(MainActivity.class);
	}

	private void initView() {
		mBG = (LinearLayout) findViewById(R.id.SongListBG);
		mGV = (GridView) findViewById(R.id.SongList);
		mRBG = (LinearLayout) findViewById(R.id.SongListRightBG);
		mLBG = (LinearLayout) findViewById(R.id.SongListLeftBG);
		mCounts = (TextView) findViewById(R.id.SongListCounts);
		mTitle = (TextView) findViewById(R.id.SongListTitle);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		doReCreate();
		CustomApplication.addChangeModeCallback(this);
	}

	/**
	 * Only modes 0 to 3 fetch anything. With any other mode, or a missing id, refreshData never
	 * runs, so the loading dialog stays up until onDestroy.
	 */
	public void getDataByMode(int mode) {
		switch (mode) {
		case 0:// 推荐歌曲默认
			mTitle.setText("推荐歌曲");
			getRSongs();
			break;
		case 1: // 从专辑跳转过来
			// For albums the title comes from the ID key and the album id from VALUE; the radio
			// case below uses the two keys the other way round.
			String title = getIntent().getStringExtra(Values.Value.ID);
			if (title != null) {
				mTitle.setText(title);
			}

			final long alid = getIntent().getLongExtra(Values.Value.VALUE, -1);

			if (-1 != alid) {
				this.getAlbumSongs(alid);
			}
			break;
		case 2:// 排行榜
			// i indexes both mRanks and mRankStrs, so it must be between 0 and 15.
			final int i = getIntent().getIntExtra(Values.Value.VALUE, -1);
			if (-1 != i) {
				mTitle.setText(mRankStrs[i]);
			}

			if (-1 != i) {
				getListSongsByType(i);
			}
			break;
		case 3: // 从radio跳转过来
			String titlestr = getIntent().getStringExtra(Values.Value.VALUE);
			if (titlestr != null) {
				mTitle.setText(titlestr);
			}

			final int type = getIntent().getIntExtra(Values.Value.TYPE, -1);
			final long id = getIntent().getLongExtra(Values.Value.ID, -1);

			// The radio is fetched only when both the type and the id were supplied.
			if (-1 != type & -1 != id) {
				getRadioSongs(type, id);
			}
			break;
		}
	}

	private void getRadioSongs(int type, long id) {
		// The response code is ignored. A null song list leaves the dialog showing, and
		// refreshData moves the update onto the UI thread.
		CustomApplication.getSdk().fetchRadioDetail(type, id, new OnlineSongsCallback() {

			@Override
			public void onResponse(int code, List<OnlineSong> songs) {
				if (songs != null && mSongs != null) {
					mSongs.addAll(songs);
					refreshData(songs);
				}
			}
		});
	}

	private void getAlbumSongs(long alid) {
		CustomApplication.getSdk().getAlbumsDetail(alid, new OnlineSongsCallback() {

			@Override
			public void onResponse(int code, List<OnlineSong> songs) {
				if (songs != null && mSongs != null) {
					mSongs.addAll(songs);
					refreshData(songs);
				}
			}
		});
	}

	public void getListSongsByType(int i) {
		CustomApplication.getSdk().getRankSongs(mRanks[i], new OnlineSongsCallback() {

			@Override
			public void onResponse(int code, List<OnlineSong> songs) {
				if (songs != null && mSongs != null) {
					mSongs.addAll(songs);
					refreshData(songs);
				}
			}
		});
	}

	private void getRSongs() {
		CustomApplication.getSdk().getRecommendSongs(new OnlineSongsCallback() {

			@Override
			public void onResponse(int code, List<OnlineSong> songs) {
				if (songs != null && mSongs != null) {
					mSongs.addAll(songs);
					refreshData(songs);
				}
			}
		});
	}

	/**
	 * For example, a batch of 20 songs sets the count text to "20首歌曲".
	 */
	public void refreshData(final List<OnlineSong> songs) {

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// If the adapter is not set yet, the batch is dropped and the dialog stays up.
				if (mAdapter != null) {
					mAdapter.updateListView(songs);
					if (mDialog != null && mDialog.isShowing()) {
						mDialog.dismiss();
						// The field is cleared after dismissal, so onDestroy does not dismiss the
						// dialog a second time.
						mDialog = null;
					}
					mCounts.setText(songs.size() + "首歌曲");
				}
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// This removes the callback that onResume registered.
		CustomApplication.removeChangeModeCallback(this);
		if (mDialog != null) {
			if (mDialog.isShowing()) {
				mDialog.dismiss();
			}
			mDialog = null;
		}
		ScreenManager.getScreenManager().popActivity(this);
	}

	@Override
	public void doReCreate() {
		// The theme is read once before posting, so every view in the runnable uses the same
		// index.
		final int theme = CustomApplication.userTheme;
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (mGV != null) {
					mGV.setSelector(ThemeRes.ListView_ListSelector_Res[theme]);
				}
				if (mAdapter != null) {
					// Redrawing the cells makes the adapter read its colors again for the new
					// theme.
					mAdapter.notifyDataSetChanged();
				}
				if (mBG != null) {
					mBG.setBackgroundResource(ThemeRes.Main_Background[theme]);
				}
				if (mTitle != null) {
					mTitle.setTextColor(Color.parseColor(ThemeRes.Main_Live_Title_Color[theme]));
				}
				if (mCounts != null) {
					mCounts.setTextColor(Color.parseColor(ThemeRes.Main_Live_Title_Color[theme]));
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.SongListBTN:
			// The whole fetched list is sent starting at index 0, with showPlayPage set.
			if (mSongs != null & mSongs.size() >= 1) {

				Intent serverIntent = new Intent(SongListActivity.this, PlayerService.class);

				Bundle serverBundle = new Bundle();
				serverBundle.putInt("position", 0);
				serverBundle.putInt("method", PlayerService.STARTUP_BY_APPLICATION);
				serverBundle.putSerializable("songlist", mSongs);
				serverBundle.putBoolean("showPlayPage", true);
				serverIntent.putExtra("startup", serverBundle);

				startService(serverIntent);
			}
			break;
		}
	}
}
