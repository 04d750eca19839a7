/*
 * Shows the shared playlist held by PlayingData in a list and turns taps into play, pause, resume
 * or jump requests for the player service. A long press enters an edit mode that collects songs in
 * mEditList. The remove button opens a confirm dialog, and EditTask then removes those songs from
 * a copy of the playlist in the background, optionally deleting their files. A broadcast receiver
 * keeps the selected row and its play icon in step with the service. A back-to-top button follows
 * the scroll direction. onCreateView must run before onActivityCreated, which applies the theme
 * and registers the receiver; onDestroy undoes both registrations.
 */
package com.melnetor.music.activity;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.melnetor.music.R;
import com.melnetor.music.adapter.PlayListAdapter;
import com.melnetor.music.custom.ChangeModeCallback;
import com.melnetor.music.custom.CircleImageView;
import com.melnetor.music.custom.ConfimDialog;
import com.melnetor.music.custom.PlaypageVisualizerView;
import com.melnetor.music.singleton.PlayingData;
import com.melnetor.music.ui.LoadingDialog;
import com.melnetor.music.utils.AbsListViewScrollDetector;
import com.melnetor.music.utils.Mp3Info;
import com.melnetor.music.utils.SettingModel;
import com.melnetor.music.utils.ThemeRes;
import com.melnetor.service.PlayerService;
import com.umeng.analytics.MobclickAgent;
import com.xiami.sdk.entities.BaseSong;
import com.xiami.sdk.entities.OnlineSong;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements OnClickListener only for the confirm dialog's two buttons; ChangeModeCallback lets
 * the application call doReCreate when the theme changes.
 */
public class PlayListFragment extends Fragment implements View.OnClickListener, ChangeModeCallback {
    public ListView lvPlayList;
    public PlayListAdapter mAdapter;
    /**
     * True between showEdit and hideEdit; it switches item taps from playback control to selection
     * toggling and stops a second long press from restarting edit mode.
     */
    public boolean isEdit = false;
    public View mEditView;
    public View mEditDivider;
    private View mTopSpacing;
    public Button mEditCancle;
    public Button mEditRemove;
    private ConfimDialog mConfirmDialog;
    /**
     * Songs selected in edit mode. showEdit creates it with the long-pressed song, item taps add
     * and remove entries, and removeSongs and EditTask read it, the latter on a background thread.
     */
    private List<BaseSong> mEditList;

    /**
     * Broadcast actions handled by PlayListReceiver; UPDATE_INTERFACE refreshes the whole list
     * unless its playlist extra is true.
     */
    public static final String UPDATE_INTERFACE = "com.melnetor.music.UPDATE_INTERFACE";

    public static final String UPDATE_TAB_LIST_SELECTED = "com.melnetor.action.UPDATE_TAB_LIST_SELECTED";


    public static final String UPDATE_TAB_LIST_PLAY_STATUS = "com.melnetor.action.UPDATE_TAB_LIST_PLAY_STATUS";
    private Animation mHideAnim;

