/*
 * The online-music tab: a set of tiles that, after a network check, open CategoryUI with a mode
 * number, SongListActivity with mode 2 and a list index, or SongListActivity with no extras for
 * recommended songs. The logo and title colors follow the theme. They are applied once in
 * onActivityCreated and again whenever CustomApplication calls doReCreate, which only happens
 * between onResume and onPause while the fragment is registered. Umeng page tracking is started
 * and ended in the same onResume and onPause pair.
 */
package com.melnetor.music.activity;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnetor.music.R;
import com.melnetor.music.custom.ChangeModeCallback;
import com.melnetor.music.ui.CategoryUI;
import com.melnetor.music.ui.SongListActivity;
import com.melnetor.music.ui.Values;
import com.melnetor.music.utils.ThemeRes;
import com.umeng.analytics.MobclickAgent;

public class LiveMusicFragment extends Fragment implements View.OnClickListener,ChangeModeCallback{
	/**
	 * Values sent as CategoryUI.INTENT_VALUE to choose which category screen opens.
	 */
	private static int MODE_RECOMMEND = 0;
	private static int MODE_ALBUM = 1;
	private static int MODE_CONSTELLATION = 2;
	private static int MODE_TIMES = 3;
	private static int MODE_STYLE = 4;
	private static int MODE_MOOD = 5;
	private static int MODE_LIST = 6;

	private TextView mTvTitle1;
    private TextView mTvTitle2;
	private ImageView mIvXiami;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.main_live_music, null);
        mTvTitle1 = (TextView) view.findViewById(R.id.tv_hot);
        mTvTitle2 = (TextView) view.findViewById(R.id.tv_ranking);
		mIvXiami = (ImageView) view.findViewById(R.id.iv_xiami_logo);
		initEvent(view);

		return view;
	}

    @Override
    public void doReCreate() {
    	final int theme = CustomApplication.userTheme;
    	getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mIvXiami.setImageResource(ThemeRes.Live_Xiami_Logo_Res[theme]);
				mTvTitle1.setTextColor(Color.parseColor(ThemeRes.Main_Live_Title_Color[theme]));
				mTvTitle2.setTextColor(Color.parseColor(ThemeRes.Main_Live_Title_Color[theme]));
			}
		});
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		doReCreate();

	}

	/**
	 * All tiles share this fragment as their listener, and onClick tells them apart by view id.
	 */
	private void initEvent(View view) {
		// 推荐歌曲
		view.findViewById(R.id.live_recommend_songs).setOnClickListener(this);
		// 推荐专辑
		view.findViewById(R.id.live_hot_albums).setOnClickListener(this);
		// 星座电台
		view.findViewById(R.id.live_constellation_radio).setOnClickListener(this);
		// 年代电台
		view.findViewById(R.id.live_decade_radio).setOnClickListener(this);
		// 风格电台
		view.findViewById(R.id.live_style_radio).setOnClickListener(this);
		// 心情电台
		view.findViewById(R.id.live_mood_radio).setOnClickListener(this);
		
		// 虾米音乐、新碟上架、原创音乐、欧美热歌、华语热歌
		view.findViewById(R.id.iv_music_all).setOnClickListener(this);
		view.findViewById(R.id.iv_newmusic_all).setOnClickListener(this);
		view.findViewById(R.id.iv_music_original).setOnClickListener(this);
		view.findViewById(R.id.iv_newmusic_oumei).setOnClickListener(this);
		view.findViewById(R.id.iv_newmusic_huayu).setOnClickListener(this);
		view.findViewById(R.id.iv_more_ranking).setOnClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart( "LiveMusicFragment" );
        CustomApplication.addChangeModeCallback(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("LiveMusicFragment");
        CustomApplication.removeChangeModeCallback(this);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onClick(View view) {
		// Without a network connection no tile opens anything; a toast is shown instead.
		if(!CustomApplication.getInstance().checkNet()) {
			CustomApplication.showToast(getString(R.string.net_not_connect));
			return;
		}

		Intent intent = new Intent(getActivity(), CategoryUI.class);
		Intent intent_list = new Intent(getActivity(), SongListActivity.class);
		// Both intents are built up front, and the two flags decide which one, if either, is
		// started after the switch.
		boolean isIntentToUI = true;
		boolean isIntentToList = false;
		int index = -1;

		switch (view.getId()) {
			// Recommended songs starts SongListActivity at once with no extras and clears both
			// flags, so neither intent below is started.
			case R.id.live_recommend_songs:
				isIntentToUI = false;
				isIntentToList = false;
				Intent intent_tore = new Intent(getActivity(), SongListActivity.class);
				getActivity().startActivity(intent_tore);
				break;
			case R.id.live_hot_albums:
				// Category tiles keep isIntentToUI true and only set the mode; for example, the
				// decade tile sends MODE_TIMES, which is 3.
				intent.putExtra(CategoryUI.INTENT_VALUE, MODE_ALBUM);
				break;
			case R.id.live_constellation_radio:
				intent.putExtra(CategoryUI.INTENT_VALUE, MODE_CONSTELLATION);
				break;
			case R.id.live_decade_radio:
				intent.putExtra(CategoryUI.INTENT_VALUE, MODE_TIMES);
				break;
			case R.id.live_style_radio:
				intent.putExtra(CategoryUI.INTENT_VALUE, MODE_STYLE);
				break;
			case R.id.live_mood_radio:
				intent.putExtra(CategoryUI.INTENT_VALUE, MODE_MOOD);
				break;
			
			// These five tiles each open SongListActivity with mode 2 and their own index, 0 to 4;
			// the Western hits tile, for example, sends VALUE 3.
			case R.id.iv_music_all:
				index = 0;
				isIntentToUI = false;
				isIntentToList = true;
				break;
			case R.id.iv_newmusic_all:
				index = 1;
				isIntentToUI = false;
				isIntentToList = true;
				break;
			case R.id.iv_music_original:
				index = 2;
				isIntentToUI = false;
				isIntentToList = true;
				break;
			case R.id.iv_newmusic_oumei:
				index = 3;
				isIntentToUI = false;
				isIntentToList = true;
				break;
			case R.id.iv_newmusic_huayu:
				index = 4;
				isIntentToUI = false;
				isIntentToList = true;
				break;
			case R.id.iv_more_ranking:
				intent.putExtra(CategoryUI.INTENT_VALUE, MODE_LIST);
				break;

			default:
				// An unknown view id clears isIntentToUI, so nothing is started.
				isIntentToUI = false;
				break;
		}

		if (isIntentToList) {
			intent_list.putExtra(Values.Value.MODE, 2);
			intent_list.putExtra(Values.Value.VALUE, index);
			getActivity().startActivity(intent_list);
		}
				
		if(isIntentToUI) {
			getActivity().startActivity(intent);
		}
	}
}
