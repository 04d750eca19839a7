/*
 * Draws a small meter of three vertical bars that grow upward from a shared baseline.
 * updateVisualizer takes the first three values of a byte array as heights in dip, converts them
 * to pixels, stores them in mBytes and invalidates, and onDraw turns mBytes into line segments
 * stroked as wide as a bar. startUpdateElapseProgress starts a Timer that every 120 ms posts to
 * the view's Handler, which steps through the fixed mRhythm table in a loop and feeds each row to
 * updateVisualizer. The timer is cancelled by stopUpdateElapseProgress, by a restart and on
 * detaching from the window, while drawDefaultWave shows the first row without animating.
 */
package com.melnetor.music.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.melnetor.music.utils.ConstantUtil;

import java.util.Timer;
import java.util.TimerTask;

public class PlaypageVisualizerView extends View {
    private static final String TAG = "melnetor PlaypageVisualizerView: ";
    private static final int DEFAULT_WRAP_CONTENT_WIDTH = 50;
    private static final int DEFAULT_WRAP_CONTENT_HEIGHT = 40;

    /**
     * Bar geometry in dip, turned into pixels once in init; numColumns bounds the loops in
     * updateVisualizer and onDraw, so every input array needs at least that many entries.
     */
    private static int numColumns = 3;
    private static int dip_column_width = 3;
    private static int dip_column_height = 30;
    private static int dip_column_gap = 3;

    private byte[] mBytes;
    private float[] mPoints;
    private Paint mPaint;

    private int px_column_width;
    private int px_column_height;
    private int px_column_gap;

    private Context mContext;

    Timer mTimer = null;
    /**
     * Built with the no-argument constructor, so it posts to the Looper of the thread that creates
     * the view, and that is where each timer tick ends up running.
     */
    Handler handler = new Handler();

    private static int mRhythMax = 18;                           //the max value for rhythm point
    private static int mRhythPhase = 3;                         //the step between rhythm levels
    /**
     * Each row holds one height in dip per bar, all between 18 - 3*5 = 3 and 18; row 0 is 15, 18,
     * 15, and stepping through the rows moves the tallest bar across and back to give a wave.
     */
    private static final byte[][] mRhythm = {                   //the rhythm point for three columns
            {
                    (byte) (mRhythMax - mRhythPhase * 1),
                    (byte) (mRhythMax - mRhythPhase * 0),
                    (byte) (mRhythMax - mRhythPhase * 1)
            },
            {
                    (byte) (mRhythMax - mRhythPhase * 2),
                    (byte) (mRhythMax - mRhythPhase * 1),
                    (byte) (mRhythMax - mRhythPhase * 0)
            },
            {
                    (byte) (mRhythMax - mRhythPhase * 3),
                    (byte) (mRhythMax - mRhythPhase * 2),
                    (byte) (mRhythMax - mRhythPhase * 1)
            },
            {
                    (byte) (mRhythMax - mRhythPhase * 4),
                    (byte) (mRhythMax - mRhythPhase * 3),
                    (byte) (mRhythMax - mRhythPhase * 2)
            },
            {
                    (byte) (mRhythMax - mRhythPhase * 5),
                    (byte) (mRhythMax - mRhythPhase * 4),
                    (byte) (mRhythMax - mRhythPhase * 3)
            },
            {
                    (byte) (mRhythMax - mRhythPhase * 4),
                    (byte) (mRhythMax - mRhythPhase * 5),
                    (byte) (mRhythMax - mRhythPhase * 4)
            },
            {
                    (byte) (mRhythMax - mRhythPhase * 3),
                    (byte) (mRhythMax - mRhythPhase * 4),
                    (byte) (mRhythMax - mRhythPhase * 5)
            },
            {
                    (byte) (mRhythMax - mRhythPhase * 2),
                    (byte) (mRhythMax - mRhythPhase * 3),
                    (byte) (mRhythMax - mRhythPhase * 4)
            },
            {
                    (byte) (mRhythMax - mRhythPhase * 1),
                    (byte) (mRhythMax - mRhythPhase * 2),
                    (byte) (mRhythMax - mRhythPhase * 3)
            },
            {
                    (byte) (mRhythMax - mRhythPhase * 0),
                    (byte) (mRhythMax - mRhythPhase * 1),
                    (byte) (mRhythMax - mRhythPhase * 2)
            }
    };
    /**
     * Index of the row last shown; the timer increments it before use, so the first tick after a
     * start shows row 1, not row 0.
     */
    private int currentRhythm = 0;


