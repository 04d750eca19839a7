/*
 * Serves an audio file's cover art as an image stream; the URI's path is the file's path on disk.
 * openFile reads the file's tag with jaudiotagger. If the tag holds artwork bytes, it streams them
 * to the caller through a pipe. If the file is missing, has no artwork, or reading fails, it
 * streams one of five default album drawables, chosen at random. Both cases use openPipeHelper,
 * which hands back the read end and fills the write end through the supplied writer.
 */
package com.melnetor.music.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.melnetor.music.activity.CustomApplication;
import com.melnetor.music.utils.ConstantUtil;
import com.melnetor.music.utils.LogUtils;
import com.melnetor.music.utils.ThemeRes;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Random;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.datatype.Artwork;

public class UsbPicProvider extends ContentProvider {
    static final String TAG = "melnetor provider";


	@Override
	public boolean onCreate() {
		Log.i(TAG, "onCreate");
		return true;
	}


	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		LogUtils.d(TAG, "query " + uri.getPath());

		return null;
	}
	@Override
	public String getType(Uri uri) {
		return "image/*";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {		
		return null;
	}


	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {		
		return 0;
	}


	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}
	
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// The URI path is used unchanged as a file path, so a URI whose path is /sdcard/a.mp3
		// reads /sdcard/a.mp3.
		File f = new File(uri.getPath());
		LogUtils.d(TAG,uri.getPath());
		if (f.exists()){
			try {
				AudioFile mp3 = AudioFileIO.read(f);
				mp3.getAudioHeader();
				Tag tag = mp3.getTag();				
				Artwork artwork = tag.getFirstArtwork();
				if (artwork != null) {					
					final byte[] bs = artwork.getBinaryData();					
					if (bs !=null ){
						// The artwork bytes are captured in the final variable bs so the writer,
						// which openPipeHelper runs apart from this call, can reach them. The
						// "jpg" string reaches the writer only as its mimeType argument, and the
						// writer ignores it.
						return openPipeHelper(uri, "jpg", null, null, new PipeDataWriter<Object>() {
							@Override
							public void writeDataToPipe(ParcelFileDescriptor output,
									Uri uri, String mimeType, Bundle opts, Object args) {
								if(output != null) {
									try {
										FileOutputStream fos = new FileOutputStream(output.getFileDescriptor());                                    
										fos.write(bs, 0, bs.length);
										fos.close();
									} catch (Exception e) {
										Log.e(TAG, "ERROR ParcelFileDescriptor openFile");
										e.printStackTrace();
									} 
								}								                                
							}
						});	
					}
				}
				

			} catch (Exception e) {
					// Any failure while reading the tag falls through to the default image below.
					// This includes a file with no tag, where getFirstArtwork is called on null.
					e.printStackTrace();
			}
		}				
        
		// 没有内嵌封面时随机返回一张默认专辑图
		return openPipeHelper(uri, "png", null, null, new PipeDataWriter<Object>() {
			@Override
			public void writeDataToPipe(ParcelFileDescriptor output,
					Uri uri, String mimeType, Bundle opts, Object args) {
				try {
					Random rd = new Random();
					// nextInt(5) gives 0 to 4, so ThemeRes.Default_Album must have at least five
					// entries.
					int random = rd.nextInt(5);
					Drawable defDrawable = CustomApplication.globalContext.getResources().getDrawable(ThemeRes.Default_Album[random]);
					byte[] bs = ConstantUtil.Drawable2Bytes(defDrawable);
					FileOutputStream fos = new FileOutputStream(output.getFileDescriptor());                                    
					fos.write(bs, 0, bs.length);
					fos.close();
				} catch (Exception e) {
					e.printStackTrace();
				}                                
			}
		});	
        
	}
	
}
