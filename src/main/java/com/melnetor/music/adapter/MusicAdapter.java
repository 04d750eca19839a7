/*
 * Shows search results as list rows, capped at eight, and highlights the search keyword in each
 * row's name, artist and album. Rows alternate between two layouts by position parity. `getView`
 * inflates a row once and caches its child views in a holder. `setItemView` then reapplies theme
 * colours and text on every bind. `refresh` replaces the songs and keyword, `doRecreate` swaps the
 * theme index, and both trigger a redraw.
 */
package com.melnetor.music.adapter;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnetor.music.R;
import com.melnetor.music.activity.CustomApplication;
import com.melnetor.music.utils.StringFormatUtil;
import com.melnetor.music.utils.ThemeRes;
import com.xiami.sdk.entities.BaseSong;
import com.xiami.sdk.entities.LocalSong;
import com.xiami.sdk.entities.OnlineSong;

import java.util.ArrayList;
import java.util.List;

public class MusicAdapter extends BaseAdapter{
	/**
	 * View-type ids; `RIGHT` is 1 so `getItemViewType` can compare `position % 2` with it
	 * directly.
	 */
	private static final int  LEFT = 0;
	private static final int RIGHT = LEFT  + 1;
	
	public Resources resources;
	
	/**
	 * Null means no highlighting; set by `refresh`, which may pass null.
	 */
	public String keyword;
	public ArrayList<BaseSong> musics;
    
	public int keyword_color;
	/**
	 * Index into the `ThemeRes` colour arrays; taken from `CustomApplication` at construction and
	 * changed only by `doRecreate`.
	 */
	public int userTheme;
	
