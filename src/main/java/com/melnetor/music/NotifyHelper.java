/*
 * Builds and updates the player's ongoing foreground notification and forwards song details to a
 * separate remote notifier. Its expanded view is a themed RemoteViews layout with play, next,
 * previous, close and desktop-lyric buttons. initViews runs on its own thread: it builds
 * mNotifyView and mNotification from the current PlayingData song and puts the PlayerService in
 * the foreground. The other methods change icons on that same RemoteViews and post it again under
 * NOTIFY_ID; the two int overloads do nothing while mNotification is still null. Title, artist and
 * cover come from either Mp3Info or OnlineSong, and a missing cover is replaced by a default
 * image; mContext is cast to PlayerService, so it must be that service.
 */
package com.melnetor.music;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.melnetor.music.activity.CustomApplication;
import com.melnetor.music.singleton.DesktopLyricController;
import com.melnetor.music.singleton.PlayingData;
import com.melnetor.music.utils.Mp3Info;
import com.melnetor.music.utils.SettingModel;
import com.melnetor.music.utils.ThemeRes;
import com.melnetor.service.PlayerService;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.xiami.sdk.entities.BaseSong;
import com.xiami.sdk.entities.OnlineSong;

import java.util.List;

public class NotifyHelper {
	/**
	 * One id serves startForeground, notify and cancel, so each update replaces the same
	 * notification instead of adding another.
	 */
	private static final int NOTIFY_ID = 213;
	private static final int NOTIFY_TICKER = 214;

	/**
	 * Each value becomes the "notify" extra of one button intent in initViews; all those intents
	 * share one action, so this extra and the request code are what tell them apart.
	 */
	private static final int CONTROL_NOTIFY_CLOSE = 0;
	private static final int CONTROL_NOTIFY_PLAY = 1;
	private static final int CONTROL_NOTIFY_NEXT = 2;
	private static final int CONTROL_NOTIFY_PREVIOUS = 3;
	private static final int CONTROL_NOTIFY_LRC = 4;

	private NotificationManager mNotificationManager;
	private Context mContext;
	private Notification mNotification;
	/**
	 * Created in initViews and set as mNotification.bigContentView, so it is the same object: a
	 * change here shows once notify(NOTIFY_ID, mNotification) runs.
	 */
	private RemoteViews mNotifyView;
	/**
	 * Index into every ThemeRes array used here; it stays NIGHT_THEME until initViews picks the
	 * user's theme on API 18 and later.
	 */
	private int NOTIFY_MODE = CustomApplication.NIGHT_THEME;

	DisplayImageOptions options;

	public NotifyHelper(Context context) {
		mContext = context;
		mNotificationManager = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// The loading, empty-URI and failure images are indexed by userTheme as read at
		// construction, so a later theme change does not alter them; RGB_565 takes 2 bytes a pixel
		// against 4 for ARGB_8888 and has no alpha.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(
						ThemeRes.Default_Item_Album[CustomApplication.userTheme])
				.showImageForEmptyUri(
						ThemeRes.Default_Item_Album[CustomApplication.userTheme])
				.showImageOnFail(
						ThemeRes.Default_Item_Album[CustomApplication.userTheme])
				.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	/**
	 * Only cancels NOTIFY_ID and keeps mNotification, so a later status update calls notify again
	 * and brings the notification back.
	 */
	public void removeNotify() {
		if (mNotificationManager != null) {
			mNotificationManager.cancel(NOTIFY_ID);
		}
	}
	
