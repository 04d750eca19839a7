/*
 * Lists the local library entry and each music folder that still exists and still has songs, as
 * grid items with a cover, name, path and song count. updateFolderList builds folderList from the
 * folder-to-songs map in the PlayingData singleton, removing missing files from those shared lists
 * as it goes. getView reads the same map for counts and covers. Tapping a row's cover finds where
 * playback should resume from the "PlayInfo" SharedPreferences, switches PlayingData to that
 * folder, opens MainActivity and starts the player service with the chosen position.
 */
package com.melnetor.music.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melnetor.music.MainActivity;
import com.melnetor.music.R;
import com.melnetor.music.activity.CustomApplication;
import com.melnetor.music.custom.CircleImageView;
import com.melnetor.music.singleton.PlayingData;
import com.melnetor.music.utils.LogUtils;
import com.melnetor.music.utils.Mp3Info;
import com.melnetor.music.utils.ThemeRes;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.xiami.sdk.entities.BaseSong;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 主界面显示本地音乐、文件夹
 */
public class LocalFolderAdapter extends BaseAdapter {
    private static final String TAG = "melnetor LocalFolderAdapter: ";
    /**
     * Holds PlayingData.LOCAL_LIST and folder paths as keys into PlayingData's playHashMapList; it
     * is cleared and refilled only by updateFolderList.
     */
    public List<String> folderList = new ArrayList<String>();
    private ImageLoadingListener animateFirstListener;
    private Activity mActivity;

    public LocalFolderAdapter(Activity context) {
        mActivity = context;
        // Cover images get PlayListAdapter's first-display listener.
        animateFirstListener = new PlayListAdapter.AnimateFirstDisplayListener();
        // The list is filled at construction, so PlayingData's map must already be loaded or the
        // grid starts empty until updateListView is called.
        updateFolderList();
    }

    @Override
    public int getCount() {
        return folderList.size();
    }

    @Override
    public String getItem(int position) {
        // Uses List.get directly, so a position outside folderList throws
        // IndexOutOfBoundsException.
        return folderList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null){
            convertView = LayoutInflater.from(mActivity).inflate(R.layout.main_local_folder_gridview_item,parent,false);
            holder = new ViewHolder();
            holder.tvFolderTitle = (TextView) convertView.findViewById(R.id.tv_local_folder_item_title);
            holder.tvFolderDetail = (TextView) convertView.findViewById(R.id.tv_local_folder_item_detail);
            holder.tvTotal = (TextView) convertView.findViewById(R.id.tv_local_folder_total);
            holder.tvshougequ = (TextView) convertView.findViewById(R.id.tv_local_folder_shougequ);
            holder.vDivider = convertView.findViewById(R.id.local_folder_divider);
            holder.mCircle = (CircleImageView) convertView.findViewById(R.id.local_folder_img);
            convertView.setTag(holder);
        }else {
            holder = (ViewHolder) convertView.getTag();
        }
        final String detail = getItem(position);
        String title;
        // The library entry uses a fixed label; every other entry is a folder path that must still
        // exist on disk.
        if (detail.equals(PlayingData.LOCAL_LIST)) {
            title = mActivity.getString(R.string.all_music);
        } else {
            File file = new File(detail);
            if (!file.exists()) {
                // A reused row must not keep playing the folder it showed before.
                holder.mCircle.setOnClickListener(null);
                return convertView;
            } else {
                // The title is the last path segment, e.g. "/sdcard/Music/Pop" gives "Pop"; a path
                // without '/' is shown whole.
                int index = detail.lastIndexOf('/');
                if (index != -1)
                    title = detail.substring(index + 1);
                else
                    title = detail;
            }
        }
        int total = 0;
        // Texts and cover are set only when the map has a non-empty song list for this key.
        // Otherwise the row keeps what it showed before, and only the click listener below is
        // replaced.
        if (PlayingData.getInstance().playHashMapList.containsKey(detail)) {
            total = PlayingData.getInstance().playHashMapList.get(detail).size();
            List<BaseSong> songs = PlayingData.getInstance().playHashMapList.get(detail);
            if (songs != null && songs.size() > 0) {
                // The first song's album image is used as the folder cover; this cast needs that
                // song to be an Mp3Info.
                ImageLoader.getInstance().displayImage(((Mp3Info) songs.get(0)).albumuri,
                        holder.mCircle, CustomApplication.getOptions(), animateFirstListener);

                holder.tvFolderTitle.setText(title);
                holder.tvFolderTitle.setTextColor(Color.parseColor(ThemeRes.Local_Folder_Title_Res[CustomApplication.userTheme]));
                if (detail.equals(PlayingData.LOCAL_LIST)) {
                    holder.tvFolderDetail.setText(mActivity.getString(R.string.main_tabitem_localmusic));
                } else {
                    holder.tvFolderDetail.setText(detail);
                }
                holder.tvFolderDetail.setTextColor(Color.parseColor(ThemeRes.Local_Folder_Detail_Res[CustomApplication.userTheme]));
                holder.tvTotal.setText(String.valueOf(total));
                holder.tvTotal.setTextColor(Color.parseColor(ThemeRes.ListView_Text_Color_Sel[CustomApplication.userTheme]));
                holder.tvshougequ.setTextColor(Color.parseColor(ThemeRes.Local_Folder_Detail_Res[CustomApplication.userTheme]));
                holder.vDivider.setBackgroundColor(Color.parseColor(ThemeRes.LocalMusic_Divider_Res[CustomApplication.userTheme]));
            }
        }

