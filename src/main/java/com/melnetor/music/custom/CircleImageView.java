/*
 * Clips the image to a circle inset by the border width, then strokes the border ring around it.
 * The width and color come from the CircleImageView attributes and default to zero and
 * transparent.
 */
package com.melnetor.music.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.melnetor.music.R;

/**
 * An ImageView whose drawable is clipped to a circle, with a border around it.
 */
public class CircleImageView extends ImageView {
	private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Reused on every draw instead of allocating a new Path.
	 */
	private final Path mClip = new Path();
	private int mBorderWidth;

	public CircleImageView(Context context) {
		this(context, null);
	}

	public CircleImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleImageView, defStyle, 0);
		mBorderWidth = a.getDimensionPixelSize(R.styleable.CircleImageView_border_width, 0);
		mBorderPaint.setColor(a.getColor(R.styleable.CircleImageView_border_color, Color.TRANSPARENT));
		a.recycle();
		mBorderPaint.setStyle(Paint.Style.STROKE);
		mBorderPaint.setStrokeWidth(mBorderWidth);
	}

	public void setBorderColor(int color) {
		mBorderPaint.setColor(color);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f, cy = getHeight() / 2f;
		float radius = Math.min(cx, cy);
		mClip.reset();
		mClip.addCircle(cx, cy, radius - mBorderWidth, Path.Direction.CW);
		canvas.save();
		canvas.clipPath(mClip);
		super.onDraw(canvas);
		canvas.restore();
		if (mBorderWidth > 0) {
			// A stroke is centred on its circle, so a radius of radius minus half the width makes
			// it cover the band from radius − width to radius, just outside the clip. For example,
			// a 100 by 80 view with a 4 px border gives a radius of 40, an image clipped at 36 and
			// a stroke centred at 38.
			canvas.drawCircle(cx, cy, radius - mBorderWidth / 2f, mBorderPaint);
		}
	}
}
