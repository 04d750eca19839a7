/*
 * Keeps a floating lyric bar above other apps while music plays and this app is not in front. The
 * single shared instance is set up by init with a window manager and context. init registers
 * broadcast receivers for track changes, playback progress, play status and fullscreen changes,
 * and on some device models a hardware status listener; these lead to checkAndShow or
 * hideDesktopLrc. showDesktopLrc removes any existing bar, inflates and attaches a new one, loads
 * lyrics from a local file or starts a background lookup, and applies colors through doReCreate.
 * onDestroy undoes init.
 */
package com.melnetor.music.singleton;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.McuManager;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.melnetor.music.R;
import com.melnetor.music.activity.CustomApplication;
import com.melnetor.music.custom.ChangeModeCallback;
import com.melnetor.music.custom.DesktopLayout;
import com.melnetor.music.custom.PlayPageLyricView;
import com.melnetor.music.custom.TextViewSimple;
import com.melnetor.music.utils.FileUtil;
import com.melnetor.music.utils.HttpUtils;
import com.melnetor.music.utils.LogUtils;
import com.melnetor.music.utils.LrcInfo;
import com.melnetor.music.utils.LyricModel;
import com.melnetor.music.utils.Mp3Info;
import com.melnetor.music.utils.SettingModel;
import com.melnetor.music.utils.ThemeRes;
import com.xiami.sdk.entities.BaseSong;
import com.xiami.sdk.entities.OnlineSong;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DesktopLyricController implements ChangeModeCallback {

    /**
     * Created eagerly, and the constructor is private, so getInstance always returns this one
     * object.
     */
    static DesktopLyricController instance = new DesktopLyricController();
    /**
     * In doReCreate, mode 1 picks the night background with the close button visible; any other
     * value picks the default background with the button invisible.
     */
    public int mode;

    TextViewSimple tvDesktopLrc;
    ImageView ivDesktopClose;

    DesktopLayout mLayout;


    /**
     * Holds the most recent lyric lookup so readLyric can cancel it before starting another.
     */
    public AsyncTask<Void, Void, String> mExecute;
    public int x = 0;
    /**
     * x and y are copied into the window position each time showDesktopLrc runs. init sets y to
     * the display height.
     */
    public int y = 0;
    Handler mHandler;
    Runnable runSearchLrcPrompt = new Runnable() {

        @Override
        public void run() {
            if (tvDesktopLrc != null) {
                tvDesktopLrc.read(null, PlayPageLyricView.PROMPT_SUCCESS);
            }
        }
    };
    WindowManager manager;
    Context mContext;
    LyricReceiver mReceiver;
    FullScreenReceiver mFullReceiver;
    McuManager mMcuManager;
    private WindowManager.LayoutParams params;
    /**
     * Posted only through checkDelay, which removes any pending copy first.
     */
    Runnable runChecker = (new Runnable() {

        @Override
        public void run() {
            checkAndShow();
        }
    });



    static public boolean mFullScreen = false;
    /**
     * Handles message 9, which FullScreenReceiver posts 500 ms after a fullscreen change;
     * onDestroy removes any still pending.
     */
    Handler mPostFull = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 9) {
                checkAndShow();
            }
        }
    };


    static final String TAG = "DesktopLyricController";

    private DesktopLyricController() {

    }

    public static DesktopLyricController getInstance() {
        return instance;
    }

    public void init(WindowManager wm, Context context) {

        // Registering here lets mode and theme changes reach doReCreate; onDestroy removes the
        // registration.
        CustomApplication.addChangeModeCallback(this);
        mHandler = new Handler();
        mSearchLrcPromptHandler = new Handler();
        manager = wm;
        y = manager.getDefaultDisplay().getHeight();


        this.mContext = context;
	/*mReceiver for UPDATE_MUSIC_INFO,UPDATE_PROGRESS, display or hide desktop lrc*/
        if (mReceiver == null) {
            // Each null check means a repeated init registers each receiver only once.
            mReceiver = new LyricReceiver();

            IntentFilter f = new IntentFilter();
            f.addAction("com.melnetor.action.UPDATE_MUSIC_INFO");
            f.addAction("com.melnetor.action.UPDATE_PROGRESS");
            f.addAction("com.melnetor.action.UPDATE_USER_PLAY_STATUS");
            mContext.registerReceiver(mReceiver, f);
        }
	    /* receive fullscreen change */
        if (mFullReceiver == null) {
            mFullReceiver = new FullScreenReceiver();
            IntentFilter f = new IntentFilter();
            f.addAction("com.android.STATUS_FULLSCREEN_SHOW_OR_HIDE");
            mContext.registerReceiver(mFullReceiver, f);
        }
        // Only on models whose name starts with D1 or M1 is the "mcu" system service used. Its
        // listener shows the bar when index 2 reports state 0, and hides it for any other state of
        // that index.
        if ((android.os.Build.MODEL.startsWith("D1") || android.os.Build.MODEL.startsWith("M1")) && mMcuManager == null) {
            mMcuManager = (McuManager) mContext.getSystemService("mcu");
            McuManager.Status status = mMcuManager.getStatus();
            McuManager.StatusListener listener = new McuManager.StatusListener() {

                public void onStatusChanged(byte index, byte state) {
                    if (index == 2) {
                        if (state == 0) {
                            checkAndShow();
                        } else {
                            hideDesktopLrc();
                        }
                    }
                }

            };

            status.addStatusListener(listener);

        }
    }

    /**
     * Receivers are unregistered only if init registered them. The window cleanup runs only while
     * manager is set, and manager is cleared at the end, so a second call skips that cleanup.
     */
    public void onDestroy() {
        if (mContext != null && mReceiver != null) {
            mContext.unregisterReceiver(mReceiver);
            mReceiver = null;
        }
        if (mContext != null && mFullReceiver != null) {
            mContext.unregisterReceiver(mFullReceiver);
            mFullReceiver = null;
        }
        if (manager != null) {
            if (mMcuManager != null) {
                mMcuManager.destory();
            }
            hideDesktopLrc();
            mHandler.removeCallbacks(runChecker);
            mPostFull.removeMessages(9);
            manager = null;//release resources
        }
        CustomApplication.removeChangeModeCallback(this);
    }

    class FullScreenReceiver extends BroadcastReceiver {

        @TargetApi(Build.VERSION_CODES.KITKAT)
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction().equals("com.android.STATUS_FULLSCREEN_SHOW_OR_HIDE")) {
                LogUtils.d(TAG, "receiver fullscreen");
                // The check is not made inside the receiver; it runs 500 ms later through
                // mPostFull.
                mPostFull.sendEmptyMessageDelayed(9, 500);
            }
        }

    }

    /**
     * Acts only while the layout is attached to a window. The references are cleared only after
     * removeView succeeds, so if removal throws they stay and a later call tries again.
     */
    public void hideDesktopLrc() {

        if (mLayout != null && mLayout.getParent() != null) {
            if (tvDesktopLrc != null) {
                tvDesktopLrc.clear();
            }
            mLayout.isRemove = true;
            try {
                manager.removeView(mLayout);
                mLayout = null;
                tvDesktopLrc = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    Handler mSearchLrcPromptHandler;

    public void checkAndShow() {
        // 本应用不在前台、桌面歌词已开启且正在播放时才显示
        boolean top = isTop();
        // All three conditions must hold. This method never hides the bar, so a bar already
        // showing stays until hideDesktopLrc is called.
        if (!top && SettingModel.isChecked(SettingModel.SettingType.desktop_lyric) && PlayingData.getInstance().getPlaying()) {
            showDesktopLrc();
        }
    }


    private void showDesktopLrc() {

        // Removing the old bar first means at most one is attached, and every show builds a fresh
        // view from the layout.
        hideDesktopLrc();
        // params is the same object as the static DesktopLayout.params, so the settings below also
        // change that shared object.
        params = DesktopLayout.params;//获取布局参数
        params.type = WindowManager.LayoutParams.TYPE_PRIORITY_PHONE;
        // Not focusable and not touch modal, so touches outside the bar go to whatever is below
        // it.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        params.format = PixelFormat.RGBA_8888;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.LEFT | Gravity.TOP;
        params.x = x;
        params.y = y;
        mLayout = (DesktopLayout) LayoutInflater.from(mContext).inflate(R.layout.desktop, null);//获取布局
        if (SettingModel.isChecked(SettingModel.SettingType.desktop_lyric_lock)) {
            // With the lock setting on, the bar takes no touches at all, and its edit part is
            // hidden.
            params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
            mLayout.hide();
        }
        tvDesktopLrc = (TextViewSimple) mLayout.findViewById(R.id.tv_desktop_simple);
        ivDesktopClose = (ImageView) mLayout.findViewById(R.id.iv_desktop);
        ivDesktopClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                CustomApplication.showToast(mContext.getString(R.string.lyric_close));
                // Unchecking the setting makes later checkAndShow calls leave the bar hidden. The
                // service intent carries close_des so the player service learns of the close.
                SettingModel.unCheck(SettingModel.SettingType.desktop_lyric);

                hideDesktopLrc();
                Intent intent = new Intent("com.melnetor.music.PLAYER_SERVICE");
                intent.putExtra("close_des", 0);
                mContext.startService(intent);
            }
        });
        // manager is null after onDestroy, so a show after that attaches nothing.
        if (manager != null && mLayout != null) {
            manager.addView(mLayout, params);
            readLyric();
            doReCreate();
            // If the app reports focus, the bar just attached is removed again.
            if (CustomApplication.mHasFocus) {
                hideDesktopLrc();
            }
        }
    }

    /**
     * 读取歌词
     */
    private void readLyric() {
        // Only a task in the RUNNING state is cancelled; a cancelled AsyncTask skips
        // onPostExecute, so its result never reaches downloaded.
        if (mExecute != null
                && mExecute.getStatus() == AsyncTask.Status.RUNNING) {
            mExecute.cancel(true);
        }

        String title = "";
        String artist = "";
        String path = "";
        boolean isOnline = false;
        if (tvDesktopLrc != null) {
            int position = PlayingData.getInstance().getPlayPosition();
            BaseSong playSong = PlayingData.getInstance().playList.get(position);
            // If the song is neither type, title, artist and path stay empty.
            if (playSong instanceof Mp3Info) {
                title = ((Mp3Info) playSong).title;
                artist = ((Mp3Info) playSong).artist;
                path = ((Mp3Info) playSong).path;
            } else if (playSong instanceof OnlineSong) {
                isOnline = true;
                title = ((OnlineSong) playSong).getSongName();
                artist = ((OnlineSong) playSong).getArtistName();
                path = "";
            }

            // Without a usable artist, the title is split at its first hyphen: "Adele - Hello"
            // becomes artist "Adele" and title "Hello". Otherwise slashes are removed, so "A/B"
            // becomes "AB".
            if (artist.isEmpty() || artist.equals("<unknown>")) {
                int pos = title.indexOf("-");
                if (-1 != pos) {
                    artist = title.substring(0, pos).trim();
                    title = title.substring(pos + 1).trim();
                }
            } else {
                if (-1 != artist.indexOf('/')) {
                    artist = artist.replaceAll("/", "");
                }
            }

            // If no local file is found, the searching prompt is shown. A network lookup starts
            // only when checkNet passes; without it the prompt stays.
            File lyric = LyricModel.getInstance().getLocalLrcFile(title, artist, path);
            if (lyric != null) {
                ArrayList<LrcInfo> lst = LyricModel.getInstance().parseLrcFile(lyric);
                tvDesktopLrc.read(lst, PlayPageLyricView.PROMPT_SUCCESS);
            } else {
                // 未找到本地歌词
                mSearchLrcPromptHandler.removeCallbacks(runSearchLrcPrompt);
                tvDesktopLrc.read(null, PlayPageLyricView.PROMPT_SEARCHING);
                // 获取歌词
                if (CustomApplication.getInstance().checkNet()) {
                    // The task gets the adjusted artist and title, which later form the saved file
                    // name and the title match in downloaded.
                    mExecute = new GetLrcTask(artist, title, playSong, isOnline).execute();
                }
            }
        }

    }

    /**
     * 通过网络下载完歌词回调
     */
    public void downloaded(String title, String artist, File lyric, BaseSong playSong) {
        // The list stays empty unless a file arrived and the song's title contains the lookup
        // title. For example, lookup title "Hello" matches "Adele - Hello". Either way the view
        // gets the success prompt, so an empty list replaces the searching prompt.
        mSearchLrcPromptHandler.removeCallbacks(runSearchLrcPrompt);

        int position = PlayingData.getInstance().getPlayPosition();
        BaseSong song = PlayingData.getInstance().playList.get(position);
        ArrayList<LrcInfo> lst = new ArrayList<LrcInfo>();
        if (lyric != null) {
            // 歌曲名包含下载歌词时使用的歌名才显示该歌词
            String title_temp = "";
            if (playSong instanceof Mp3Info) {
                title_temp = ((Mp3Info) playSong).title;
            } else if (playSong instanceof OnlineSong) {
                title_temp = ((OnlineSong) playSong).getSongName();
            }

            if (title_temp.contains(title)) {
                lst = LyricModel.getInstance().parseLrcFile(lyric);
            }
        }
        if (tvDesktopLrc != null) {
            tvDesktopLrc.read(lst, PlayPageLyricView.PROMPT_SUCCESS);
        }
    }

    /**
     * 延迟500毫秒检查并显示桌面歌词
     */
    public void checkDelay() {
        // Removing before posting collapses rapid calls into one check, 500 ms after the last
        // call.
        if (runChecker != null && mHandler != null) {
            mHandler.removeCallbacks(runChecker);
            mHandler.postDelayed(runChecker, 500);
        }
    }


    /**
     * Compares the package of the top activity in the most recent task with this app's own
     * package.
     */
    private boolean isTop() {
        ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
        String packageName = cn.getPackageName();
        return mContext.getPackageName().equals(packageName);
    }

    /**
     * 根据模式和主题切换桌面歌词的背景与文字颜色
     */
    @Override
    public void doReCreate() {
        // Background and close button change immediately. The text color change is posted to
        // mHandler and checks the views again, since hideDesktopLrc may clear them in between. The
        // day theme uses the DAY_THEME color entry; every other theme uses the NIGHT_THEME entry.
        try {
            if (mLayout != null && ivDesktopClose != null && tvDesktopLrc != null) {
                if (mode == 1) {
                    tvDesktopLrc.setBg(TextViewSimple.color_night_bg);
                    mLayout.findViewById(R.id.ll_ds_hide).setBackgroundColor(TextViewSimple.color_night_bg);
                    ivDesktopClose.setVisibility(View.VISIBLE);
                } else {
                    tvDesktopLrc.setBg(TextViewSimple.color_df);
                    mLayout.findViewById(R.id.ll_ds_hide).setBackgroundColor(TextViewSimple.color_df);
                    ivDesktopClose.setVisibility(View.INVISIBLE);
                }

            }
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    if (mLayout != null && ivDesktopClose != null && tvDesktopLrc != null) {
                        if (CustomApplication.DAY_THEME == CustomApplication.userTheme) {
                            tvDesktopLrc.resetPaintColor(ThemeRes.Desktop_Lrc_Lower_TextColor_Res[CustomApplication.DAY_THEME]);
                        } else {
                            tvDesktopLrc.resetPaintColor(ThemeRes.Desktop_Lrc_Lower_TextColor_Res[CustomApplication.NIGHT_THEME]);
                        }
                    }

                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.d(TAG, "桌面歌词黑白切换失败！");
        }
    }

    /**
     * 隐藏桌面歌词编辑菜单
     */
    public void hideEdit() {
        if (mLayout != null) {
            mLayout.hide();
        }
    }


    /**
     * 在线查找并下载歌词
     *
     */
    class GetLrcTask extends AsyncTask<Void, Void, String> {

        /**
         * artist and title are kept for the saved file name and for the title match in downloaded.
         */
        private String artist, title;
        private BaseSong playSong;
        boolean isOnline = false;

        public GetLrcTask(String artist, String title, BaseSong playSong, boolean isOnline) {
            this.artist = artist;
            this.isOnline = isOnline;
            this.title = title;
            this.playSong = playSong;
        }

        @Override
        protected String doInBackground(Void... args) {
            // An online song supplies its id directly. A local song is searched by title and
            // artist, and the first result gives both the lyric URL and the id. If the URL is
            // still empty but the id is positive, a second lookup by id tries to fetch it. If
            // nothing is found, an empty string is returned.
            long songId = -1;
            String lyricUrl = "";
            if (isOnline) {
                lyricUrl = "";
                songId = ((OnlineSong) playSong).getSongId();
            } else {
                LogUtils.d("Lyric", "歌曲名：" + title + ",歌手名:" + artist);
                List<OnlineSong> list = CustomApplication.getSdk().findSongByNameSync(title, artist, null);
                LogUtils.d("Lyric", "list：" + list);
                if (list != null && list.size() > 0) {
                    OnlineSong song = list.get(0);
                    lyricUrl = song.getLyricFile();
                    songId = song.getSongId();
                    LogUtils.d("Lyric", "url：" + lyricUrl);
                }
            }

            //获取并下载歌词
            String str_lrc = "";
            if (TextUtils.isEmpty(lyricUrl) && songId > 0) {
                OnlineSong song = CustomApplication.getSdk().findSongByIdSync(songId, OnlineSong.Quality.L);
                if (song != null) {
                    lyricUrl = song.getLyricFile();
                }
            }
            if (!TextUtils.isEmpty(lyricUrl)) {
                str_lrc = HttpUtils.getLyric(lyricUrl);
            }
            return str_lrc;
        }

        @Override
        protected void onPostExecute(String str_lrc) {
            if (!TextUtils.isEmpty(str_lrc)) {

                // 将下载的歌词保存
                File sdFile = Environment.getExternalStorageDirectory();
                // Saved as MusicLrc/<artist>-<title>.lrc under external storage; for example
                // artist "Adele" and title "Hello" give MusicLrc/Adele-Hello.lrc.
                File lyric = new File(sdFile, "MusicLrc/" + artist
                        + "-" + title + ".lrc");
                // As in LyricModel, a name that resolves outside MusicLrc is not written and
                // counts as no lyric.
                if (!LyricModel.isInsideDir(new File(sdFile, "MusicLrc"), lyric)) {
                    downloaded(null, null, null, playSong);
                    return;
                }
                FileUtil.save(lyric, str_lrc);
                // The lookup title is passed so downloaded can check that the lyric still fits the
                // song.
                downloaded(title, artist, lyric, playSong);
            } else {
                // 从本地获取及联网获取均没有歌词
                downloaded(null, null, null, playSong);
            }
        }
    }

    /**
     * 接收消息的广播者
     *
     */
    public class LyricReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Each action is checked on its own. The progress action's "elapse" extra, default 0,
            // moves the view to that position.
            if (action.equals("com.melnetor.action.UPDATE_MUSIC_INFO")) {
                checkAndShow();
            }
            if (action.equals("com.melnetor.action.UPDATE_PROGRESS")) {
                int elapse = intent.getIntExtra("elapse", 0);
                if (tvDesktopLrc != null) {
                    tvDesktopLrc.resetElapse(elapse);
                }
            }

            if (action.equals("com.melnetor.action.UPDATE_USER_PLAY_STATUS")) {
                // Status 1 shows the bar. Any other value hides it, including a missing extra,
                // which gives the default 2.
                int userPlayingStatus = intent.getIntExtra("userPlayStatus", 2);
                if (userPlayingStatus == 1) {
                    checkAndShow();
                } else {
                    hideDesktopLrc();
                }
            }
        }

    }
}