    public PlaypageVisualizerView(Context context) {
        super(context);
        init(context);
    }

    public PlaypageVisualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {

        mContext = context;

        px_column_width = ConstantUtil.dip2px(mContext, dip_column_width);
        px_column_height = ConstantUtil.dip2px(mContext, dip_column_height);
        px_column_gap = ConstantUtil.dip2px(mContext, dip_column_gap);

        mBytes = null;
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.parseColor("#5AA714"));
        // Stroke width equals the bar width, so each segment passed to drawLines renders as a
        // filled bar centred on its x.
        mPaint.setStrokeWidth(px_column_width);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // When the parent leaves the size open, the view asks for 50 by 40 dip.
        int wrap_content_width = measureDimension(ConstantUtil.dip2px(mContext, DEFAULT_WRAP_CONTENT_WIDTH), widthMeasureSpec);
        int wrap_content_height = measureDimension(ConstantUtil.dip2px(mContext, DEFAULT_WRAP_CONTENT_HEIGHT), heightMeasureSpec);

        setMeasuredDimension(wrap_content_width, wrap_content_height);
    }


    /**
     * EXACTLY takes the parent's size, AT_MOST takes the smaller of default and limit (default 100
     * px with a limit of 80 px gives 80), and UNSPECIFIED keeps the default.
     */
    protected int measureDimension(int defaultSize, int measureSpec) {
        int result = defaultSize;

        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else if (specMode == MeasureSpec.AT_MOST) {
            result = Math.min(defaultSize, specSize);
        } else {
            result = defaultSize;
        }

        return result;
    }

    /**
     * A fresh array is built and then swapped into mBytes, so onDraw never reads a half-filled
     * one; an input shorter than numColumns throws ArrayIndexOutOfBoundsException.
     */
    public synchronized void updateVisualizer(byte[] bytes) {

        byte[] model = new byte[numColumns];

        for (int i = 0, j = 0; i < numColumns; i++, j++) {
            // Each value is treated as a height in dip and the pixel result is stored back as a
            // byte.
            model[i] = (byte) ConstantUtil.dip2px(mContext, bytes[j]);
        }

        mBytes = model;

        invalidate();
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawColor(Color.TRANSPARENT);

        if (mBytes == null) {
            // Before the first update every bar has height zero, so the view draws nothing
            // visible.
            mBytes = new byte[]{0, 0, 0, 0, 0, 0};
        }

        // Four floats per value (start x, start y, end x, end y); the buffer is reused while it is
        // large enough, so frames do not allocate.
        if (mPoints == null || mPoints.length < mBytes.length * 4) {
            mPoints = new float[mBytes.length * 4];
        }

        // Starts half a bar width in because the stroke is centred on x; with a 6 px bar and a 6
        // px gap the bars sit at x = 3, 15 and 27.
        int baseX = px_column_width / 2;
        int y = px_column_height;

        for (int i = 0; i < numColumns; i++) {
                // Negative heights are clamped to zero in place, so no bar reaches below the
                // baseline.
                if (mBytes[i] <= 0){
                    mBytes[i] = 0;
                }
            int x = baseX + (px_column_width + px_column_gap) * i;
            mPoints[i * 4] = x;
            mPoints[i * 4 + 1] = y;
            mPoints[i * 4 + 2] = x;
            // The baseline sits at px_column_height and each bar extends upward from it by its
            // pixel height.
            mPoints[i * 4 + 3] = y - mBytes[i];
        }

        canvas.drawLines(mPoints, mPaint);

    }

    public synchronized void startUpdateElapseProgress() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }

        // Any running timer is cancelled first so only one keeps posting; one full pass through
        // the ten rows takes 10 × 120 = 1200 ms.
        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The timer thread never touches the view; it posts the table step and redraw to
                // the Handler.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        currentRhythm++;
                        currentRhythm = currentRhythm % mRhythm.length;
                        updateVisualizer(mRhythm[currentRhythm]);
                    }
                });

            }
        }, 0, 120);


    }

    /**
     * Does nothing when no timer is running; the last heights drawn stay on screen because mBytes
     * is not reset.
     */
    public synchronized void stopUpdateElapseProgress() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    /**
     * Shows row 0 (15, 18, 15 dip) without starting the timer and leaves currentRhythm unchanged.
     */
    public synchronized void drawDefaultWave() {
        updateVisualizer(mRhythm[0]);
    }

    /**
     * Cancels the timer so it stops posting updates once the view has left its window.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

}
