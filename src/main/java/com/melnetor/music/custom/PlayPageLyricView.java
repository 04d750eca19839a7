/*
 * Draws the playing song's lyrics as a centred, vertically scrolling list and loads them from a
 * local .lrc file or through a background lookup and download. As each line is sung, it fills with
 * the highlight colour from left to right. readLyric picks the lyric source, and both the local
 * path and GetLrcTask end in setReadResult. setReadResult publishes the parsed list and the prompt
 * state into static fields shared by every instance, then starts a self-reposting runnable that
 * invalidates the view every updateInterval ms. Each onDraw calls updateIndex, which turns the
 * position given by resetElapse plus the wall time since then into a current entry and a 0..1
 * progress. It then draws that line and as many neighbours as fit, fading those at the top and
 * bottom edges.
 */
package com.melnetor.music.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.text.Layout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.melnetor.music.R;
import com.melnetor.music.activity.CustomApplication;
import com.melnetor.music.singleton.PlayingData;
import com.melnetor.music.utils.ConstantUtil;
import com.melnetor.music.utils.FileUtil;
import com.melnetor.music.utils.HttpUtils;
import com.melnetor.music.utils.LogUtils;
import com.melnetor.music.utils.LrcInfo;
import com.melnetor.music.utils.LyricModel;
import com.melnetor.music.utils.Mp3Info;
import com.xiami.sdk.entities.BaseSong;
import com.xiami.sdk.entities.OnlineSong;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 和Lyric相关的Label
 */
public class PlayPageLyricView extends View {
    /**
     * Fallback size in dp for wrap_content, converted to pixels in onMeasure; the height pairs
     * with the width below.
     */
    public static final int DEFAULT_WRAP_CONTENT_WIDTH = 480;
    public static final int DEFAULT_WRAP_CONTENT_HEIGHT = 270;

    static final String TAG = "PlayPageLyricView: ";

    // Highlight font size is 1.1 times the normal size
    private float hlRate = 1.1F;
    /**
     * Gap between lines as a fraction of the normal text size.
     */
    private float spaceRate = 0.9F;

    /**
     * While true the runner stops reposting itself, so redraws stop after its next run until
     * resume is called.
     */
    private boolean paused = false;

    /**
     * Index of the first entry whose time is still ahead; the line being sung is the one before
     * it.
     */
    private int lrcIndex;

    /**
     * Horizontal centre set in onSizeChanged; every paint uses CENTER alignment, so all text is
     * drawn at this x.
     */
    private float mX;
    /**
     * Times in ms of the current and the next entry, filled in by updateIndex.
     */
    int startTime;
    int endTime;
    /**
     * Share of the current line already sung, 0 to 1, driving the highlight sweep.
     */
    float lineProgress;

    /**
     * paint draws the other lines, paintHL the sung part of the current line, paintHLRight its
     * unsung part, and paintShade the faded rows at the edges.
     */
    TextPaint paint;
    TextPaint paintHL;
    TextPaint paintHLRight;
    TextPaint paintShade;

    // Scaled by screen density
    private int lrcSize = (int) (CustomApplication.mDpi - 1.0F) * 17 + 28;
    /**
     * With lrcSize 45 this is round(49.5) = 50.
     */
    private int lrcHLSize = Math.round(lrcSize * hlRate);

    /**
     * View height, refreshed on every draw and used to stop drawing rows below the bottom edge.
     */
    public int px_height;

    /**
     * With lrcSize 45 this is round(40.5) = 41, so one normal row step is 45 + 41 = 86 px.
     */
    public int lineSpace = Math.round(lrcSize * spaceRate);

    // Baseline of the current line: two normal lines plus the highlighted line
    private final int originalY = (lineSpace + lrcSize) * 2 + lrcHLSize;
    /**
     * Drawn baseline of the current line; a line change pushes it one row step down, and onDraw
     * eases it back to originalY.
     */
    private float curY = originalY;

    /**
     * Latest lyric lookup; readLyric cancels it if it is still running.
     */
    public AsyncTask<Void, Void, String> mExecute;

    public static final int PROMPT_NOT_FIND = -1;
    public static final int PROMPT_SEARCHING = 0;
    public static final int PROMPT_SUCCESS = 1;
    // The default value for Prompt Searching.
    public static int read_lyric_result = PROMPT_SEARCHING;

