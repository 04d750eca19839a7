/*
 * Shows one grid of music categories, chosen by the "category_mode" intent extra. Mode 1 lists
 * weekly hot albums, modes 2 to 5 list the radios of one SDK radio group, and mode 6 lists the
 * built-in charts. Album and radio data load asynchronously and reach the grid through
 * refreshAdapter, which also closes the loading dialog that onCreate opened. A tap opens
 * SongListActivity with extras that depend on the mode. The theme is applied on resume and through
 * the change-mode callback, which is registered in onResume and removed in onStop.
 */
package com.melnetor.music.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melnetor.music.R;
import com.melnetor.music.activity.BaseActivity;
import com.melnetor.music.activity.CustomApplication;
import com.melnetor.music.custom.ChangeModeCallback;
import com.melnetor.music.utils.ScreenManager;
import com.melnetor.music.utils.ThemeRes;
import com.umeng.analytics.MobclickAgent;
import com.xiami.music.model.RadioCategory;
import com.xiami.music.model.RadioInfo;
import com.xiami.sdk.callback.RadioCategoriesCallback;
import com.xiami.sdk.entities.OnlineAlbum;
import com.xiami.sdk.entities.QueryInfo;

import java.util.ArrayList;
import java.util.List;

public class CategoryUI extends BaseActivity implements ChangeModeCallback{
	
	private CategoryVO mVos;
	private CategoryListAdapter mAdapter;
	private GridView mCategoryList;
	private TextView mTitle;
	private LoadingDialog mDialog;
	private LinearLayout mLayout;
	private int mMode;
	/**
	 * Screen titles for modes 1 to 6, set by initEvent.
	 */
	private String 	 MODE_ALBUM = "推荐专辑",
			 		 MODE_CONSTELLATION =  "星座电台",
			 		 MODE_TIMES = "年代电台",
			 		 MODE_STYLE = "风格电台",
			 		 MODE_MOOD = "心情电台",
			 		 MODE_LIST = "排行榜";
		
			public static String INTENT_VALUE = "category_mode";
			
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        ScreenManager.getScreenManager().pushActivity(this);

