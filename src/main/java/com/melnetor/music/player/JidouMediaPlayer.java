/*
 * Wraps either the platform MediaPlayer or the native SoftPlayer behind one MediaPlayer-like API,
 * and chooses between them once, from the suffix of the uri passed to the constructor. Each
 * playback call checks the soft flag, forwards to whichever backend exists and logs which path it
 * took. When neither backend exists, it does nothing. Listener setters other than prepared, error
 * and completion, and the file-descriptor and synchronous prepare calls, only reach the system
 * player, so on the soft path they return silently. Callers still need to call setDataSource, set
 * listeners, prepare and start in the usual MediaPlayer order after construction.
 */
package com.melnetor.music.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.util.Log;

import java.io.FileDescriptor;
import java.io.IOException;

public class JidouMediaPlayer {

    /**
     * Exactly one of mMediaPlayer and softPlayer is non-null after construction. The soft flag
     * records which one, and it is assigned only in the constructor.
     */
    private MediaPlayer mMediaPlayer = null;
    private SoftPlayer softPlayer = null;
    private Context mContext = null;
    private boolean soft = false;
    public static final String TAG = "JidouMediaPlayer";

    /**
     * Matching is case-sensitive. Both .ape and .APE match, but .wma and .amr match only in lower
     * case, so song.WMA goes to the system player. A null path throws NullPointerException.
     */
    public static boolean isSoftType(String path) {
        if (path.endsWith(".ape") || path.endsWith(".APE")
                || path.endsWith(".wma") || path.endsWith(".amr")) {
            return true;
        } else {
            return false;
        }
    }

    public JidouMediaPlayer(Context context, String uri) {
        mContext = context;
        // The emptiness check runs before the suffix test, so a null or empty uri is rejected with
        // IllegalArgumentException rather than failing inside isSoftType.
        if (TextUtils.isEmpty(uri)) {
            throw new IllegalArgumentException("bad parameter");
        }
        if (isSoftType(uri)) {
            Log.e(TAG, "new soft player");
            soft = true;
            mMediaPlayer = null;
            // SoftPlayer construction throws a RuntimeException when its native library cannot
            // initialise, and that exception propagates out of this constructor.
            initSoftPlayer(context);
        } else {
            Log.e(TAG, "new system player");
            softPlayer = null;
            mMediaPlayer = new MediaPlayer();
        }
    }

    /**
     * Looping only reaches the system player; on the soft path this call has no effect.
     */
    public void setLoop(boolean loop) {
        if (mMediaPlayer != null) {
            mMediaPlayer.setLooping(loop);
        }
    }

    public boolean isPlaying() {
        if (soft && softPlayer != null) {
            return softPlayer.isPlaying();
        } else if (mMediaPlayer != null) {
            return mMediaPlayer.isPlaying();
        }
        return false;
    }

    public void stop() {
        if (soft && softPlayer != null) {
            Log.e(TAG, "soft stop");
            softPlayer.stop();
        } else if (mMediaPlayer != null) {
            Log.e(TAG, "system stop");
            mMediaPlayer.stop();
        }
    }

    public void release() {
        if (soft && softPlayer != null) {
            Log.e(TAG, "soft release");
            softPlayer.release();
        } else if (mMediaPlayer != null) {
            Log.e(TAG, "system release");
            mMediaPlayer.release();
        }
    }

    public void seekTo(int pro) {
        if (soft && softPlayer != null) {
            Log.e(TAG, "soft seekto");
            softPlayer.seekTo(pro);
        } else if (mMediaPlayer != null) {
            Log.e(TAG, "system seekto");
            mMediaPlayer.seekTo(pro);
        }
    }

    public void start() {
        if (soft && softPlayer != null) {
            Log.e(TAG, "soft start");
            softPlayer.start();
        } else if (mMediaPlayer != null) {
            Log.e(TAG, "system start");
            mMediaPlayer.start();
        }
    }

    public void reset() {
        if (soft && softPlayer != null) {
            Log.e(TAG, "soft reset");
            softPlayer.reset();
        } else if (mMediaPlayer != null) {
            Log.e(TAG, "system reset");
            mMediaPlayer.reset();
        }
    }

    public void pause() {
        Log.e(TAG, "pause ++++++++++++");
        if (soft && softPlayer != null) {
            Log.e(TAG, "soft pause");
            softPlayer.pause();
        } else if (mMediaPlayer != null) {
            Log.e(TAG, "system pause");
            mMediaPlayer.pause();
        }
    }

    public void setAudioStreamType(int streamtype) {
        if (soft && softPlayer != null) {
            Log.e(TAG, "soft setAudioStreamType");
            softPlayer.setAudioStreamType(streamtype);
        } else if (mMediaPlayer != null) {
            Log.e(TAG, "system setAudioStreamType");
            mMediaPlayer.setAudioStreamType(streamtype);
        }
    }

