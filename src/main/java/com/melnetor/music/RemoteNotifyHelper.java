package com.melnetor.music;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.melnetor.core.aidl.MelneTorNotificationServerInterface;

public class RemoteNotifyHelper {

    private static String TAG = RemoteNotifyHelper.class.getName();
    public Context mContext;

    private MelneTorNotificationServerInterface serverInterface;
    /**
     * Set only in onServiceConnected and cleared on disconnect or unbind; each send checks it
     * before using serverInterface.
     */
    private boolean notifySerBinded = false;
    /** bindService was accepted and its connection may still be on its way. */
    private boolean notifySerBinding = false;
    private ServiceConnection notifyConnection;

    public Handler mNotifyHandler;
    public Handler mBindHandler;
    public NotifyRunnable mCurrentNotify;

    public RemoteNotifyHelper(Context context) {
        mContext = context;

        notifyConnection = new ServiceConnection() {
            // Connection callbacks arrive on the main thread, so a handler first created here
            // posts to the main looper. Only the newest message is sent, because each
            // notifyMessage replaced the last one in mCurrentNotify.
            public void onServiceConnected(ComponentName className, IBinder binder) {
                Log.d(TAG, "michael noti onServiceConnected");
                notifySerBinded = true;
                serverInterface = MelneTorNotificationServerInterface.Stub.asInterface(binder);

                if(mCurrentNotify != null) {
                    if(mNotifyHandler == null) {
                        mNotifyHandler = new Handler();
                    }
                    mNotifyHandler.post(mCurrentNotify);
                }
            }

            // The held message is dropped; the next notifyMessage finds the flag false and binds
            // again.
            public void onServiceDisconnected(ComponentName componentName) {
                Log.d(TAG, "michael noti onServiceDisconnected");
                mNotifyHandler.removeMessages(0);
                mCurrentNotify = null;
                notifySerBinded = false;
                serverInterface = null;
            }
        };
    }

    private class NotifyRunnable implements Runnable {
        Uri mUri;
        Bitmap mIcon;

        private NotifyRunnable(Uri uri, Bitmap icon) {
            this.mUri = uri;
            this.mIcon = icon;
        }

        public void run() {
            // Checked again when the runnable runs, since the connection can drop between post and
            // run.
            if((notifyConnection != null)&&(notifySerBinded == true)) {
                try {
                    serverInterface.notify(mContext.getPackageName(), 100, mUri, mIcon);
                    // Cleared only after a successful call; a RemoteException leaves the message
                    // set.
                    mCurrentNotify = null;
                } catch(RemoteException e) {
                    bindNotifyService();
                    e.printStackTrace();
                }
            } else {
                bindNotifyService();
            }
        }
    }

    private void bindNotifyService() {
        Log.d(TAG, "michael bindNotifyService");
        if(mBindHandler != null) {
            mBindHandler.removeMessages(0);
        }
        // Binds only while no connection exists; a true result means the request was accepted and
        // is kept in notifySerBinding.
        if(notifySerBinded == false) {
            Intent localIntent = new Intent("jidou.intent.action.NEW_NOTIFICATION");
            boolean ret = mContext.bindService(localIntent, notifyConnection, Context.BIND_AUTO_CREATE);
            notifySerBinding = ret;

            // retry binding after a second if it failed
            if(ret != true) {
                if(mBindHandler == null) {
                    mBindHandler = new Handler(Looper.getMainLooper());
                }
                // Repeats every 1000 ms on the main looper for as long as bindService returns
                // false.
                mBindHandler.postDelayed(new Runnable() {
                    public void run() {
                        bindNotifyService();
                    }
                }, 1000L);
            }
        }
    }

    /**
     * Does nothing unless connected or binding; it also drops the queued message and both handlers.
     */
    public void unbindNotifyService() {
        Log.d(TAG, "michael unbindNotifyService");
        if((notifyConnection != null)&&(notifySerBinded == true || notifySerBinding == true)) {
            if(mNotifyHandler != null) {
                mNotifyHandler.removeMessages(0);
                if(mCurrentNotify != null) {
                    mCurrentNotify = null;
                }
                mNotifyHandler = null;
            }

            if(mBindHandler != null) {
                mBindHandler.removeMessages(0);
                mBindHandler = null;
            }

            mContext.unbindService(notifyConnection);
            // unbindService calls no onServiceDisconnected, so a later message binds anew.
            notifySerBinded = false;
            notifySerBinding = false;
            serverInterface = null;
        }
    }

    public void notifyMessage(Uri uri, Bitmap icon) {
        Log.d(TAG, "michael notifyMessage");
        // Each call replaces any held message, so when several arrive before the connection, only
        // the latest song is sent.
        mCurrentNotify = new NotifyRunnable(uri, icon);
        if((notifyConnection != null)&&(notifySerBinded == true)) {
            if(mNotifyHandler == null) {
                mNotifyHandler = new Handler();
            }
            mNotifyHandler.post(mCurrentNotify);
        } else {
            bindNotifyService();
        }
    }
}
