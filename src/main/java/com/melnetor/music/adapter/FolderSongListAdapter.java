/*
 * Shows the songs of one folder, or of the whole local library, as list rows with title, artist,
 * round album cover and, for a folder, the saved play position of its last played song.
 * updateListView is the only way rows get in: it drops songs whose file cannot be found, copies
 * the rest, and reads the folder's play record from the "PlayInfo" SharedPreferences into
 * showProgress, songPath and playProgress, which getView then reads for every row. The
 * SectionIndexer methods map rows to and from the first character of each song's sortLetter.
 * doReCreate rebuilds the image options when the theme changes.
 */
package com.melnetor.music.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.melnetor.music.R;
import com.melnetor.music.activity.CustomApplication;
import com.melnetor.music.custom.ChangeModeCallback;
import com.melnetor.music.custom.CircleImageView;
import com.melnetor.music.singleton.PlayingData;
import com.melnetor.music.utils.ConstantUtil;
import com.melnetor.music.utils.LogUtils;
import com.melnetor.music.utils.Mp3Info;
import com.melnetor.music.utils.ThemeRes;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.xiami.sdk.entities.BaseSong;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 该适配器用户显示本地音乐列表中的歌曲，也用于显示文件夹歌曲列表中的歌曲
 */
public class FolderSongListAdapter extends BaseAdapter implements SectionIndexer, ChangeModeCallback {
    private static final String TAG = "melnetor LocalMusicAdapter: ";

    public Context mContext;
    private List<BaseSong> mFolderSongs;     ////该变量显示到界面上的是正在显示的文件夹中的歌曲的列表。

    private LayoutInflater inflater;

    private boolean showProgress;       //是否显示播放记录。每次更新本地文件夹列表的时候，都要根据 sharedPreference 来更新播放记录的值。
    private String songPath;            //文件夹中已经播放的音乐的路径。每次更新本地文件夹列表的时候，都要根据 sharedPreference 来更新播放记录的值。
    private int playProgress;           //文件夹中已经播放音乐的播放记录。每次更新本地文件夹列表的时候，都要根据 sharedPreference 来更新播放记录的值。

    static class ViewHolder {
        TextView tvTitle;                               //标题
        TextView tvArtist;                              //歌手
        CircleImageView ivAlbum;                              //专辑图片
        TextView tvProgress;                            //文件夹列表中已经播放歌曲的播放记录的位置
        View vDivider;
    }

    /**
     * Image options whose loading, empty-URI and failure placeholders come from the theme in
     * effect when they were built; doReCreate rebuilds them so the placeholders follow a theme
     * change.
     */
    DisplayImageOptions options;

    public FolderSongListAdapter(Context context) {
        mFolderSongs = new ArrayList<BaseSong>();
        mContext = context;
        inflater = LayoutInflater.from(context);
        // CustomApplication.userTheme is read once here, so the placeholders stay on this theme
        // until doReCreate runs.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(ThemeRes.Default_Item_Album[CustomApplication.userTheme]) // resource or drawable
                .showImageForEmptyUri(ThemeRes.Default_Item_Album[CustomApplication.userTheme]) // resource or drawable
                .showImageOnFail(ThemeRes.Default_Item_Album[CustomApplication.userTheme]) // resource or drawable
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

    @Override
    public int getCount() {
        // A null or empty list counts as 0 rows, so the list shows nothing instead of throwing.
        return (mFolderSongs != null && mFolderSongs.size() > 0) ? mFolderSongs.size() : 0;
    }

    @Override
    public BaseSong getItem(int position) {
        // Returns null for any position outside the list instead of throwing, and getView's null
        // check relies on this.
        return (mFolderSongs != null && mFolderSongs.size() > 0 && position >= 0 && position < mFolderSongs.size()) ? mFolderSongs.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Only a fresh row is inflated and has its child views looked up; a recycled row reuses
        // the ViewHolder stored in its tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.folder_local_folder_gridview_item, parent, false);
            holder = new ViewHolder();
            holder.ivAlbum = (CircleImageView) convertView.findViewById(R.id.iv_folder_list_item_album);
            holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_folder_list_item_title);
            holder.tvArtist = (TextView) convertView.findViewById(R.id.tv_folder_list_item_artist);
            holder.tvProgress = (TextView) convertView.findViewById(R.id.tv_folder_song_progress);
            holder.vDivider = convertView.findViewById(R.id.folderlist_divider);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        BaseSong baseSong = getItem(position);
        // Only Mp3Info items are bound; the casts and field reads below need that type.
        if (baseSong instanceof Mp3Info) {
            Mp3Info tmp = (Mp3Info) getItem(position);
            if (tmp != null) {
                holder.tvTitle.setText(tmp.title);
                // Colours are read from CustomApplication.userTheme on each bind, so a theme
                // change shows on the next redraw without rebuilding the adapter.
                holder.tvTitle.setTextColor(Color.parseColor(ThemeRes.Local_Music_Title_Res[CustomApplication.userTheme]));
                holder.tvArtist.setText(tmp.artist);
                holder.tvArtist.setTextColor(Color.parseColor(ThemeRes.Local_Music_Artist_Res[CustomApplication.userTheme]));
                // ImageLoader loads the cover asynchronously and shows the theme placeholder from
                // options while loading, for an empty URI or on failure.
                ImageLoader.getInstance().displayImage(tmp.albumuri,
                        holder.ivAlbum, options);
                holder.ivAlbum.setBorderColor(Color.parseColor(ThemeRes.CircleImageViewBorderColor[CustomApplication.userTheme]));
                if (showProgress) {
                    // At most the one row whose path equals the saved songPath shows progress,
                    // e.g. "already played" plus playProgress formatted by
                    // ConstantUtil.formatMilliSecond. Every other row sets GONE explicitly,
                    // because a recycled row may still be VISIBLE from an earlier bind.
                    if (tmp.path.equals(songPath)) {//当前歌曲的播放进度
                        holder.tvProgress.setVisibility(View.VISIBLE);
                        holder.tvProgress.setText(mContext.getString(R.string.already_play).concat(ConstantUtil.formatMilliSecond(playProgress)));
                    } else {
                        holder.tvProgress.setVisibility(View.GONE);
                    }
                } else {
                    holder.tvProgress.setVisibility(View.GONE);
                }
                holder.vDivider.setBackgroundColor(Color.parseColor(ThemeRes.LocalMusic_Divider_Res[CustomApplication.userTheme]));
            }
        }
        return convertView;
    }

