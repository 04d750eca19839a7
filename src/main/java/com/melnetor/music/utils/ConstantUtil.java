package com.melnetor.music.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;

import com.xiami.sdk.entities.BaseSong;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

/**
 * Shared helpers: the play list and shuffle order as preference strings, times, bitmaps and sizes.
 */
public class ConstantUtil {

	public static String playlist2string(ArrayList<BaseSong> playList) {
		return list2string(playList);
	}

	@SuppressWarnings("unchecked")
	public static ArrayList<BaseSong> string2playlist(String str) {
		return (ArrayList<BaseSong>) string2list(str);
	}

	public static String playshufflelist2string(ArrayList<Integer> shuffleList) {
		return list2string(shuffleList);
	}

	@SuppressWarnings("unchecked")
	public static ArrayList<Integer> string2playshufflelist(String str) {
		return (ArrayList<Integer>) string2list(str);
	}

	/**
	 * Serialises a copy, since the list may change on another thread meanwhile. null gives null.
	 */
	private static String list2string(ArrayList<?> list) {
		if (list == null) {
			return null;
		}
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(new ArrayList<Object>(list));
			out.close();
			return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * null, or a string that cannot be read back, gives null.
	 */
	private static ArrayList<?> string2list(String str) {
		if (str == null) {
			return null;
		}
		try {
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(str, Base64.NO_WRAP)));
			Object list = in.readObject();
			in.close();
			return (ArrayList<?>) list;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 65000 ms gives "01:05".
	 */
	public static String formatMilliSecond(long ms) {
		long seconds = ms / 1000;
		return String.format("%02d:%02d", seconds / 60, seconds % 60);
	}

	/**
	 * A new mutable bitmap of the drawable, at least 1 by 1 px.
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		int width = drawable == null ? 1 : Math.max(drawable.getIntrinsicWidth(), 1);
		int height = drawable == null ? 1 : Math.max(drawable.getIntrinsicHeight(), 1);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		if (drawable != null) {
			Canvas canvas = new Canvas(bitmap);
			drawable.setBounds(0, 0, width, height);
			drawable.draw(canvas);
		}
		return bitmap;
	}

	/**
	 * Draws src into both blank bitmaps, then a light veil over day and a dark one over night.
	 */
	public static void drawMaskOnBitmap(Bitmap src, Bitmap day, Bitmap night) {
		Canvas dayCanvas = new Canvas(day);
		dayCanvas.drawBitmap(src, 0, 0, null);
		dayCanvas.drawColor(Color.argb(0x99, 0xff, 0xff, 0xff));
		Canvas nightCanvas = new Canvas(night);
		nightCanvas.drawBitmap(src, 0, 0, null);
		nightCanvas.drawColor(Color.argb(0x99, 0, 0, 0));
	}

	public static byte[] Drawable2Bytes(Drawable drawable) {
		Bitmap bitmap = drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap()
				: drawableToBitmap(drawable);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	public static int dip2px(Context context, float dp) {
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
