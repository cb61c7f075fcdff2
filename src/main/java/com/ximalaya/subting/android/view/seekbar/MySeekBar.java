/*
 * A seek bar that draws a progress label following the thumb. Each onDraw calls updateText, which
 * builds the text from a custom formatter or a one-decimal percentage. updateText also lazily sets
 * up the paint and default padding, then places the text by the progress fraction across the
 * track. The thumb size cached in setThumb feeds that placement. setCanSeek(false) swallows
 * touches so users cannot drag, while setProgress still works.
 */
package com.ximalaya.subting.android.view.seekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.util.ToolUtil;

import java.text.DecimalFormat;

/**
 * <h1>可以进行显示百分比的seekbar</h1>
 */
public class MySeekBar extends SeekBar {

    private TextPaint mTextPaint;
    private String mText;
    private float textStartX, textStartY;

    private float mTextPaddingLeft, mTextPaddingTop, mTextPaddingRight, mTextPaddingBottom;
    
    public interface ProgressNubmerFormat{
    	public String format(int progress,int max);
    	public String getFormatString(int progress,int max);
    }

    private ProgressNubmerFormat mNubmerFormat;
    
    /**
     * Intrinsic thumb size cached by setThumb; it stays 0 until a non-null drawable is set.
     */
    private float mThumbWidth;
    
    private float mThumbHeight; 

    private boolean isCanSeek = true;

    public MySeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MySeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MySeekBar(Context context) {
        super(context);
    }

    public boolean isCanSeek() {
        return isCanSeek;
    }

    public void setCanSeek(boolean canSeek) {
        this.isCanSeek = canSeek;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true consumes the event so the superclass never moves the progress.
        if (isCanSeek) {
            return super.onTouchEvent(event);
        } else
            return true;
    }

    public void setThumb(Drawable thumb) {
        super.setThumb(thumb);
        if (thumb!=null) {
			mThumbWidth = thumb.getIntrinsicWidth();
			mThumbHeight = thumb.getIntrinsicHeight();
		}
    }
    
    public void setProgressNumberFormat(ProgressNubmerFormat nubmerFormat){
    	mNubmerFormat=nubmerFormat;
    }
    
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        updateText();
        canvas.save();
        if (Build.VERSION.SDK_INT >= 9){
        	canvas.drawText(mText, textStartX, textStartY, mTextPaint);
        }else{
        	// Below API level 9 the label is shifted 20dp further left.
        	canvas.drawText(mText, textStartX-ToolUtil.dp2px(getContext(), 20), textStartY, mTextPaint);
        }
        canvas.restore();
    }

    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
    }

    private void initTextPaint() {
        // Defaults apply only while all four paddings are zero, so setTextPadding(0, 0, 0, 0)
        // brings back 10dp left, 2dp top, 3dp right and 2dp bottom.
        if (mTextPaddingLeft == 0 && mTextPaddingTop == 0 && mTextPaddingRight == 0 && mTextPaddingBottom == 0) {
            mTextPaddingLeft = ToolUtil.dp2px(getContext(), 10);
            mTextPaddingTop = ToolUtil.dp2px(getContext(), 2);
            mTextPaddingRight = ToolUtil.dp2px(getContext(), 3);
            mTextPaddingBottom = ToolUtil.dp2px(getContext(), 2);
        }
        if (mTextPaint == null) {
            mTextPaint = new TextPaint();
            mTextPaint.setColor(getResources().getColor(R.color.tab_text_color));
            mTextPaint.setAntiAlias(true);
        }
        
        // "45.5%" has five characters and gets 10dp text, while "100.0%" has six and drops to 7dp.
        if (mText.length() > 5) {
        	mTextPaint.setTextSize(ToolUtil.dp2px(getContext(), 7));
		} else {
			mTextPaint.setTextSize(ToolUtil.dp2px(getContext(), 10));
		}

    }

    /**
     * 设置文字的4个边距
     */
    public void setTextPadding(float left, float top, float right, float bottom) {
        mTextPaddingLeft = left;
        mTextPaddingTop = top;
        mTextPaddingRight = right;
        mTextPaddingBottom = bottom;
    }

    /**
     * 计算 text
     */
    private void updateText() {
        int progress = getProgress();
        int max = getMax();
        if(mNubmerFormat!=null){
        	mText = mNubmerFormat.format(progress, max);
        }else{
        	DecimalFormat df = new DecimalFormat("0.0");
            // Progress 37 of max 200 gives 3700 / 200 = 18.5, shown as "18.5%".
            mText = df.format((float) (progress * 100) / max) + "%";
        }
        initTextPaint();
        // Track length the thumb can travel: view width minus horizontal padding, plus twice the
        // thumb offset, minus the thumb width.
        float availableSize = getWidth() - getPaddingLeft() - getPaddingRight() + getThumbOffset() * 2 - mThumbWidth;
        float thumbStart = 0;
        // A max of 0 leaves the fraction at 0, pinning the label to the left.
        if (getMax() != 0)
            thumbStart = getProgress() * 1.0f / getMax();
        thumbStart = thumbStart * availableSize;
        // Progress 50 of 100 on a 400px track puts the text at 200px plus the left padding.
        textStartX = thumbStart + mTextPaddingLeft;

        // The baseline depends only on thumb height and top padding, not on the view height.
        textStartY = mThumbHeight/2 + mTextPaddingTop;

    }
}
