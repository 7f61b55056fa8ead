/*
 * Vertical strip that draws A to Z in rows of equal height and maps the Y position of a touch to a
 * row. choose holds the highlighted index and is -1 while no finger is down. The listener fires
 * only when the touched letter changes, so sliding within one row reports it once. Lifting or
 * cancelling clears the highlight and the background.
 */
package com.telrara.city;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 城市列表右侧的字母条 A-Z。按下或滑过某个字母时回调 OnTouchingLetterChangedListener。
 */
public class MyLetterListView extends View {

	public interface OnTouchingLetterChangedListener {
		void onTouchingLetterChanged(String s);
	}

	private static final String[] LETTERS = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L",
			"M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };

	private OnTouchingLetterChangedListener mListener;
	private int choose = -1;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public MyLetterListView(Context context) {
		this(context, null);
	}

	public MyLetterListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// 12sp converted to pixels with the scaled density.
		paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
		paint.setTextAlign(Paint.Align.CENTER);
	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
		mListener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Each letter gets height / 26 pixels; placing the baseline at the row's middle plus a
		// third of the text size roughly centres the glyphs.
		float h = getHeight() / (float) LETTERS.length;
		float x = getWidth() / 2f;
		for (int i = 0; i < LETTERS.length; i++) {
			// The highlighted letter is drawn in blue and the others in grey.
			paint.setColor(i == choose ? 0xFF1E88E5 : 0xFF666666);
			canvas.drawText(LETTERS[i], x, h * i + h / 2 + paint.getTextSize() / 3, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			// A translucent background is shown while the finger is down.
			setBackgroundColor(0x22000000);
			// E.g. height 520 and Y 45 give 45/520*26 = 2.25, so index 2, "C". Indices outside
			// 0..25, from a finger dragged well past either end, are ignored by the next check.
			int index = (int) (event.getY() / getHeight() * LETTERS.length);
			if (index != choose && index >= 0 && index < LETTERS.length) {
				choose = index;
				if (mListener != null) {
					mListener.onTouchingLetterChanged(LETTERS[index]);
				}
				invalidate();
			}
			// Returning true keeps the following MOVE and UP events coming to this view after
			// DOWN.
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			setBackgroundColor(Color.TRANSPARENT);
			choose = -1;
			invalidate();
			return true;
		}
		return super.onTouchEvent(event);
	}
}