        setContentView(R.layout.main_category_list);
		if(mDialog==null)
			mDialog = new LoadingDialog(this);
		mDialog.show();
		 initView();
		 initEvent();
	}
	
	private void initView()
	{
		// A missing extra gives 0, and initEvent then loads nothing.
		mMode = getIntent().getIntExtra(INTENT_VALUE, 0);
		mVos = new CategoryVO();
		mCategoryList = (GridView) findViewById(R.id.CategoryList);
		mTitle = (TextView) findViewById(R.id.CategoryListTitle);
		mLayout = (LinearLayout) findViewById(R.id.CategoryListBG);
	}

	@Override
	public void doReCreate() {
		// runOnUiThread runs the block at once on the main thread and posts it otherwise. The
		// theme index picks the matching background and title color.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				int userTheme = CustomApplication.userTheme;
				mLayout.setBackgroundResource(ThemeRes.Main_Background[userTheme]);
				mTitle.setTextColor(Color.parseColor(ThemeRes.Bottom_Title_Color_Res[userTheme]));
			}
		});
	};
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mDialog != null) {
			if (mDialog.isShowing())
				mDialog.dismiss();
			mDialog = null;
		}
		// Removes the entry that onCreate pushed to the screen manager.
		ScreenManager.getScreenManager().popActivity(this);
		
	}
	@Override
	protected void onStop() {
		super.onStop();
		CustomApplication.removeChangeModeCallback(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);  
	}
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this); 
		doReCreate();
		CustomApplication.addChangeModeCallback(this);
	}
	
	private void initEvent()
	{
		if(mMode!=0)
		{
				switch (mMode) {
				
					case 1://专辑
						mTitle.setText(MODE_ALBUM);
						getAlbums();
						break;
					case 2://星座
						mTitle.setText(MODE_CONSTELLATION);
						// The argument picks the radio group by position in the SDK's category
						// list. false keeps radio names hidden for the constellation group.
						getConstellation(0,false);
						break;
					case 3: //年代
						mTitle.setText(MODE_TIMES);
						getConstellation(1,true);
						break;
					case 4://风格
						mTitle.setText(MODE_STYLE);
						getConstellation(2,true);
						break;	
					case 5://心情
						mTitle.setText(MODE_MOOD);
						getConstellation(3,true);
						break;	
					case 6://排行榜
						mTitle.setText(MODE_LIST);
						initList();
						break;
			  }
		}
		mCategoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,final int position, long id) {
				// With no network, a toast is shown and nothing opens.
				if(!CustomApplication.getInstance().checkNet()) 
				{
					 CustomApplication.showToast(getString(R.string.net_not_connect));
					 return;
				}
				Intent intent =new Intent(CategoryUI.this,SongListActivity.class);
			    boolean isIntent = true;
				switch (mMode) {
				case 2:
				case 3:
				case 4:
				case 5:
					 // Radio taps open the song list in its mode 3. The radio's type and id
					 // strings are parsed into int and long extras.
					 final String category_type = mVos.infos_constellation.get(position).getType();
					 final String category_id = mVos.infos_constellation.get(position).getRadioId();
					 intent.putExtra(Values.Value.MODE, 3);
					 intent.putExtra(Values.Value.VALUE, mVos.infos_constellation.get(position).getName());
					 intent.putExtra(Values.Value.TYPE, Integer.parseInt(category_type));
					 intent.putExtra(Values.Value.ID, Long.parseLong(category_id));
					 break;
				case 1:
					 intent.putExtra(Values.Value.MODE, 1);
					 intent.putExtra(Values.Value.ID, mVos.albums.get(position).getAlbumName());
					 intent.putExtra(Values.Value.VALUE, mVos.albums.get(position).getAlbumId());//值是albumID
					 break;
				case 6:
					// Chart taps open the song list in its mode 2 and pass the grid position,
					// which matches the order of the twelve built-in icons.
					intent.putExtra(Values.Value.MODE, 2);
					intent.putExtra(Values.Value.VALUE, position);
					break;
				default:
					isIntent = false;
					break;
				} 
				if(isIntent)
				{
					startActivity(intent);
				}
			}
			
		});
	}
	
	private void initList()
	{
		// The built-in list needs no loading, so the dialog is closed at once.
		mAdapter = new CategoryListAdapter(CategoryUI.this,1,false);
		if(mDialog!=null&&mDialog.isShowing())
		{
			mDialog.dismiss();
			mDialog=null;
		}
		mCategoryList.setAdapter(mAdapter);
	}
	

	
	private void getConstellation(final int index,final boolean show)
	{
		CustomApplication.getSdk().fetchRadioLists(new RadioCategoriesCallback() {
			public void onResponse(int i, List<RadioCategory> radioCategories) {
				if (radioCategories != null) 
				{
					// The list at the given position in the SDK's category list supplies the
					// radios, and their names and logos fill the grid. When the response is null,
					// nothing changes.
					ArrayList<RadioInfo> infos = (ArrayList<RadioInfo>) radioCategories.get(index).getRadios();
					mVos.infos_constellation=infos;
					ArrayList<String> str = new ArrayList<String>();
					ArrayList<String> url = new ArrayList<String>();
     				 for (RadioInfo radioinfo : infos) {
     					str.add(radioinfo.getName());
     					url.add(radioinfo.getLogo());
     				 }
     				refreshAdapter(url, str, show,  0);
				}
			}
		});
	}
	
	public void refreshAdapter(final ArrayList<String> url,final ArrayList<String> str, final boolean show, final int mode)
	{
		 // A new adapter is built on every refresh. The dialog is dismissed and nulled, so a later
		 // refresh skips it.
		 runOnUiThread(new Runnable() {
				@Override
				public void run() {
					 mAdapter = new CategoryListAdapter(url,str,CategoryUI.this,show,mode);
					 if(mDialog!=null)
					 {
						 mDialog.dismiss();
						 mDialog=null;
					 }
					mCategoryList.setAdapter(mAdapter);
				}
			});
	}
	
	private void getAlbums()
	{
		// An AsyncTask instance can be executed only once, so this may run at most once per
		// activity instance.
		mGetAlbumsTask.execute();
	}
	
	
	AsyncTask<Void, Void, List<OnlineAlbum>> mGetAlbumsTask = new AsyncTask<Void, Void, List<OnlineAlbum>>()
	{
		@Override
		protected List<OnlineAlbum> doInBackground(Void... params) {
			// Runs off the main thread. A null result pair gives a null album list.
			Pair<QueryInfo, List<OnlineAlbum>> sync = CustomApplication.getSdk().getWeekHotAlbumsSync(30, 1);
			return sync==null? null : sync.second;
		}
		
		@Override
		protected void onPostExecute(List<OnlineAlbum> result) 
		{
			// Runs on the main thread. The albums are kept in mVos so that a tap can find the
			// album by position, and the grid uses adapter mode 2 with titles shown.
			if(result!=null)
			{
				mVos.albums = result;
				ArrayList<String> str = new ArrayList<String>();
				ArrayList<String> url = new ArrayList<String>();
				 for (int i = 0; i < result.size(); i++) {
					 str.add(result.get(i).getAlbumName());
					 url.add(result.get(i).getImageUrl());
				 }
				 refreshAdapter(url, str, true,2);
			}
		};
	};
}
