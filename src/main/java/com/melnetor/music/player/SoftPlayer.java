/*
 * Plays lossless files through native functions in a system library and offers a subset of the
 * MediaPlayer API to JidouMediaPlayer. setDataSource builds a worker thread whose runnable picks a
 * native play function by file suffix, opens a track with initAudio and runs the play call. start
 * either launches that thread or resumes a paused track. The int handle, shared between the
 * caller's thread and the worker, names the native track and becomes -1 after release, which turns
 * the native calls off. When playback ends, completion is posted back to the constructor's thread,
 * where the player stops, releases itself and informs the listener.
 */
package com.melnetor.music.player;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;

public class SoftPlayer {

    /**
     * A new thread is created by each setDataSource call. A Thread can be started only once, so a
     * second new start without a fresh setDataSource throws IllegalThreadStateException.
     */
    private Thread mPlayThread;
    private Handler mHandler;
    /**
     * playing is set by start and by the worker, and cleared by pause, by stop and when the worker
     * finishes; isPlaying only reads it.
     */
    private boolean playing = false;
    private boolean paused = false;

    private PowerManager.WakeLock wakeLock = null;
    /**
     * Starts at 0 and is replaced by the value audioInit returns. release sets it to -1, after
     * which stop, pause, setVolume and the duration and position calls skip the native layer, and
     * durations read as 0.
     */
    private int handle = 0;
    private MediaPlayer.OnPreparedListener mOnPreparedListener;
    private MediaPlayer.OnErrorListener mOnErrorListener;
    private MediaPlayer.OnCompletionListener onCompletionListener;

    public SoftPlayer() {
    }

    public SoftPlayer(Context context) {

        // libInit is given the platform SDK level, parsed from its string form. A false result
        // aborts construction with a bare RuntimeException.
        if (!libInit(Integer.parseInt(Build.VERSION.SDK))) {
            Log.e("JidouMediaPlayer", "cannot initialize atrack library");
            throw new RuntimeException();
        }

        // Create a wake lock for playback

        if (wakeLock == null) {
            PowerManager pm = (PowerManager) context
                    .getSystemService(Context.POWER_SERVICE);

            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this
                    .getClass().getName());

            // Without reference counting, one release drops the lock however many times the worker
            // acquired it.
            wakeLock.setReferenceCounted(false);
        }

        // The audio priority applies to the thread calling the constructor.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);

