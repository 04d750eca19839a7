/*
 * Feeds the play-page playlist, one row per song with a cover image, a title or file name, and the
 * artist. The row at `selectedPosition` also shows a play or pause mask and a waveform that follow
 * `PlayingData`'s playing state. `updateListView` drops local songs whose file no longer exists
 * unless the live list is current. It then finds the playing song by path to set
 * `selectedPosition`, replaces the rows and leaves edit mode. In edit mode, `startEdit` builds one
 * selection flag per row, `edit` toggles a flag, `endEdit` clears them, and `getView` shows a
 * check icon from each flag. `doReCreate` rebuilds the image options so placeholders follow the
 * current theme.
 */
package com.melnetor.music.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnetor.music.R;
import com.melnetor.music.activity.CustomApplication;
import com.melnetor.music.custom.ChangeModeCallback;
import com.melnetor.music.custom.CircleImageView;
import com.melnetor.music.custom.PlaypageVisualizerView;
import com.melnetor.music.singleton.PlayingData;
import com.melnetor.music.utils.Mp3Info;
import com.melnetor.music.utils.SettingModel;
import com.melnetor.music.utils.ThemeRes;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.xiami.sdk.entities.BaseSong;
import com.xiami.sdk.entities.OnlineSong;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class PlayListAdapter extends BaseAdapter implements ChangeModeCallback{
	private final static String TAG = "melnetor PlayListAdapter: ";
	
	/**
	 * Set by `updateListView` when a song's path matches the playing path; public, so other code
	 * can also move it.
	 */
	public int selectedPosition = 0;//The position of the music which is playing;	
	private List<BaseSong> mSongList = new ArrayList<BaseSong>();
	/**
	 * Parallel to `mSongList` only between `startEdit` and `endEdit`; `edit`, `getEdit` and the
	 * edit branch of `getView` index it and go out of range once it is cleared.
	 */
	private List<Boolean> mEditList = new ArrayList<Boolean>();
	public boolean isEdit = false;
	
	private LayoutInflater inflater;
	private ImageLoadingListener animateFirstListener;
	/**
	 * Read from settings at construction and again on each `updateListView`, so a changed setting
	 * shows only after the next update.
	 */
	public boolean showFilename;
	
    /**
     * The placeholder images are fixed by the theme index when this is built; `doReCreate`
     * rebuilds it.
     */
    DisplayImageOptions options;
	
	public PlayListAdapter(Context context){
		this.inflater = LayoutInflater.from(context);
		this.animateFirstListener = new AnimateFirstDisplayListener();
		showFilename = SettingModel.isChecked(SettingModel.SettingType.show_file_name);
		
	    options = new DisplayImageOptions.Builder() 
	    	.showImageOnLoading( ThemeRes.Default_Item_Album[CustomApplication.userTheme]) 	//The loading image  
	        .showImageForEmptyUri( ThemeRes.Default_Item_Album[CustomApplication.userTheme]) //The default image showing when we fail to get the uri of the image.  
	        .showImageOnFail(ThemeRes.Default_Item_Album[CustomApplication.userTheme])
	        .cacheInMemory(true) 
	        .cacheOnDisk(true)  		//cache on disk.
	        .considerExifParams(true) //the exif parameter.
	        .bitmapConfig(Bitmap.Config.RGB_565) 
	        .build(); 
	}
	
	public void edit(int position){
		// Valid only after `startEdit`; after `endEdit` the list is empty and any position is out
		// of range.
		mEditList.set(position, !mEditList.get(position));
		notifyDataSetChanged();
	}
	
	public boolean getEdit(int position){
		return mEditList.get(position);
	}
	
	public void startEdit(int position){
		mEditList.clear();
		// One flag per row with only the pressed row preselected: position 2 of 4 rows gives
		// [false, false, true, false].
		for(int i = 0 ; i < getCount();i++){
			if(i == position){
				mEditList.add(true);
			}else{
				mEditList.add(false);
			}
		}
		isEdit = true;
		notifyDataSetChanged();
	}
	
	public void endEdit(){
		isEdit = false;
		mEditList.clear();
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return mSongList.size();
	}

	@Override
	public BaseSong getItem(int position) {
		return mSongList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if(convertView == null){
			// Passing the parent with attachToRoot false lets the row keep its layout parameters
			// without being added to the list twice.
			convertView = inflater.inflate(R.layout.playpage_tab_list_item, parent,false);

			holder = new ViewHolder();
			assert (convertView!=null);
			holder.ivListItemAlbum  = (CircleImageView)convertView.findViewById(R.id.iv_Play_Page_Item_Album);
			holder.ivListItemMask  	= (CircleImageView)convertView.findViewById(R.id.iv_Play_Page_Item_Mask);

			holder.tvListItemTitle 	= (TextView)convertView.findViewById(R.id.tv_Play_Page_Item_Title);
			holder.tvListItemArtist	= (TextView)convertView.findViewById(R.id.tv_Play_Page_List_Artist);

			holder.vvListItemWave = (PlaypageVisualizerView)convertView.findViewById(R.id.Play_Page_Item_Wave);
			holder.divider = convertView.findViewById(R.id.playpage_list_divider);
			
			holder.mEdit = ((ImageView)convertView.findViewById(R.id.edit_choose));

			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}

		// An out-of-range position returns the view unbound, still showing whatever a recycled row
		// held.
		if(mSongList!=null && mSongList.size()>0 && position<mSongList.size()){
			BaseSong tmp = mSongList.get(position);
			String title="";
			String artist="";
			String albumUri="";
			String filename="";
			
			if (tmp instanceof Mp3Info){
				title = ((Mp3Info) tmp).title;
				artist = ((Mp3Info) tmp).artist;
				albumUri = ((Mp3Info) tmp).albumuri;
				filename = ((Mp3Info) tmp).filename;
				// Only local songs carry a file name; online songs keep it empty, so they always
				// show their title.
				if(TextUtils.isEmpty(filename)){
					filename = ((Mp3Info) tmp).path;
					// With no stored file name, the text between the last '/' and the last '.' of
					// the path is used; e.g. "/sdcard/a/song.mp3" gives "song". A name with no '.'
					// of its own is kept whole.
					int start = filename.lastIndexOf("/")+1, end = filename.lastIndexOf(".");
					filename = filename.substring(start, end < start ? filename.length() : end);
				}
			}else if (tmp instanceof OnlineSong){
				title = ((OnlineSong) tmp).getSongName();
				artist = ((OnlineSong) tmp).getArtistName();
				albumUri = ((OnlineSong) tmp).getImageUrl(120);
			}else{
				// A song type that is neither local nor online is returned with the recycled row's
				// old content.
				return convertView;
			}
			
			if(showFilename && !TextUtils.isEmpty(filename)){
				holder.tvListItemTitle.setText(filename);
			}else{
				holder.tvListItemTitle.setText(title);
			}
			holder.tvListItemArtist.setText(artist);
			holder.tvListItemArtist.setTextColor(Color.parseColor(ThemeRes.Playpage_List_Artist_Res[CustomApplication.userTheme]));
			
			// The image loads asynchronously; the listener fades an image in only the first time
			// its URI is shown.
			ImageLoader.getInstance().displayImage(albumUri, holder.ivListItemAlbum, options, animateFirstListener);
			holder.ivListItemMask.setBorderColor(Color.parseColor(ThemeRes.CircleImageViewBorderColor[CustomApplication.userTheme]));
			
			holder.divider.setBackgroundColor(Color.parseColor(ThemeRes.Playpage_List_Divider_Res[CustomApplication.userTheme]));
			holder.ivListItemAlbum.setBorderColor(Color.parseColor(ThemeRes.CircleImageViewBorderColor[CustomApplication.userTheme]));
			
			
			// The playing row shows a pause icon and a running waveform while playback runs, and a
			// play icon with a stopped default waveform otherwise. The waveform is hidden in edit
			// mode to make room for the check icon.
			if(selectedPosition==position){
				if (PlayingData.getInstance().getPlaying()){
					holder.ivListItemMask.setImageResource(ThemeRes.Playpage_List_Pause_Res[CustomApplication.userTheme]);
					holder.vvListItemWave.startUpdateElapseProgress();
				}else{
					holder.ivListItemMask.setImageResource(ThemeRes.Playpage_List_Play_Res[CustomApplication.userTheme]);
					holder.vvListItemWave.stopUpdateElapseProgress();
					holder.vvListItemWave.drawDefaultWave();
				}
				holder.ivListItemMask.setVisibility(View.VISIBLE);
				if(!isEdit){
					holder.vvListItemWave.setVisibility(View.VISIBLE);
				}else{
					holder.vvListItemWave.setVisibility(View.GONE);
				}
				holder.tvListItemTitle.setTextColor(Color.parseColor(ThemeRes.ListView_Text_Color_Sel[CustomApplication.userTheme]));
			}else{
				// Every other row hides the mask and stops the waveform, because a recycled view
				// may have been the playing row.
				holder.ivListItemMask.setVisibility(View.INVISIBLE);
				holder.vvListItemWave.setVisibility(View.GONE);
				holder.vvListItemWave.stopUpdateElapseProgress();
				holder.tvListItemTitle.setTextColor(Color.parseColor(ThemeRes.Playpage_List_Title_Res[CustomApplication.userTheme]));
			}
			
			if(isEdit){
				holder.mEdit.setVisibility(View.VISIBLE);
				Boolean isSelected = mEditList.get(position);
				if(isSelected){
					holder.mEdit.setImageResource(R.drawable.ic_edit_selected_sel);
				}else{
					holder.mEdit.setImageResource(R.drawable.ic_edit_selected_def);
				}
			}else{
				holder.mEdit.setVisibility(View.GONE);
			}
		}
		
		return convertView;
	}
	
	/**
	 * Synchronized so concurrent updates cannot interleave their clearing and refilling of the
	 * song list.
	 */
	public synchronized void updateListView(List<BaseSong> list){
		if(list != null && list.size() > 0){
				
				
				// For the live list the songs are taken as given: no file check and no
				// playing-position lookup.
				if(!PlayingData.getInstance().currentList.equals(PlayingData.LIVE_LIST)){
					// The copy is filtered with its own iterator; the caller's list is then
					// overwritten with the result, so the caller also loses the removed songs.
					ArrayList<BaseSong> currentList = new ArrayList<BaseSong>();
					currentList.addAll(list);
					Iterator<BaseSong> iter = currentList.iterator();
					while(iter.hasNext()){
						BaseSong baseSong = iter.next();
						if(baseSong instanceof Mp3Info){
							
							// The stored path is tried as is, then URL-decoded as UTF-8. A
							// decoding error is printed and the undecoded file is tested, and a
							// song is removed only if neither file exists.
							File f = new File(((Mp3Info) baseSong).path);
							try {
								if(!f.exists())
									f = new File(URLDecoder.decode(((Mp3Info) baseSong).path,"utf-8"));
							} catch (Exception e) {
								e.printStackTrace();
							}
							
							if(!f.exists()){
								iter.remove();
							}
						}
					}
					
					list.clear();
					list.addAll(currentList);
					
					//to find out the current position of playing music
					for(int i = 0; i < currentList.size(); i++){
						String path = "";
						BaseSong playSong = currentList.get(i);
						if(playSong instanceof Mp3Info){
							path = ((Mp3Info) playSong).path;
						}else if(playSong instanceof OnlineSong){
							path = ((OnlineSong) playSong).getListenFile();
						}
						if(path.equals(PlayingData.getInstance().playingSongPath)) {
							this.selectedPosition = i;
							PlayingData.getInstance().setPlayPosition(i);
							break;
						}
					}
				}
				
				this.mSongList.clear();
				this.mSongList.addAll(list);
		}
		else{
			// A null or empty list clears the rows.
			this.mSongList.clear();
		}
		showFilename = SettingModel.isChecked(SettingModel.SettingType.show_file_name);
		// Any update ends edit mode, so check icons are hidden on the next bind.
		this.isEdit = false;
		notifyDataSetChanged();
	}
	
	static class ViewHolder{
		CircleImageView ivListItemAlbum;
		CircleImageView ivListItemMask;
		TextView tvListItemTitle;
		TextView tvListItemArtist;
		View divider;
		PlaypageVisualizerView vvListItemWave;
		ImageView mEdit;
	}

	@Override
	public void doReCreate() {
	    // Only later `displayImage` calls use the new placeholders; rows already bound keep theirs
	    // until they are rebound.
	    options = new DisplayImageOptions.Builder() 
            .showImageOnLoading( ThemeRes.Default_Item_Album[CustomApplication.userTheme]) 	//The loading image  
            .showImageForEmptyUri( ThemeRes.Default_Item_Album[CustomApplication.userTheme]) //The default image showing when we fail to get the uri of the image.  
            .showImageOnFail(ThemeRes.Default_Item_Album[CustomApplication.userTheme])
            .cacheInMemory(true) 
            .cacheOnDisk(true)  		//cache on disk.
            .considerExifParams(true) //the exif parameter.
            .bitmapConfig(Bitmap.Config.RGB_565) 
            .build();
	}
	/**
	 * The set of shown URIs is static, so it is shared by every adapter and grows by one entry for
	 * each new URI. An image is faded in for 500 ms only on its first successful load; later loads
	 * of the same URI appear at once.
	 */
	public static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {  
		
		
        static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());
  
        @Override  
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {  
            if (loadedImage != null) {  
                ImageView imageView = (ImageView) view;  
                boolean firstDisplay = !displayedImages.contains(imageUri);  
                if (firstDisplay) {  
                    FadeInBitmapDisplayer.animate(imageView, 500);  
                    displayedImages.add(imageUri);  
                }  
            }  
        }  
    }
}
