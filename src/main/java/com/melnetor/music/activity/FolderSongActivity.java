/*
 * Shows the songs of one folder, or the whole library when the "folder" extra equals
 * PlayingData.LOCAL_LIST, in a grid with a letter bar for jumping, and starts playback when a song
 * is tapped. onCreate reads the folder into the static folderTitle, builds the views and registers
 * FolderListReceiver. onResume applies the theme, sets the title, copies that folder's list from
 * PlayingData.playHashMapList into the adapter and scrolls to the song last saved under the folder
 * key in the "PlayInfo" preferences. The activity is pushed onto ScreenManager in onCreate and
 * popped in onDestroy, and it receives theme-change calls only between onResume and onPause.
 */
package com.melnetor.music.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melnetor.music.MainActivity;
import com.melnetor.music.R;
import com.melnetor.music.adapter.FolderSongListAdapter;
import com.melnetor.music.custom.AlphabetBar;
import com.melnetor.music.custom.ChangeModeCallback;
import com.melnetor.music.singleton.PlayingData;
import com.melnetor.music.utils.Mp3Info;
import com.melnetor.music.utils.ScreenManager;
import com.melnetor.music.utils.ThemeRes;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.umeng.analytics.MobclickAgent;
import com.xiami.sdk.entities.BaseSong;

import java.io.File;
import java.util.ArrayList;

