/*
 * Draws synchronized lyrics as two alternating rows, sweeping a highlight color across the line
 * being sung. read() loads the lines, builds the paints and starts a Handler loop that invalidates
 * every updateInterval ms until pause(). resetElapse() supplies the playback position, and onDraw
 * extends it by the nanosecond clock elapsed since that call. onDraw moves linePos past lines
 * already reached, puts the current line on the top row when linePos is even and on the bottom row
 * when odd, and preloads the next line on the other row. Lines wider than the view scroll left
 * once the highlight passes leftRate of the width.
 */
package com.melnetor.music.custom;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Handler;
import android.text.Layout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.melnetor.music.R;
import com.melnetor.music.utils.LrcInfo;

import java.util.List;

public class TextViewSimple extends TextView {

	private String textUp = "";
	private String textDown = "";
	private float progress = 0;
	/**
	 * Clock base set by resetElapse; onDraw adds the milliseconds since then to elapse.
	 */
	private long nanoTime = System.nanoTime();
	private int elapse;
	private int textSize = 40;
	/**
	 * start and end are the times of the last reached line and the next one; progress is where the
	 * playback time falls between them.
	 */
	private long start;
	private long end;
	static final String TAG = "TextViewSimple";
	private boolean paused = false;
	/**
	 * Set when read got fewer than two lines, forcing progress to 0 so the prompt text stays
	 * unhighlighted.
	 */
	private boolean isNull = false;
	Paint p;
	TextPaint tp;
	int updateInterval = 30;
	/**
	 * Index of the first line not yet reached; its parity picks which row holds the current line.
	 */
	private int linePos = 0;
	// 清屏的画笔
	Paint mClearPaint;
	final float leftRate = 0.6f;
	float downOff = 10.0f;
	// 模拟的颜色.. 透明
	public static int color_df = Color.argb(0, 150, 150, 150);
	public static int color_night_bg = Color.argb(0xE1, 0x14, 0x14, 0x14);
	/**
	 * 用来记录是不是第一句
	 */
	boolean isFirst = true;
	public int mShadowColor = Color.argb(0xFF, 0, 0, 0);
	public int lowerColor = Color.WHITE;
	public int topColor = 0xFFFF6601;
	List<LrcInfo> lrcSentence;
	public int rightPadding = 20;

