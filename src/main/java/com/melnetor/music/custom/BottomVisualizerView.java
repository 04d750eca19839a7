/*
 * Draws numColumns vertical green dashed bars that rise from a shared baseline, each with a height
 * taken from FFT data. updateVisualizer turns the FFT bytes into one small height per column,
 * stores them and calls invalidate, and onDraw then strokes one line per column. Bar width, gap,
 * height and dash unit are fixed dip values, converted to pixels once in init. When the parent
 * leaves the size open, onMeasure uses a default of 130×50 dip.
 */
package com.melnetor.music.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.util.AttributeSet;
import android.view.View;

import com.melnetor.music.utils.ConstantUtil;

public class BottomVisualizerView extends View {
	private Context mContext;
	private Paint mPaint;
	private float[] mPoints;
	private byte[] mBytes;
	/**
	 * Public and static, so a change here applies to every instance. The fallback array in onDraw
	 * holds six entries.
	 */
	public static int numColumns = 6; // 柱条的个数 默认为6
	private static int dip_column_width = 15;
	private static int dip_column_height = 40;
	private static int dip_column_gap = 5;
	private static int dip_path_unit = 5;
	private int px_column_width;
	private int px_column_height;
	private int px_column_gap;
	private int px_path_unit;
	private static final int DEFAULT_WRAP_CONTENT_WIDTH = 130;
	private static final int DEFAULT_WRAP_CONTENT_HEIGHT = 50;

	public BottomVisualizerView(Context context) {
		super(context);
		init(context);
	}

	public BottomVisualizerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	/*
	 * 初始化
	 */
	private void init(Context context) {
		mContext = context;
		px_column_width = ConstantUtil.dip2px(mContext, dip_column_width);
		px_column_height = ConstantUtil.dip2px(mContext, dip_column_height);
		px_column_gap = ConstantUtil.dip2px(mContext, dip_column_gap);
		px_path_unit = ConstantUtil.dip2px(mContext, dip_path_unit);
		mBytes = null;
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setStyle(Paint.Style.STROKE);
		// The dash pattern uses the raw dip_path_unit with no conversion: 10 drawn, 5 skipped,
		// with phase 1.
		PathEffect effects = new DashPathEffect(new float[] {
				dip_path_unit * 2, dip_path_unit }, 1);
		mPaint.setPathEffect(effects);
		mPaint.setColor(Color.parseColor("#5aa714"));
		// The stroke is as wide as a column, so each vertical line appears as a solid-width bar.
		// This is why onDraw offsets the first bar by half a width.
		mPaint.setStrokeWidth(px_column_width);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int wrap_content_width = measureDimension(ConstantUtil.dip2px(mContext,
				DEFAULT_WRAP_CONTENT_WIDTH), widthMeasureSpec);
		int wrap_content_height = measureDimension(ConstantUtil.dip2px(
				mContext, DEFAULT_WRAP_CONTENT_HEIGHT), heightMeasureSpec);

		// MUST CALL THIS
		setMeasuredDimension(wrap_content_width, wrap_content_height);
	}

	/**
	 * EXACTLY takes the parent's size, AT_MOST takes the smaller of default and limit, and
	 * UNSPECIFIED takes the default. For example, a default of 260 under AT_MOST 200 gives 200.
	 */
	protected int measureDimension(int defaultSize, int measureSpec) {
		int result = defaultSize;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		if (specMode == MeasureSpec.EXACTLY) {
			// We were told how big to be
			result = specSize;
		} else if (specMode == MeasureSpec.AT_MOST) {
			// Use the default size, but no more than the parent allows
			result = Math.min(defaultSize, specSize);
		} else {
			result = defaultSize;
		}
		return result;
	}

	/*
	 * 更新
	 */
	public void updateVisualizer(byte[] fft) {
		// i and j stay equal, so the pairs overlap: (fft[0],fft[1]), (fft[1],fft[2]), and so on.
		// fft needs at least numColumns+1 entries. The magnitude is scaled, then wrapped by the
		// modulo into 0 to px_column_height-1. For example, if px_path_unit were 10 and
		// px_column_height 80, hypot(3,4)=5 gives 50. The byte cast turns results above 127
		// negative.
		byte[] model = new byte[numColumns];
		for (int i = 0, j = 0; i < numColumns; i++, j++) {
			model[i] = (byte) ((Math.hypot(fft[j], fft[j + 1])) * px_path_unit
					% px_column_height);
		}
		mBytes = model;
		invalidate();
	}

	/*
	 * 画
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawColor(Color.TRANSPARENT);
		if (mBytes == null) {
			// Before any data arrives, six zero-height bars are drawn.
			mBytes = new byte[] { 0, 0, 0, 0, 0, 0 };
		}
		// The point buffer is reused and only reallocated when it is too small.
		if (mPoints == null || mPoints.length < mBytes.length * 4) {
			mPoints = new float[mBytes.length * 4];
		}
		final int baseX = px_column_width / 2;
		final int y = px_column_height;
		Path path;
		for (int i = 0; i < numColumns; i++) {
			// Clamps negative heights from the byte cast to zero, writing the change back into
			// mBytes.
			if (mBytes[i] <= 0) {
				mBytes[i] = 0;
			}
			// Centre of column i. With 15px bars and 5px gaps, column 2 sits at 7 + 20×2 = 47.
			int x = baseX + (px_column_width + px_column_gap) * i;
			mPoints[i * 4] = x;
			mPoints[i * 4 + 1] = y;
			mPoints[i * 4 + 2] = x;
			// Each bar runs from the baseline y = px_column_height up by its height, so the bars
			// grow upward from the same line.
			mPoints[i * 4 + 3] = y - mBytes[i];
			path = new Path();
			path.moveTo(mPoints[i * 4], mPoints[i * 4 + 1]);
			path.lineTo(mPoints[i * 4 + 2], mPoints[i * 4 + 3]);
			canvas.drawPath(path, mPaint);
		}
	}
}