public class FolderSongActivity extends BaseActivity implements
		ChangeModeCallback {
	private static final String TAG = "melnetor FolderPageActivity: ";
    private AlphabetBar folderAlphabetBar;

	/**
	 * Broadcast actions FolderListReceiver listens for; both lead to the same list refresh.
	 */
	public static final String UPDATE_INTERFACE = "com.melnetor.music.UPDATE_INTERFACE";
	public static final String UPDATE_PLAY_RECORD = "com.melnetor.music.UPDATE_PLAY_RECORD";

	/**
	 * Static, so every instance, the receiver and the click handler read the folder of the most
	 * recently created FolderSongActivity; it is the key into playHashMapList and into the
	 * "PlayInfo" preferences.
	 */
	public static String folderTitle;
    private RelativeLayout folderBackground;
    private TextView tvFolderTitle;
	
	private ImageView ivFolderWaterMark;
	public TextView tvFolderSectionToast;

	public GridView gvFolderList;
	public FolderSongListAdapter folderlistAdapterSong;
	
	
	public FolderListReceiver folderlistReceiver;
	
	/**
	 * Image options rebuilt in doReCreate so the loading, empty and failure placeholders match the
	 * current theme's default album art.
	 */
	DisplayImageOptions options;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered with ScreenManager so a later finishAllActivity call can close this screen;
        // onDestroy pops it again.
        ScreenManager.getScreenManager().pushActivity(this);
        setContentView(R.layout.folder);
		if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.KITKAT){
			//透明状态栏
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			//透明导航栏
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		}
        folderTitle = getIntent().getStringExtra("folder");

		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(ThemeRes.Default_Item_Album[CustomApplication.userTheme])
		.showImageForEmptyUri(ThemeRes.Default_Item_Album[CustomApplication.userTheme])
		.showImageOnFail(ThemeRes.Default_Item_Album[CustomApplication.userTheme])
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.considerExifParams(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();

		initViews();
        
        // Registered here and unregistered in onDestroy, so list updates arrive for the whole
        // lifetime of the activity, not just while it is visible.
        folderlistReceiver = new FolderListReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(UPDATE_INTERFACE);
        intentFilter.addAction(UPDATE_PLAY_RECORD);
        registerReceiver(folderlistReceiver, intentFilter);
    }

	private void initViews(){
        tvFolderTitle = (TextView) findViewById(R.id.tv_folder_title);
        folderBackground = (RelativeLayout) findViewById(R.id.folder_bg);
        folderAlphabetBar = (AlphabetBar) findViewById(R.id.folderAlphabetBar);
        ivFolderWaterMark = (ImageView) findViewById(R.id.iv_folder_watermark);
        
        gvFolderList = (GridView) this.findViewById(R.id.gv_folder_list);
        tvFolderSectionToast = (TextView) this.findViewById(R.id.tv_section_toast);

		folderlistAdapterSong = new FolderSongListAdapter(this);
		gvFolderList.setAdapter(folderlistAdapterSong);

		folderAlphabetBar.setOnTouchListener(new OnAlphabetBarTouchListener());
		
		// A tap only plays when the item is an Mp3Info and the folder has an entry in
		// playHashMapList; any other tap does nothing.
		gvFolderList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (folderlistAdapterSong.getItem(position) instanceof Mp3Info) {
					if (PlayingData.getInstance().playHashMapList.containsKey(folderTitle)) {
						// After switching the playlist to this folder, playList.get(position) is
						// expected to line up with the grid position, because the adapter was
						// filled from the same map entry.
						PlayingData.getInstance().alterPlayList(folderTitle);

						SharedPreferences sharedPreferences = getSharedPreferences(
								"PlayInfo", MODE_PRIVATE);
						// The saved path of the song last played in the current list decides
						// whether the playback position is restored or reset.
						String oldSongPath = sharedPreferences.getString(PlayingData.getInstance().currentList, "");

						BaseSong playSong = PlayingData.getInstance().playList.get(position);
						final String newSongPath = ((Mp3Info) playSong).path;

						if (newSongPath.equals(oldSongPath)) {
							// 点击正在播放的歌曲，seekBar恢复
							PlayingData.getInstance().needRecoveryProgress = true;
						} else {
							// 点击不同歌曲，重置seekBar(进度记录为0)
							PlayingData.getInstance()
									.SavePlayProgress(newSongPath, 0);
						}

						// The service learns which song to play only from the position extra, so
						// the playlist must be switched before the service starts.
						Intent intent = new Intent(
								"com.melnetor.music.PLAYER_SERVICE");
						intent.putExtra("position", position);

						// MainActivity is started before the service, and ScreenManager then
						// closes activities with MainActivity.class passed to finishAllActivity.
						Intent gomainActivity = new Intent(FolderSongActivity.this, MainActivity.class);
						gomainActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(gomainActivity);

						startService(intent);
						ScreenManager.getScreenManager().finishAllActivity(MainActivity.class); //全部关闭
					}
				}
			}
		});

	}
	
	/**
	 * Returns -1 while the adapter has not been created; otherwise it returns the adapter's
	 * answer, and the touch listener treats -1 as "no such section" and does not scroll.
	 */
	public int getPositionForChar(char c) {
		int position = -1;
		if (folderlistAdapterSong != null){
            position = folderlistAdapterSong.getPositionForSection(c);
		}
        return position;
		
	}

    @Override
    protected void onResume() {
        super.onResume();
		MobclickAgent.onResume(this);
		// Theme is applied on every resume, so a theme change made on another screen shows when
		// the user returns.
		doReCreate();
    	CustomApplication.addChangeModeCallback(this);
		// A null or empty folder leaves the title and list untouched.
		if (folderTitle != null && !folderTitle.equals("")) {
			if(folderTitle.equals(PlayingData.LOCAL_LIST)){
				tvFolderTitle.setText(getString(R.string.all_music));
			}else{
				File folder = new File(folderTitle);
				if (folder.exists()) {
					// The title is the text after the last '/', so "/sdcard/Music/Rock" shows
					// "Rock".
					int lastIndex = folderTitle.lastIndexOf('/');
					if (lastIndex != -1) {
						tvFolderTitle.setText(folderTitle.substring(lastIndex +1));
					}else{
						tvFolderTitle.setText(folderTitle);
					}
				}else {
					// A folder that no longer exists on disk returns early: the list is not
					// refreshed and no scroll happens.
					return;
				}
			}

			if(PlayingData.getInstance().playHashMapList.containsKey(folderTitle)) {
				// The adapter gets a copy, so later changes to the shared list do not reach it
				// until the next refresh.
				ArrayList<BaseSong> tmpList = new ArrayList<BaseSong>();
				tmpList.addAll(PlayingData.getInstance().playHashMapList.get(folderTitle));
				folderlistAdapterSong.updateListView(folderTitle, tmpList);

			   // 滚动到播放记录
		        ScrollToPlayRecord();
			} 
		}
		
    }
    
    /**
     * Finds the first song whose path equals the one stored under this folder's key and brings it
     * into view; the whole-library list is skipped, and nothing happens when no path is stored or
     * no song matches.
     */
    public void ScrollToPlayRecord(){
		//[0]播放数据
		if (!folderTitle.equals(PlayingData.LOCAL_LIST)) {
			SharedPreferences sharedPreferences = getSharedPreferences(
					"PlayInfo", MODE_PRIVATE);
			String songPath = sharedPreferences.getString(folderTitle, null);
			if (songPath!=null && !songPath.equals("")) {
				boolean isExist = false;
				int exist_position = 0;
				ArrayList<BaseSong> tmpList = new ArrayList<BaseSong>();
				tmpList.addAll(PlayingData.getInstance().playHashMapList.get(folderTitle));
				
				for (int i = 0; i < tmpList.size(); i++) {
					String tmpPath = ((Mp3Info) tmpList.get(i)).path;
					if(tmpPath.equals(songPath)) {
						isExist = true;
						exist_position = i;
						break;
					}
				}
				
				if(isExist){
					// For far positions the grid first jumps to six rows above, so the smooth
					// scroll only covers a short distance: a match at index 40 selects 34, then
					// scrolls smoothly to 40 with 5px from the top, while a match at 10 scrolls
					// smoothly all the way.
					if(exist_position > (16)){
						gvFolderList.setSelection(exist_position - 6);
					}
					gvFolderList.smoothScrollToPositionFromTop(exist_position, 5);
				}
			}
		}
    }
    

	@Override
	protected void onPause() {
		super.onPause();
		CustomApplication.removeChangeModeCallback(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with registerReceiver in onCreate.
		unregisterReceiver(folderlistReceiver);
		ScreenManager.getScreenManager().popActivity(this);
	}

	@Override
	public void doReCreate() {
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(
						ThemeRes.Default_Item_Album[CustomApplication.userTheme])
				.showImageForEmptyUri(
						ThemeRes.Default_Item_Album[CustomApplication.userTheme])
				.showImageOnFail(
						ThemeRes.Default_Item_Album[CustomApplication.userTheme])
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();

		final int userTheme = CustomApplication.userTheme;
		runOnUiThread(new Runnable() {
			public void run() {
				tvFolderTitle.setTextColor(Color.parseColor(ThemeRes.Main_Tab_Text_Selected_Color[userTheme]));
				folderBackground
						.setBackgroundResource(ThemeRes.Main_Background[userTheme]);
				// The letter bar only redraws itself, so it is invalidated to pick up the new
				// theme.
				folderAlphabetBar.invalidate();
				ivFolderWaterMark
						.setImageResource(ThemeRes.Main_Water_Mark[userTheme]);
	        	gvFolderList.setSelector(ThemeRes.ListView_ListSelector_Res[CustomApplication.userTheme]);
				// Forces the grid items to redraw with the new theme.
				folderlistAdapterSong.notifyDataSetChanged();
			}
		});
	}

	/**************************** Broadcast Receiver ************************************/
	public class FolderListReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(UPDATE_INTERFACE)
					|| action.equals(UPDATE_PLAY_RECORD)) {
				runOnUiThread(new Runnable() {
					public void run() {
						if(PlayingData.getInstance().playHashMapList.containsKey(folderTitle)) {
							// Unlike onResume, this hands the adapter the shared list itself
							// rather than a copy, and it does not scroll to the play record.
							folderlistAdapterSong.updateListView(folderTitle,
									PlayingData.getInstance().playHashMapList.get(folderTitle));
                        }
					}
				});
			}
		}
	}

	/*************************** AlphabetBar : Touch **************************************/
	public class OnAlphabetBarTouchListener implements View.OnTouchListener {

		@Override
		public boolean onTouch(View layout, MotionEvent event) {
			// The bar is split into equal bands, one per letter; with a 520px bar and 26 letters
			// each band is 20px, so a touch at y=65 gives index 3.
			float y = layout.getHeight();
			float height = y / AlphabetBar.Alphabet.length;
			y = event.getY();
			int c = (int) (y / height);
			// Dragging above or below the bar gives an index out of range, and it is clamped to
			// the first or last letter.
			if (c < 0) {
				c = 0;
			} else if (c > AlphabetBar.Alphabet.length - 1) {
				c = AlphabetBar.Alphabet.length - 1;
			}

			final String ch = AlphabetBar.Alphabet[c];
			final int position = getPositionForChar(ch.charAt(0));
			// DOWN shows the letter and jumps at once; MOVE updates the letter and scrolls
			// smoothly through a posted runnable; every other action, such as UP or CANCEL, hides
			// the letter popup.
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				tvFolderSectionToast.setVisibility(View.VISIBLE);
				tvFolderSectionToast.setText(ch);
				if (position != -1) {
                    gvFolderList.setSelection(position);
				}
				break;
			default:
				tvFolderSectionToast.setVisibility(View.GONE);
				break;
			case MotionEvent.ACTION_MOVE:
				tvFolderSectionToast.setText(ch);
				if (position != -1) {
                    gvFolderList.post(new Runnable() {
						@Override
						public void run() {
                            gvFolderList.smoothScrollToPositionFromTop(position, 10);
						}
					});
				}
				break;
			}
			// Every event is consumed, so the bar keeps getting MOVE and UP events for the whole
			// gesture.
			return true;
		}
	}
}
