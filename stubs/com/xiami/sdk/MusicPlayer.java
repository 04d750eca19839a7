// Stand-in for the Xiami music SDK's player (outside code that cannot be had): plays local and catalogue
// songs through android.media.MediaPlayer, and with auto-download on copies a playing online song into
// the download folder.
package com.xiami.sdk;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import com.xiami.player.e;
import com.xiami.sdk.entities.BaseSong;
import com.xiami.sdk.entities.LocalSong;
import com.xiami.sdk.entities.OnlineSong;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class MusicPlayer {
    public interface OnPreparedListener { void onPrepared(); }
    public interface OnCompletionListener { void onCompletion(int code); }
    public interface OnErrorListener { void onError(int errorCode, int extra); }
    public interface OnSongChangedListener { void onSongChanged(); }
    public interface OnAutoDownloadCompleteListener { void onAutoDownloadComplete(OnlineSong song, File file); }

    private final e mManager = new e();
    private final Context mContext;
    private BaseSong mSong;
    private boolean mPrepared;
    private int mBuffer;
    private boolean mAutoDownload;
    private String mAutoDownloadPath;
    private OnPreparedListener mPreparedListener;
    private OnCompletionListener mCompletionListener;
    private OnErrorListener mErrorListener;
    private OnSongChangedListener mSongChangedListener;
    private OnAutoDownloadCompleteListener mDownloadListener;

    MusicPlayer(Context context) {
        mContext = context;
        final MediaPlayer player = mManager.player();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                mPrepared = true;
                mp.start();
                if (mPreparedListener != null) {
                    mPreparedListener.onPrepared();
                }
                download(mSong);
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                if (mCompletionListener != null) {
                    mCompletionListener.onCompletion(0);
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            public boolean onError(MediaPlayer mp, int what, int extra) {
                mPrepared = false;
                if (mErrorListener != null) {
                    mErrorListener.onError(what, extra);
                }
                return true;
            }
        });
        player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                mBuffer = percent;
            }
        });
    }

    public void setSong(BaseSong song) {
        mSong = song;
        mPrepared = false;
        MediaPlayer player = mManager.player();
        try {
            player.reset();
            if (song instanceof LocalSong) {
                mBuffer = 100;
                player.setDataSource(Uri.decode(((LocalSong) song).getListenFile()));
            } else {
                String file = ((OnlineSong) song).getListenFile();
                mBuffer = file.startsWith("http") ? 0 : 100;
                player.setDataSource(mContext, file.contains(":") ? Uri.parse(file) : Uri.fromFile(new File(file)));
            }
            if (mSongChangedListener != null) {
                mSongChangedListener.onSongChanged();
            }
            player.prepareAsync();
        } catch (Exception ex) {
            ex.printStackTrace();
            if (mErrorListener != null) {
                mErrorListener.onError(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            }
        }
    }

    /** Copies an online song that plays into the download folder, then tells the listener. */
    private void download(final BaseSong song) {
        if (!mAutoDownload || mAutoDownloadPath == null || !(song instanceof OnlineSong)) {
            return;
        }
        new Thread(new Runnable() {
            public void run() {
                OnlineSong online = (OnlineSong) song;
                File dir = new File(mAutoDownloadPath);
                File target = new File(dir, online.getSongId() + ".mp3");
                try {
                    dir.mkdirs();
                    String from = online.getListenFile();
                    InputStream in = from.contains(":") ? new URL(from).openStream()
                            : new java.io.FileInputStream(from);
                    OutputStream out = new FileOutputStream(target);
                    byte[] buffer = new byte[16384];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                    in.close();
                    out.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    target.delete();
                    return;
                }
                if (mDownloadListener != null) {
                    mDownloadListener.onAutoDownloadComplete(online, target);
                }
            }
        }).start();
    }

    public void play() {
        if (mPrepared) {
            mManager.player().start();
        }
    }

    public void pause() {
        if (mPrepared && mManager.player().isPlaying()) {
            mManager.player().pause();
        }
    }

    public boolean isPlaying() {
        return mPrepared && mManager.player().isPlaying();
    }

    public void seekTo(int ms) {
        if (mPrepared) {
            mManager.player().seekTo(ms);
        }
    }

    public int getDuration() {
        return mPrepared ? mManager.player().getDuration() : 0;
    }

    public int getCurrentPosition() {
        return mPrepared ? mManager.player().getCurrentPosition() : 0;
    }

    public int getBufferPosition() {
        return mBuffer;
    }

    public BaseSong getCurrentSong() {
        return mSong;
    }

    public void release() {
        mPrepared = false;
        mManager.player().release();
    }

    public void setAutoDownload(boolean autoDownload) { mAutoDownload = autoDownload; }
    public void setAutoDownloadFilePath(String path) { mAutoDownloadPath = path; }
    public void setOnAutoDownloadCompleteListener(OnAutoDownloadCompleteListener l) { mDownloadListener = l; }
    public void setOnPreparedListener(OnPreparedListener l) { mPreparedListener = l; }
    public void setOnCompletionListener(OnCompletionListener l) { mCompletionListener = l; }
    public void setOnErrorListener(OnErrorListener l) { mErrorListener = l; }
    public void setOnSongChangeListener(OnSongChangedListener l) { mSongChangedListener = l; }
}
