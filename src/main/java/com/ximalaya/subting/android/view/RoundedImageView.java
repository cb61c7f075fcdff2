/*
 * Clips an ImageView's content to a rounded rectangle of mCornerRadius pixels covering the whole
 * view, and can clip its background too. While pressed it can draw a translucent black layer over
 * the image. When mRoundBackground is set, draw clips everything, background included, and onDraw
 * clips only the image. Both rebuild one shared Path from the current size through roundPath. A
 * radius of zero or less turns clipping off.
 */
package com.ximalaya.subting.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 圆角图片：按圆角裁剪图片（可连同背景一起裁剪），按下时可加一层暗色遮罩
 */
public class RoundedImageView extends ImageView {

	/**
	 * Black with alpha 0x40, about a quarter opaque.
	 */
	private static final int PRESS_DOWN_SHADE_COLOR = 0x40000000;

	private int mCornerRadius;
	private boolean mRoundBackground;
	private boolean mHasPressDownShade;
	private final Path mClipPath = new Path();
	private final RectF mRect = new RectF();

	public RoundedImageView(Context context) {
		super(context);
	}

	public RoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCornerRadius(int radius) {
		mCornerRadius = radius;
		invalidate();
	}

	public void setRoundBackground(boolean roundBackground) {
		mRoundBackground = roundBackground;
		invalidate();
	}

	public void setHasPressDownShade(boolean hasPressDownShade) {
		mHasPressDownShade = hasPressDownShade;
		invalidate();
	}

	@Override
	public void draw(Canvas canvas) {
		if (mRoundBackground && mCornerRadius > 0) {
			int save = canvas.save();
			canvas.clipPath(roundPath());
			super.draw(canvas);
			canvas.restoreToCount(save);
		} else {
			super.draw(canvas);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Saving before the clip and restoring after the shade keeps the clip from affecting
		// anything drawn after onDraw.
		int save = canvas.save();
		if (mCornerRadius > 0) {
			canvas.clipPath(roundPath());
		}
		super.onDraw(canvas);
		// The shade is drawn inside the clip, so it has the rounded shape too.
		if (mHasPressDownShade && isPressed()) {
			canvas.drawColor(PRESS_DOWN_SHADE_COLOR);
		}
		canvas.restoreToCount(save);
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		// Invalidating makes onDraw run again, so the shade appears and disappears with the
		// pressed state.
		if (mHasPressDownShade) {
			invalidate();
		}
	}

	private Path roundPath() {
		// Rebuilt on every draw, so the clip follows the view's current width and height.
		mRect.set(0, 0, getWidth(), getHeight());
		mClipPath.reset();
		mClipPath.addRoundRect(mRect, mCornerRadius, mCornerRadius, Path.Direction.CW);
		return mClipPath;
	}
}
