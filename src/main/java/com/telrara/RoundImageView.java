/*
 * ImageView that clips its drawing to the largest circle centred in the view. When border_width is
 * above zero, it also strokes a ring in border_color over the edge. Attributes are read once in
 * the constructor, and onDraw rebuilds the clip path from the current size on each draw.
 */
package com.telrara;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.zendenor.order.R;

/**
 * 圆形头像。可在布局里用 border_width、border_color 画一圈边框。
 */
public class RoundImageView extends ImageView {

	private final Path clip = new Path();
	private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int borderWidth = 0;

	public RoundImageView(Context context) {
		this(context, null);
	}

	public RoundImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RoundImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleImageView, defStyle, 0);
		borderWidth = a.getDimensionPixelSize(R.styleable.CircleImageView_border_width, 0);
		// The border color defaults to white; the width defaults to 0, which turns the ring off.
		borderPaint.setColor(a.getColor(R.styleable.CircleImageView_border_color, Color.WHITE));
		a.recycle();
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeWidth(borderWidth);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		// The radius is half the shorter side, e.g. a 200x120 view gives r = 60.
		float r = Math.min(cx, cy);
		clip.reset();
		clip.addCircle(cx, cy, r, Path.Direction.CW);
		// Restoring to this save point removes the circular clip before the border is drawn.
		int save = canvas.save();
		canvas.clipPath(clip);
		super.onDraw(canvas);
		canvas.restoreToCount(save);
		if (borderWidth > 0) {
			// A stroke is centred on its path, so the radius shrinks by half the width to keep the
			// whole ring inside the circle; width 4 on r = 60 draws at 58.
			canvas.drawCircle(cx, cy, r - borderWidth / 2f, borderPaint);
		}
	}
}