    /**
     * Exceptions from the system player are logged here and rethrown, so the caller does not go on
     * to prepare with no data source.
     */
    public void setDataSource(String uri) throws IOException {
        Log.e(TAG, "setDataSource = " + uri);
        if (soft && softPlayer != null) {
            Log.e(TAG, "soft setDataSource");
            // On the soft path this only builds the playback thread for the uri; nothing is opened
            // or checked until start.
            softPlayer.setDataSource(uri);
        } else if (mMediaPlayer != null) {
            Log.e(TAG, "system setDataSource");
            try {
                mMediaPlayer.setDataSource(uri);
            } catch (Exception e) {
                Log.e(TAG, "setDataSource " + e);
                throw e;
            }
        }
    }

    public void setOnBufferingUpdateListener(
            MediaPlayer.OnBufferingUpdateListener listener) {
        // A null listener is ignored rather than cleared, so an earlier listener stays registered;
        // the info, video-size and seek-complete setters below behave the same way.
        if (mMediaPlayer == null || listener == null) {
            return;
        }
        mMediaPlayer.setOnBufferingUpdateListener(listener);
    }

    public void setOnInfoListener(MediaPlayer.OnInfoListener listener) {
        if (mMediaPlayer == null || listener == null) {
            return;
        }
        mMediaPlayer.setOnInfoListener(listener);
    }

    public void setOnVideoSizeChangedListener(
            MediaPlayer.OnVideoSizeChangedListener listener) {
        if (mMediaPlayer == null || listener == null) {
            return;
        }
        mMediaPlayer.setOnVideoSizeChangedListener(listener);
    }

    public void setDataSource(FileDescriptor fd, long startOffset, long length)
            throws IOException {
        // With the soft backend this returns without error, and the descriptor is not passed
        // anywhere.
        if (mMediaPlayer == null) {
            return;
        }
        mMediaPlayer.setDataSource(fd, startOffset, length);
    }

    public void SetOnSeekCompleteListener(
            MediaPlayer.OnSeekCompleteListener listener) {
        if (mMediaPlayer == null || listener == null) {
            return;
        }
        mMediaPlayer.setOnSeekCompleteListener(listener);
    }

    public void prepare() throws IOException {
        // Synchronous prepare does nothing on the soft path; the soft player signals readiness
        // only through prepareAsync.
        if (mMediaPlayer == null) {
            return;
        }
        mMediaPlayer.prepare();
    }

    public void prepareAsync() {
        if (soft && softPlayer != null) {
            Log.e(TAG, "soft prepareAsync");
            softPlayer.prepareAsync();
        } else if (mMediaPlayer != null) {
            Log.e(TAG, "system prepareAsync");
            mMediaPlayer.prepareAsync();
        }
    }

    public int getDuration() {
        // Returns 0 when no backend exists. Soft values arrive already multiplied by 1000 inside
        // SoftPlayer.
        if (soft && softPlayer != null) {
            return softPlayer.getDuration();
        } else if (mMediaPlayer != null) {
            return mMediaPlayer.getDuration();
        }
        return 0;
    }

    public int getCurrentPosition() {
        if (soft && softPlayer != null) {
            return softPlayer.getCurrentPosition();
        } else if (mMediaPlayer != null) {
            return mMediaPlayer.getCurrentPosition();
        }
        return 0;
    }

    public void setVolume(float leftVolume, float rightVolume) {
        if (soft && softPlayer != null) {
            Log.e(TAG, "soft setVolume");
            softPlayer.setVolume(leftVolume, rightVolume);
        } else if (mMediaPlayer != null) {
            Log.e(TAG, "system setVolume");
            mMediaPlayer.setVolume(leftVolume, rightVolume);
        }
    }

    /**
     * Unlike the buffering, info, video-size and seek setters, this one and the error and
     * completion setters also reach the soft player. A null listener is forwarded, which clears
     * it.
     */
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        if (soft && softPlayer != null) {
            Log.e(TAG, "soft setOnPreparedListener");
            softPlayer.setOnPreparedListener(listener);
        } else if (mMediaPlayer != null) {
            Log.e(TAG, "system setOnPreparedListener");
            mMediaPlayer.setOnPreparedListener(listener);
        }
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        if (soft && softPlayer != null) {
            Log.e(TAG, "soft setOnErrorListener");
            softPlayer.setOnErrorListener(listener);
        } else if (mMediaPlayer != null) {
            Log.e(TAG, "system setOnErrorListener");
            mMediaPlayer.setOnErrorListener(listener);
        }
    }

    public void setOnCompletionListener(
            MediaPlayer.OnCompletionListener listener) {
        if (soft && softPlayer != null) {
            Log.e(TAG, "soft setOnCompletionListener");
            softPlayer.setOnCompletionListener(listener);
        } else if (mMediaPlayer != null) {
            Log.e(TAG, "system setOnCompletionListener");
            mMediaPlayer.setOnCompletionListener(listener);
        }
    }

    private void initSoftPlayer(Context context) {
        Log.e(TAG, "initSoftPlayer");
        // A null context is only logged. SoftPlayer then fails when it asks the context for the
        // power service, provided libInit succeeded first.
        if (context == null) {
            Log.e(TAG, "null content when bind");
        }
        softPlayer = new SoftPlayer(context);
    }

    public interface OnPreparedListener {
        void onPrepared(JidouMediaPlayer mp);
    }
}
