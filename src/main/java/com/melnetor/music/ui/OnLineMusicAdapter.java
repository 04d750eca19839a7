/*
 * Feeds a grid of online songs. Each cell shows the song name, the singers and a round cover
 * loaded by Universal Image Loader, all colored from ThemeRes tables indexed by
 * CustomApplication.userTheme. updateListView replaces the whole list and redraws. Tapping a cover
 * passes that cell's song to the listener given to the constructor. Section indexing puts every
 * position in section 0 and reports no sections.
 */
package com.melnetor.music.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.melnetor.music.R;
import com.melnetor.music.activity.CustomApplication;
import com.melnetor.music.custom.CircleImageView;
import com.melnetor.music.utils.ThemeRes;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.xiami.sdk.entities.BaseSong;
import com.xiami.sdk.entities.OnlineSong;

import java.util.ArrayList;
import java.util.List;

/**
 * 推荐列表适配器
 */
public class OnLineMusicAdapter extends BaseAdapter implements SectionIndexer {

	private static final String TAG = "melnetor LocalMusicAdapter: ";

	/**
	 * The adapter owns this list; updateListView copies the caller's songs into it.
	 */
	private List<OnlineSong> mSongList = new ArrayList<OnlineSong>(); // 歌曲列表
	private LayoutInflater inflater;

	onCircleClickListener mOnCircleListener; // 记录回调
	
	//圆角图片点击事件接口，也可利用广播或其他
	public interface onCircleClickListener{
		/**
		 * Receives the song of the cell whose cover was tapped.
		 */
		void onCircleClick(BaseSong song);
	}

	public OnLineMusicAdapter(Context context, onCircleClickListener listener) {
		inflater = LayoutInflater.from(context);
		mOnCircleListener = listener;
	}

	@Override
	public int getCount() {
		return mSongList.size();
	}

	@Override
	public OnlineSong getItem(int position) {
		return mSongList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is only the position, so ids shift whenever the list is replaced.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;

		// A recycled cell reuses the holder kept in its tag, so the child views are looked up only
		// once per cell.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.recommend_music_gridview_item, parent, false);

			holder = new ViewHolder();
			assert convertView != null;
			holder.ivAlbum = (CircleImageView) convertView.findViewById(R.id.RImg);
			holder.tvTitle = (TextView) convertView.findViewById(R.id.RTitle);
			holder.tvArtist = (TextView) convertView.findViewById(R.id.RArtist);
			holder.vDivider = convertView.findViewById(R.id.localmusic_divider);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final OnlineSong song = mSongList.get(position);

		holder.tvTitle.setText(song.getSongName());
		// The theme index picks a color string from the table; Color.parseColor throws if that
		// string is not a valid color.
		holder.tvTitle.setTextColor(Color.parseColor(ThemeRes.Local_Music_Title_Res[CustomApplication.userTheme]));

		holder.tvArtist.setText(song.getSingers());
		holder.tvArtist.setTextColor(Color.parseColor(ThemeRes.Local_Music_Artist_Res[CustomApplication.userTheme]));

		// Every bind requests the cover again by its logo URL, so a recycled cell does not keep
		// the previous song's image.
		ImageLoader.getInstance().displayImage(song.getLogo(), holder.ivAlbum, CustomApplication.getOptions());
		
		holder.ivAlbum.setBorderColor(Color.parseColor(ThemeRes.CircleImageViewBorderColor[CustomApplication.userTheme]));
		
		holder.vDivider.setBackgroundColor(Color.parseColor(ThemeRes.LocalMusic_Divider_Res[CustomApplication.userTheme]));
		

		// A fresh listener is set on each bind and captures this position's song, so a recycled
		// cell never reports the song it showed before.
		holder.ivAlbum.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				mOnCircleListener.onCircleClick(song);
			}
		});
		return convertView;
	}

	// 性能更高
	static class ViewHolder {
		CircleImageView ivAlbum;
		TextView tvTitle;
		TextView tvArtist;
		View vDivider;
	}

	@Override
	public int getSectionForPosition(int arg0) {
		// Every position belongs to section 0.
		return 0;
	}

	@Override
	public int getPositionForSection(int arg0) {
		// -1 says no section has a starting position.
		return -1;
	}

	@Override
	public Object[] getSections() {
		// Null means there are no section headers to show.
		return null;
	}

	/**
	 * 更新
	 * 
	 * @param list
	 */
	public synchronized void updateListView(List<OnlineSong> list) {
		// The list is cleared first, so a call replaces the contents rather than adding to them; a
		// null list fails in addAll.
		mSongList.clear();
		mSongList.addAll(list);

		notifyDataSetChanged();
	}
}