        // The no-argument Handler binds to the constructing thread's Looper, so the constructor
        // must run on a thread that has one. Completion callbacks later run on that thread.
        mHandler = new Handler();

    }

    public boolean isPlaying() {
        return playing;
    }

    public void stop() {
        Log.v("JidouMediaPlayer", "stop , handle = " + handle);
        if (handle >= 0) {
            boolean status = audioStop(handle);
            Log.v("JidouMediaPlayer", "stop status = " + status);
        }
        // Setting paused means the next start takes the resume path instead of launching a new
        // thread.
        paused = true;
        playing = false;
    }

    public void release() {
        Log.v("JidouMediaPlayer", "release , handle = " + handle);
        // The lock is released here as well as by the worker, so a release during playback does
        // not leave it held.
        if ((wakeLock != null) && (wakeLock.isHeld() == true)) {
            wakeLock.release();
        }

        if (handle >= 0) {
            boolean status = audioExit(handle);
            Log.v("JidouMediaPlayer", "release status = " + status);
        }

        // libExit runs only while the handle is valid; because the handle then becomes -1, a
        // second release skips both native exits.
        if (handle >= 0) {
            libExit();
        }

        wakeLock = null;
        handle = -1;
    }

    public void seekTo(int pro) {
        Log.v("JidouMediaPlayer", "seekTo");
    }

    public void start() {
        playing = true;

        // The track is exited before a new start only; a resume goes on with it.
        if (!paused && !audioExit(handle)) {
            // If the first exit reports failure, it is attempted once more, and the result of that
            // retry is not checked.
            audioExit(handle);
        }

        // Resume runs briefly at the urgent audio priority and then drops back to the audio one.
        // paused is cleared only if the native resume succeeds.
        if (paused) {
            Log.v("JidouMediaPlayer", "resume start");
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

            if (audioResume(handle)) {
                paused = false;
            }

            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
        } else if (mPlayThread != null) {
            Log.v("JidouMediaPlayer", "new start");
            paused = false;
            mPlayThread.start();
        }
    }

    public void reset() {
        Log.v("JidouMediaPlayer", "reset");
    }

    public void pause() {
        paused = true;
        playing = false;
        Log.v("JidouMediaPlayer", "pause");

        // The flags change even when the handle is -1, so pause after release still reports not
        // playing.
        if (handle >= 0) {
            audioPause(handle);
        }
    }

    public void setAudioStreamType(int streamtype) {
        Log.v("JidouMediaPlayer", "setAudioStreamType");
    }

    public void setDataSource(String uri) {
        Log.v("JidouMediaPlayer", "setDataSource");
        mPlayThread = new Thread(new PlayRunnable(uri));
    }

    public void prepareAsync() {
        Log.v("JidouMediaPlayer", "prepareAsync");
        // The listener is called at once on the caller's thread with a null player, so its
        // onPrepared must not use the argument. Nothing is actually prepared.
        if (mOnPreparedListener != null) {
            mOnPreparedListener.onPrepared(null);
        }
    }

    public int getDuration() {
        // The native value is multiplied by 1000, so 215 becomes 215000; a handle of -1 gives 0.
        return handle < 0 ? 0 : audioGetDuration(handle) * 1000;
    }

    public int getCurrentPosition() {
        return handle < 0 ? 0 : audioGetCurPosition(handle) * 1000;
    }

    public void setVolume(float leftVolume, float rightVolume) {
        Log.v("JidouMediaPlayer", "setVolume");
        if (handle >= 0) {
            // The same fixed level is sent to the native track whatever arguments are passed.
            audioSetVolume(handle, 4096);
        }
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        mOnPreparedListener = listener;
        Log.v("JidouMediaPlayer", "setOnPreparedListener");
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        mOnErrorListener = listener;
        Log.v("JidouMediaPlayer", "setOnErrorListener");
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        onCompletionListener = listener;
        Log.v("JidouMediaPlayer", "setOnCompletionListener");
    }

    /**
     * Initialize the Atrack object.
     */
    private boolean initAudio() {
        boolean status;
        Log.v("JidouMediaPlayer", "initAudio");
        try {
            // The current handle is passed in and replaced by the result. Only an exception counts
            // as failure: any returned int, including a negative one, is stored and reported as
            // success.
            handle = audioInit(handle,
                    AudioManager.STREAM_MUSIC);
            status = true;
        } catch (Exception ex) {
            Log.e("JidouMediaPlayer", "exception in audioInit(): " + ex.toString());
            status = false;
        }

        return status;
    }

    public static void updateTrackLen(int a) {
        Log.v("JidouMediaPlayer", "updateTrackLen " + a);
    }

    public static native boolean libInit(int sdkVesion);

    public static native boolean libExit();

    public static native int apeDuration(int handle, String filePath);

    public static native int wvDuration(int handle, String filePath);

    public static native int[] extractFlacCUE(String filePath);

    public static native int apePlay(int handle, String filePath, int startPos);

    public static native int mpcPlay(int handle, String filePath, int startPos);

    public static native int flacPlay(int handle, String filePath, int startPos);

    public static native int alacPlay(int handle, String filePath, int startPos);

    public static native int wvPlay(int handle, String filePath, int startPos);

    public static native int wavPlay(int handle, String filePath, int startPos);

    public static native int audioInit(int track, int streamType);

    public static native boolean audioStop(int track);

    public static native boolean audioPause(int track);

    public static native boolean audioExit(int handle);

    public static native int audioGetDuration(int handle);

    public static native int audioGetCurPosition(int handle);

    public static native boolean audioSetVolume(int handle, int volume);

    public static native boolean audioResume(int handle);

    static {
        // The library is loaded from this absolute path when the class is first initialised. If it
        // cannot be loaded, an UnsatisfiedLinkError is thrown and no SoftPlayer can be created.
        System.load("/system/lib/liblossless.so");
    }

    private class PlayRunnable implements Runnable {
        private String uri;
        private int tid = -1;

        public PlayRunnable(String uri) {
            this.uri = uri;
        }

        public void run() {
            Log.v("JidouMediaPlayer", "run");

            int ret = -1;

            // The worker's thread id is kept only for getThreadId.
            tid = android.os.Process.myTid();

            playing = true;

            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);

            if ((wakeLock != null) && (wakeLock.isHeld() == false)) {
                wakeLock.acquire();
            }

            try {
                // Suffixes are tested in order, and each branch opens a track before playing. If
                // no suffix matches or initAudio fails, ret stays -1 and the worker goes straight
                // to cleanup, still posting completion.
                if (uri.endsWith(".ape") || uri.endsWith(".APE")) {
                    if (initAudio()) {
                        Log.v("JidouMediaPlayer", "ape play");
                        ret = apePlay(handle, uri, 0);
                    }
                } else if (uri.endsWith(".flac") || uri.endsWith(".FLAC")) {
                    if (initAudio()) {
                        ret = flacPlay(handle, uri, 0);
                    }
                } else if (uri.endsWith(".m4a") || uri.endsWith(".M4A")) {
                    if (initAudio()) {
                        ret = alacPlay(handle, uri, 0);
                    }

                } else if (uri.endsWith(".wav") || uri.endsWith(".WAV")) {
                    if (initAudio()) {
                        ret = wavPlay(handle, uri, 0);
                    }
                } else if (uri.endsWith(".wv") || uri.endsWith(".WV")) {
                    if (initAudio()) {
                        ret = wvPlay(handle, uri, 0);
                    }
                } else if (uri.endsWith(".mpc") || uri.endsWith(".MPC")) {

                    if (initAudio()) {
                        ret = mpcPlay(handle, uri, 0);
                    }
                }
                Log.e("JidouMediaPlayer", "play result == " + ret);
            } catch (Exception e) {

                Log.e("JidouMediaPlayer", "play " + e);
            }

            // Cleanup runs after the play call returns or throws, since exceptions are caught
            // above.
            if ((wakeLock != null) && (wakeLock.isHeld() == true)) {
                wakeLock.release();
            }

            playing = false;

            // Completion is posted rather than called directly, so stop and release run on the
            // handler's thread, not on this worker.
            mHandler.post(onCompletion);
        }

        Runnable onCompletion = new Runnable() {
            @Override
            public void run() {
                // The listener receives null, as the prepared listener does, after the native
                // track has been exited.
                stop();
                release();
                if (onCompletionListener != null) {
                    onCompletionListener.onCompletion(null);
                }
            }
        };

        public int getThreadId() {
            return tid;
        }
    }
}