    /**
     * Loaded once and cached, so later calls reuse the same Animation; the first call needs an
     * attached activity.
     */
    public Animation getHideAnim() {
        if (mHideAnim == null) {
            mHideAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_hide);
            mHideAnim.setInterpolator(new AccelerateInterpolator());
        }
        return mHideAnim;
    }

    private Animation mShowAnim;

    public Animation getShowAnim() {
        if (mShowAnim == null) {
            mShowAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_show);
            mShowAnim.setInterpolator(new DecelerateInterpolator(2.0f));
        }
        return mShowAnim;
    }

    /**
     * Visibility is set before the animation starts, so the scroll handlers can use mBackTop's
     * visibility as the shown or hidden flag right away.
     */
    public void hideBackTop() {
        mBackTop.setVisibility(View.GONE);
        mBackTop.startAnimation(getHideAnim());
    }

    public void showBackTop() {
        mBackTop.setVisibility(View.VISIBLE);
        mBackTop.startAnimation(getShowAnim());

    }


    private static final String TAG = "melnetor playpagelistfragment: ";

    private ImageView mBackTop;
    private Handler mHandler;

    /**
     * Bound to the main looper, so delayed back-to-top hides always run on the UI thread.
     */
    public PlayListFragment() {
        mHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the container's layout params are not applied to the root
        // view.
        View view = inflater.inflate(R.layout.tab_playlist, null);
        mEditView = view.findViewById(R.id.edit_layout);
        lvPlayList = (ListView) view.findViewById(R.id.lv_Play_List);
        mEditCancle = (Button) view.findViewById(R.id.edit_cancle);
        mEditRemove = (Button) view.findViewById(R.id.edit_remove);
        mEditDivider = view.findViewById(R.id.edit_divider);
        mTopSpacing = view.findViewById(R.id.top_spacing);
        mEditCancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideEdit();
            }
        });

        mBackTop = (ImageView) view.findViewById(R.id.iv_back_top);
        mBackTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Jumps straight to row 0 with no smooth scroll, then hides the button 200 ms
                // later, and only if it is still visible by then.
                lvPlayList.setSelectionFromTop(0, 0);

                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (mBackTop.getVisibility() == View.VISIBLE) {
                                    hideBackTop();
                                }

                            }
                        });
                    }
                }, 200);
            }
        });
        // removeSongs only opens the confirm dialog; the removal itself runs later from onClick.
        // hideEdit ends edit mode at once but leaves mEditList intact, because only showEdit
        // replaces it.
        mEditRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                removeSongs();
                hideEdit();
            }
        });
        mAdapter = new PlayListAdapter(getActivity());
        lvPlayList.setAdapter(mAdapter);
        lvPlayList.setOnItemClickListener(new OnListItemClickListener());

        // Returning true consumes the long press, so the item click listener does not also fire. A
        // long press while already editing does nothing.
        lvPlayList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                if (!isEdit) {
                    showEdit(position);
                    mAdapter.startEdit(position);
                }

                return true;
            }
        });
        // The button appears only when scrolling down through a long list. It hides at once on an
        // upward scroll, and 150 ms after the first row becomes visible.
        lvPlayList.setOnScrollListener(new AbsListViewScrollDetector() {
            @Override
            public void onFirstVisible() {
                if (mBackTop.getVisibility() == View.VISIBLE) {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (mBackTop.getVisibility() == View.VISIBLE) {
                                        hideBackTop();
                                    }

                                }
                            });
                        }
                    }, 150);
                }
            }

            @Override
            public void onScrollUp() {
                if (mBackTop.getVisibility() == View.VISIBLE) {
                    hideBackTop();
                }
            }

            @Override
            public void onScrollDown() {
                // Example: with 31 songs, a downward scroll shows the button; with 30 or fewer, it
                // stays hidden.
                if (mBackTop.getVisibility() == View.GONE && mAdapter.getCount() > 30) {
                    showBackTop();
                }
            }
        });


        // Fills the list from PlayingData as soon as the adapter exists. The callback stays
        // registered until onDestroy removes it, so doReCreate can run on theme changes.
        refresh();
        CustomApplication.addChangeModeCallback(this);
        return view;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // The checkbox is read before the dialog is dismissed. When checked, EditTask also
            // deletes the files; when unchecked, it only drops the songs from the playlist. With
            // the thread-pool executor, the task runs alongside other AsyncTasks instead of
            // queuing behind them.
            case R.id.dialog_confim:
                if (mConfirmDialog != null) {
                    boolean isChecked = mConfirmDialog.getChecked();
                    mConfirmDialog.dismiss();
                    new EditTask(isChecked).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                break;
            case R.id.dialog_cancle:
                mConfirmDialog.dismiss();
                // Cancelling the dialog resumes playback when nothing is playing.
                if (!PlayingData.getInstance().getPlaying()) {
                    Intent intent = new Intent("com.melnetor.music.PLAYER_SERVICE");
                    intent.putExtra("control", PlayingData.RESUME);
                    getActivity().startService(intent);
                }
                break;
        }

    }

    /**
     * Opens the confirm dialog with the selection count; a null or empty selection does nothing.
     * This fragment is the dialog's click listener, so both of its buttons land in onClick.
     */
    public void removeSongs() {
        if (mEditList != null) {
            final int size = mEditList.size();
            if (size > 0) {
                mConfirmDialog = new ConfimDialog(getActivity());
                mConfirmDialog.setOnClickListener(this);
                mConfirmDialog.show(size);
            }
        }
    }

    private LoadingDialog mDialog;

    /**
     * Created once and reused. Touching outside it does not close it, so it stays up until dismiss
     * is called when EditTask finishes.
     */
    public void showLoading() {
        if (mDialog == null) {
            mDialog = new LoadingDialog(getActivity());
            mDialog.setCanceledOnTouchOutside(false);
        }
        mDialog.show();
    }

    /**
     * Does nothing if the dialog was never created or is already hidden; onDestroy also calls it.
     */
    public void dismiss() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    /**
     * Starts a new selection holding only the long-pressed song. That song is looked up at the
     * same index in PlayingData.playList, the list refresh hands to the adapter.
     */
    public void showEdit(int position) {
        mTopSpacing.setVisibility(View.GONE);
        mEditList = new ArrayList<BaseSong>();
        mEditList.add(PlayingData.getInstance().playList.get(position));
        // Slides the edit bar down from one full bar height above its place to its resting
        // position over 250 ms. The divider is hidden while the bar moves and shown at the end.
        TranslateAnimation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                0.0f, Animation.RELATIVE_TO_SELF, -1.0f,
                Animation.RELATIVE_TO_SELF, 0.0f);
        animation.setDuration(250);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mEditDivider.setVisibility(View.INVISIBLE);

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mEditDivider.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        animation.setInterpolator(new AccelerateInterpolator());
        mEditView.startAnimation(animation);
        // Made visible right after the animation starts, so the bar is drawn during the slide.
        mEditView.setVisibility(View.VISIBLE);

        isEdit = true;
    }

    public void hideEdit() {
        // Does nothing outside edit mode, so both the cancel and remove buttons can call it.
        // endEdit clears the adapter's per-row marks, while mEditList is kept for a pending
        // EditTask.
        if (isEdit) {
            TranslateAnimation animation = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                    0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, -1.0f);
            mEditView.startAnimation(animation);
            mEditView.setVisibility(View.GONE);
            mTopSpacing.setVisibility(View.VISIBLE);
            isEdit = false;
            mAdapter.endEdit();
        }

    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // doReCreate needs the views built in onCreateView, which runs before this method. The
        // receiver is registered on the activity and stays there until onDestroy unregisters it.
        doReCreate();

        playListReceiver = new PlayListReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(UPDATE_TAB_LIST_SELECTED);
        filter.addAction(UPDATE_TAB_LIST_PLAY_STATUS);
        filter.addAction(UPDATE_INTERFACE);
        getActivity().registerReceiver(playListReceiver, filter);
    }

    /**
     * Does nothing until onCreateView has built the adapter. Each call re-reads the show-file-name
     * setting, scrolls to the play position and marks it selected, then gives the shared playlist
     * to the adapter.
     */
    public void refresh() {
        if (mAdapter != null) {
            mAdapter.showFilename = SettingModel.isChecked(SettingModel.SettingType.show_file_name);
            int position = PlayingData.getInstance().getPlayPosition();
            lvPlayList.setSelection(position);
            mAdapter.selectedPosition = position;
            mAdapter.updateListView(PlayingData.getInstance().playList);
        }
    }


    public PlayListReceiver playListReceiver;

    private class OnListItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            // In edit mode a tap toggles the row. getEdit reports the current mark, so the first
            // tap adds the song and the second removes it, and adapter.edit flips the mark to
            // match.
            if (isEdit) {
                if (!mAdapter.getEdit(position)) {
                    mEditList.add(mAdapter.getItem(position));
                } else {
                    mEditList.remove(mAdapter.getItem(position));
                }
                mAdapter.edit(position);
            } else {
                // Every branch sends the same service action; only the extras differ.
                Intent intent = new Intent("com.melnetor.music.PLAYER_SERVICE");
                // A tap on the current row pauses while playing and resumes otherwise. Any other
                // row sends its position instead.
                if (position == PlayingData.getInstance().getPlayPosition()) {
                    if (PlayingData.getInstance().getPlaying()) {
                        intent.putExtra("control", PlayingData.PAUSE);
                        getActivity().startService(intent);
                    } else {
                        intent.putExtra("control", PlayingData.RESUME);
                        getActivity().startService(intent);
                    }
                } else {
                    intent.putExtra("position", position);
                    getActivity().startService(intent);

                }
            }
        }
    }

    /**
     * Each of the three actions is checked on its own. Work that touches views is posted to the
     * activity's UI thread.
     */
    public class PlayListReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();

            if (action.equals(UPDATE_TAB_LIST_SELECTED)) {
                updateListSelected();
            }
            if (action.equals(UPDATE_TAB_LIST_PLAY_STATUS)) {
                getActivity().runOnUiThread(new Runnable()
                {
                    public void run() {
                        // A missing userPlayStatus extra counts as 1, which shows the pause icon
                        // and starts the wave.
                        int userPlayStatus = intent.getIntExtra("userPlayStatus", 1);
                        int position = PlayingData.getInstance().getPlayPosition();
                        // -1 means there is no play position, so nothing is updated.
                        if (position != -1) {
                            int firstPosition = lvPlayList.getFirstVisiblePosition();
                            int lastPosition = lvPlayList.getLastVisiblePosition();
                            // Example: with rows 10 to 20 on screen and a play position of 14,
                            // child index 4 is the row to update.
                            if (position >= firstPosition && position <= lastPosition) {
                                // The playing item is on screen: update its row directly
                                View view = lvPlayList.getChildAt(position - firstPosition);
                                CircleImageView ivListItemMask = (CircleImageView) view.findViewById(R.id.iv_Play_Page_Item_Mask);
                                PlaypageVisualizerView vvListItemWave = (PlaypageVisualizerView) view.findViewById(R.id.Play_Page_Item_Wave);
                                if (userPlayStatus == 1) {
                                    ivListItemMask.setImageResource(ThemeRes.Playpage_List_Pause_Res[CustomApplication.userTheme]);
                                    vvListItemWave.startUpdateElapseProgress();
                                } else {
                                    ivListItemMask.setImageResource(ThemeRes.Playpage_List_Play_Res[CustomApplication.userTheme]);
                                    vvListItemWave.stopUpdateElapseProgress();
                                }
                            } else {
                                // Off screen, only the selection is stored; the adapter shows it
                                // when it next binds that row.
                                mAdapter.selectedPosition = position;
                                mAdapter.notifyDataSetChanged();
                            }

                        }
                    }
                });
            }

            // Read for every action, but only UPDATE_INTERFACE uses it: a true value skips the
            // refresh.
            boolean playlist = intent.getBooleanExtra("playlist", false);
            if (action.equals(UPDATE_INTERFACE) && !playlist) {
                getActivity().runOnUiThread(new Runnable() {


                    @Override
                    public void run() {
                        refresh();
                    }
                });
            }
        }
    }


    /**
     * Marks the play position as selected and, if that row lies outside the visible window,
     * scrolls it into view. This runs on the UI thread, so receivers can call it.
     */
    public void updateListSelected() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int position = PlayingData.getInstance().getPlayPosition();
                if (position != -1) {
                    mAdapter.selectedPosition = position;
                    mAdapter.notifyDataSetChanged();

                    // The last two visible rows count as off screen, so the playing row is not
                    // left at the bottom edge. Example: rows 0 to 9 visible give lastPosition 7,
                    // so position 8 scrolls. With three or fewer rows visible, the last index is
                    // used as it is.
                    final int tmpLastPosition = PlayListFragment.this.lvPlayList.getLastVisiblePosition();
                    final int lastPosition = tmpLastPosition <= 2 ? tmpLastPosition : tmpLastPosition - 2;


                    final int firstPosition = PlayListFragment.this.lvPlayList.getFirstVisiblePosition();

                    if ((position > lastPosition)) {
                        // Posted to the list, so the scroll runs in a later UI-thread pass, after
                        // the current work and the relayout requested by notifyDataSetChanged.
                        PlayListFragment.this.lvPlayList.post(new Runnable() {
                            public void run() {
                                // Jump close to the target first so the smooth scroll stays short
                                if ((position - lastPosition) > 6) {
                                    // Example: lastPosition 7 and position 20 differ by 13, so the
                                    // list jumps to row 14 first. It then smooth-scrolls the
                                    // remaining rows, leaving the target 6 pixels below the top.
                                    PlayListFragment.this.lvPlayList.setSelection(position - 6);
                                }

                                PlayListFragment.this.lvPlayList.smoothScrollToPositionFromTop(position, 6);


                            }


                        });
                    } else if ((position < firstPosition)) {
                        // The mirror case for a target above the screen. Example: firstPosition 30
                        // and position 5 jump to row 11, then scroll up to row 5.
                        PlayListFragment.this.lvPlayList.post(new Runnable() {
                            public void run() {
                                if ((firstPosition - position) > 6) {
                                    PlayListFragment.this.lvPlayList.setSelection(position + 6);
                                }

                                PlayListFragment.this.lvPlayList.smoothScrollToPositionFromTop(position, 6);


                            }


                        });
                    }
                }


            }
        });


    }

    @Override
    public void onResume() {
        super.onResume();
        // Marks the page start for analytics; onPause records the matching page end.
        MobclickAgent.onPageStart("PlayListFragment");

    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("PlayListFragment");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Undoes the registrations made in onCreateView and onActivityCreated, and closes a
        // loading dialog that is still showing.
        super.onDestroy();
        dismiss();
        CustomApplication.removeChangeModeCallback(this);

        getActivity().unregisterReceiver(playListReceiver);
    }


    @Override
    public void doReCreate() {

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mEditDivider.setBackgroundColor(Color.parseColor(ThemeRes.Playpage_List_Divider_Res[CustomApplication.userTheme]));
                mEditRemove.setBackgroundResource(ThemeRes.Edit_Remove[CustomApplication.userTheme]);
                mEditCancle.setBackgroundResource(ThemeRes.Edit_Cancle[CustomApplication.userTheme]);
                mEditRemove.setTextColor(getResources().getColor(ThemeRes.button_text_color[CustomApplication.userTheme]));
                mEditCancle.setTextColor(getResources().getColor(ThemeRes.button_text_color[CustomApplication.userTheme]));
                lvPlayList.setSelector(ThemeRes.ListView_ListSelector_Res[CustomApplication.userTheme]);
                mAdapter.notifyDataSetChanged();
            }
        });

    }


    /**
     * playSong and position carry the song playing before removal and its adjusted index from
     * doInBackground to onPostExecute.
     */
    public class EditTask extends AsyncTask<Void, Void, ArrayList<BaseSong>> {
        boolean isDelete;
        BaseSong playSong;
        int position;

        public EditTask(boolean isDelete) {
            this.isDelete = isDelete;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoading();
        }

        @Override
        protected ArrayList<BaseSong> doInBackground(Void... lists) {
            // Works on a copy, so the shared playList stays unchanged until onPostExecute replaces
            // it on the UI thread.
            ArrayList<BaseSong> currentlist = new ArrayList<BaseSong>();
            currentlist.addAll(PlayingData.getInstance().playList);
            PlayingData instance = PlayingData.getInstance();
            // The song at the play position is kept so it can be found again after removal; with
            // no position (-1, an empty list) there is none.
            int current_position = instance.getPlayPosition();
            playSong = current_position == -1 ? null : currentlist.get(current_position);
            position = current_position;
            // Remove the selected songs, shifting the play position for each removal before it
            for (int i = 0, count = mEditList.size(); i < count; i++) {
                BaseSong song = mEditList.get(i);
                if (currentlist.contains(song)) {
                    int index = currentlist.indexOf(song);
                    // Indexes are looked up again after each removal. Example: playing index 5,
                    // removing songs at 2 and 7. Removing 2 moves position to 4; the old song 7 is
                    // now at 6, so position stays 4. Removing the playing song itself leaves
                    // position unchanged, so it then points at the song that followed.
                    if (index < position) {
                        position--;
                    }
                    currentlist.remove(song);
                }
            }
            // When delete is chosen and the playing song is among those removed, playback is
            // paused if running, then the thread sleeps one second before the files are touched.
            if (isDelete) {
                if (mEditList.contains(playSong)) {
                    if (PlayingData.getInstance().getPlaying()) {
                        Intent intent = new Intent("com.melnetor.music.PLAYER_SERVICE");
                        intent.putExtra("control", PlayingData.PAUSE);
                        getActivity().startService(intent);
                    }
                    SystemClock.sleep(1000);
                }
                for (int i = 0, count = mEditList.size(); i < count; i++) {
                    BaseSong song = mEditList.get(i);
                    File file = null;
                    // Local songs use their stored path. Online songs map to
                    // Music/<artist>-<song>.mp3 on external storage.
                    if (song instanceof Mp3Info) {
                        file = new File(((Mp3Info) song).path);
                    } else if (song instanceof OnlineSong) {
                        file = new File(Environment.getExternalStorageDirectory()
                                + "/Music/"
                                + ((OnlineSong) song).getArtistName() + "-"
                                + ((OnlineSong) song).getSongName() + ".mp3");
                    }
                    if (file.exists()) {
                        // The path is taken before deletion and passed to the media scanner
                        // afterwards, so the media store rescans that path.
                        String path = Uri.fromFile(file).getEncodedPath();
                        file.delete();
                        MediaScannerConnection.scanFile(getActivity(),
                                new String[]{path}, null, null);
                    }
                }
                // Runs once, after every selected file has been handled.
                PlayingData.getInstance().refreshLocalList();
            }


            return currentlist;
        }

        @Override
        protected void onPostExecute(ArrayList<BaseSong> baseSongs) {
            // If the playing song survived, the shared list is refilled in place with the song's
            // new index, so playback carries on. Otherwise a non-empty list restarts the player
            // service at the adjusted position, and an empty list only pauses playback.
            if (playSong != null && baseSongs.contains(playSong)) {
                int index = baseSongs.indexOf(playSong);
                PlayingData.getInstance().playList.clear();
                PlayingData.getInstance().setPlayPosition(index);
                PlayingData.getInstance().playList.addAll(baseSongs);
            } else {
                if (baseSongs.size() > 0) {
                    Intent serverIntent = new Intent(getActivity(),
                            PlayerService.class);
                    Bundle serverBundle = new Bundle();
                    serverBundle.putInt("position", position);
                    serverBundle.putInt("method", PlayerService.STARTUP_BY_APPLICATION);
                    serverBundle.putSerializable("songlist", baseSongs);
                    serverBundle.putBoolean("showPlayPage", false);
                    serverIntent.putExtra("startup", serverBundle);
                    getActivity().startService(serverIntent);
                } else {
                    if (PlayingData.getInstance().getPlaying()) {
                        Intent intent = new Intent("com.melnetor.music.PLAYER_SERVICE");
                        intent.putExtra("control", PlayingData.PAUSE);
                        getActivity().startService(intent);
                    }
                }
            }

            // Closes the loading dialog shown in onPreExecute and gives the new list to the
            // adapter.
            dismiss();
            mAdapter.updateListView(baseSongs);
        }

    }


}
