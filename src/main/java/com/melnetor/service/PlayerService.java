/*
 * Runs music playback in the background, choosing per song between the platform MediaPlayer and
 * the SDK MusicPlayer held in mXiaMiPlayer. Playing state is shared through the PlayingData
 * singleton. Commands arrive three ways: as intent extras in onStartCommand, as broadcasts to
 * PlayServiceReceiver, and as AIDL calls on AidlBinder; all of them lead into play, pause, resume,
 * previous and next. Track changes are posted to mPlayHandler with a 200 ms delay, and pause and
 * resume fade the volume on that handler, while audio focus changes are handled on
 * mMediaplayerHandler. During playback two timers broadcast progress every 300 ms and save it
 * every 6 s, and the list, mode and position are written to the "PlayInfo" preferences on each
 * prepare and read back when a command finds no list in memory. Status changes go to registered
 * IStatusListener clients, to the notification helper and to a card broadcast.
 */
package com.melnetor.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;

import com.melnetor.music.MainActivity;
import com.melnetor.music.NotifyHelper;
import com.melnetor.music.R;
import com.melnetor.music.RemoteNotifyHelper;
import com.melnetor.music.activity.CustomApplication;
import com.melnetor.music.activity.MediaButtonIntentReceiver;
import com.melnetor.music.custom.ChangeModeCallback;
import com.melnetor.music.player.JidouMediaPlayer;
import com.melnetor.music.service.IMusicAidl;
import com.melnetor.music.service.IStatusListener;
import com.melnetor.music.singleton.DesktopLyricController;
import com.melnetor.music.singleton.PlayingData;
import com.melnetor.music.utils.ConstantUtil;
import com.melnetor.music.utils.LogUtils;
import com.melnetor.music.utils.Mp3Info;
import com.melnetor.music.utils.Mp3Utils;
import com.melnetor.music.utils.PinYinUtil;
import com.melnetor.music.utils.UsbModel;
import com.melnetor.xiami.XiamiAutoDownloadListener;
import com.xiami.player.e;
import com.xiami.sdk.MusicPlayer;
import com.xiami.sdk.XiamiSDK;
import com.xiami.sdk.entities.BaseSong;
import com.xiami.sdk.entities.LocalSong;
import com.xiami.sdk.entities.OnlineSong;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements ChangeModeCallback so that, once registered in onCreate, the application can call
 * doReCreate to rebuild the notification views; the registration is removed in onDestroy.
 */
public class PlayerService extends Service implements ChangeModeCallback {

    /**
     * Sent with "duration" and "position" extras when an engine finishes preparing, and without
     * extras when an online song starts streaming; this service also listens for it and answers
     * with doReCreate.
     */
    public static final String UPDATE_MUSIC_INFO = "com.melnetor.action.UPDATE_MUSIC_INFO";
    /**
     * Broadcast every 300 ms while playing, with "elapse" and "duration" in milliseconds, plus
     * "buffer" when the SDK engine is current.
     */
    public static final String UPDATE_PROGRESS = "com.melnetor.action.UPDATE_PROGRESS";
    public static final String UPDATE_NOTIFICATION = "com.melnetor.music.UPDATE_NOTIFICATION";
    public static final String UPDATE_INTERFACE = "com.melnetor.music.UPDATE_INTERFACE";
    /**
     * Broadcast after each periodic progress save made by the 6-second timer.
     */
    public static final String UPDATE_PLAY_RECORD = "com.melnetor.music.UPDATE_PLAY_RECORD";
    /**
     * Carries "userPlayStatus" 1 after resume and 2 after pause; the service's own receiver
     * forwards it to the notification helper.
     */
    public static final String UPDATE_USER_PLAY_STATUS = "com.melnetor.action.UPDATE_USER_PLAY_STATUS";
    public static final String APPLICATION_RESUME="com.melnetor.action.MUSIC_RESUME";

    /**
     * Values of the "method" key in the "startup" bundle; onStartCommand acts only on APPLICATION
     * and PLAYPAGE, and MAINACTIVITY is the default when the key is missing.
     */
    public static final int STARTUP_BY_MAINACTIVITY=0;
    public static final int STARTUP_BY_APPLICATION=1;
    public static final int STARTUP_BY_PLAYPAGE=2;

    /**
     * Values of the "notify" extra sent by notification buttons; CLOSE is also compared with the
     * "close_des" extra to hide the desktop lyric.
     */
    private static final int CONTROL_NOTIFY_CLOSE=0;
    private static final int CONTROL_NOTIFY_PLAY=1;
    private static final int CONTROL_NOTIFY_NEXT=2;
    private static final int CONTROL_NOTIFY_PREVIOUS=3;
    private static final int CONTROL_NOTIFY_LRC=4;


    /**
     * Values of the "external_control" extra: 0 to 3 drive playback, while 4 to 6 only set
     * PlayingData.playMode to list cycle, single cycle or shuffle.
     */
    public static final int CONTROL_PLAYMODE_PAUSE=0;
    public static final int CONTROL_PLAYMODE_PLAY=1;
    public static final int CONTROL_PLAYMODE_PREVIOUS=2;
    public static final int CONTROL_PLAYMODE_NEXT=3;
    public static final int CONTROL_PLAYMODE_NORMAL=4;
    public static final int CONTROL_PLAYMODE_SINGLE=5;
    public static final int CONTROL_PLAYMODE_SHUFFLE=6;

    /**
     * Identifies the engine that last prepared a song; resume, previous, both timers and onDestroy
     * read it to decide which player to query.
     */
    private static final int DEFAULT_PLAYER =0;
    private static final int XIAMI_PLAYER =1;

    /**
     * Static and never assigned before the first prepare, so it starts as DEFAULT_PLAYER until the
     * SDK engine's onPrepared switches it.
     */
    private static int currentPlayer;
    private static final String TAG = PlayerService.class.getName();
    /**
     * Set to 1 when play or resume starts and on a duckable focus loss, and set to 0 on a
     * transient or permanent focus loss.
     */
    public static int CURRENT_FOCUS = 1;
    private Context mContext;
    /**
     * Messages related to events internal to the media server.
     */
    private static final int TRACK_ENDED = 1;
    private static final int RELEASE_WAKELOCK = 2;
    private static final int SERVER_DIED = 3;
    /**
     * FOCUSCHANGE, FADEDOWN and FADEUP are the message codes handled by mMediaplayerHandler.
     */
    private static final int FOCUSCHANGE = 4;
    private static final int FADEDOWN = 5;
    private static final int FADEUP = 6;
    /**
     * PLAYMSG, PAUSE and RESUME are the message codes of mPlayHandler, a separate handler, so
     * PLAYMSG sharing the value 6 with FADEUP does not mix their messages.
     */
    static final int PLAYMSG=6;
    static final int PAUSE=7;
    static final int RESUME=8;
    private static final int TRACK_WENT_TO_NEXT = 7;
    /**
     * Created lazily by playWithMediaPlayer, then stopped, released and set to null at the start
     * of every play() and in onDestroy, so a non-null value means the platform engine holds the
     * current song.
     */
    private MediaPlayer mMediaPlayer;
    /**
     * Created once in onCreate and kept for the whole life of the service; it is released only in
     * onDestroy.
     */
    private MusicPlayer mXiaMiPlayer;
    private MediaButtonIntentReceiver mMediaButtonReceiver;
    /**
     * Created by startUpdateElapseProgress and cancelled and cleared by stopUpdateElapseProgress,
     * because a cancelled Timer cannot take new tasks.
     */
    Timer mUpdatePlayProgressTimer=null;
    Timer mSavePlayRecordTimer=null;
    private AudioManager mAudioManager;
    /**
     * Stays null until the first AIDL client registers, which is why both updatePlayStatus
     * variants check it before broadcasting.
     */
    private RemoteCallbackList<IStatusListener> mRemoteCallbackList;
    public NotifyHelper mNotifyHelper;
    public RemoteNotifyHelper mRemoteNotifyHelper;
    private PlayServiceReceiver mPlayServiceReceiver;
    public int NOTIFY_MODE;

    /**
     * True while the platform engine owns the current song; the SDK onPrepared callback checks it
     * and pauses the SDK engine rather than starting it.
     */
    boolean playWithMedia=false;
    private XiamiSDK mXiamiSDK ;

    /**
     * Built in onCreate around mXiaMiPlayer and installed as its auto-download completion
     * listener.
     */
    public MusicPlayer.OnAutoDownloadCompleteListener dwnCompleteListener;
    {
        // Runs as part of construction, before onCreate, so NOTIFY_MODE starts as the night theme
        // value.
        NOTIFY_MODE = CustomApplication.NIGHT_THEME;
    }

