package com.melnetor.music.utils;

import android.graphics.Bitmap;

/**
 * A box blur, one horizontal and one vertical pass.
 */
public class FastBlur {

	public static Bitmap doBlur(Bitmap sentBitmap, int radius, boolean canReuseInBitmap) {
		Bitmap bitmap = canReuseInBitmap && sentBitmap.isMutable() ? sentBitmap
				: sentBitmap.copy(Bitmap.Config.ARGB_8888, true);
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		blur(pixels, w, h, 1, w, radius);
		blur(pixels, h, w, w, 1, radius);
		bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
		return bitmap;
	}

	/**
	 * Averages each pixel with its neighbours within radius along one axis: lines of length len,
	 * step apart, lineStep between lines.
	 */
	private static void blur(int[] pixels, int len, int lines, int step, int lineStep, int radius) {
		int[] line = new int[len];
		for (int l = 0; l < lines; l++) {
			int base = l * lineStep;
			for (int i = 0; i < len; i++) {
				line[i] = pixels[base + i * step];
			}
			for (int i = 0; i < len; i++) {
				int from = Math.max(0, i - radius), to = Math.min(len - 1, i + radius);
				int a = 0, r = 0, g = 0, b = 0;
				for (int j = from; j <= to; j++) {
					int p = line[j];
					a += p >>> 24;
					r += (p >> 16) & 0xff;
					g += (p >> 8) & 0xff;
					b += p & 0xff;
				}
				int n = to - from + 1;
				pixels[base + i * step] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
			}
		}
	}
}