	public MusicAdapter(Resources res){
		keyword = null;
		userTheme = CustomApplication.userTheme;
		
		resources = res;
		keyword_color = res.getColor(R.color.search_keyword);
		
		musics = new ArrayList<BaseSong>();
		
	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	@Override
	public int getCount() {
		// Shows at most eight rows: 12 songs display the first 8, while 5 songs display all 5.
		return musics.size() <= 8 ? musics.size() : 8;
	}

	@Override
	public BaseSong getItem(int position) {
		return musics.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The left layout has horizontal and vertical dividers, the right one only a vertical
		// divider. Holder fields for the other layout stay null, which `setItemView` tests before
		// theming dividers.
		if(convertView == null){
			ViewHolder holder = new ViewHolder();
			if(getItemViewType(position) == LEFT){
				convertView =(LayoutInflater.from(parent.getContext())).inflate(R.layout.music_item_left, null);
				holder.leftHorDivider = convertView.findViewById(R.id.music_item_left_hor_divider);
				holder.leftVerDivider = convertView.findViewById(R.id.music_item_left_ver_divider);
			}
			else if(getItemViewType(position) == RIGHT){
				convertView =(LayoutInflater.from(parent.getContext())).inflate(R.layout.music_item_right, null);
				holder.rightVerDivider = convertView.findViewById(R.id.music_item_right_ver_divider);
			}
			
			holder.artist = (TextView) convertView.findViewById(R.id.music_item_artist);
			holder.index = (TextView) convertView.findViewById(R.id.music_item_index);
			holder.name = (TextView)convertView.findViewById(R.id.music_item_name);
			holder.album = (TextView) convertView.findViewById(R.id.music_item_album);
			holder.icon = (ImageView) convertView.findViewById(R.id.music_item_icon);
			convertView.setTag(holder);
		}
		// Recycled rows reuse the holder stored in their tag; since `getViewTypeCount` reports 2,
		// a recycled view always matches the layout its position needs.
		setItemView((ViewHolder) convertView.getTag(), position);
		return convertView;
	}
	
	/**
	 * Colours are reset on every bind rather than only at inflation, so a theme change from
	 * `doRecreate` reaches rows that are recycled rather than reinflated.
	 */
	public void setItemView(ViewHolder holder, int pos){
		/*Custom Theme*/
		holder.name.setTextColor(resources.getColor(ThemeRes.Search_Item_Title_Color[userTheme]));
		holder.artist.setTextColor(resources.getColor(ThemeRes.Search_Item_Detail_Color[userTheme]));
		holder.index.setTextColor(resources.getColor(ThemeRes.Search_Item_Index_Color[userTheme]));
		// Only left-layout holders have `leftHorDivider`, and those also have `leftVerDivider`, so
		// testing one covers both.
		if(holder.leftHorDivider != null){
			holder.leftHorDivider.setBackgroundResource(ThemeRes.Search_Item_Divider_Color[userTheme]);
			holder.leftVerDivider.setBackgroundResource(ThemeRes.Search_Item_Divider_Color[userTheme]);
		}
		if(holder.rightVerDivider != null){
			holder.rightVerDivider.setBackgroundResource(ThemeRes.Search_Item_Divider_Color[userTheme]);
		}
		
		/*Initialize the properties*/
		BaseSong music = musics.get(pos);
		String name = "";
		String artist = "";
		String album = "";
		
		// Local songs hide the online icon and online songs show it; any other song type keeps
		// empty texts and leaves the icon as the recycled view had it.
		if(music instanceof LocalSong){
			LocalSong song = (LocalSong) music;
			name = song.getSongName();
			artist = song.getArtistName();
			album = song.getAlbumName();
			
			holder.icon.setVisibility(View.GONE);
		}
		else if(music instanceof OnlineSong){
			OnlineSong song = (OnlineSong) music;
			name = song.getSongName();
			artist = song.getArtistName();
			album = song.getAlbumName();
			
			holder.icon.setVisibility(View.VISIBLE);
		}
		
		/*Set values for textviews*/
		pos ++;
		String indexStr;
		if(pos > 9)
			indexStr =  "" + pos;
		else 
			indexStr = "0" + pos;
		
		holder.index.setText(indexStr + ".");
		
		
		// `String.contains` is case-sensitive, so only an exact-case occurrence of the keyword is
		// coloured.
		if(keyword != null && name.contains(keyword))
			holder.name.setText(StringFormatUtil.getFormatColorText(name, keyword, keyword_color));
		else holder.name.setText(name);
		
		if(keyword != null && artist.contains(keyword))
			holder.artist.setText(StringFormatUtil.getFormatColorText(artist, keyword, keyword_color));
		else holder.artist.setText(artist);
		
		// The album is wrapped in title brackets before the keyword test, so an empty album stays
		// empty and is never highlighted.
		if(!"".equals(album))
			album = "《" + album + "》";
		
		if(keyword != null && album.contains(keyword))
			holder.album.setText(StringFormatUtil.getFormatColorText(album, keyword, keyword_color));
		else holder.album.setText(album);
	
	}
	public int getItemViewType(int position){
		// Even positions use the left layout and odd ones the right: position 3 gives `RIGHT`.
		return (position % 2 == RIGHT) ? RIGHT : LEFT;
	}
	
	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public boolean isEmpty() {
		//The ListView shouldn't display the empty view;
		return false;
	}
	
	/**
	 * Rebinding all rows is enough to retheme, because `setItemView` reads `userTheme` on every
	 * bind.
	 */
	public void doRecreate(int theme) {
		userTheme = theme;
		notifyDataSetChanged();
	}
	
	/**
	 * Replaces the contents in place; `songs` must be non-null for `addAll`.
	 */
	public void refresh(List<BaseSong> songs, String keyword){
		this.keyword = keyword;
		musics.clear();
		musics.addAll(songs);
		notifyDataSetChanged();
	}
	
	/**
	 * Caches a row's child views; divider fields of the other layout stay null.
	 */
	private class ViewHolder{
		// The holder of the views of one search result item
		private TextView name;
		private TextView index;
		private TextView artist;
		private TextView album;
		private View    leftVerDivider;
		private View    rightVerDivider;
		private View 	leftHorDivider;
		private ImageView  icon;
	}
}