    @Override
    public int getSectionForPosition(int position) {
        // Returns the character code of the first sortLetter character, e.g. 65 for "A". Every
        // item must be an Mp3Info with a non-empty sortLetter, or the cast or charAt throws.
        return ((Mp3Info)mFolderSongs.get(position)).sortLetter.charAt(0);
    }

    @Override
    public int getPositionForSection(int section) {
        // Linear scan for the first row whose upper-cased sortLetter starts with the section's
        // character. For section 66 it returns the first row starting with "B" or "b", and -1 if
        // there is none.
        for (int i = 0; i < getCount(); i++) {
            String sortStr = ((Mp3Info)mFolderSongs.get(i)).sortLetter;
            char firstChar = sortStr.toUpperCase().charAt(0);
            if (firstChar == section) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public Object[] getSections() {
        // No section objects are supplied; only the position and section lookups above are
        // implemented.
        return null;
    }

    /**
     * 更新本地音乐的文件夹的歌曲列表
     *
     * @param listName   文件夹的名字
     * @param newSongs    文件夹中的歌曲列表
     */
    public synchronized void updateListView(String listName, List<BaseSong> newSongs) {
        // The old rows are dropped first, so a null or empty newSongs leaves the list empty.
        mFolderSongs.clear();//首先清空mFolderSongs列表,然后根据需要更新。

        //初始化playingProgress
        showProgress = false;
        // The play record is reset before any checks, so a list without a saved record, or an
        // empty list, never shows progress left over from a previous folder.
        songPath = "";
        playProgress = 0;

        // listName is used only inside this branch, so it must be non-null whenever newSongs has
        // songs.
        if (newSongs != null && newSongs.size() > 0) {
            //新的歌曲列表，需要判断歌曲的本地实际文件存在情况。
            for (Iterator<BaseSong> iter = newSongs.iterator(); iter.hasNext(); ) {//遍历列表
                BaseSong baseSong = iter.next();
                if (baseSong instanceof Mp3Info) {
                    // If the stored path does not exist, the URL-decoded form is tried, e.g.
                    // "My%20Song.mp3" becomes "My Song.mp3". If decoding throws, the error is
                    // printed and the original path is kept for the check below.
                    File file = new File(((Mp3Info) baseSong).path);
                    try {
                        if (!file.exists()) {
                            file = new File(URLDecoder.decode(((Mp3Info) baseSong).path, "utf-8"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // iter.remove() removes the missing song from the caller's newSongs list
                    // itself, not from a copy, so the caller's list is shorter after this call.
                    if (!file.exists()) {
                        //文件不存在，移除该元素
                        iter.remove();
                    }
                }
            }

            // Only the filtered songs are copied; later changes to newSongs do not change the rows
            // until this method runs again.
            mFolderSongs.addAll(newSongs);
            //根据文件夹的名字从 sharedPreference 读取播放记录,当这个值为LOCAL_LIST时,说明此处显示的是本地音乐列表,
            // 本地音乐中的歌曲没有播放进度的显示
            if (listName.equals(PlayingData.LOCAL_LIST)){
                showProgress = false;
            } else {
                // In "PlayInfo", a folder path key holds the path of the last played song in that
                // folder, and that song path key holds its saved position as an int.
                SharedPreferences sharedPreferences = CustomApplication.globalContext.getSharedPreferences("PlayInfo", Context.MODE_PRIVATE);
                String tmpPath = sharedPreferences.getString(listName, null);
                if (tmpPath != null && !tmpPath.equals("")) {//本文件夹中有播放记录
                    showProgress = true;
                    songPath = tmpPath;
                    // A song with no stored position defaults to 0.
                    playProgress = sharedPreferences.getInt(songPath, 0);
                } else {
                    showProgress = false;
                }
            }
        }
        // notifyDataSetChanged runs on every call, including the empty case, so the ListView
        // always redraws with the cleared or updated rows.
        notifyDataSetChanged();

        LogUtils.d(TAG, "更新文件夹歌曲列表.");
    }

    @Override
    public void doReCreate() {
        // Same settings as the constructor, but the placeholders come from the current userTheme;
        // rows already on screen change only when they are bound again.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(ThemeRes.Default_Item_Album[CustomApplication.userTheme]) // resource or drawable
                .showImageForEmptyUri(ThemeRes.Default_Item_Album[CustomApplication.userTheme]) // resource or drawable
                .showImageOnFail(ThemeRes.Default_Item_Album[CustomApplication.userTheme]) // resource or drawable
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }
}
