/*
 * Draws the 27 entries of Alphabet in equal vertical slots, taking the current theme's color at
 * each draw.
 */
package com.melnetor.music.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.melnetor.music.activity.CustomApplication;
import com.melnetor.music.utils.ThemeRes;

/**
 * The sort letters of a list, drawn in equal slots from top to bottom.
 */
public class AlphabetBar extends View {
	public static String[] Alphabet = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
			"N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#" };
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public AlphabetBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setTextAlign(Paint.Align.CENTER);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// With a height of 540 px each slot is 20 px and the text is 16 px. The baseline of entry
		// i is at 20 × (i + 0.8), which gives 16 for A and 536 for #.
		float slot = (float) getHeight() / Alphabet.length;
		mPaint.setColor(Color.parseColor(ThemeRes.AlphabetBar_Color_Res[CustomApplication.userTheme]));
		mPaint.setTextSize(slot * 0.8f);
		for (int i = 0; i < Alphabet.length; i++) {
			canvas.drawText(Alphabet[i], getWidth() / 2f, slot * (i + 0.8f), mPaint);
		}
	}
}
