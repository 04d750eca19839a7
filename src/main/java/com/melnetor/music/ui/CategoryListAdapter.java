/*
 * Supplies the grid cells for the category screen in three modes. Mode 0 shows theme icons looked
 * up by name, mode 1 shows twelve built-in drawables, and mode 2 loads remote images by URL with
 * titles. The first constructor fills only the drawable table, so it fits mode 1. The second takes
 * URLs and names for modes 0 and 2. Cells are recycled through a view holder.
 */
package com.melnetor.music.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnetor.music.R;
import com.melnetor.music.activity.CustomApplication;
import com.melnetor.music.utils.ThemeRes;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class CategoryListAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<String> mUrls;
	private boolean mShow;
	private ArrayList<String> mStrs;
	private int mode = 0;
	private int[] mLocalIds;
	/**
	 * Leaves mUrls null, so getCount works only when this constructor is paired with mode 1.
	 */
	public CategoryListAdapter(Context context,int mode ,boolean show)
	{
		this.mode  =mode;
		this.mShow = show;
		this.mLocalIds = new int[]{
				R.drawable.icon_list_hotmusit,R.drawable.icon_list_newmusic,R.drawable.icon_list_own,
				R.drawable.icon_list_oumei,R.drawable.icon_list_huayu,R.drawable.icon_list_riben,
				R.drawable.icon_list_hanguo,R.drawable.icon_list_oumei_new,R.drawable.icon_list_riben_new,
				R.drawable.icon_list_hito,R.drawable.icon_list_billboard,R.drawable.icon_list_m_net
		};
		this.mContext = context;
	}
	public CategoryListAdapter(ArrayList<String> data,ArrayList<String> list_name,Context context,boolean show,int mode)
	{
		this.mode  =mode;
		this.mUrls = data;
		this.mShow = show;
		this.mStrs = list_name;
		this.mContext = context;
	}
	@Override
	public int getCount() {
		int len = 0;
		// Modes 0 and 2 take their size from the URL list even though mode 0 draws no URLs. Any
		// other mode gives 0 cells.
		switch (mode) {
		case 0:
			len = mUrls.size();
			break;
		case 1:
			len= mLocalIds.length;
			break;
		case 2:
			len= mUrls.size();
			break;
		}
		return len;
	}

	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CategoryHolder holder;
		if (convertView == null) {
			holder = new CategoryHolder();
			convertView = View.inflate(mContext, R.layout.item_category_list,
					null);
			holder.img = (ImageView) convertView.findViewById(R.id.ItemCotegoryImg);
			holder.tv = (TextView) convertView.findViewById(R.id.ItemCotegoryTitle);
			holder.mark = convertView.findViewById(R.id.mark);
			convertView.setTag(holder);
		} else {
			holder = (CategoryHolder) convertView.getTag();
		}
		switch (mode) {
		case 0:
			holder.mark.setVisibility(View.GONE);
			// In mode 0 the icon comes from ThemeRes keyed by the name. The title and mark appear
			// only when show was passed as true.
			if(mStrs!=null&&mStrs.get(position)!=null)
			{
				holder.img.setImageResource(ThemeRes.getImageResources(mStrs.get(position)));
			}
			if(mShow)
			{
				holder.mark.setVisibility(View.VISIBLE);
				holder.tv.setText(mStrs.get(position));
			}
			break;
		case 1:
			holder.mark.setVisibility(View.GONE);
			holder.img.setImageResource(mLocalIds[position]);
			break;
		case 2:
			holder.mark.setVisibility(View.VISIBLE);
			ImageLoader.getInstance().displayImage(mUrls.get(position),holder.img,  CustomApplication.getOptions());//设置图片
			if(mStrs!=null&&mStrs.get(position)!=null)
			{
				holder.tv.setText(mStrs.get(position));
			}
			break;
		}
		return convertView;
	}
	class CategoryHolder
	{
		//imageview 标识
		ImageView img;
		//title 标识
		TextView tv;
		View mark;
	}

}