	/**
	 * Requires initViews to have finished, since mNotifyView and mNotification are only assigned
	 * there. The branch uses the value read before the toggle, so a stored true ends with lyrics
	 * hidden and the closed icon; without a toggle it uses the stored value turned round, so the
	 * icon always shows the state after the call.
	 */
	public void notifyLrc(boolean isTrigger) {
		SharedPreferences pre = mContext.getSharedPreferences("setting",
				Context.MODE_PRIVATE);
		// The stored preference wins; the SettingModel default is used only when the key has never
		// been written.
		boolean isChoos = SettingModel.getDefault(SettingModel.SettingType.desktop_lyric);

		isChoos = pre.getBoolean(SettingModel.SettingType.desktop_lyric.name(), isChoos);

		if(isTrigger) {
			SharedPreferences.Editor editor = pre.edit();
			editor.putBoolean(SettingModel.SettingType.desktop_lyric.name(), !isChoos);
			editor.apply();
		} else {
			// The branches below take the state before a toggle, so without one the current state
			// is turned round.
			isChoos = !isChoos;
		}

		if (isChoos) {/* 开状态设置为关闭 */
			mNotifyView
					.setImageViewResource(
							R.id.ib_notification_open_des,
							ThemeRes.Notify_Des_Lyric_Close_Res[NOTIFY_MODE]);
			DesktopLyricController.getInstance().hideDesktopLrc();
		} else {/* 关状态设置为开启 */
			mNotifyView
					.setImageViewResource(
							R.id.ib_notification_open_des,
							ThemeRes.Notify_Des_Lyric_Play_Res[NOTIFY_MODE]);
			DesktopLyricController.getInstance().checkAndShow();
		}
		// Because mNotifyView is mNotification's bigContentView, posting mNotification again is
		// what makes the changed lyric icon appear.
		mNotificationManager.notify(NOTIFY_ID, mNotification);
	}