	public TextViewSimple(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public TextViewSimple(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public TextViewSimple(Context context) {
		super(context);
		init(context);
	}

	Handler handler;

	/**
	 * Matches the "lrc_size" preference against the style strings by substring; anything else,
	 * including the default, gets the large dimension, which the paints and onMeasure then use in
	 * pixels.
	 */
	private void init(Context context) {
		handler = new Handler();
		SharedPreferences sp = getContext()
				.getSharedPreferences("setting", Context.MODE_PRIVATE);
		String txtsize = sp.getString("lrc_size",
				context.getString(R.string.text_style_big));
		int ts = getResources().getDimensionPixelSize(
				R.dimen.lrc_text_size_large);
		if (txtsize.contains(context.getString(R.string.text_style_mid))) {
			ts = getResources().getDimensionPixelSize(R.dimen.lrc_text_size_mid);
		} else if (txtsize.contains(context.getString(R.string.text_style_small))) {
			ts = getResources().getDimensionPixelSize(R.dimen.lrc_text_size_min);
		}
		this.textSize = ts;
		setTextSize(textSize);
	}

	/**
	 * Rewinds linePos and blanks both rows, but keeps lrcSentence, start, end and progress.
	 */
	private void reset() {
		linePos = 0;
		textUp = "";
		textDown = "";
		postInvalidate();
	}

	public void clear() {
		reset();
	}

	public void setBg(int c) {
		if (mClearPaint != null) {
			mClearPaint.setColor(c);
		}
	}

	/**
	 * Valid only after read() has created mClearPaint.
	 */
	public int getColor() {
		return mClearPaint.getColor();
	}

	Runnable closeText = new Runnable() {
		@Override
		public void run() {
			reset();
		}
	};

	public void read(List<LrcInfo> lrcInfos, int result) {
		reset();
		lrcSentence = lrcInfos;
		if (result == PlayPageLyricView.PROMPT_SEARCHING) {
			handler.removeCallbacks(closeText);
			textUp = getContext().getString(R.string.searching_lyric);
		} else {
			// Both rows need a line, so fewer than two lines shows the not-found text instead.
			if (lrcInfos != null && lrcSentence.size() > 1) {
				handler.removeCallbacks(closeText);
				textUp = lrcInfos.get(0).title;
				textDown = lrcInfos.get(1).title;
				isNull = false;
			} else {
				textUp = getContext().getString(R.string.lyric_not_found);
				isNull = true;
			}
		}
		paused = false;
		// Starts the redraw loop; every call to read posts runner again.
		handler.post(runner);
		tp = new TextPaint();
		tp.setTextSize(textSize);
		tp.setColor(topColor);
		tp.setShadowLayer(1f, 1f, 1f, mShadowColor);
		tp.setAntiAlias(true);

		p = new Paint();
		p.setTextSize(textSize);
		p.setColor(lowerColor);
		p.setShadowLayer(1f, 1f, 1f, mShadowColor);
		p.setAntiAlias(true);
		// Created once so a color set by setBg survives later read calls; SRC mode makes drawPaint
		// replace the previous frame's pixels, alpha included, instead of blending over them.
		if (mClearPaint == null) {
			mClearPaint = new Paint();
			mClearPaint.setAntiAlias(true);
			// 通过颜色来控制
			mClearPaint.setColor(color_df);
			mClearPaint
					.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
		}
	}

	@Deprecated
	public void resetPaintColor(int txtColor, int fillColor) {
		this.lowerColor = txtColor;
		this.topColor = fillColor;
		if (tp != null) {
			tp.setColor(fillColor);
		}
		if (p != null) {
			p.setColor(txtColor);
		}
	}

	public void resetPaintColor(int txtColor) {
		this.lowerColor = txtColor;
		if (p != null) {
			p.setColor(txtColor);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int py = this.getPaddingBottom();
		int vh = this.getHeight();
		int y = vh - py - 10;
		// max is the current playback position in ms: elapse plus the time since resetElapse.
		long now = (System.nanoTime() - nanoTime) / 1000000;
		long max = now + elapse;
		int lastpos = linePos;
		boolean stopDraw = false;
		while (lrcSentence != null && linePos < lrcSentence.size()) {
			// Inserts one extra entry from a string resource at index 0 of the caller's list;
			// isFirst is never set back, so this happens once per view.
			if (isFirst) {
				LrcInfo lrcInfo = new LrcInfo(10, getContext().getString(R.string.jidou_music));
				lrcSentence.add(0, lrcInfo);
				isFirst = false;
			}
			LrcInfo lrcInfo = lrcSentence.get(linePos);
			// Stops at the first line still in the future; its time becomes end, while start holds
			// the last line passed.
			if (lrcInfo.time > max) {
				end = lrcInfo.time;
				break;
			}
			start = lrcInfo.time;
			linePos++;
		}
		// With exactly two entries left unreached, the other row is hidden.
		if (lrcSentence != null && linePos == lrcSentence.size() - 2) {
			stopDraw = true;
		}
		if (lastpos != linePos && linePos > 0) {
			// Odd linePos puts the current line (linePos - 1) on the bottom and the next on top;
			// even swaps them, so each new line lands on the row the finished one frees.
			if (linePos % 2 == 1) {
				if (linePos < lrcSentence.size()) {
					textUp = lrcSentence.get(linePos).title;
				}
				textDown = lrcSentence.get(linePos - 1).title;
			} else {
				textUp = lrcSentence.get(linePos - 1).title;
				if (linePos < lrcSentence.size()) {
					textDown = lrcSentence.get(linePos).title;
				}
			}
			if (TextUtils.isEmpty(textUp) && TextUtils.isEmpty(textDown)) {
				textUp = getContext().getString(R.string.dot);
			} else {
				if (TextUtils.isEmpty(textUp)) {
					textUp = getContext().getString(R.string.dot);
				}
				if (TextUtils.isEmpty(textDown)) {
					textDown = getContext().getString(R.string.dot);
				}
			}
		}

		// Reached when the loop ran past the last line, leaving end stale, or before any line;
		// with a list the row is shown fully highlighted.
		if (end <= start) {
			if (lrcSentence == null) {
				progress = 0;
			} else {
				progress = 1;
				stopDraw = true;
			}
			if (isNull) {
				progress = 0;
			}
		} else {
			// Example: start 1000, end 3000, max 2000 gives tmp 0.5.
			long regionsize = end - start;
			long offset = max - start;
			float tmp = ((float) offset) / regionsize;
			// Within one line progress never moves back and creeps 0.003 per frame between clock
			// steps; a line change snaps it to the real value.
			if (tmp > progress) {
				progress = tmp;
			} else {
				progress += 0.003;
			}
			if (lastpos != linePos) {
				progress = tmp;
			}
		}

		if (mClearPaint != null) {
			canvas.drawPaint(mClearPaint);
		}
		if (linePos % 2 == 0) {
			float width = Layout.getDesiredWidth(textUp, 0, textUp.length(), tp);

			float x = width * progress;
			float rx = leftRate * getWidth();
			// 复位切割
			float xRect = x;
			float pos = 0;
			float pl = getWidth() - width;
			// Example: view 1000, text 1500 gives rx 600, pl -500, xb 1100; at x 750 the text
			// shifts to -150 with the split at 600, at x 1200 the shift clamps to -500 and the
			// split moves to 700.
			if (x > rx) {
				if (width > getWidth()) {
					pos = rx - x;
					// 最小值
					if (pos < pl) {
						pos = pl;
					}
					// 第二个分界限
					float xb = width - getWidth() * (1 - leftRate);
					if (x < xb) {
						xRect = rx;
					} else {
						xRect = rx + (x - xb);
					}
				}
			}

			canvas.save();
			// The top row's baseline is textSize, so the extra 10 px keeps descenders inside the
			// clip.
			canvas.clipRect(0, 0, xRect, textSize + 10);
			canvas.drawText(textUp, pos, textSize, tp);
			canvas.restore();
			canvas.save();
			canvas.clipRect(xRect, 0, getWidth(), textSize + 10);
			canvas.drawText(textUp, pos, textSize, p);
			canvas.restore();
			width = Layout.getDesiredWidth(textDown, 0, textDown.length(), tp);
			// The waiting bottom line is right-aligned, inset by rightPadding when there is room.
			float wrightx = getWidth() - width;
			if (wrightx < 0) {
				wrightx = 0;
			}
			if (wrightx > rightPadding) {
				wrightx -= rightPadding;
			}
			if (!stopDraw) {
				canvas.drawText(textDown, wrightx, y, p);
			}
		} else {
			float width = Layout.getDesiredWidth(textDown, 0, textDown.length(), tp);
			if (width > getWidth()) {
				float x = width * progress;
				float rx = leftRate * getWidth();
				// 复位切割
				float xRect = x;
				float pos = 0;
				// 位移最小值
				float pl = getWidth() - width;
				if (x > rx) {
					if (width > getWidth()) {
						pos = rx - x;
						// 最小值
						if (pos < pl) {
							pos = pl;
						}
						// 第二个分界限
						float xb = width - getWidth() * (1 - leftRate);
						if (x < xb) {
							xRect = rx;
						} else {
							xRect = rx + (x - xb);
						}
					}
				}
				canvas.save();
				// Starting the clip at textSize keeps the highlight pass off the top row.
				canvas.clipRect(0, textSize, xRect, getHeight());
				canvas.drawText(textDown, pos, y, tp);
				canvas.restore();
				canvas.save();
				canvas.clipRect(xRect, 0, getWidth(), getHeight());
				canvas.drawText(textDown, pos, y, p);
				canvas.restore();
				if (!stopDraw) {
					canvas.drawText(textUp, 0, textSize, p);
				}
			} else {
				// A bottom line that fits is right-aligned and its highlight grows from its left
				// edge pr.
				float x = width * progress;
				float pr = getWidth() - width;
				if (pr > rightPadding) {
					pr -= rightPadding;
				}
				float rx = x + pr;
				canvas.save();
				canvas.clipRect(pr, textSize, rx, getHeight());
				canvas.drawText(textDown, pr, y, tp);
				canvas.restore();
				canvas.save();
				canvas.clipRect(rx, 0, getWidth(), getHeight());
				canvas.drawText(textDown, pr, y, p);
				canvas.restore();
				if (!stopDraw) {
					canvas.drawText(textUp, 0, textSize, p);
				}
			}
		}

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Height fits two rows plus padding and spacing; the width is taken from the spec.
		int y = getPaddingBottom() + getPaddingTop() + textSize * 2
				+ getResources().getDimensionPixelSize(R.dimen.lrc_text_vertical_spacing);
		this.setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), y);
	}

	public void pause() {
		this.paused = true;
	}

	/**
	 * Re-posts itself until paused; pause only stops it, and read starts it again.
	 */
	Runnable runner = new Runnable() {
		@Override
		public void run() {
			updateLrc();
			if (!paused) {
				handler.postDelayed(this, updateInterval);
			}
		}
	};

	private void updateLrc() {
		postInvalidate();
	}

	public void resetElapse(int i) {
		// Seeking backwards rescans from the first line, since onDraw only moves linePos forward.
		if (i < this.elapse) {
			this.linePos = 0;
		}
		this.elapse = i;
		this.nanoTime = System.nanoTime();
	}

}