    /**
     * Redraw period in ms for the runner, about 33 frames a second.
     */
    int updateInterval = 30;
    /**
     * The text colour with zero alpha, used at the ends of the shade gradient so edge rows fade
     * out.
     */
    int colorTranparent = Color.parseColor("#00969596");

    int colorText = Color.parseColor("#dd969596");

    int colorHL = Color.parseColor("#FECC2D");
    
    String lastTmp = "";

    /**
     * Created in init without a Looper argument, so it runs the runner on the thread that built
     * the view.
     */
    private Handler handler;

    /**
     * Shared by every instance; setReadResult puts a blank entry at index 0.
     */
    public static ArrayList<LrcInfo> lstLyric;

    /**
     * Invalidates from any thread and reposts itself while not paused, giving a steady redraw
     * loop.
     */
    private Runnable runner = new Runnable() {
        @Override
        public void run() {
            postInvalidate();
            if (!paused) {
                handler.postDelayed(runner, updateInterval);
            }
        }
    };

    /**
     * elapse is the playback position in ms given by resetElapse, and nanoTime is when it was
     * given; updateIndex adds the time passed since.
     */
    private int elapse;
    private long nanoTime = System.nanoTime();

    /**
     * Both constructors go through init to create the paints and the handler.
     */
    public PlayPageLyricView(Context context) {
        super(context);
        init();
    }

    public PlayPageLyricView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Measures to 480x270 dp unless the parent fixes or caps the size. It then builds a vertical
     * gradient over the measured height that is transparent at both ends and solid between 20% and
     * 80%; at 540 px high, that is solid from 108 to 432.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = DEFAULT_WRAP_CONTENT_WIDTH;
        int height = DEFAULT_WRAP_CONTENT_HEIGHT;

        int wrap_content_width = ConstantUtil.dip2px(CustomApplication.globalContext, width);
        int wrap_content_height = ConstantUtil.dip2px(CustomApplication.globalContext, height);
        int widthSize = measureDimension(wrap_content_width, widthMeasureSpec);
        int heightSize = measureDimension(wrap_content_height, heightMeasureSpec);
        setMeasuredDimension(widthSize, heightSize);