    public void updateNotificationStatus(final BaseSong playSongs) {
        // A new thread keeps the synchronous image loads off the caller's thread; the finished uri
        // and bitmap go to the PlayerService's RemoteNotifyHelper.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Any other BaseSong type keeps these empty strings, so its message has an empty
                // title and artist and its cover lookup takes the MediaStore path with an empty
                // URI.
                String title = "";
                String artist = "";
                String albumUri = "";
                if(playSongs instanceof Mp3Info) {
                    title = ((Mp3Info)playSongs).title;
                    artist = ((Mp3Info)playSongs).artist;
                    albumUri = ((Mp3Info)playSongs).albumuri;
                } else if(playSongs instanceof OnlineSong) {
                    title = ((OnlineSong)playSongs).getSongName();
                    artist = ((OnlineSong)playSongs).getArtistName();
                    albumUri = ((OnlineSong)playSongs).getLogo();
                }

                //remote control center
                Uri uri = Uri.parse("notify://music?onoff=1&song=" + Uri.encode(title) + "&artist=" + Uri.encode(artist));

                // The uri above holds onoff=1 and the title and artist through Uri.encode, so a
                // name with '&' or spaces can't split the query; for example, artist "A&B" is sent
                // as A%26B.
                Bitmap bmp = null;

                // URLs starting with http go through ImageLoader with the shared options; anything
                // else is read through MediaStore as a content URI. A null albumUri throws at
                // startsWith inside the try, so every failure here leaves bmp null.
                try {
                    if(albumUri.startsWith("http")) {
                        bmp = ImageLoader.getInstance().loadImageSync(albumUri, options);
                    } else {
                        bmp = MediaStore.Images.Media.getBitmap(mContext.getContentResolver(), Uri.parse(albumUri));
                    }

                } catch(Exception e) {
                    e.printStackTrace();
                }

                // Fallback: draws default_album_3 at its intrinsic size into a new bitmap, so the
                // remote message always gets an icon.
                if(null == bmp) {
                    Drawable drawable = mContext.getResources().getDrawable(R.drawable.default_album_3);
                    int w = drawable.getIntrinsicWidth();
                    int h = drawable.getIntrinsicHeight();
                    // A drawable that is not fully opaque needs ARGB_8888 to keep its alpha; an
                    // opaque one fits in RGB_565.
                    Bitmap.Config config = drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
                    Bitmap bitmap = Bitmap.createBitmap(w, h, config);
                    Canvas canvas = new Canvas(bitmap);
                    drawable.setBounds(0, 0, w, h);
                    drawable.draw(canvas);

                    bmp = bitmap;
                }

                ((PlayerService)mContext).mRemoteNotifyHelper.notifyMessage(uri, bmp);
            }
        }).start();
    }

    /**
     * On its own thread, resolves the song's fields and cover bitmap by the same rules as
     * updateNotificationStatus(BaseSong), including the default_album_3 fallback.
     */
    public void updateScreenSaverStatus(final BaseSong playSongs) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String title = "";
                String artist = "";
                String albumUri = "";
                if(playSongs instanceof Mp3Info) {
                    title = ((Mp3Info)playSongs).title;
                    artist = ((Mp3Info)playSongs).artist;
                    albumUri = ((Mp3Info)playSongs).albumuri;
                } else if(playSongs instanceof OnlineSong) {
                    title = ((OnlineSong)playSongs).getSongName();
                    artist = ((OnlineSong)playSongs).getArtistName();
                    albumUri = ((OnlineSong)playSongs).getLogo();
                }

                Bitmap bmp = null;

                try {
                    if(albumUri.startsWith("http")) {
                        bmp = ImageLoader.getInstance().loadImageSync(albumUri, options);
                    } else {
                        bmp = MediaStore.Images.Media.getBitmap(mContext.getContentResolver(), Uri.parse(albumUri));
                    }

                } catch(Exception e) {
                    e.printStackTrace();
                }

                if(null == bmp) {
                    Drawable drawable = mContext.getResources().getDrawable(R.drawable.default_album_3);
                    int w = drawable.getIntrinsicWidth();
                    int h = drawable.getIntrinsicHeight();
                    Bitmap.Config config = drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
                    Bitmap bitmap = Bitmap.createBitmap(w, h, config);
                    Canvas canvas = new Canvas(bitmap);
                    drawable.setBounds(0, 0, w, h);
                    drawable.draw(canvas);
                }
            }
        }).start();
    }

	/**
	 * Only id == R.id.ib_notification_open_des has a case: true shows the lyric-on icon and false
	 * the lyric-off one, matching initViews. Any other id posts the notification again unchanged.
	 */
	public void updateNotificationStatus(final int id, final boolean status) {
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {

					// Both are null until initViews' thread has built the notification; calls made
					// before that have no effect.
					if(mNotification != null && mNotification.bigContentView != null){
						
						switch (id) {
						case R.id.ib_notification_open_des:
							if (status)
								mNotification.bigContentView
										.setImageViewResource(
												R.id.ib_notification_open_des,
												ThemeRes.Notify_Des_Lyric_Play_Res[NOTIFY_MODE]);
							else
								mNotification.bigContentView
										.setImageViewResource(
												R.id.ib_notification_open_des,
												ThemeRes.Notify_Des_Lyric_Close_Res[NOTIFY_MODE]);
							break;
						}
						
						mNotificationManager.notify(NOTIFY_ID, mNotification);						
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
		}).start();
		
	}
	
	/**
	 * 更新通知栏播放/暂停按钮的状态
	 */
	public void updateNotificationStatus(final int status) {
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					if(mNotification != null && mNotification.bigContentView != null){
						// Only 1 counts as playing and shows the pause icon; any other value, such
						// as 0 or 2, shows the play icon.
						if (status == 1) { // 正在播放状态
							mNotification.bigContentView
									.setImageViewResource(
											R.id.ib_notification_play,
											ThemeRes.Notify_Pause_Res[NOTIFY_MODE]);
							mNotificationManager.notify(NOTIFY_ID, mNotification);
						} else { // 暂停状态
							mNotification.bigContentView
									.setImageViewResource(
											R.id.ib_notification_play,
											ThemeRes.Notify_Play_Res[NOTIFY_MODE]);
							mNotificationManager.notify(NOTIFY_ID, mNotification);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();

	}

	/**
	 * 初始化ImageView封面封面等Views
	 */
	public void initViews() {
		// The cover is loaded synchronously on this thread, so callers cannot tell when
		// mNotification becomes non-null.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// Builds nothing when no song is selected (-1) or the playlist is null or empty,
				// so mNotification keeps its previous value.
				int position = PlayingData.getInstance().getPlayPosition();
				if (position == -1)
					return;

				List<BaseSong> playList = PlayingData.getInstance().playList;

				if (playList == null || playList.size() < 1) {// 当数组里面没有数据时
					return;
				}
				BaseSong playSongs = playList.get(position);
				String title = "";
				String artist = "";
				String albumUri = "";
				if (playSongs instanceof Mp3Info) {
					title = ((Mp3Info) playSongs).title;
					artist = ((Mp3Info) playSongs).artist;
					albumUri = ((Mp3Info) playSongs).albumuri;
				} else if (playSongs instanceof OnlineSong) {
					title = ((OnlineSong) playSongs).getSongName();
					artist = ((OnlineSong) playSongs).getArtistName();
					albumUri = ((OnlineSong) playSongs).getLogo();
				}

				mNotifyView = new RemoteViews(mContext.getPackageName(),
						R.layout.notification_player);

				// 判断当前android 是否为 android 4.3 及以上
				int currentapiVersion = Build.VERSION.SDK_INT;
				if (currentapiVersion >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
					// Kept in the field, so notifyLrc and the status updates later pick icons from
					// the same theme set as this layout.
					NOTIFY_MODE = CustomApplication.userTheme; // 根据当前的主题 选择标题的字体颜色
				} else {
					NOTIFY_MODE = CustomApplication.NIGHT_THEME; // android 4.3 之前 使用暗色 主题
				}
				mNotifyView.setTextViewText(R.id.tv_notification_title, title);
				mNotifyView.setTextColor(R.id.tv_notification_title, Color
						.parseColor(ThemeRes.Notify_Title_Color_Res[NOTIFY_MODE]));
				mNotifyView.setTextViewText(R.id.tv_notification_artist, artist);
				mNotifyView
						.setTextColor(R.id.tv_notification_artist, Color
								.parseColor(ThemeRes.Notify_Artist_Color_Res[NOTIFY_MODE]));

				SharedPreferences pre = mContext.getSharedPreferences(
						"setting", Context.MODE_PRIVATE);
				// The same preference notifyLrc reads, used without inverting: true shows the
				// lyric-on icon.
				boolean isChoos = SettingModel.getDefault(SettingModel.SettingType.desktop_lyric);

				isChoos = pre.getBoolean(SettingModel.SettingType.desktop_lyric.name(),
                        isChoos);

				// 根据设置初始化桌面歌词按钮的图标
				if (isChoos) {
					mNotifyView
							.setImageViewResource(
									R.id.ib_notification_open_des,
									ThemeRes.Notify_Des_Lyric_Play_Res[NOTIFY_MODE]);
				} else {
					mNotifyView
							.setImageViewResource(
									R.id.ib_notification_open_des,
									ThemeRes.Notify_Des_Lyric_Close_Res[NOTIFY_MODE]);
				}

				// 通知栏暂停播放icon
				if (PlayingData.getInstance().getPlaying()) {
					mNotifyView.setImageViewResource(
							R.id.ib_notification_play,
							ThemeRes.Notify_Pause_Res[NOTIFY_MODE]);
				} else {
					mNotifyView.setImageViewResource(
							R.id.ib_notification_play,
							ThemeRes.Notify_Play_Res[NOTIFY_MODE]);
				}
				mNotifyView.setImageViewResource(R.id.ib_notification_next,
						ThemeRes.Notify_Next_Res[NOTIFY_MODE]);
				mNotifyView.setImageViewResource(R.id.ib_notification_close,
						ThemeRes.Notify_Close_Res[NOTIFY_MODE]);
				mNotifyView.setImageViewResource(R.id.ib_notification_previous,
						ThemeRes.Notify_Previous_Res[NOTIFY_MODE]);
				// getDimension returns pixels as a float and the cast truncates, so 64.8 px
				// becomes 64; ImageLoader decodes the cover to about this size.
				int albumWidth = (int) mContext.getResources().getDimension(
						R.dimen.notification_album_width);
				int albumHeight = (int) mContext.getResources().getDimension(
						R.dimen.notification_album_height);
				ImageSize imageSize = new ImageSize(albumWidth, albumHeight);
				Bitmap bmp = null;
				// Unlike the remote-message path, every albumUri goes to ImageLoader here with no
				// MediaStore branch; an exception or a null result shows default_notify_album.
				try {
					bmp = ImageLoader.getInstance().loadImageSync(albumUri,
							imageSize, options);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (bmp != null) {
					mNotifyView.setImageViewBitmap(R.id.iv_notification_album,
							bmp);
				} else {
					mNotifyView.setImageViewResource(
							R.id.iv_notification_album,
							R.drawable.default_notify_album);
				}

				// 播放/暂停
				Intent playIntent = new Intent(
						"com.melnetor.music.PLAYER_SERVICE");
				playIntent.putExtra("notify", CONTROL_NOTIFY_PLAY);
				// The buttons use request codes 1, 2, 5, 3 and 4. Intents that differ only in
				// extras count as equal for PendingIntent, so with a shared code
				// FLAG_UPDATE_CURRENT would give every button the extras of the last one made.
				mNotifyView.setOnClickPendingIntent(
						R.id.ib_notification_play,
						PendingIntent.getService(mContext,
								1, playIntent,
								PendingIntent.FLAG_UPDATE_CURRENT));

				// 下一首
				Intent nextIntent = new Intent(
						"com.melnetor.music.PLAYER_SERVICE");
				nextIntent.putExtra("notify", CONTROL_NOTIFY_NEXT);
				mNotifyView.setOnClickPendingIntent(
						R.id.ib_notification_next,
						PendingIntent.getService(mContext,
								2, nextIntent,
								PendingIntent.FLAG_UPDATE_CURRENT));

				// 上一首
				Intent previousIntent = new Intent(
						"com.melnetor.music.PLAYER_SERVICE");
				previousIntent.putExtra("notify", CONTROL_NOTIFY_PREVIOUS);
				mNotifyView
						.setOnClickPendingIntent(
								R.id.ib_notification_previous,
								PendingIntent.getService(mContext,
										5,
										previousIntent,
										PendingIntent.FLAG_UPDATE_CURRENT));

				// 关闭
				Intent closeIntent = new Intent(
						"com.melnetor.music.PLAYER_SERVICE");
				closeIntent.putExtra("notify", CONTROL_NOTIFY_CLOSE);
				mNotifyView.setOnClickPendingIntent(
						R.id.ib_notification_close,
						PendingIntent.getService(mContext,
								3, closeIntent,
								PendingIntent.FLAG_UPDATE_CURRENT));

				// 打开桌面歌词
				Intent openDesc = new Intent(
						"com.melnetor.music.PLAYER_SERVICE");
				openDesc.putExtra("notify", CONTROL_NOTIFY_LRC);
				mNotifyView.setOnClickPendingIntent(
						R.id.ib_notification_open_des,
						PendingIntent.getService(mContext,
								4, openDesc,
								PendingIntent.FLAG_UPDATE_CURRENT));

				// Create the intent for onclick on the notification.
				Intent launchIntent = mContext.getPackageManager()
						.getLaunchIntentForPackage("com.melnetor.music");
				// Tapping the notification body opens the app's launch activity with fromService
				// set to true.
				launchIntent.putExtra("fromService", true);

				PendingIntent startActivityPendingIntent = PendingIntent
						.getActivity(mContext, 0, launchIntent,
								PendingIntent.FLAG_UPDATE_CURRENT);

				NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
						mContext);

				// The title and text are fixed strings, not the song; the song's data appears only
				// in the custom bigContentView. Ongoing keeps the user from swiping the
				// notification away.
				mBuilder.setContentIntent(startActivityPendingIntent)
						.setPriority(Notification.PRIORITY_MAX)
						.setContentTitle("播放曲目").setContentText("艺术家")
						.setSmallIcon(R.drawable.ic_launcher).setOngoing(true);
				// bigContentView is set after build and before startForeground posts the
				// notification under NOTIFY_ID; the cast there throws unless mContext is the
				// PlayerService.
				mNotification = mBuilder.build();

				/**************** 设置big 的 notification ********************/
				mNotification.bigContentView = mNotifyView;

				((PlayerService) mContext).startForeground(NOTIFY_ID,
						mNotification);
			}
		}).start();
	}
}
