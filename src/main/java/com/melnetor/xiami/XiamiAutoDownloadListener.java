/*
 * Runs when the SDK player has finished downloading a streamed song. If listen_and_save is off the
 * file is deleted. Otherwise a new thread moves it, tags it through Mp3Utils and adds it to the
 * library through UsbModel.
 */
package com.melnetor.xiami;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.melnetor.music.R;
import com.melnetor.music.utils.Mp3Utils;
import com.melnetor.music.utils.UsbModel;
import com.melnetor.service.PlayerService;
import com.xiami.sdk.MusicPlayer;
import com.xiami.sdk.entities.OnlineSong;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Listen and save: a downloaded online song becomes Music/<artist>-<song>.mp3, tagged and in the
 * library, while the "listen_and_save" setting is on.
 */
public class XiamiAutoDownloadListener implements MusicPlayer.OnAutoDownloadCompleteListener {
	private final MusicPlayer mPlayer;
	private final PlayerService mService;

	public XiamiAutoDownloadListener(MusicPlayer player, PlayerService service) {
		mPlayer = player;
		mService = service;
	}

	@Override
	public void onAutoDownloadComplete(final OnlineSong song, final File file) {
		SharedPreferences setting = mService.getSharedPreferences("setting", Context.MODE_PRIVATE);
		if (!setting.getBoolean("listen_and_save", true)) {
			file.delete();
			return;
		}
		String storage = setting.getString("storage_path", null);
		// A missing storage_path, or one equal to the storage_emulated string, means the device's
		// external storage. For storage /mnt/usb, artist A and song B, the target is
		// /mnt/usb/Music/A-B.mp3.
		if (storage == null || storage.equals(mService.getString(R.string.storage_emulated))) {
			storage = Environment.getExternalStorageDirectory().getPath();
		}
		final File target = new File(storage + "/Music/" + song.getArtistName() + "-" + song.getSongName() + ".mp3");
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					target.getParentFile().mkdirs();
					// renameTo fails across file systems, such as onto a removable volume, so the
					// file is then copied and the download deleted. A failed move returns before
					// tagging or adding.
					if (!file.renameTo(target)) {
						copy(file, target);
						file.delete();
					}
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}
				try {
					Mp3Utils.writeTag(target, song);
				} catch (Exception e) {
					e.printStackTrace();
				}
				UsbModel.getInstance(mService).addOneFile(target, song.getAlbumName());
			}
		}).start();
	}

	private static void copy(File from, File to) throws Exception {
		InputStream in = new FileInputStream(from);
		OutputStream out = new FileOutputStream(to);
		byte[] buffer = new byte[16384];
		for (int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
		in.close();
		out.close();
	}
}