    /**
     * The order of setup matters: mXiaMiPlayer has to exist before initMethod reflects into it and
     * before initXiamiListener attaches its callbacks.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();
        // Creates the UsbModel instance with the application context before initScanThread uses it
        // on a worker thread.
        UsbModel.getInstance(mContext);
        mNotifyHelper = new NotifyHelper(this);
        mRemoteNotifyHelper = new RemoteNotifyHelper(this);
        initScanThread();
        CustomApplication.addChangeModeCallback(this);
        WindowManager wm = (WindowManager)getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        DesktopLyricController.getInstance().init(wm, this);
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mPlayServiceReceiver = new PlayServiceReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(UPDATE_NOTIFICATION);
        filter.addAction(UPDATE_MUSIC_INFO);
        filter.addAction(UPDATE_USER_PLAY_STATUS);
        // This action carries a "type" extra from 0 to 3, which PlayServiceReceiver maps to next,
        // previous, resume and pause.
        filter.addAction("com.melnetor.music.EXT_NOTIFICATION");
        filter.addAction(APPLICATION_RESUME);
        registerReceiver( mPlayServiceReceiver,filter);
        mMediaButtonReceiver = new MediaButtonIntentReceiver();
        IntentFilter media=new IntentFilter();
        // Maximum priority places this receiver first when media button broadcasts are delivered
        // in order.
        media.setPriority(Integer.MAX_VALUE);
        media.addAction(Intent.ACTION_MEDIA_BUTTON);
        media.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        registerReceiver( mMediaButtonReceiver,media);

        mXiamiSDK = CustomApplication.getSdk();
        mXiaMiPlayer=mXiamiSDK.createMusicPlayer();
        // If any reflective lookup fails the Method fields stay null, and setVolume checks
        // mMethod_SetVolume before invoking it.
        initMethod();
        SharedPreferences setting = getSharedPreferences("setting",MODE_PRIVATE);
        // "listen_and_save" defaults to true, and play() reads it again before every song, so a
        // changed setting takes effect on the next track.
        mXiaMiPlayer.setAutoDownload(setting.getBoolean("listen_and_save",true));  // default open.
        // Auto-downloaded files are written under "auto_temp" in the app's external cache
        // directory.
        mXiaMiPlayer.setAutoDownloadFilePath(getExternalCacheDir().getPath().concat(File.separator).concat("auto_temp"));
        dwnCompleteListener = new XiamiAutoDownloadListener(mXiaMiPlayer, this);
        mXiaMiPlayer.setOnAutoDownloadCompleteListener(dwnCompleteListener);

        initXiamiListener();
    }

    /**
     * Scans device media on a separate thread so that onCreate returns without waiting for the
     * scan.
     */
    private void initScanThread() {
        Thread scanThread =new Thread(new Runnable() {
            @Override
            public void run() {
                UsbModel.getInstance(getApplicationContext()).scanDeviceMediaFile();
            }
        });
        scanThread.start();
    }