        Shader mShader = new LinearGradient(0, 0, 0, heightSize,
                new int[]{
                        colorTranparent, colorText, colorText, colorTranparent
                }, new float[]{
                0.0f, 0.2f, 0.8f, 1.0f
        }, Shader.TileMode.CLAMP);
        paintShade.setShader(mShader);

    }

    /**
     * Determines a dimension of this view
     * 
     * @param measureSpec A measureSpec packed into an int
     * @return The dimension of the view, honoring constraints from measureSpec
     */
    protected int measureDimension(int defaultSize, int measureSpec) {
        int result = defaultSize;

        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY) {
            // We were told how big to be
            result = specSize;
        } else if (specMode == MeasureSpec.AT_MOST) {
            // The child can be as large as it wants up to the specified size.
            result = Math.min(defaultSize, specSize);
        }
        return result;
    }

    // 初始化，画笔
    public void init() {
        lrcIndex = 0;
        // 非高亮部分
        paint = new TextPaint();
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(colorText);
        paint.setAntiAlias(true);// 设置画笔的锯齿效果
        paint.setDither(true);
        // setColor also sets alpha, so this has to come after it; a later updateTheme call
        // replaces it with the colour's own alpha.
        paint.setAlpha(180);

        // 高亮部分
        paintHL = new TextPaint();
        paintHL.setTextAlign(Paint.Align.CENTER);
        paintHL.setColor(colorHL);
        paintHL.setAntiAlias(true);// 设置画笔的锯齿效果
        paintHL.setAlpha(255);
        // 高亮部分
        paintHLRight = new TextPaint();
        paintHLRight.setTextAlign(Paint.Align.CENTER);
        paintHLRight.setColor(colorText);
        paintHLRight.setAntiAlias(true);// 设置画笔的锯齿效果
        paintHLRight.setDither(true);
        paintHLRight.setTextSize(lrcHLSize);

        paintShade = new TextPaint();
        paintShade.setTextAlign(Paint.Align.CENTER);
        paintShade.setColor(colorText);
        paintShade.setAntiAlias(true);// 设置画笔的锯齿效果
        paintShade.setDither(true);
        paintShade.setTextSize(lrcSize);
        paintShade.setAlpha(180);

        handler = new Handler();
    }

    /**
     * The day theme uses black-based text and the other theme grey; the highlight colour is the
     * same in both.
     */
    public void updateTheme(int theme) {
        if (theme == CustomApplication.DAY_THEME) {
            colorTranparent = Color.parseColor("#00000000");
            colorText = Color.parseColor("#b2000000");// 70% black;
            colorHL = Color.parseColor("#FECC2D");
        } else {
            colorTranparent = Color.parseColor("#00969596");
            colorText = Color.parseColor("#dd969596");
            colorHL = Color.parseColor("#FECC2D");
        }

        paint.setColor(colorText);
        paintHL.setColor(colorHL);
        paintHLRight.setColor(colorText);
        paintShade.setColor(colorText);
        // The shade's gradient holds the theme's colours; measuring again rebuilds it.
        requestLayout();
    }

    /**
     * Advances lrcIndex past every entry whose time has passed, then sets lineProgress from where
     * the clock sits between the current and next entry. For example, start 10000, end 14000 and
     * clock 11000 give 0.25.
     */
    private void updateIndex(int last) {
        // Nanoseconds to milliseconds, added to the position last given by resetElapse.
        long time = (System.nanoTime() - nanoTime) / 1000000;
        time += elapse;
        while (lstLyric != null && lrcIndex < lstLyric.size()) {
            LrcInfo tmp = lstLyric.get(lrcIndex);

            if (tmp.time > time) {
                endTime = tmp.time;
                break;
            } else {
                startTime = tmp.time;
                lrcIndex++;
                // Set, not added, so skipping several entries in one frame still scrolls by just
                // one row step (222 + 45 + 41 = 308 with the default sizes).
                curY = originalY + lrcSize + lineSpace; // Move lrc first.
            }
        }

        // Past the last entry the loop leaves endTime at the last passed time, equal to startTime,
        // so the final line shows fully highlighted.
        if (endTime <= startTime) {
            lineProgress = 1;
        } else {
            long timeLen = endTime - startTime;
            long left = time - startTime;
            float tmp = (float) left / timeLen;
            // Progress never goes back within a line; if the clock's fraction is behind, it creeps
            // 0.003 per frame, about 0.1 a second at 30 ms.
            if (tmp > lineProgress) {
                lineProgress = tmp;
            } else {
                lineProgress += 0.003;
            }
            // On a line change the fraction is taken directly, dropping the previous line's larger
            // value.
            if (last != lrcIndex) {
                lineProgress = tmp;
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Half the new width is the centre used for all text.
        mX = w * 0.5f; // remember the center of the view
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * Resume drawing.
     */
    public void resume() {
        // Posts only when paused, because a running runner keeps reposting itself and a second
        // post would start a second loop.
        if (paused) {
            paused = false;
            handler.post(runner);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        px_height = getHeight();
        // Remembered so updateIndex can tell whether this frame moved to a new line.
        int lastPos = lrcIndex;

        // The state is static and shared by every instance.
        switch (read_lyric_result) {
            // Both prompt states draw a single message from resources at the current line's
            // position.
            case PROMPT_NOT_FIND:
                paint.setTextSize(lrcSize);
                canvas.drawText(getContext().getString(R.string.lyric_not_found), mX, originalY,
                        paint);
                break;
            case PROMPT_SEARCHING:
                paint.setTextSize(lrcSize);
                canvas.drawText(getContext().getString(R.string.searching_lyric), mX, originalY,
                        paint);
                break;
            case PROMPT_SUCCESS:

                updateIndex(lastPos);

                paintHL.setTextSize(lrcHLSize);
                paint.setTextSize(lrcSize);

                // Clamped so the blank entry at index 0 is shown before the first timed line
                // begins.
                int curIndex = lrcIndex - 1;
                if (curIndex < 0)
                    curIndex = 0;

                // 当前歌词----------------------------------------------------------------
                LrcInfo tmp;
                // If the list is null or has been emptied, this frame draws no lyrics instead of
                // failing.
                try {
                    tmp = lstLyric.get(curIndex);
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
                
                // Adjust Y Value
                if (curY > originalY) {
                	// Each frame covers a sixth of the remaining offset, at least 1 px: from 86 px
                	// it moves 14, then 12, then 10, giving an easing scroll.
                	int span = Math.round((curY - originalY) / 6f);
                	if (span < 1)
                		span = 1;
                    curY -= span;
                    if (curY < originalY)
                        curY = originalY;
                }
                
                // Wrapping is done once per entry with the highlight paint and cached on the
                // entry.
                if (tmp.titleArr == null) {
                    tmp.titleArr = lineParse(tmp.title, paintHL);
                }
                String[] curArr = tmp.titleArr;

                float tmpY = curY;
                // Number of extra wrapped rows in the current line; the lines below start after
                // them.
                int curMulti = curArr.length - 1;
                float leftCur = 0, lastLeft = leftCur;
                float curLenRate;
                boolean firstMatch = true;

                for (String str : curArr) {
                    // Each wrapped row takes a share of the progress equal to its share of
                    // characters. Rows already passed are drawn in full highlight, the row holding
                    // the progress point is split, and later rows stay plain. An empty title, such
                    // as the blank first entry, skips this and avoids dividing by zero.
                    if (tmp.title.length() > 0) {
                        curLenRate = (float) str.length() / tmp.title.length();
                        leftCur += curLenRate;
                        if (lineProgress < leftCur) {
                            if (firstMatch) {
                                firstMatch = false;
                                // Calculate Text Offset
                                float textLen = Layout.getDesiredWidth(str, 0, str.length(), paintHL);
                                // Example: 20 characters split 12 + 8 gives shares 0.6 and 0.4. At
                                // progress 0.75 the second row has reLeft (0.75 - 0.6) / 0.4 =
                                // 0.375. Centred text starts at mX - textLen/2, so the split falls
                                // 37.5% across it.
                                float reLeft = (lineProgress - lastLeft) / curLenRate;
                                float recOff = mX + textLen * reLeft - textLen/2;

                                canvas.save();
                                // Left of the split gets the highlight colour, right of it the
                                // plain colour; mX * 2 is the view width, and the clips reach
                                // below the baseline for descenders.
                                canvas.clipRect(0, tmpY - lrcHLSize, recOff, tmpY + 10.0f);
                                canvas.drawText(str, mX, tmpY, paintHL);
                                canvas.restore();
                                canvas.save();
                                canvas.clipRect(recOff, tmpY - lrcHLSize, mX * 2,
                                        tmpY + 20.0f);
                                canvas.drawText(str, mX, tmpY, paintHLRight);
                                canvas.restore();
                            } else {
                                // 后半部分，只是颜色不一样
                                canvas.drawText(str, mX, tmpY, paintHLRight);
                            }
                        } else {
                            canvas.drawText(str, mX, tmpY, paintHL);
                        }
                    } else {
                        canvas.drawText(str, mX, tmpY, paintHL);
                    }
                    // Rows of the current line are spaced by the larger highlight size.
                    tmpY += (lrcHLSize + lineSpace);
                    lastLeft = leftCur;
                }

                // 当前歌词--------------------------------------------------------------

                // 逐行处理上部歌词----------------------------------------------------------------
                // 逐行向上迭加、绘画歌词
                float upY = curY;
                String[] arr;
                // Walks earlier entries backwards and their rows bottom-up, one normal row step
                // each. It stops once above the top, and a row within one step of the top uses the
                // fading gradient paint.
                for (int i = curIndex - 1; i >= 0; i--) {

                    tmp = lstLyric.get(i);
                    if (tmp.titleArr == null) {
                        tmp.titleArr = lineParse(tmp.title, paintHL);
                    }

                    arr = tmp.titleArr;
                    for (int j = arr.length - 1; j >= 0; j--) {
                        upY -= (lrcSize + lineSpace);

                        // This only leaves the row loop; the check after it leaves the entry loop.
                        if (upY < 0) {
                            break;
                        }
                        if (upY - lrcSize - lineSpace < 0) {
                            int alpha = Math.round(255 * upY
                                    / (lineSpace + lrcSize));
                            int color = colorText & (alpha << 24) | colorText
                                    & 0xffffff;
                            canvas.drawText(arr[j], mX, upY, paintShade);
                        } else {
                            canvas.drawText(arr[j], mX, upY, paint);
                        }
                    }

                    if (upY < 0) {
                        break;
                    }
                }

                // 逐行处理下部歌词
                // 逐行向下迭加、绘画歌词
                float downY = curY + (lrcHLSize + lineSpace) * curMulti;
                // Walks later entries downward from the current line's last row. It stops once
                // more than one text size below the bottom, and rows within lineSpace of the
                // bottom use the fading paint.
                for (int i = curIndex + 1; i < lstLyric.size(); i++) {
                    
                    tmp = lstLyric.get(i);
                    if (tmp.titleArr == null) {
                        tmp.titleArr = lineParse(tmp.title, paintHL);
                    }
                    
                    arr = tmp.titleArr;
                    for (String str : arr) {
                        downY += (lrcSize + lineSpace);
                        if (downY > px_height + lrcSize) {
                            break;
                        }

                        if (downY + lineSpace > px_height) {
                            canvas.drawText(str, mX, downY, paintShade);
                            if (!lastTmp.equals(str)) {
                                lastTmp = str;
                            }
                        } else {
                            canvas.drawText(str, mX, downY, paint);
                        }
                    }

                    if (downY > px_height) {
                        break;
                    }
                }
        }

        super.onDraw(canvas);
    }
    
    /**
     * Greedy wrap to the view width. Latin letters, hyphens and apostrophes are gathered into
     * words that move as a whole, and every other character is placed one at a time, so CJK text
     * breaks anywhere. For example, "Hello world" in a narrow view gives "Hello " and "world".
     */
    private String[] lineParse(String str, TextPaint paint) {
        float len = Layout.getDesiredWidth(str, 0, str.length(), paint);
        long width = Math.round(getWidth() * (1.0));
        if (len < width) {
            return new String[]{ str };
        } else {
            List<String> list = new ArrayList<String>(5);
            StringBuilder sb = new StringBuilder();
            float fl = 0f; 
            StringBuilder sbWord = new StringBuilder();
            boolean bChar = false;
            
            for (int i = 0; i < str.length(); i++) {
                char c = str.charAt(i);
                if ((c == '-' 
                    || c == '\''
                    || (c >= 'a' && c <= 'z') 
                    || (c >= 'A' && c <= 'Z'))  
                    ) {
                    // Letter.... build word first;
                    bChar = true;
                    sbWord.append(c);
                } else {
                    float wordLen;
                    if (bChar) {
                        wordLen = Layout.getDesiredWidth(sbWord, 0, sbWord.length(), paint);
                        if (fl + wordLen > width) {
                            list.add(sb.toString());
                            // A word that overflows starts the next row; a word wider than the
                            // view still sits alone on its row, unsplit.
                            sb = new StringBuilder(sbWord);
                            fl = wordLen;
                        } else {
                            fl += wordLen;
                            sb.append(sbWord);
                        }
                        sbWord = new StringBuilder();
                    } 
                    
                    // Each non-word character is measured and placed on its own, after any word it
                    // ended.
                    wordLen = Layout.getDesiredWidth(String.valueOf(c), 0, 1, paint);
                    if (fl + wordLen > width) {
                        list.add(sb.toString());
                        sb = new StringBuilder();
                        sb.append(c);
                        fl = wordLen;
                    } else {
                        fl += wordLen;
                        sb.append(c);
                    }
                    
                    bChar = false;
                }
            }
            
            // A trailing word has no following character to flush it, so it is placed here.
            if (bChar) {
                // Add last word...
                float wordLen = Layout.getDesiredWidth(sbWord, 0, sbWord.length(), paint);
                if (fl + wordLen > width) {
                    list.add(sb.toString());
                    sb = new StringBuilder(sbWord);
                } else {
                    sb.append(sbWord);
                }
            }
            
            // The row in progress is always added, so the result has at least one element.
            list.add(sb.toString());
            return list.toArray(new String[0]);
        }
    }

    /**
     * Takes effect when the runner next runs and declines to repost.
     */
    public void pause() {
        paused = true;
    }

    /**
     * Reset player's elapse
     * 
     * @param el elapse time
     */
    public void resetElapse(int el) {
        if (el < elapse) {
            lrcIndex = 0;
        }
        elapse = el;
        nanoTime = System.nanoTime();
    }

    public int getHLLrcSize() {
        return this.lrcHLSize;

    }

    public int getLrcSize() {
        return this.lrcSize;
    }

    /**
     * Normal size becomes 80% of the highlight size, so 50 gives 40. lineSpace, originalY and
     * cached wraps keep their old values, and paint and paintHL pick up the sizes in onDraw.
     */
    public void setLrcHLSize(int size) {
       lrcHLSize = size;
       lrcSize = (int) (lrcHLSize * 0.8);
       paintHLRight.setTextSize(lrcHLSize);
       paintShade.setTextSize(lrcSize);
    }

    /**
     * A success with a null or empty list becomes not-found. Otherwise a blank time-0 entry is
     * inserted into the caller's list, the list becomes the shared one, and redrawing starts; any
     * other result is stored as is.
     */
    public void setReadResult(ArrayList<LrcInfo> list, int result) {
        if (result == PROMPT_SUCCESS) {
            if (list == null || list.size() == 0) {
                read_lyric_result = PROMPT_NOT_FIND;
            } else {
                read_lyric_result = PROMPT_SUCCESS;
                LrcInfo info = new LrcInfo(0, "");
                list.add(0, info);
                lstLyric = list;
                handler.post(runner);
            }
        } else {
            read_lyric_result = result;
        }
    }

    public void readLyric() 
    {
        // First, if last task not finished, stop it
        if (mExecute != null && mExecute.getStatus() == android.os.AsyncTask.Status.RUNNING) {
            // cancel(true) also means the old task's onPostExecute is not called, so its result
            // cannot replace the new song's lyrics.
            mExecute.cancel(true);
        }
        
        if (lstLyric != null) {
            // Cleared in place; the SEARCHING state set next makes onDraw show the prompt instead
            // of the list.
            lstLyric.clear();
        }
        
        read_lyric_result = PROMPT_SEARCHING;
        boolean isOnline = false;

        int position = PlayingData.getInstance().getPlayPosition();
        BaseSong playSong;
        // With no song at the play position, the view stays on the searching prompt.
        try {
            playSong = PlayingData.getInstance().playList.get(position);
            if (playSong == null)
                return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        String mp3Title = "";
        String mp3Artist = "";
        String path = "";
        if (playSong instanceof Mp3Info) {
            mp3Title = ((Mp3Info) playSong).title;
            mp3Artist = ((Mp3Info) playSong).artist;
            path = ((Mp3Info) playSong).path;
        } else if (playSong instanceof OnlineSong) {
            isOnline = true;
            mp3Title = ((OnlineSong) playSong).getSongName();
            mp3Artist = ((OnlineSong) playSong).getArtistName();
            path = "";
        }

        String title = mp3Title;
        String artist = mp3Artist;
        // With no artist, a title like "Foo - Bar" is split at the first hyphen into artist "Foo"
        // and title "Bar". Otherwise slashes are removed from the artist, so "A/B" becomes "AB".
        if (mp3Artist.isEmpty() || mp3Artist.equals("<unknown>")) {
            int pos = title.indexOf("-");
            if (-1 != pos) {
                artist = title.substring(0, pos).trim();
                title = title.substring(pos + 1).trim();
            }
        } else {
            if (-1 != artist.indexOf('/')) {
                artist = artist.replaceAll("/", "");
            }
        }
        ArrayList<LrcInfo> list = null;
        // A local file is parsed directly; if it parses to nothing, setReadResult turns that into
        // not-found.
        File file = LyricModel.getInstance().getLocalLrcFile(title, artist, path);
        if (file != null) {
            Log.d(TAG, "devuser localLrcFile != null");
            list = LyricModel.getInstance().parseLrcFile(file);
            setReadResult(list, PROMPT_SUCCESS);
        } else {
            Log.d(TAG,  "devuser 提示正在搜索在线歌词");
            // With a null list and a non-success result, this only records the searching state.
            setReadResult(list, PROMPT_SEARCHING);
            if (CustomApplication.getInstance().checkNet()) {
                mExecute = new GetLrcTask(artist, title, playSong, isOnline).execute();
            } else {
                setReadResult(list, PROMPT_NOT_FIND);
            }
        }
    }

    /**
     * Finds the lyric URL through the song SDK and downloads the text in the background, then
     * saves it and passes it to downloaded on the UI thread. The song and names are captured at
     * start, so the result stays tied to that song.
     */
    public class GetLrcTask extends AsyncTask<Void, Void, String> {

        private String artist;
        private String title;
        private BaseSong playSong;
        boolean isOnline = false;

        public GetLrcTask(String artist, String title, BaseSong playSong, boolean isOnline) {
            this.artist = artist;
            this.isOnline = isOnline;
            this.title = title;
            this.playSong = playSong;
        }

        @Override
        protected String doInBackground(Void... params) {
            String url = "";
            String s = "";
            long songId = -1L;
            // Online songs are looked up by id. Local files are searched by the title and artist
            // readLyric made (split from "Artist-Title" when the artist is unknown), and the first
            // match is taken.
            if (isOnline) {
                songId = ((OnlineSong) playSong).getSongId();
            } else {
                LogUtils.d("Lyric", "歌曲名：" + title + ",歌手名:" + artist);
                List<OnlineSong> list = CustomApplication.getSdk().findSongByNameSync(title,
                        artist, null);
                LogUtils.d("Lyric", "list：" + list);
                if (list != null && list.size() > 0) {
                    OnlineSong song = list.get(0);
                    url = song.getLyricFile();
                    songId = song.getSongId();
                    LogUtils.d("Lyric", "url：" + url);
                }
            }
            // When the search gave no lyric URL, or the song is an online one known only by id,
            // the full record is fetched by id to get it.
            if (TextUtils.isEmpty(url) && songId > 0) {
                OnlineSong song = CustomApplication.getSdk().findSongByIdSync(songId,
                        OnlineSong.Quality.L);
                if (song != null)
                    url = song.getLyricFile();
            }
            if (!TextUtils.isEmpty(url)) {
                s = HttpUtils.getLyric(url);
            }
            return s;
        }

        @Override
        protected void onPostExecute(String s) {

            // Saves to MusicLrc/artist-title.lrc under external storage; non-empty text that would
            // resolve outside that folder is handled as no lyrics.
            if (!TextUtils.isEmpty(s)) {
                File sdFile = Environment.getExternalStorageDirectory();
                File lrcDir = new File(sdFile, "MusicLrc");
                File lrcFile = new File(lrcDir, artist + "-" + title + ".lrc");
                if (!isInsideDir(lrcDir, lrcFile)) {
                    downloaded(null, null, playSong);
                    return;
                }
                // Creates the folder on first save before writing.
                lrcFile.getParentFile().mkdirs();
                FileUtil.save(lrcFile, s);
                downloaded(title, lrcFile, playSong);
            } else
                downloaded(null, null, playSong);
        }
    }

    /**
     * Canonical paths resolve ".." and links before comparing, and the trailing separator stops a
     * sibling like MusicLrcX from passing the prefix test; an IOException gives false.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String dirPath = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(dirPath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Parses the saved file only when the song's own title contains the title used in the search,
     * which holds for a split "Artist - Title". A null file or a failed check leaves the list
     * empty, and setReadResult turns an empty list into not-found.
     */
    public void downloaded(String title, File lrcFile, BaseSong playSong) {
        // Parsing lrc and redraw
        ArrayList<LrcInfo> lst = new ArrayList<LrcInfo>();

        if (lrcFile != null) {
            String playingTitle = "";

            if (playSong instanceof Mp3Info) {
                playingTitle = ((Mp3Info) playSong).title;
            } else if (playSong instanceof OnlineSong) {
                playingTitle = ((OnlineSong) playSong).getSongName();
            }

            if (playingTitle.contains(title)) {
                lst = LyricModel.getInstance().parseLrcFile(lrcFile);
            }
        }

        setReadResult(lst, PROMPT_SUCCESS);
    }
    
}
