/*
 * Supplies the rows of the main-screen menu, which are scan, equaliser and settings, each with an
 * icon and a label. init builds a day list and a night list in the same order, and changeMode
 * picks which one getItem and getView read, starting with the night list. The text colour comes
 * from CustomApplication.userTheme on each bind, separately from the list changeMode chose.
 */
package com.melnetor.music.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnetor.music.R;
import com.melnetor.music.activity.CustomApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * 主界面菜单的适配器
 */
public class MenuAdapter extends BaseAdapter {
    Context mContext;
    List<MenuItem> dayList = new ArrayList<MenuAdapter.MenuItem>();//白天
    List<MenuItem> nightList = new ArrayList<MenuAdapter.MenuItem>();//晚上
    List<MenuItem> currentList = null;
    /**
     * Indexed by CustomApplication.userTheme in getView, so that value must be 0 or 1.
     */
    private int[] textColor = {Color.parseColor("#ff505050"),Color.parseColor("#ffc8c8c8")};


    private LayoutInflater inflater;

    public MenuAdapter(Context context){
        mContext = context;
        inflater = LayoutInflater.from(context);
        init();
    }

    /**
     * Each entry is added to both lists in the same order, so a position gives the same MenuID in
     * day and night mode.
     */
    private void init(){
        dayList.add(new MenuItem(R.drawable.day_menu_scan,mContext.getString(R.string.scan_music),MenuID.scan));
        nightList.add(new MenuItem(R.drawable.night_menu_scan,mContext.getString(R.string.scan_music),MenuID.scan));
        dayList.add(new MenuItem(R.drawable.day_menu_icon_equalizer,mContext.getString(R.string.equalizer),MenuID.equalizer));
        nightList.add(new MenuItem(R.drawable.night_menu_icon_equalizer,mContext.getString(R.string.equalizer),MenuID.equalizer));
        dayList.add(new MenuItem(R.drawable.day_menu_icon_setting,mContext.getString(R.string.setting),MenuID.setting));
        nightList.add(new MenuItem(R.drawable.night_menu_icon_setting,mContext.getString(R.string.setting),MenuID.setting));
        // Night icons are shown until changeMode is called.
        currentList = nightList;
    }

    @Override
    public int getCount() {
        // Counting dayList is valid for either mode because both lists always have the same
        // length.
        return dayList.size();
    }

    @Override
    public Object getItem(int position) {
        return currentList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.menu_item, parent, false);
            holder = new ViewHolder();
            holder.icon = (ImageView)convertView.findViewById(R.id.menu_item_icon);
            holder.text = (TextView)convertView.findViewById(R.id.menu_item_text);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        MenuItem item = currentList.get(position);
        holder.icon.setImageResource(item.icon);
        holder.text.setText(item.text);
        // The text colour follows userTheme directly, not the list chosen by changeMode.
        holder.text.setTextColor(textColor[CustomApplication.userTheme]);
        return convertView;
    }

    class ViewHolder{
        ImageView icon;
        TextView text;
    }

    public class MenuItem{
        public int icon;
        public String text;
        public MenuID menuID;

        public MenuItem(int icon, String text, MenuID menuID) {
            this.icon = icon;
            this.text = text;
            this.menuID = menuID;
        }
    }

    public enum MenuID{
        scan,equalizer,setting
    }

    /**
     * Any value other than DAY_THEME selects the night list. The adapter does not notify here, so
     * visible rows keep their old icons until the caller refreshes the list.
     */
    public void changeMode(int dayOrNight){
        if (dayOrNight == CustomApplication.DAY_THEME){
            currentList = dayList;
        }else{
            currentList = nightList;
        }
    }
}