    /**
     * Uses reflection to read the private field mManager of the SDK player, then that object's
     * field "a", and keeps the value in mObj. It then looks up setVolume(float,float), reset(),
     * seekTo(int) and stop() on the field's declared type and makes them accessible for invoking
     * on mObj. setVolume and onPrepared's progress restore use these handles; on a missing field
     * or method the exception is logged and the remaining handles stay null.
     */
    private void initMethod() {
        if (null != mXiaMiPlayer) {
            Class playerClass = mXiaMiPlayer.getClass();
            try {
                Field manager = playerClass.getDeclaredField("mManager");
                manager.setAccessible(true);

                e em = (e) manager.get(mXiaMiPlayer);
                Field innerField = em.getClass().getDeclaredField("a");

                innerField.setAccessible(true);
                mObj = innerField.get(em);
                final Class<?> type = innerField.getType();
                mMethod_SetVolume = type.getDeclaredMethod("setVolume", float.class, float.class);
                mMethod_SetVolume.setAccessible(true);

                mMethod_Reset = type.getDeclaredMethod("reset");
                mMethod_Reset.setAccessible(true);

                mMethod_SeekTo = type.getDeclaredMethod("seekTo", int.class);
                mMethod_SeekTo.setAccessible(true);

                mMethod_Stop = type.getDeclaredMethod("stop");
                mMethod_Stop.setAccessible(true);

            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reflected handles filled in by initMethod and always invoked on mObj; each is null when its
     * lookup did not succeed.
     */
    Method mMethod_SetVolume;
    Method mMethod_Reset;
    Method mMethod_SeekTo;
    Method mMethod_Stop;

    Object mObj;

    /**
     * Handles one intent whose extras are checked in a fixed order: close_des, external_control,
     * the startup bundle, control, position, seekbar, notify and append. Several of these can act
     * on the same intent, except that a recognised external_control returns before any of the
     * others are checked.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky service that is restarted after its process was killed gets a null intent, and
        // in that case there is no command to handle.
        if(intent==null)
        {
            LogUtils.d(TAG, "null == intent");
            return START_STICKY;
        }

        // Defaults to 1, so an intent without "close_des" never matches CONTROL_NOTIFY_CLOSE (0).
        int close_mode=intent.getIntExtra("close_des",1);

        if(close_mode==CONTROL_NOTIFY_CLOSE)
            mNotifyHelper.notifyLrc(false);
        // Any value other than -1 ends the call with START_STICKY, even one that none of the
        // branches handle. For example, external_control=3 calls next() and then returns.
        if(intent.hasExtra("external_control"))
        {
            int external_control=intent.getIntExtra("external_control",-1);
            if(-1 != external_control){
                // PLAY goes through externalResume rather than resume, so a saved list is reloaded
                // when none is held in memory.
                if(external_control ==CONTROL_PLAYMODE_PLAY)
                    externalResume();
                else if(external_control ==CONTROL_PLAYMODE_PAUSE)
                    pause();
                else if (external_control == CONTROL_PLAYMODE_PREVIOUS)
                    previous();
                else if (external_control == CONTROL_PLAYMODE_NEXT)
                    next();
                else if(external_control ==CONTROL_PLAYMODE_NORMAL)
                    PlayingData.getInstance().playMode = PlayingData.LIST_CYCLE;
                else if(external_control ==CONTROL_PLAYMODE_SINGLE)
                    PlayingData.getInstance().playMode = PlayingData.SINGLE_CYCLE;
                else if(external_control ==CONTROL_PLAYMODE_SHUFFLE)
                    PlayingData.getInstance().playMode = PlayingData.SHUFFLE;
                return START_STICKY;
            }
        }
        // APPLICATION plays the given list as the voice list on a worker thread and opens
        // MainActivity only when showPlayPage is set. PLAYPAGE plays the list under LOCAL_LIST on
        // the calling thread and always opens MainActivity.
        Bundle bundle=intent.getBundleExtra("startup");
        if(bundle!=null)
        {
            int type=bundle.getInt("method",STARTUP_BY_MAINACTIVITY);
            if(type==STARTUP_BY_APPLICATION) {
                int pos = bundle.getInt("position",0);
                // The serialized list is cast without a check; a missing "songlist" skips both
                // playback and the activity launch.
                List<BaseSong>tmp= (ArrayList<BaseSong>)bundle.getSerializable("songlist");
                if(tmp!=null) {
                    playVoiceList(tmp, pos);
                    boolean isFromPlayPage = bundle.getBoolean("showPlayPage", false);
                    if (isFromPlayPage) {
                        Intent it = new Intent(this.getApplicationContext(), MainActivity.class);
                        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        it.putExtra("refresh_deleay", true); // as in startMain: the list is played on a worker
                        startActivity(it);
                    }
                }
            }
            if(type==STARTUP_BY_PLAYPAGE) {
                int pos = bundle.getInt("position",0);
                List<BaseSong>tmp= (ArrayList<BaseSong>)bundle.getSerializable("songlist");
                // Unlike playVoiceList, directPlay runs on this thread, so play() has finished
                // before MainActivity is started.
                directPlay(pos, tmp, PlayingData.LOCAL_LIST);
                Intent it = new Intent(this.getApplicationContext(), MainActivity.class);
                it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(it);
            }
        }
        // These codes are PlayingData constants, not the CONTROL_PLAYMODE values, and they are
        // ignored while no list is loaded.
        int control=intent.getIntExtra("control",-1);
        if(control != -1 && PlayingData.getInstance().playList!=null)
        {
           if(control== PlayingData.RESUME){
               resume();
           }
           else if(control==PlayingData.PAUSE){
               pause();
           }
           else if (control==PlayingData.PREVIOUS){
               previous();
           }
           else if (control==PlayingData.NEXT){
               next();
           }
        }
        // Locks the service, which is the same monitor that the synchronized play() takes again.
        // The check size > position means an index equal to the size is ignored; for example,
        // position 5 with 5 songs does nothing.
        int position=intent.getIntExtra("position",-1);
        if(position != -1 && PlayingData.getInstance().playList!=null){
            synchronized (PlayerService.this) {
                if (PlayingData.getInstance().playList.size() > position) {
                    PlayingData.getInstance().setPlayPosition(position);
                    BaseSong playSong = PlayingData.getInstance().playList.get(PlayingData.getInstance().getPlayPosition());
                    play(playSong);
                }
            }
        }
        // The value is a target in milliseconds. The platform engine is used whenever it exists
        // and ignores targets beyond its duration, while the SDK engine gets the value unchecked.
        int progress=intent.getIntExtra("seekbar",-1);
        if(progress!=-1){
            synchronized (PlayerService.this) {
                if (null != mMediaPlayer) {
                    if (progress <= mMediaPlayer.getDuration())
                        mMediaPlayer.seekTo(progress);
                } else if (null != mXiaMiPlayer) {
                    mXiaMiPlayer.seekTo(progress);
                }
            }
        }
        // mNotifyControl is set first so that the next updatePlayStatus(true, ...) call skips
        // refreshing the notification and clears the flag; the pause branches clear it directly.
        int notifycontrol=intent.getIntExtra("notify",-1);
        if(notifycontrol != -1)
        {
            mNotifyControl = true;
            if(notifycontrol== CONTROL_NOTIFY_PLAY){

                if(PlayingData.getInstance().getPlaying()) {
                    pause();
                    mNotifyControl = false;
                } else
                    resume();

            }
            else if(notifycontrol== CONTROL_NOTIFY_CLOSE){
                // Pausing, leaving the foreground state, unbinding the remote notification helper
                // and calling the application's onTerminate all happen inside this one command.
                pause();
                stopForeground(true);
                mNotifyControl = false;
                if (null != mRemoteNotifyHelper) {
                    mRemoteNotifyHelper.unbindNotifyService();
                    mRemoteNotifyHelper = null;
                }
                getApplication().onTerminate();
            }
            else if (notifycontrol== CONTROL_NOTIFY_NEXT){
                next();
            }
            else if (notifycontrol== CONTROL_NOTIFY_PREVIOUS){
                previous();
            }
            else if (notifycontrol== CONTROL_NOTIFY_LRC)
            {
                mNotifyHelper.notifyLrc(true);
            }
        }
        // 追加歌曲：已在列表中则直接定位播放，否则插入到列表尾部并播放
        Bundle append=intent.getBundleExtra("append");
        if(append!=null){

            LogUtils.d(TAG, "appendBundle");
           // The song to add comes from "append_song"; a missing song skips the append completely.
           BaseSong song =(BaseSong)append.getSerializable("append_song");
            if(song!=null) {
                if(PlayingData.getInstance().playList != null && PlayingData.getInstance().playList.size()>0){
                    LogUtils.d(TAG, "null !=playlist");
                    // A LocalSong is converted to Mp3Info first, so checkSong compares it by path
                    // and the list holds the same type that playVoiceList produces.
                    if(song instanceof LocalSong){
                        LocalSong ls =(LocalSong)song;
                        song=localSongToMp3Info(ls);
                    }
                    int index=-1;

                    // An exception thrown while checkSong compares fields leaves index at -1, so
                    // the song is appended rather than located.
                    try {
                        index = checkSong(song);
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                    // When the song is not found, it is played at the end of a copy of the list.
                    // For example, with 5 songs the copy has 6 and position 5 is played;
                    // playVoiceList then registers that copy under VOICE_LIST.
                    if(index==-1) {
                        List<BaseSong> tmp = new ArrayList<>();
                        tmp.addAll(PlayingData.getInstance().playList);
                        tmp.add(song);
                        playVoiceList(tmp, tmp.size() - 1);
                    }
                    else
                    {
                        play(PlayingData.getInstance().playList.get(index));
                    }
                    // The "resume" extra works in reverse here: false, the default, opens
                    // MainActivity with the refresh flag, while true keeps the app in the
                    // background.
                    startMain(!append.getBoolean("resume", false), true);
                }
                else
                {


                    // With no list in memory, the saved state is restored from "PlayInfo" with the
                    // same keys that SavePlayInfo writes, and the song is then appended to it.
                    LogUtils.d(TAG, "current list == null ,read preferences");
                    // 读取播放列表。
                    SharedPreferences pref = PlayerService.this.getSharedPreferences("PlayInfo", MODE_PRIVATE);
                    PlayingData.getInstance().currentList = pref.getString("currentList", null);
                    PlayingData.getInstance().playMode = pref.getInt("mode", PlayingData.LIST_CYCLE);
                    PlayingData.getInstance().setPlayPosition(pref.getInt("playPosition", 0));
                    PlayingData.getInstance().playList = ConstantUtil.string2playlist(pref.getString("playList", null));
                    PlayingData.getInstance().playShufflePosition = pref.getInt("playShufflePosition", 0);
                    PlayingData.getInstance().playShuffleList = ConstantUtil.string2playshufflelist(pref.getString("playShuffleList", null));
                    ArrayList<BaseSong> list=new ArrayList<>();
                    int pos=0;
                    if (PlayingData.getInstance().playList != null && PlayingData.getInstance().playList.size() > 0) {
                        list.addAll(PlayingData.getInstance().playList);
                        // pos becomes the old size, which is the index the appended song will
                        // have; if nothing was restored, pos stays 0 and the list holds only the
                        // new song.
                        pos=list.size();
                    }


                      list.add(song);
                      playVoiceList(list, pos);
                      startMain(!append.getBoolean("resume",false),false);
                }
            }

        }
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Makes sure there is something to resume. When the in-memory list is null or empty, every
     * "PlayInfo" key is reloaded; if the list or its name is still missing, currentList becomes
     * LOCAL_LIST and the saved "playProgress" is reset to 0, so recoveryPlayProgress starts from
     * the beginning. resume() itself returns early if no usable list remains.
     */
    private void externalResume() {
        if (PlayingData.getInstance().playList == null || (PlayingData.getInstance().playList != null && PlayingData.getInstance().playList.size() <= 0)) {
            // 读取播放列表。
            SharedPreferences pref = PlayerService.this.getSharedPreferences("PlayInfo", MODE_PRIVATE);
            PlayingData.getInstance().currentList = pref.getString("currentList", null);
            PlayingData.getInstance().playMode = pref.getInt("mode", PlayingData.LIST_CYCLE);
            PlayingData.getInstance().setPlayPosition(pref.getInt("playPosition", 0));
            PlayingData.getInstance().playList = ConstantUtil.string2playlist(pref.getString("playList", null));
            PlayingData.getInstance().playShufflePosition = pref.getInt("playShufflePosition", 0);
            PlayingData.getInstance().playShuffleList = ConstantUtil.string2playshufflelist(pref.getString("playShuffleList", null));
            if (PlayingData.getInstance().currentList == null ||
                    PlayingData.getInstance().playList == null || (PlayingData.getInstance().playList != null
                    && PlayingData.getInstance().playList.size() <= 0)) {
                PlayingData.getInstance().currentList = PlayingData.LOCAL_LIST;
                SharedPreferences.Editor ed = pref.edit();
                ed.putInt("playProgress", 0);
                ed.apply();
            }
        }
        resume();
    }

    /**
     * Stop-side notifier used by pause and onDestroy. Each registered client gets onStatusChanged
     * followed by onTerminate, then the notification is removed and a card broadcast is sent with
     * "music_status" set to false.
     */
    private void updatePlayStatus(boolean isPlaying) {
        if (mRemoteCallbackList != null) {
            // Broadcast the status to clients
            final int N = mRemoteCallbackList.beginBroadcast();
            for (int i = 0; i < N; i++) {
                IStatusListener broadcastItem = mRemoteCallbackList.getBroadcastItem(i);
                try {
                    broadcastItem.onStatusChanged(isPlaying);
                    broadcastItem.onTerminate();

                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            mRemoteCallbackList.finishBroadcast();
        }
        mNotifyHelper.removeNotify();
        Intent cardIntent = new Intent();
        cardIntent.setAction("com.melnetor.card.music");
        cardIntent.putExtra("music_status", false);
        sendBroadcast(cardIntent);
    }

    private void updatePlayStatus(boolean isPlaying, BaseSong playSong) {
        String title;
        String artist;
        String uriStr;
        Intent adbIntent = new Intent();
        if (playSong instanceof Mp3Info) {
            // Uri.encode percent-escapes the values, so a title such as "A&B" becomes "A%26B" and
            // cannot split the query into extra parameters.
            uriStr = "CANBUS://music?name=" + Uri.encode(((Mp3Info) playSong).title) + "&artist=" + Uri.encode(((Mp3Info) playSong).artist);
            title = ((Mp3Info) playSong).title;
            artist = ((Mp3Info) playSong).artist;
        } else {
            uriStr = "CANBUS://music?name=" + Uri.encode(((OnlineSong) playSong).getSongName()) + "&artist=" + Uri.encode(((OnlineSong) playSong).getArtistName());
            title = ((OnlineSong) playSong).getSongName();
            artist = ((OnlineSong) playSong).getArtistName();
        }
        // 发送当前播放的音频信息
        adbIntent.setData(Uri.parse(uriStr));
        startService(adbIntent);
        Log.d(TAG, "jeffyu Music Play Status :  isPlaying=" + isPlaying + "  Music=" + title + "  artist=" + artist);
        if (mRemoteCallbackList != null) {
            // Broadcast the status to clients
            final int N = mRemoteCallbackList.beginBroadcast();
            for (int i = 0; i < N; i++) {
                IStatusListener broadcastItem = mRemoteCallbackList.getBroadcastItem(i);
                try {
                    // An empty title is not sent, so clients keep their previous title, but the
                    // status is still pushed.
                    if (!TextUtils.isEmpty(title)) {
                        broadcastItem.onTitleChanged(title);
                    }
                    broadcastItem.onStatusChanged(isPlaying);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            mRemoteCallbackList.finishBroadcast();
        }
        // The notification is refreshed only for ordinary playback while MainActivity is not in
        // the foreground. A resume caused by regaining focus or by a notification button skips the
        // refresh once and clears both flags.
        if (isPlaying && !mPausedByTransientLossOfFocus && !mNotifyControl) {
            if (!MainActivity.sIsForeground) {
                mNotifyHelper.updateNotificationStatus(playSong);
            }
        } else if (isPlaying) {
            mPausedByTransientLossOfFocus = false;
            mNotifyControl = false;
        }
        Intent cardIntent = new Intent();
        cardIntent.setAction("com.melnetor.card.music");
        if (!TextUtils.isEmpty(title)) {
            cardIntent.putExtra("music_title", title);
            cardIntent.putExtra("music_artist", artist);
        }
        cardIntent.putExtra("music_status", isPlaying);
        sendBroadcast(cardIntent);
    }
    /**
     * Starts MainActivity as a new task only when resume is true; refresh adds the
     * "refresh_deleay" extra.
     */
    public void startMain(boolean resume,boolean refresh)
    {
        if(resume) {
            Intent it = new Intent(this.getApplicationContext(), MainActivity.class);
            it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if(refresh)
                it.putExtra("refresh_deleay",true);
            LogUtils.d("","start mainactivity with  startMain");
            startActivity(it);
        }
    }
    /**
     * Builds an Mp3Info with the title's PinYinUtil head character as the sort key, the title in
     * both title slots, the listen file as the path, a cover looked up by that path and zero for
     * the numeric fields; playVoiceList builds the same thing inline.
     */
    public Mp3Info localSongToMp3Info(LocalSong ls)
    {
        String title=ls.getSongName();
        String sortKey= PinYinUtil.getHeadChar(title);
        return new Mp3Info(sortKey,0,0,ls.getAlbumName(),title,title,ls.getArtistName(),ls.getListenFile(),0L,0L,PlayingData.getCover(ls.getListenFile()));
    }
    /**
     * Linear search of PlayingData.playList. An Mp3Info matches a list entry by file path, or an
     * OnlineSong entry by album, title and artist. An OnlineSong matches an Mp3Info entry by
     * album, title and artist, or an OnlineSong entry by song id. A match also sets the
     * PlayingData play position before the index is returned; song types other than these two
     * return -1.
     */
    private int checkSong(BaseSong playSong)
    {
        //check if play song exists in current play list, return position if true or -1
        int result=-1;
        if(playSong instanceof Mp3Info)
        {
            for(int i=0;i<PlayingData.getInstance().playList.size();i++) {
                String path="";
                BaseSong tmpSong = PlayingData.getInstance().playList.get(i);
                       if( tmpSong instanceof LocalSong)
                        path = ((LocalSong) tmpSong).getListenFile();
                      else  if(tmpSong instanceof Mp3Info)
                          path=((Mp3Info)tmpSong).path;
                      else if(tmpSong instanceof  OnlineSong)
                       {
                           String listAlbum=((OnlineSong)tmpSong).getAlbumName();
                           String listTitle=((OnlineSong) tmpSong).getSongName();
                           String listArtist=((OnlineSong) tmpSong).getArtistName();
                           String songAlbum=((Mp3Info)playSong).album;
                           String songTitle=((Mp3Info)playSong).title;
                           String songArtist=((Mp3Info)playSong).artist;
                           // Metadata is tested before the path, so an online entry with the same
                           // album, title and artist counts as the same song even when the files
                           // differ.
                           if(listAlbum.equals(songAlbum)&&listTitle.equals(songTitle)&&listArtist.equals(songArtist))
                           {
                               PlayingData.getInstance().setPlayPosition(i);
                               return i;
                           }
                           path = ((OnlineSong) tmpSong).getListenFile();
                       }
                if (path.equals(((Mp3Info) playSong).path)) {
                    PlayingData.getInstance().setPlayPosition(i);
                    return i;
                }
            }
        }
        else if(playSong instanceof  OnlineSong)
        {

        // For an OnlineSong, LocalSong entries in the list are never compared.
        LogUtils.d("","check plasong OnlineSong  ="+((OnlineSong)playSong).getSongName());
            for(int i=0;i<PlayingData.getInstance().playList.size();i++) {
                long id = ((OnlineSong) playSong).getSongId();
                BaseSong tmpSong = PlayingData.getInstance().playList.get(i);
                if(tmpSong instanceof Mp3Info)
                {
                    String listAlbum=((Mp3Info)tmpSong).album;
                    String listTitle=((Mp3Info)tmpSong).title;
                    String listArtist=((Mp3Info)tmpSong).artist;
                    String songAlbum=((OnlineSong)playSong).getAlbumName();
                    String songTitle=((OnlineSong)playSong).getSongName();
                    String songArtist=((OnlineSong)playSong).getArtistName();
                    LogUtils.d("", " check list mp3 +" + listTitle);
                    if(listAlbum.equals(songAlbum)&&listTitle.equals(songTitle)&&listArtist.equals(songArtist))
                    {
                        LogUtils.d("", " check list mp3 +" + listTitle+", album ="+listAlbum+", same return index "+i);
                        PlayingData.getInstance().setPlayPosition(i);
                        return i;
                    }
                }
               else if (tmpSong instanceof OnlineSong && id == ((OnlineSong) tmpSong).getSongId()) {
                    PlayingData.getInstance().setPlayPosition(i);
                    return i;
                }
            }
        }
        return result;
    }

    /**
     * Normalises the list: OnlineSong and Mp3Info entries are kept, LocalSong entries become
     * Mp3Info, and entries of any other type are dropped. Playback then starts on a new thread,
     * and the normalised list is returned without waiting for it.
     */
    public List<BaseSong> playVoiceList(List<BaseSong> tmpSongs, final int position){

        final List<BaseSong> voiceSongs = new ArrayList<>();

        Iterator iter = tmpSongs.listIterator();
        while (iter.hasNext()){
            Object object = iter.next();
            if(object instanceof OnlineSong)
                voiceSongs.add((BaseSong)object);
            else if(object instanceof LocalSong){
                LocalSong ls =(LocalSong)object;
                String title=ls.getSongName();
                String sortKey= PinYinUtil.getHeadChar(title);
                Mp3Info singleSong=new Mp3Info(sortKey,0,0,ls.getAlbumName(),title,title,ls.getArtistName(),ls.getListenFile(),0L,0L,PlayingData.getCover(ls.getListenFile()));
                voiceSongs.add(singleSong);
            }
            else if(object instanceof Mp3Info)
                voiceSongs.add((Mp3Info)object);
        }

        // directPlay runs on a worker thread so that the caller, often the main thread, does not
        // block on the synchronized play(), which may check files on storage.
        Thread playThread=new Thread(new Runnable() {
            @Override
            public void run() {
               directPlay(position, voiceSongs);
            }
        });
        playThread.start();
        return voiceSongs;
    }

    /**
     * Setting the first-voice flag makes recoveryPlayProgress return 0 once for this list, so a
     * newly built voice list starts from the beginning.
     */
    private void directPlay(int position, List<BaseSong> voiceSongs) {
        PlayingData.getInstance().setFirstVoice(true);
        directPlay(position, voiceSongs, PlayingData.VOICE_LIST);
    }
    /**
     * Stores the songs under the given list key, makes that list current and sets the position,
     * then plays the entry at that position if the list is not empty; the position is not
     * range-checked here.
     */
    private void directPlay(int position, List<BaseSong> songs,String playingList) {
        PlayingData.getInstance().playHashMapList.put(playingList, songs);
        PlayingData.getInstance().alterPlayList(playingList);
        PlayingData.getInstance().setPlayPosition(position);

        if (PlayingData.getInstance().playList != null && PlayingData.getInstance().playList.size() > 0) {
            BaseSong playSong = PlayingData.getInstance().playList.get(PlayingData.getInstance().getPlayPosition());
            play(playSong);
        }
    }

    /**
     * With more than one song the player skips ahead; with one song it pauses, so a single missing
     * file does not loop through next forever. The pause counts as a human pause.
     */
    public void playError() {
        if (PlayingData.getInstance().playList!=null && PlayingData.getInstance().playList.size() > 1)
                next();
        else
            pause(true);
    }

    /**
     * Synchronized on the service. It requests focus, stops the timers, releases the platform
     * player, pauses the SDK player and resets the fade volume, then picks an engine. Mp3Info
     * songs play from their path. An OnlineSong plays from a verified local copy named
     * Artist-Song.mp3 when one exists, and is streamed by the SDK engine otherwise.
     */
    private synchronized void play(BaseSong playSong) {
        CURRENT_FOCUS = 1;

        LogUtils.d(TAG, "play() called with: playSong = [" + playSong + "]");

        // Focus is requested at every song start; focus changes then arrive through
        // mAudioFocusListener.
        int audiofocus = mAudioManager.requestAudioFocus(mAudioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        LogUtils.d(TAG, "AudioFocus: request result " + audiofocus);

        // The timers are stopped before the players are torn down, so neither timer queries a
        // player that is being released.
        stopUpdateElapseProgress();
        if (null != mMediaPlayer) {
            if(mMediaPlayer.isPlaying())
                mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        if (null != mXiaMiPlayer) {
            SharedPreferences setting = getSharedPreferences("setting",MODE_PRIVATE);
            mXiaMiPlayer.setAutoDownload(setting.getBoolean("listen_and_save",true));  // default open.
            try {
                if(mXiaMiPlayer.isPlaying())
                mXiaMiPlayer.pause();
            } catch (Exception npe) {
                npe.printStackTrace();
            }

        }
        // The fade level is reset to 1.0 on both engines, so a song started right after a faded
        // pause plays at full volume.
        mPauseVolume=1.0f;

        setVolume(mPauseVolume);
        // Clearing playWithMedia makes the SDK engine the owner unless playWithMediaPlayer sets
        // the flag again; resetting mCompletionTime keeps the new song's first completion from
        // being debounced.
        playWithMedia=false;
        mCompletionTime=0;

        if (playSong instanceof Mp3Info) {
            String filePath = ((Mp3Info) playSong).path;
            File file = new File(filePath);
            // Stored paths may be URL-encoded. For example, "My%20Song.mp3" decodes to "My
            // Song.mp3", and the decoded path is tried before giving up.
            if (!file.exists()) {
                try {
                    filePath= URLDecoder.decode(filePath,"utf-8");
                    file = new File(filePath);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }


                if (!file.exists())
                {
                    // A file that is still missing shows a toast and goes through playError, which
                    // either skips to the next song or pauses.
                    CustomApplication.showToast(getString(R.string.file_not_exist));
                    playError();
                    return;
                }
            }
            // The save timer and onDestroy use this path as the key for the platform engine's
            // progress.
            PlayingData.getInstance().playingSongPath = filePath;
            // Files for which JidouMediaPlayer.isSoftType returns true go to the SDK engine, and
            // all other files go to the platform MediaPlayer.
            if (JidouMediaPlayer.isSoftType(filePath)) {
                LogUtils.d(TAG, "play mp3info with xiamiplayer song =" + ((Mp3Info) playSong).title);
                LocalSong song=new LocalSong();
                Uri uri = Uri.fromFile(new File(filePath));
                // The SDK engine gets a LocalSong whose listen file is the file URI's encoded
                // path, so characters such as spaces are percent-escaped.
                song.setListenFile(uri.getEncodedPath()) ;
                // The SDK completion listener uses playTime to ignore completions that arrive
                // within 1 s of a song starting.
                playTime=System.currentTimeMillis();
                mXiaMiPlayer.setSong(song);
                // On the SDK path the playing status is reported at once, whereas the platform
                // path reports it only in onPrepared.
                updatePlayStatus(true, playSong);
            } else {
                playWithMediaPlayer(filePath, playSong);
            }
        } else if (playSong instanceof OnlineSong) {
            String autoDownloadPath = null;
            SharedPreferences setting = getSharedPreferences("setting",MODE_PRIVATE);
            autoDownloadPath = setting.getString("storage_path",null);
            File file;
            // A configured storage path other than the emulated-storage label is searched first as
            // <storage_path>/Music/Artist-Song.mp3, falling back to the same name under external
            // storage.
            if(autoDownloadPath!=null && !autoDownloadPath.equals(getResources().getString(R.string.storage_emulated))) {
                file = new File( autoDownloadPath+"/Music/" + ((OnlineSong) playSong).getArtistName() + "-" + ((OnlineSong) playSong).getSongName() + ".mp3");
                if (!file.exists()) {
                    file = new File(Environment.getExternalStorageDirectory() + "/Music/" + ((OnlineSong) playSong).getArtistName() + "-" + ((OnlineSong) playSong).getSongName() + ".mp3");
                }
            } else
                file = new File(Environment.getExternalStorageDirectory()+"/Music/"+ ((OnlineSong) playSong).getArtistName()+"-"+((OnlineSong) playSong).getSongName()+".mp3");
            boolean isExist=false;
            // A local file counts as a usable copy only when Mp3Utils.checkSong returns true for
            // it with the song's artist name and id.
            if(file.exists())
             isExist=Mp3Utils.checkSong(file,((OnlineSong) playSong).getArtistName(),String.valueOf(((OnlineSong) playSong).getSongId()));

            if (file.exists() &&isExist) {
                String filePath = file.getPath();
                if (!file.exists()) {
                    try {
                        filePath = URLDecoder.decode(filePath, "utf-8");
                        file = new File(filePath);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }


                    if (!file.exists()) {
                        CustomApplication.showToast(getString(R.string.file_not_exist));
                        playError();
                        return;
                    }
                }
               // Names containing '+', '%' or '$' are rejected with a toast and playError before
               // they reach either engine.
               if (file.getName().contains("+") || file.getName().contains("%") || file.getName().contains("$"))
                {
                    CustomApplication.showToast(getString(R.string.file_name_err));
                    playError();
                    return;
                }
                PlayingData.getInstance().playingSongPath = filePath;
                if (JidouMediaPlayer.isSoftType(filePath)) {
                    LogUtils.d(TAG, "play mp3info with xiamiplayer song =" + ((OnlineSong) playSong).getSongName());
                    LocalSong song=new LocalSong();
                    Uri uri = Uri.fromFile(new File(filePath));
                    song.setListenFile(uri.getEncodedPath()) ;
                    playTime=System.currentTimeMillis();
                    mXiaMiPlayer.setSong(song);
                    updatePlayStatus(true, playSong);
                } else {

                    playWithMediaPlayer(filePath,playSong);
                }
            } else {
                // Without a verified copy, the SDK engine streams the OnlineSong, and
                // playingSongPath holds its listen file.
                PlayingData.getInstance().playingSongPath = ((OnlineSong) playSong).getListenFile();
                LogUtils.d(TAG, "play online song" + "  with xiamiplayer song =" + ((OnlineSong) playSong).getSongName());
                playTime=System.currentTimeMillis();
                mXiaMiPlayer.setSong(playSong);
                Intent intent = new Intent(UPDATE_MUSIC_INFO);
                sendBroadcast(intent);
                updatePlayStatus(true, playSong);
            }
        } else {
            LogUtils.d(TAG, "未知歌曲类型！");
        }
    }

    long playTime;

    /**
     * Attaches the SDK engine's completion, song-change, prepared and error callbacks; onCreate
     * calls it once, after initMethod.
     */
    void initXiamiListener() {

        mXiaMiPlayer.setOnCompletionListener(new MusicPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(int code) {
                LogUtils.d(TAG, "onCompletion() called with: code = [" + code + "]");
                // There are two debounces. A completion within 500 ms of the previous one only
                // updates the timestamp, and one within 1000 ms of playTime does nothing. For
                // example, with a start at T, a completion at T+400 is ignored, and another at
                // T+700 only moves mCompletionTime.
                if(System.currentTimeMillis()-mCompletionTime<500)
                    mCompletionTime=System.currentTimeMillis();
                else
                {
                    mCompletionTime=System.currentTimeMillis();
                if(System.currentTimeMillis()-playTime>=1000) {
                    // In single-cycle mode the current entry is replayed through play(); in every
                    // other mode next() posts a delayed PLAYMSG.
                    if (PlayingData.getInstance().playMode == PlayingData.SINGLE_CYCLE) {
                        BaseSong playSong = PlayingData.getInstance().playList.get(PlayingData.getInstance().getPlayPosition());
                        play(playSong);
                    } else
                        next();
                }
                }
            }
        });

        mXiaMiPlayer.setOnSongChangeListener(new MusicPlayer.OnSongChangedListener()
        {
            @Override
            public void onSongChanged() {
            }
        });

        mXiaMiPlayer.setOnPreparedListener(new MusicPlayer.OnPreparedListener() {
            @Override
            public void onPrepared() {
                LogUtils.d(TAG, "mXiaMiPlayer.setOnPreparedListener");
                // When the platform engine owns the song, a late SDK preparation is paused so that
                // only one engine is heard.
                if(!playWithMedia) {
                    stopUpdateElapseProgress();
                    // Restores saved progress through the reflected seekTo on mObj and also
                    // through the public seekTo. Clearing needRecoveryProgress limits the seek to
                    // the first preparation after a restore.
                    if (PlayingData.getInstance().needRecoveryProgress) {
                        try {
                            mMethod_SeekTo.invoke(mObj, recoveryPlayProgress());
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                        } catch (InvocationTargetException e) {
                            e.printStackTrace();
                        }
                        mXiaMiPlayer.seekTo(recoveryPlayProgress());
                        PlayingData.getInstance().needRecoveryProgress = false;
                    }
                    // Marks the SDK engine as current, then saves the play info, broadcasts
                    // duration and position, and starts the timers.
                    currentPlayer=XIAMI_PLAYER;
                    PlayingData.getInstance().setPlaying(true);
                    SavePlayInfo();
                    Intent intent = new Intent(UPDATE_MUSIC_INFO);
                    intent.putExtra("duration", mXiaMiPlayer.getDuration());
                    intent.putExtra("position", PlayingData.getInstance().getPlayPosition());
                    sendBroadcast(intent);
                    startUpdateElapseProgress();
                }
                else
                    mXiaMiPlayer.pause();
            }
        });

        mXiaMiPlayer.setOnErrorListener(new MusicPlayer.OnErrorListener() {
            @Override
            public void onError(int errorCode, int extra) {
                LogUtils.d(TAG, "xiami player play error ," +
                        "errorCode = " + errorCode +
                        ", extra = " + extra);
                PlayingData.getInstance().setPlaying(false);
                // A position of -1 means nothing is selected, so the error is only recorded.
                // Otherwise the player skips ahead when the list has several songs and pauses when
                // it has one.
                if (PlayingData.getInstance().getPlayPosition() != -1) {
                    if (PlayingData.getInstance().playList.size() > 1)
                        next();
                    else
                        pause();
                }
            }
        });
    }

    /**
     * Reuses or creates the platform player, installs fresh listeners on every call, then calls
     * reset, sets the stream type and data source, and finally calls prepareAsync. Playback starts
     * in onPrepared. An exception during setup is logged and shows the play_error toast.
     */
    void playWithMediaPlayer(final String filePath, final BaseSong playSong)
    {
        LogUtils.d(TAG, "playWithMediaPlayer() called with: path = [" + filePath + "], playSong = [" + playSong + "]");
        playWithMedia=true;

        try {
            if (null == mMediaPlayer) {
                mMediaPlayer = new MediaPlayer();
            }
            mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    stopUpdateElapseProgress();
                    currentPlayer=DEFAULT_PLAYER;
                    PlayingData.getInstance().setPlaying(true);
                    if (PlayingData.getInstance().needRecoveryProgress) {
                        int progress = recoveryPlayProgress();
                        mMediaPlayer.seekTo(progress);
                        PlayingData.getInstance().needRecoveryProgress = false;
                    }
                    // The SDK engine is paused before the platform player starts, in case it is
                    // still sounding from the previous song.
                    if(null!=mXiaMiPlayer)
                        mXiaMiPlayer.pause();
                    mMediaPlayer.start();
                    Intent intent = new Intent(UPDATE_MUSIC_INFO);
                    intent.putExtra("duration", mMediaPlayer.getDuration());
                    intent.putExtra("position", PlayingData.getInstance().getPlayPosition());
                    sendBroadcast(intent);
                    SavePlayInfo();
                    updatePlayStatus(true, playSong);
                    startUpdateElapseProgress();
                }
            });

            mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    LogUtils.d(TAG, "media player play error ," +
                            "what = " + what +
                            ", extra = " + extra);
                    // The recovery is posted to run 1 s later. Returning false tells the platform
                    // player the error was not handled, so it also calls the completion listener
                    // set below.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            stopUpdateElapseProgress();
                            PlayingData.getInstance().setPlaying(false);
                            if (PlayingData.getInstance().getPlayPosition() != -1) {
                                if (PlayingData.getInstance().playList.size() > 1)
                                    next();
                                else
                                    pause();
                            }
                        }
                    }, 1000);
                    return false;
                }
            });
                // Completion replays the current entry in single-cycle mode and otherwise calls
                // next(); unlike the SDK path, there is no time debounce.
                mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        if (PlayingData.getInstance().playMode == PlayingData.SINGLE_CYCLE) {
                            play(PlayingData.getInstance().playList.get(PlayingData.getInstance().getPlayPosition()));
                        } else
                            next();
                    }
                });
            // reset returns a reused player to the idle state, which setDataSource requires.
            mMediaPlayer.reset();
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setDataSource(mContext, Uri.fromFile(new File(filePath)));
            mMediaPlayer.prepareAsync();

        } catch (Exception e) {
            CustomApplication.showToast(getString(R.string.play_error));
            e.printStackTrace();
        }
    }
    /**
     * Writes the list name, mode, position, shuffle position, list and shuffle list to "PlayInfo"
     * on a new thread; onStartCommand and externalResume read the same keys back. The casts expect
     * both lists to be ArrayList instances.
     */
    void SavePlayInfo(){
        new Thread(new Runnable() {
            @Override
            public void run() {
        SharedPreferences pref=PlayerService.this.getSharedPreferences("PlayInfo", MODE_PRIVATE);
        SharedPreferences.Editor ed = pref.edit();
        ed.putString("currentList", PlayingData.getInstance().currentList);
        ed.putInt("mode", PlayingData.getInstance().playMode);
        ed.putInt("playPosition",PlayingData.getInstance().getPlayPosition());
        ed.putInt("playShufflePosition", PlayingData.getInstance().playShufflePosition);
       String strPlaylist= ConstantUtil.playlist2string((ArrayList<BaseSong>) PlayingData.getInstance().playList);
        ed.putString("playList", strPlaylist);
        String strShufflePlayList= ConstantUtil.playshufflelist2string((ArrayList<Integer>) PlayingData.getInstance().playShuffleList);
        ed.putString("playShuffleList", strShufflePlayList);
        ed.apply();
            }
        }).start();
    }
    private synchronized void pause() {
        pause(true);
    }
    /**
     * Stops sound output on whichever engine is playing, stops the timers and marks PlayingData as
     * not playing. mPlayHandler calls it when the PAUSE fade runs out. An exception from the SDK
     * player is logged.
     */
    public void pauseMethod()
    {
        if (null != mMediaPlayer && mMediaPlayer.isPlaying()) {
           mMediaPlayer.pause();
        }


        try {
            if (null != mXiaMiPlayer && mXiaMiPlayer.isPlaying()) {
                mXiaMiPlayer.pause();
            }
        } catch (Exception npe) {
            npe.printStackTrace();
        }
        stopUpdateElapseProgress();
        PlayingData.getInstance().setPlaying(false);
    }
    /**
     * Notifies clients and broadcasts userPlayStatus 2, then cancels any pending RESUME fade and
     * starts the PAUSE fade, so the sound fades out before pauseMethod runs. User actions pass
     * true and set humanPause; focus loss passes false and leaves humanPause as it was.
     */
    private synchronized void pause(boolean humanPause) {
        if (humanPause) {
            CustomApplication.getInstance().humanPause = true;
        }

        updatePlayStatus(false);
        Intent intent = new Intent(UPDATE_USER_PLAY_STATUS);
        intent.putExtra("userPlayStatus", 2);
        sendBroadcast(intent);
        mPlayHandler.removeMessages(PlayerService.RESUME);
        mPlayHandler.sendEmptyMessage(PlayerService.PAUSE);
    }

    /**
     * Cancels a pending PAUSE fade and fades back up from the current mPauseVolume, clears
     * humanPause and requests focus. It then continues the current engine or, when no engine holds
     * a song, calls play(). userPlayStatus 1 is broadcast only if a list and position exist,
     * because the early return skips it.
     */
    private synchronized void resume() {

        CURRENT_FOCUS = 1;
        mPlayHandler.removeMessages(PlayerService.PAUSE);
        mPlayHandler.sendEmptyMessage(PlayerService.RESUME);

        CustomApplication.getInstance().humanPause = false;
        mAudioManager.requestAudioFocus(mAudioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        int position = PlayingData.getInstance().getPlayPosition();
        List<BaseSong> playList = PlayingData.getInstance().playList;
        if (position == -1 || playList == null || playList.size() < 1)
            return;
        BaseSong playSong = playList.get(position);
        // When neither engine holds a song, play() starts the entry from the beginning and
        // restores saved progress if PlayingData asks for it.
        if (null == mMediaPlayer && null == mXiaMiPlayer.getCurrentSong()) {
            play(playSong);
        } else if(currentPlayer==DEFAULT_PLAYER) {
            if(null==mMediaPlayer){
              play(playSong);
            }
           else {
                PlayingData.getInstance().setPlaying(true);
                // Focus is requested a second time 600 ms later, from a worker thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        SystemClock.sleep(600);
                        mAudioManager.requestAudioFocus(mAudioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                    }
                }).start();
                mMediaPlayer.start();
                startUpdateElapseProgress();
                updatePlayStatus(true, playSong);
            }
        }
        else if(currentPlayer==XIAMI_PLAYER) {
           // If the SDK engine no longer has a current song, the entry is played again from the
           // start.
           if(mXiaMiPlayer.getCurrentSong()==null)
               play(playSong);
            else
            {
                PlayingData.getInstance().setPlaying(true);
                mXiaMiPlayer.play();
                startUpdateElapseProgress();
                updatePlayStatus(true, playSong);
            }
        }
        Intent intent = new Intent(UPDATE_USER_PLAY_STATUS);
        intent.putExtra("userPlayStatus", 1);
        sendBroadcast(intent);
    }

    /**
     * If the current song has played less than 10 s, the player steps back one entry and wraps to
     * the end; otherwise it keeps the index so the song restarts. For example, with 4 songs at
     * index 0 and 3 s elapsed, the result is index 3, and with 15 s elapsed index 0 is replayed.
     * In shuffle mode it steps back in playShuffleList and uses the stored value as the list
     * index.
     */
    private synchronized void previous() {
        int mode = PlayingData.getInstance().playMode;
        int elapse =0;
        // If the SDK engine is not current, the platform player's position is used when that
        // player exists; with neither, elapse stays 0 and the player always steps back.
        if(currentPlayer==XIAMI_PLAYER && null != mXiaMiPlayer)
            elapse=mXiaMiPlayer.getCurrentPosition();
        else if (null != mMediaPlayer)
            elapse = mMediaPlayer.getCurrentPosition();
        int pos;
        if (elapse < 10000) {
            if (mode == PlayingData.SHUFFLE) {
                int spos = PlayingData.getInstance().getPlayShufflePosition();
                if (spos == -1)
                    return;
                spos -= 1;
                if (spos < 0) {
                    spos = PlayingData.getInstance().playShuffleList.size() - 1;
                }
                PlayingData.getInstance().playShufflePosition = spos;
                pos = PlayingData.getInstance().playShuffleList.get(spos);

            } else {
                pos = PlayingData.getInstance().getPlayPosition();
                if (pos == -1)
                    return;
                pos -= 1;
                if (pos < 0) {
                    pos = PlayingData.getInstance().playList.size() - 1;
                }
            }
        } else {
            pos = PlayingData.getInstance().getPlayPosition();
        }
        PlayingData.getInstance().setPlayPosition(pos);
        // Any PLAYMSG still pending is replaced, so several quick presses within 200 ms result in
        // a single play() of the final position.
        mPlayHandler.removeMessages(PlayerService.PLAYMSG);
        mPlayHandler.sendEmptyMessageDelayed(PlayerService.PLAYMSG,200);
    }

    /**
     * Always advances and wraps with modulo: index 3 in a 4-song list becomes 0. Shuffle mode
     * advances through playShuffleList the same way. A position of -1 returns without doing
     * anything, and play() is coalesced through the delayed PLAYMSG exactly as in previous.
     */
    private synchronized void next() {
        LogUtils.d(TAG, "next() ");
        int pos;
        if (PlayingData.getInstance().playMode == PlayingData.SHUFFLE) {
            int spos = PlayingData.getInstance().getPlayShufflePosition();
            if (spos == -1)
                return;
            spos = (spos + 1) % PlayingData.getInstance().playShuffleList.size();
            PlayingData.getInstance().playShufflePosition = spos;
            pos = PlayingData.getInstance().playShuffleList.get(spos);
        } else {
            pos = PlayingData.getInstance().getPlayPosition();
            if (pos == -1)
                return;
            pos = (pos + 1) % PlayingData.getInstance().playList.size();
        }
        PlayingData.getInstance().setPlayPosition(pos);
        mPlayHandler.removeMessages(PlayerService.PLAYMSG);
       mPlayHandler.sendEmptyMessageDelayed(PlayerService.PLAYMSG,200);
    }

    /**
     * Schedules a progress broadcast every 300 ms and a progress save every 6000 ms, both starting
     * at once, on timers created as needed. The prepare callbacks call stopUpdateElapseProgress
     * first.
     */
    private synchronized void startUpdateElapseProgress() {
        if(null ==mUpdatePlayProgressTimer)
        mUpdatePlayProgressTimer=new Timer();
        mUpdatePlayProgressTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (this)
                {if(currentPlayer==DEFAULT_PLAYER)
                {

                // Exceptions from the position queries are swallowed, and finally still sends the
                // intent, so a receiver can get UPDATE_PROGRESS without the elapse and duration
                // extras.
                if (null != mMediaPlayer) {
                    Intent intent = new Intent(UPDATE_PROGRESS);
                    try {
                        int elapse = mMediaPlayer.getCurrentPosition();
                        int duration = mMediaPlayer.getDuration();
                        intent.putExtra("elapse", elapse);
                        intent.putExtra("duration", duration);
                    } catch (Exception e) {

                    } finally {
                        sendBroadcast(intent);
                    }
                }
            } else  if(currentPlayer==XIAMI_PLAYER)
            {
                if (null != mXiaMiPlayer) {
                    Intent intent = new Intent(UPDATE_PROGRESS);
                    try {
                        int elapse =mXiaMiPlayer.getCurrentPosition();
                       int duration = mXiaMiPlayer.getDuration();
                       int buffer = mXiaMiPlayer.getBufferPosition();
                        intent.putExtra("elapse", elapse);
                    intent.putExtra("buffer", buffer);
                       intent.putExtra("duration", duration);
                    } catch (Exception e) {

                   } finally {
                      sendBroadcast(intent);
                    }
               }
            }
            }
            }


        }, 0, 300);
        if(null ==mSavePlayRecordTimer)
            mSavePlayRecordTimer=new Timer();
        mSavePlayRecordTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if(currentPlayer==DEFAULT_PLAYER) {
                // Progress is saved only when the list name is non-empty and is not LIVE_LIST. The
                // platform engine saves under playingSongPath, and the SDK engine saves only when
                // its current song is a LocalSong, using that song's listen file.
                if (null != mMediaPlayer && !PlayingData.getInstance().currentList.isEmpty() && !PlayingData.getInstance().currentList.equals(PlayingData.LIVE_LIST)) {
                    try {
                        int playProgress = mMediaPlayer.getCurrentPosition();
                        String path = PlayingData.getInstance().playingSongPath;
                        PlayingData.getInstance().SavePlayProgress(path, playProgress);
                        Intent intent = new Intent(UPDATE_PLAY_RECORD);
                        sendBroadcast(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }else  if(currentPlayer== XIAMI_PLAYER)
                {
                    if(!PlayingData.getInstance().currentList.isEmpty() && !PlayingData.getInstance().currentList.equals(PlayingData.LIVE_LIST)) {
                    if (mXiaMiPlayer.getCurrentSong() instanceof LocalSong) {
                        int playProgress = mXiaMiPlayer.getCurrentPosition(); //单位是毫秒
                        try {

                            String path = ((LocalSong) mXiaMiPlayer.getCurrentSong()).getListenFile();

                        if(path != null) {
                            PlayingData.getInstance().SavePlayProgress(path, playProgress);
                            Intent intent = new Intent(UPDATE_PLAY_RECORD);
                            sendBroadcast(intent); }
                        }
                        catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }}
        }
        }, 0, 6000);
    }


    /**
     * Forwards each focus change to mMediaplayerHandler as FOCUSCHANGE with the code in arg1, so
     * all focus handling runs on that handler's thread.
     */
    private AudioManager.OnAudioFocusChangeListener mAudioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            PlayerService.this.mMediaplayerHandler.obtainMessage(FOCUSCHANGE, focusChange, 0).sendToTarget();
        }
    };
    /**
     * Created with the no-argument Handler constructor, so it runs on the looper of the thread
     * that constructs the service. PLAYMSG plays the current index; if that throws, for example
     * because the index is past a shortened list, it falls back to index 0.
     */
    private Handler mPlayHandler=new Handler()
    {
        @Override
        public void handleMessage(Message mes) {
            super.handleMessage(mes);
            if(mes.what==PLAYMSG) {
                try {
                    BaseSong playSong = PlayingData.getInstance().playList.get(PlayingData.getInstance().getPlayPosition());
                    if (null != playSong) {
                        play(playSong);
                    }
                } catch (Exception e) {
                    if (PlayingData.getInstance().playList != null && PlayingData.getInstance().playList.size() > 0) {
                        BaseSong playSong = PlayingData.getInstance().playList.get(0);
                        PlayingData.getInstance().setPlayPosition(0);
                        if (null != playSong) {
                            play(playSong);
                        }
                    }
                }
            }
            else if(mes.what==PAUSE)
            {
                // 逐步降低音量后再暂停
                mPauseVolume-=0.05f;
                // The volume starts at 1.0 and drops 0.05 every 20 ms; once it is no longer above
                // 0.05, after about 19 steps or roughly 0.4 s, pauseMethod stops output.
                if(mPauseVolume>0.05f) {
                    mPlayHandler.sendEmptyMessageDelayed(PAUSE, 20);
                    setVolume(mPauseVolume);
                }
                else
                pauseMethod();
            }
            else if(mes.what==RESUME)
            {
                // The volume rises 0.05 every 20 ms until it reaches 1.0; from a completed pause
                // fade this takes about 19 steps.
                if(mPauseVolume<1.0f) {
                    mPauseVolume += 0.05f;
                    mPlayHandler.sendEmptyMessageDelayed(RESUME, 20);
                    setVolume(mPauseVolume);
                }
            }
        }
    };
    /**
     * Set when a transient focus loss interrupts playback. AUDIOFOCUS_GAIN uses it to resume
     * automatically, and updatePlayStatus clears it on that resume.
     */
    private boolean mPausedByTransientLossOfFocus = false;
    /**
     * Fade level shared by the PAUSE and RESUME messages; play() resets it to 1.0.
     */
    public float mPauseVolume =1.0f;
    /**
     * Ducks on its own level, mCurrentVolume, separate from mPauseVolume; both go through
     * setVolume, so the most recent step sets the volume. A duckable loss fades down, a transient
     * or permanent loss pauses, and a gain either resumes or fades back up.
     */
    private Handler mMediaplayerHandler = new Handler() {
        float mCurrentVolume = 1.0f;
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case FADEDOWN: {
                    mCurrentVolume -= .05f;
                    // From 1.0 the level drops 0.05 every 10 ms until it is no longer above 0.2,
                    // then it is clamped at 0.2, which takes about 16 steps or roughly 160 ms.
                    if (mCurrentVolume > .2f) {
                        mMediaplayerHandler.sendEmptyMessageDelayed(FADEDOWN, 10);
                    } else {
                        mCurrentVolume = .2f;
                    }
                    setVolume(mCurrentVolume);
                    break;
                }
                case FADEUP: {
                    mCurrentVolume += .05f;
                    if (mCurrentVolume < 1.0f) {
                        mMediaplayerHandler.sendEmptyMessageDelayed(FADEUP, 10);
                    } else {
                        mCurrentVolume = 1.0f;
                    }
                    setVolume(mCurrentVolume);
                    break;
                }

                case FOCUSCHANGE:

                    switch (msg.arg1) {
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                            CURRENT_FOCUS = 1;
                            Log.d(TAG, "jeffyu AudioFocus: received AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                            mMediaplayerHandler.removeMessages(FADEUP);
                            mMediaplayerHandler.sendEmptyMessage(FADEDOWN);
                            break;
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                            Log.d(TAG, "jeffyu AUDIOFOCUS_LOSS_TRANSIENT");
                            CURRENT_FOCUS = 0;
                            Log.d(TAG, "jeffyu AudioFocus: received AUDIOFOCUS_LOSS_TRANSIENT");
                            if(isPlaying()) {
                                mPausedByTransientLossOfFocus=true;
                            }
                            // pause(false) is not a human pause, and
                            // mPausedByTransientLossOfFocus, set just above, lets the next gain
                            // resume playback.
                            pause(false);
                            break;
                        case AudioManager.AUDIOFOCUS_LOSS:
                            Log.d(TAG, "jeffyu AUDIOFOCUS_LOSS");
                            CURRENT_FOCUS = 0;
                            Log.d(TAG, "jeffyu AudioFocus: received AUDIOFOCUS_LOSS");
                            if(isPlaying()) {
                                // A permanent loss clears the flag, so a later gain only fades the
                                // volume up and does not resume playback.
                                mPausedByTransientLossOfFocus=false;
                            }
                            pause(false);
                            break;
                        case AudioManager.AUDIOFOCUS_GAIN:
                            Log.d(TAG, "jeffyu AudioFocus: received AUDIOFOCUS_GAIN");
                            if (!isPlaying() && mPausedByTransientLossOfFocus ) {
                                // Before resuming, the ducking level is snapped back to 1.0,
                                // because the pause may have happened in the middle of a duck.
                                mCurrentVolume = 1.0f;
                                Log.d(TAG, "AUDIOFOCUS_GAIN  setVolume = 1");
                                setVolume(mCurrentVolume);
                                resume();
                                mPausedByTransientLossOfFocus=false;
                            }
                            else {
                                mMediaplayerHandler.removeMessages(FADEDOWN);
                                mMediaplayerHandler.sendEmptyMessage(FADEUP);
                            }
                            break;
                        default:
                            Log.e(TAG, "Unknown audio focus change code");
                    }
                    break;

            }
        }
    };

    /**
     * Cancels both timers and clears the fields so the next start creates new Timer objects; a
     * task that is already running is not interrupted.
     */
    private synchronized void stopUpdateElapseProgress() {
        if(null != mUpdatePlayProgressTimer){
            mUpdatePlayProgressTimer.cancel();
            mUpdatePlayProgressTimer=null;
        }
        if(null != mSavePlayRecordTimer){
            mSavePlayRecordTimer.cancel();
            mSavePlayRecordTimer=null;
        }
    }

    /**
     * Returns the saved offset in milliseconds to seek to. LIVE_LIST and an empty list name give
     * 0, and the first call after a voice list is built gives 0 and clears the flag. LOCAL_LIST
     * reads the single "playProgress" key. Any other list reads a path stored under the list's
     * name and then the progress stored under that path: list "X" gives path p, and p gives the
     * offset.
     */
    public synchronized int recoveryPlayProgress(){
        int position =0;
        if (!PlayingData.getInstance().currentList.isEmpty() && !PlayingData.getInstance().currentList.equals(PlayingData.LIVE_LIST)) {
            SharedPreferences pref = PlayerService.this.getSharedPreferences("PlayInfo", MODE_PRIVATE);
            if (PlayingData.getInstance().currentList.equals(PlayingData.VOICE_LIST) && PlayingData.getInstance().isFirstVoice()) {
                PlayingData.getInstance().setFirstVoice(false);
            } else if (PlayingData.getInstance().currentList.equals(PlayingData.LOCAL_LIST)) {
                position = pref.getInt("playProgress", 0);
            } else {
                String path = pref.getString(PlayingData.getInstance().currentList, null);
                if(!TextUtils.isEmpty(path)) {
                    position = pref.getInt(path, 0);
                }
            }
        }
        return position;
    }
    /**
     * Tears down in order: tells clients playback stopped, unbinds the remote helper, drops the
     * mode callback and stops UsbModel, saves the final progress under the same rules as the save
     * timer, releases both players, clears both handler queues, gives up focus, cancels the
     * timers, unregisters both receivers, removes the notification and destroys the desktop lyric.
     */
    @Override
    public void onDestroy() {
        updatePlayStatus(false);
        if (null != mRemoteNotifyHelper) {
            mRemoteNotifyHelper.unbindNotifyService();
            mRemoteNotifyHelper = null;
        }
        CustomApplication.removeChangeModeCallback(this);
        if(null != UsbModel.sInstance)
            UsbModel.getInstance(mContext).stop();
        if(currentPlayer==DEFAULT_PLAYER) {
            if (null != mMediaPlayer && !PlayingData.getInstance().currentList.isEmpty() && !PlayingData.getInstance().currentList.equals(PlayingData.LIVE_LIST)) {

                try {
                    int playProgress = mMediaPlayer.getCurrentPosition();
                    String path = PlayingData.getInstance().playingSongPath;
                    PlayingData.getInstance().SavePlayProgress(path, playProgress);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }else  if(currentPlayer== XIAMI_PLAYER)
        {
            if(!PlayingData.getInstance().currentList.isEmpty() && !PlayingData.getInstance().currentList.equals(PlayingData.LIVE_LIST)) {
                int playProgress = mXiaMiPlayer.getCurrentPosition(); //单位是毫秒
                if (mXiaMiPlayer.getCurrentSong() instanceof LocalSong) {
                    try {

                        String path = ((LocalSong) mXiaMiPlayer.getCurrentSong()).getListenFile();
                        if(path != null) {
                            PlayingData.getInstance().SavePlayProgress(path, playProgress);
                        }
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        }
        if (null != mMediaPlayer) {
            if(mMediaPlayer.isPlaying())
                mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        mXiaMiPlayer.release();
        // Clearing the queues after release ensures no pending fade, PAUSE, RESUME or PLAYMSG step
        // runs against a released player.
        mMediaplayerHandler.removeCallbacksAndMessages(null);
        mPlayHandler.removeCallbacksAndMessages(null);
        mAudioManager.abandonAudioFocus(mAudioFocusListener);
        stopUpdateElapseProgress();
        unregisterReceiver(mPlayServiceReceiver);
        unregisterReceiver(mMediaButtonReceiver);
        mNotifyHelper.removeNotify();
        DesktopLyricController.getInstance().onDestroy();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets a new AidlBinder, and all of them delegate to this one service instance.
        return new AidlBinder();
    }

    /**
     * Time of the last SDK completion, used for the 500 ms debounce; play() resets it to 0.
     */
    private long mCompletionTime;

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * True while a notification-button action is running; updatePlayStatus reads it to skip one
     * notification refresh and then clears it.
     */
    public boolean mNotifyControl;

    /**
     * Reads the PlayingData flag, not either player, so it reports what the service last recorded.
     */
    private boolean isPlaying() {
        return PlayingData.getInstance().getPlaying();
    }

    /**
     * Applies the level to the platform player if there is one and to mObj through the reflected
     * setVolume. Every exception is caught, so a fade step never throws into a handler.
     */
    private void setVolume(float vol){
        try {
            if(null != mMediaPlayer){
                mMediaPlayer.setVolume(vol,vol);
            }
        }
        catch (Exception e){}


        try {
            if (mMethod_SetVolume != null) {
                mMethod_SetVolume.invoke(mObj, vol, vol);
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (Exception e)
        {
           e.printStackTrace();
        }


    }

    @Override
    public void doReCreate() {
        mNotifyHelper.initViews();
    }


    /**
     * Registered in onCreate and unregistered in onDestroy. Each action is tested in its own if,
     * so the checks do not depend on each other.
     */
    public class PlayServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            System.out.println("onReceive:"+action);
            if(action.equals(UPDATE_MUSIC_INFO))
            {
                doReCreate();
            }
            if(action.equals(APPLICATION_RESUME))
            {
               resume();
            }
            if(action.equals(UPDATE_USER_PLAY_STATUS))
            {
                // A missing extra defaults to 2, which is the paused status.
                int status = intent.getIntExtra("userPlayStatus", 2);
                mNotifyHelper.updateNotificationStatus(status);
            }
            if(action.equals(UPDATE_NOTIFICATION))
            {
                int id = intent.getIntExtra("id", -1);
                boolean status = intent.getBooleanExtra("status", false);
                mNotifyHelper.updateNotificationStatus(id, status);

            }
            if (action.equals("com.melnetor.music.EXT_NOTIFICATION")) {

                int type = intent.getIntExtra("type", -1);
                System.out.println("EXT_NOTIFICATION type:"+type);
                // Types 0 to 3 map to next, previous, resume and pause; any other type is ignored.
                if (type == 0) {
                    next();
                } else if (type == 1){
                    previous();
                } else if (type == 2) {
                    resume();
                } else if (type == 3){
                    pause();
                }
            }

        }
    }

    /**
     * Calls from other processes arrive on binder threads and go straight into the synchronized
     * service methods. playMusic uses externalResume, so it also works when no list is in memory.
     */
    public class AidlBinder extends IMusicAidl.Stub {
        @Override
        public boolean getPlayStatus() throws RemoteException {
            return PlayerService.this.getPlayStatus();
        }

        @Override
        public String getPlaySongTitle() throws RemoteException {
            return PlayerService.this.getPlaySongTitle();
        }

        @Override
        public void playPrvious() throws RemoteException {
            previous();
        }

        @Override
        public void playNext() throws RemoteException {
            next();
        }

        @Override
        public void playMusic() throws RemoteException {
           externalResume();
        }

        @Override
        public void pauseMusic() throws RemoteException {
            pause();
        }

        @Override
        public void registStatusListener(IStatusListener statusListener) throws RemoteException {
            LogUtils.d(TAG, "music  regist");
            // The callback list is created on the first registration, which is what lets
            // updatePlayStatus skip clients while the list is still null.
            if (mRemoteCallbackList == null) {
                mRemoteCallbackList = new RemoteCallbackList<IStatusListener>();
            }
            mRemoteCallbackList.register(statusListener);
        }

        @Override
        public void unregistStatusListener(IStatusListener statusListener) throws RemoteException {
            if (mRemoteCallbackList != null) {
                mRemoteCallbackList.unregister(statusListener);
            }
        }

        @Override
        public void show() throws RemoteException {
            LogUtils.d(TAG, "show");
        }
    }

    /**
     * Returns "" when there is no position or list, or when the entry is neither an Mp3Info nor an
     * OnlineSong; otherwise it returns the title or song name of the current entry.
     */
    private String getPlaySongTitle() {
        String title = "";
        int position = PlayingData.getInstance().getPlayPosition();
        if (position != -1) {
            List<BaseSong> playList = PlayingData.getInstance().playList;
            if (playList != null && playList.size() >= 1) {
                BaseSong baseSong = playList.get(position);
                if (baseSong instanceof Mp3Info) {
                    title = ((Mp3Info) baseSong).title;
                } else if (baseSong instanceof OnlineSong) {
                    title = ((OnlineSong) baseSong).getSongName();
                }
            }
        }
        return title;
    }

    /**
     * Reads the same PlayingData flag as isPlaying and is exposed to clients through
     * getPlayStatus.
     */
    private boolean getPlayStatus() {
        return PlayingData.getInstance().getPlaying();
    }
}