        // A new listener is set on each bind and captures this row's detail, so a recycled row
        // always plays the folder it now shows.
        holder.mCircle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences sharedPreferences = CustomApplication.globalContext.getSharedPreferences("PlayInfo", Context.MODE_PRIVATE);
                // The path of the last song played in this folder, or null if the folder has no
                // saved record.
                String songPath = sharedPreferences.getString(detail, null);

                List<BaseSong> tmpSongs = PlayingData.getInstance().playHashMapList.get(detail);

                int songIndex = 0;

                Intent intent = new Intent("com.melnetor.music.PLAYER_SERVICE");

                // The whole library always starts at index 0 with progress recovery requested.
                if(detail==PlayingData.LOCAL_LIST){//播放本地全部音乐文件
                    songIndex = 0;
                    PlayingData.getInstance().needRecoveryProgress = true;
                }else{//通过当前保存的播放记录获取对应的最后一次播放的歌曲序号

                    if(!TextUtils.isEmpty(songPath)){
                        // Songs are matched by path. If the saved path is no longer in the list,
                        // songIndex stays 0 and playback starts from the beginning.
                        PlayingData.getInstance().needRecoveryProgress = false;
                        // The scan has no break, so if the saved path occurs more than once the
                        // last match wins: with the path at indexes 1 and 4, songIndex is 4. If
                        // there is no match, songIndex stays 0 and recovery stays off.
                        for (int i = 0; i < tmpSongs.size(); i ++){
                            if(tmpSongs.get(i) instanceof Mp3Info) {
                                Mp3Info tempmp3info = (Mp3Info)tmpSongs.get(i);
                                if(tempmp3info.path.equals(songPath)){
                                    songIndex=i;
                                    PlayingData.getInstance().needRecoveryProgress = true;
                                }
                            }

                        }
                    }else{
                        PlayingData.getInstance().needRecoveryProgress = false;//让程序从头开始播放
                    }
                }

                // PlayingData is switched to this folder before the service is started, so the
                // position extra refers to this folder's list.
                PlayingData.getInstance().alterPlayList(detail);

                intent.putExtra("position", songIndex);
                LogUtils.d("", "start  mainactivity with  holder.mCircle.setOnClickListener" );
                // MainActivity is brought up first; the service is then started with the intent
                // that carries "position".
                mActivity.startActivity(new Intent(mActivity, MainActivity.class));
                mActivity.startService(intent);

            }
        });

        return convertView;
    }

    /**
     * Rebuilds folderList before notifying, so the grid redraws from the current contents of
     * PlayingData.
     */
    public void updateListView(){
        updateFolderList();
        notifyDataSetChanged();
        LogUtils.d(TAG, "更新本地文件夹列表.");
    }

    /**
     * The order is the library entry first, if it has songs, then the remaining folders in HashMap
     * iteration order, which is not sorted.
     */
    public void updateFolderList() {
        ArrayList<String> tmpFolderList = new ArrayList<String>();
        HashMap<String, List<BaseSong>> tmpHashList = PlayingData.getInstance().playHashMapList;

        // folderList is cleared before the check below, so a map that is null, empty or lacks
        // LOCAL_LIST leaves the grid empty.
        folderList.clear();

        if (tmpHashList != null && tmpHashList.size() > 0 && tmpHashList.containsKey(PlayingData.LOCAL_LIST)) {
            //说明存在初始化值
            if (PlayingData.getInstance().playHashMapList.get(PlayingData.LOCAL_LIST).size() > 0)
                tmpFolderList.add(PlayingData.LOCAL_LIST);

            for (Iterator<Map.Entry<String, List<BaseSong>>> itHash = tmpHashList.entrySet().iterator(); itHash.hasNext(); ) {
                //遍历HASH表
                Map.Entry<String, List<BaseSong>> entry = itHash.next();
                // The LOCAL_LIST, LIVE_LIST and VOICE_LIST keys are skipped here; only real folder
                // keys are checked on disk.
                if (!(entry.getKey().equals(PlayingData.LOCAL_LIST) || entry.getKey().equals(PlayingData.LIVE_LIST) || entry.getKey().equals(PlayingData.VOICE_LIST))) {
                    //是除本地音乐、电台、语音之外的文件夹，需要进一步判断此文件夹是否存在
                    String name = entry.getKey();
                    List<BaseSong> songs = entry.getValue();
                    for (Iterator<BaseSong> iter = songs.iterator(); iter.hasNext(); ) {//遍历列表
                        BaseSong baseSong = iter.next();
                        if (baseSong instanceof Mp3Info) {
                            // Files missing under both the raw and URL-decoded paths are removed
                            // from the list stored in PlayingData's map itself, so other readers
                            // of that map see the shorter list too.
                            File file = new File(((Mp3Info) baseSong).path);
                            try {
                                if (!file.exists()) {
                                    file = new File(URLDecoder.decode(((Mp3Info) baseSong).path, "utf-8"));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (!file.exists()) {
                                //文件不存在，移除该元素
                                iter.remove();
                            }
                        }
                    }

                    // A folder appears only if its directory still exists and at least one of its
                    // songs survived the file check.
                    File f = new File(name);
                    if (f.exists()) {
                        if (songs.size() > 0) {
                            tmpFolderList.add(entry.getKey());
                        }
                    }
                }
            }
        }
        // The list is built in a temporary copy and only then added to folderList.
        folderList.addAll(tmpFolderList);
    }

    static class ViewHolder {
        TextView tvFolderTitle;
        TextView tvFolderDetail;
        TextView tvTotal;
        TextView tvshougequ;
        CircleImageView mCircle;
        View vDivider;
    }

}
