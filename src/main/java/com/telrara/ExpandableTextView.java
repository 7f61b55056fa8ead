/*
 * LinearLayout that limits its child TextView expandable_text to a set number of lines while
 * collapsed and removes the limit when expanded. An optional arrow image and an optional label,
 * supplied from outside, are kept in step by update, which every state change calls. In a list, a
 * shared SparseBooleanArray keyed by row position stores each row's state, so a recycled view
 * restores it through setText.
 */
package com.telrara;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zendenor.order.R;

/**
 * 可展开的文字。布局里放一个 id 为 expandable_text 的 TextView；收起时最多显示
 * maxCollapsedLines 行（默认 2 行），expandEvent() 在展开与收起之间切换。
 * 列表里用 setText(text, status, position) 按行记住展开状态（true 为收起）。
 */
public class ExpandableTextView extends LinearLayout {

	/**
	 * Used when the layout gives no maxCollapsedLines attribute.
	 */
	private static final int MAX_COLLAPSED_LINES = 2;

	private TextView mTv;
	private ImageView expandImg;
	private TextView expandText;
	private Drawable mExpandDrawable;
	private Drawable mCollapseDrawable;
	private int mMaxCollapsedLines;
	/**
	 * true means collapsed.
	 */
	private boolean mCollapsed = true;
	private SparseBooleanArray mCollapsedStatus;
	private int mPosition;

	public ExpandableTextView(Context context) {
		this(context, null);
	}

	public ExpandableTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ExpandableTextView);
		mMaxCollapsedLines = a.getInt(R.styleable.ExpandableTextView_maxCollapsedLines, MAX_COLLAPSED_LINES);
		mExpandDrawable = a.getDrawable(R.styleable.ExpandableTextView_expandDrawable);
		mCollapseDrawable = a.getDrawable(R.styleable.ExpandableTextView_collapseDrawable);
		a.recycle();
		// Falls back to the built-in holo icons when the layout does not set the drawables.
		if (mExpandDrawable == null) {
			mExpandDrawable = getResources().getDrawable(R.drawable.ic_expand_holo_light);
		}
		if (mCollapseDrawable == null) {
			mCollapseDrawable = getResources().getDrawable(R.drawable.ic_collapse_holo_light);
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// mTv is null until this point, so setText must only be called after inflation.
		mTv = (TextView) findViewById(R.id.expandable_text);
	}

	public void setText(String text, SparseBooleanArray collapsedStatus, int position) {
		mCollapsedStatus = collapsedStatus;
		mPosition = position;
		// Rows not yet in the array default to collapsed.
		mCollapsed = collapsedStatus.get(position, true);
		mTv.setText(text);
		update();
	}

	/**
	 * The image and label setters may be called before or after setText; each call reapplies the
	 * current state.
	 */
	public void setExpand_img(ImageView img) {
		expandImg = img;
		update();
	}

	public void setExpandText(TextView text) {
		expandText = text;
		update();
	}

	/** 展开 / 收起 */
	public void expandEvent() {
		// The new state is written back to the shared array only when setText supplied one, so the
		// view also works on its own.
		mCollapsed = !mCollapsed;
		if (mCollapsedStatus != null) {
			mCollapsedStatus.put(mPosition, mCollapsed);
		}
		update();
	}

	/** 文字的总行数（排版后才有值） */
	public int getLineCount() {
		return mTv.getLineCount();
	}

	private void update() {
		// Integer.MAX_VALUE removes the line limit in practice.
		mTv.setMaxLines(mCollapsed ? mMaxCollapsedLines : Integer.MAX_VALUE);
		if (expandImg != null) {
			expandImg.setImageDrawable(mCollapsed ? mExpandDrawable : mCollapseDrawable);
		}
		if (expandText != null) {
			// Shows views_look_all while collapsed and views_collapse while expanded.
			expandText.setText(mCollapsed ? R.string.views_look_all : R.string.views_collapse);
		}
	}
}
