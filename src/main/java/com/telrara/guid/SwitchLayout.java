/*
 * ViewGroup that places its children side by side, each exactly the size of the view, and pages
 * between them by scrolling horizontally. onInterceptTouchEvent takes over a gesture once it is
 * mostly horizontal and past the touch slop. onTouchEvent then follows the finger; on release it
 * picks a page by velocity or distance, and a Scroller driven from computeScroll animates there.
 * mCurScreen is the page index shared by layout, touch handling and snapTo. A swipe past the last
 * page reports the page count and starts the configured Activity.
 */
package com.telrara.guid;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * 横向翻页：布局里的每个子 View 是一页，左右滑动换页。
 * 换页时回调 OnViewChangeListener(页号)；在最后一页继续左滑时回调 (页数)，
 * 然后打开 setClass 设置的 Activity。
 */
public class SwitchLayout extends ViewGroup {

	/**
	 * Fling speed, in pixels per second, that turns a page whatever the drag distance.
	 */
	private static final int SNAP_VELOCITY = 600;

	private Scroller mScroller;
	private VelocityTracker mVelocityTracker;
	private OnViewChangeListener mListener;
	private Class<?> mClass;
	/**
	 * Index of the page last snapped to; layout and release treat it as the resting scroll
	 * position.
	 */
	private int mCurScreen = 0;
	private float mDownX, mDownY, mLastX;
	private boolean mDragging;
	private int mTouchSlop;

	public SwitchLayout(Context context) {
		this(context, null);
	}

	public SwitchLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setClass(Class<?> cls) {
		mClass = cls;
	}

	public void setOnViewChangeListener(OnViewChangeListener listener) {
		mListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		for (int i = 0; i < getChildCount(); i++) {
			// Every child is forced to the full width and height, so each one fills one page.
			getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int w = r - l;
		int h = b - t;
		for (int i = 0; i < getChildCount(); i++) {
			// Child i spans x from i*w to (i+1)*w, e.g. with width 1080, page 2 covers 2160..3240.
			getChildAt(i).layout(i * w, 0, (i + 1) * w, h);
		}
		if (changed) {
			// Keeps the current page in view after a size change.
			scrollTo(mCurScreen * w, 0);
		}
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			// Each frame moves to the Scroller's position and asks for another frame until the
			// animation ends.
			scrollTo(mScroller.getCurrX(), 0);
			postInvalidate();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = mLastX = ev.getX();
			mDownY = ev.getY();
			mDragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = Math.abs(ev.getX() - mDownX);
			// Only a move longer than the touch slop and more horizontal than vertical starts a
			// drag, so vertical scrolling inside a page still works.
			if (dx > mTouchSlop && dx > Math.abs(ev.getY() - mDownY)) {
				mDragging = true;
				mLastX = ev.getX();
			}
			break;
		}
		// Returning true takes the rest of the gesture away from the child and sends it to
		// onTouchEvent.
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);
		int width = getWidth();
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// A touch during an animation stops it where it is.
			mScroller.abortAnimation();
			mDownX = mLastX = ev.getX();
			return true;
		case MotionEvent.ACTION_MOVE:
			// 最后一页之后可以多拉出三分之一页
			int max = (getChildCount() - 1) * width + width / 3;
			// Moving the finger left increases the scroll, and the result is clamped between the
			// first page and the overscroll limit; with 3 pages of width 900, max = 2*900 + 300 =
			// 2100.
			int x = getScrollX() + (int) (mLastX - ev.getX());
			scrollTo(Math.max(0, Math.min(x, max)), 0);
			mLastX = ev.getX();
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Velocity is in pixels per second; a negative value means the finger moved left,
			// toward the next page.
			mVelocityTracker.computeCurrentVelocity(1000);
			float vx = mVelocityTracker.getXVelocity();
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			mDragging = false;
			// Distance dragged from the resting page, e.g. 400 on width 900 passes the 300
			// threshold and moves forward.
			int offset = getScrollX() - mCurScreen * width;
			if (vx < -SNAP_VELOCITY || offset > width / 3) {
				// On the last page, a forward swipe bounces back and calls toNext instead of
				// moving on.
				if (mCurScreen == getChildCount() - 1) {
					snapTo(mCurScreen);
					toNext();
				} else {
					snapTo(mCurScreen + 1);
				}
			} else if (vx > SNAP_VELOCITY || offset < -width / 3) {
				snapTo(mCurScreen - 1);
			} else {
				snapTo(mCurScreen);
			}
			return true;
		}
		return super.onTouchEvent(ev);
	}

	private void snapTo(int screen) {
		// The target is clamped to a valid page, so snapping before page 0 stays at 0.
		screen = Math.max(0, Math.min(screen, getChildCount() - 1));
		boolean changed = screen != mCurScreen;
		mCurScreen = screen;
		int dx = screen * getWidth() - getScrollX();
		// The duration grows with distance, 2 ms per pixel plus 100 ms, e.g. 300 pixels take 700
		// ms.
		mScroller.startScroll(getScrollX(), 0, dx, 0, Math.abs(dx) * 2 + 100);
		invalidate();
		// The listener fires only when the page actually changes.
		if (changed && mListener != null) {
			mListener.onViewChange(screen);
		}
	}

	/** 滑过最后一页：回调页数，再打开 setClass 的 Activity */
	private void toNext() {
		if (mListener != null) {
			// Reports getChildCount(), one past the last index, to signal that the user has left
			// the pages.
			mListener.onViewChange(getChildCount());
		}
		if (mClass != null) {
			getContext().startActivity(new Intent(getContext(), mClass));
		}
	}
}
