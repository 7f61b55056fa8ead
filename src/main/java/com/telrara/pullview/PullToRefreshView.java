/*
 * LinearLayout with the header at index 0, the inflated content at index 1 and the footer added
 * last. Header and footer start at height 0 and grow as the user pulls. A pull is recognised only
 * when the content cannot scroll any further in that direction; mode then records which end is
 * active, and onTouchEvent sets that end's height to half the finger distance. A release at or
 * past threshold calls headerRefreshing or footerLoading, which hold the height at threshold and
 * set refreshing or loading. While either flag is set, no new pull starts until the matching
 * finish method clears it.
 */
package com.telrara.pullview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zendenor.order.R;

/**
 * 下拉刷新、上拉加载更多。布局里把列表（或其他内容）作为它唯一的子 View，
 * 头部和底部由本类在代码里加上。
 * 内容在顶部时下拉、松手超过 60dp 开始刷新并回调 OnHeaderRefreshListener；
 * 内容在底部时上拉、松手超过 60dp 开始加载并回调 OnFooterLoadListener。
 * headerRefreshing() 直接开始刷新（同样回调监听）。结束时调用 onHeaderRefreshFinish() / onFooterLoadFinish()。
 */
public class PullToRefreshView extends LinearLayout {

	public interface OnHeaderRefreshListener {
		void onHeaderRefresh(PullToRefreshView view);
	}

	public interface OnFooterLoadListener {
		void onFooterLoad(PullToRefreshView view);
	}

	/**
	 * Mode of the current gesture: no pull, header pull or footer pull.
	 */
	private static final int NONE = 0;
	private static final int PULL_DOWN = 1;
	private static final int PULL_UP = 2;

	private HeaderView header;
	private FooterView footer;
	private View content;
	private OnHeaderRefreshListener headerListener;
	private OnFooterLoadListener footerListener;
	private boolean pullRefreshEnable = true;
	private boolean loadMoreEnable = true;
	private boolean refreshing;
	private boolean loading;
	private int mode = NONE;
	private float downX, downY;
	private int touchSlop;
	/**
	 * Both the release point and the height held while busy.
	 */
	private int threshold;

	public PullToRefreshView(Context context) {
		this(context, null);
	}

	public PullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// 60dp converted to pixels, e.g. 120 at density 2.
		threshold = (int) (60 * getResources().getDisplayMetrics().density);
		header = new HeaderView(context);
		footer = new FooterView(context);
		// The header is added before the inflated children, which is why the content ends up at
		// index 1.
		addView(header, 0, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// 内容占据头部和底部之外的空间
		content = getChildAt(1);
		if (content != null) {
			LayoutParams lp = (LayoutParams) content.getLayoutParams();
			// Height 0 with weight 1 gives the content all the space left after the header and
			// footer.
			lp.height = 0;
			lp.weight = 1;
			content.setLayoutParams(lp);
		}
		// The footer is added after inflation so that it sits below the content.
		addView(footer, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
	}

	public void setPullRefreshEnable(boolean enable) {
		pullRefreshEnable = enable;
	}

	public void setLoadMoreEnable(boolean enable) {
		loadMoreEnable = enable;
	}

	public void setOnHeaderRefreshListener(OnHeaderRefreshListener listener) {
		headerListener = listener;
	}

	public void setOnFooterLoadListener(OnFooterLoadListener listener) {
		footerListener = listener;
	}

	public HeaderView getHeaderView() {
		return header;
	}

	public FooterView getFooterView() {
		return footer;
	}

	/** 开始刷新：显示头部并回调 OnHeaderRefreshListener */
	public void headerRefreshing() {
		// The flag is set before the callback, so a listener that calls onHeaderRefreshFinish
		// straight away leaves refreshing false.
		refreshing = true;
		setHeight(header, threshold);
		header.refreshing();
		if (headerListener != null) {
			headerListener.onHeaderRefresh(this);
		}
	}

	public void onHeaderRefreshFinish() {
		refreshing = false;
		// Collapses the header and resets its text to the pull hint; it also runs when a pull is
		// released short.
		setHeight(header, 0);
		header.pull(false);
	}

	/**
	 * Reached only from a release in onTouchEvent.
	 */
	private void footerLoading() {
		loading = true;
		setHeight(footer, threshold);
		footer.loading();
		if (footerListener != null) {
			footerListener.onFooterLoad(this);
		}
	}

	public void onFooterLoadFinish() {
		loading = false;
		setHeight(footer, 0);
		footer.pull();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			mode = NONE;
			break;
		case MotionEvent.ACTION_MOVE:
			// No pull starts while refreshing, while loading, or when there is no content.
			if (refreshing || loading || content == null) {
				break;
			}
			float dy = ev.getY() - downY;
			float dx = ev.getX() - downX;
			// The vertical move must exceed both the touch slop and the horizontal move.
			if (Math.abs(dy) > touchSlop && Math.abs(dy) > Math.abs(dx)) {
				// canScrollVertically(-1) is false when the content is at its top, so a downward
				// drag there becomes a refresh pull.
				if (dy > 0 && pullRefreshEnable && !content.canScrollVertically(-1)) {
					mode = PULL_DOWN;
					// downY is reset here so the header grows from zero instead of jumping by the
					// slop distance.
					downY = ev.getY();
					return true;
				}
				if (dy < 0 && loadMoreEnable && !content.canScrollVertically(1)) {
					mode = PULL_UP;
					downY = ev.getY();
					return true;
				}
			}
			break;
		}
		// Returning false keeps events going to the content until a pull is recognised.
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Claiming DOWN lets this view receive the following moves when no child took the
			// touch.
			return true;
		case MotionEvent.ACTION_MOVE:
			if (mode == NONE) {
				// 内容没有接收触摸时（如空白处）也能下拉、上拉
				onInterceptTouchEvent(ev);
			}
			if (mode == PULL_DOWN) {
				// The header height is half the finger distance, e.g. a 150 px drag gives 75; with
				// a threshold of 120 px, the release text appears after 240 px of drag.
				int h = Math.max(0, (int) ((ev.getY() - downY) / 2));
				setHeight(header, h);
				header.pull(h >= threshold);
			} else if (mode == PULL_UP) {
				// The footer grows the same way but keeps its load-more text while being pulled.
				setHeight(footer, Math.max(0, (int) ((downY - ev.getY()) / 2)));
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			boolean up = ev.getActionMasked() == MotionEvent.ACTION_UP;
			if (mode == PULL_DOWN) {
				// CANCEL always collapses; only an UP at or past threshold starts work.
				if (up && header.getLayoutParams().height >= threshold) {
					headerRefreshing();
				} else {
					onHeaderRefreshFinish();
				}
			} else if (mode == PULL_UP) {
				if (up && footer.getLayoutParams().height >= threshold) {
					footerLoading();
				} else {
					onFooterLoadFinish();
				}
			}
			// Mode is reset so the next gesture decides afresh.
			mode = NONE;
			return true;
		}
		return super.onTouchEvent(ev);
	}

	/**
	 * Casts to LinearLayout.LayoutParams, which matches the params used when the header and footer
	 * are added.
	 */
	private static void setHeight(View v, int height) {
		LayoutParams lp = (LayoutParams) v.getLayoutParams();
		lp.height = height;
		v.setLayoutParams(lp);
	}

	/** 头部和底部共用：进度圈和提示文字 */
	static class Indicator extends LinearLayout {
		ProgressBar progress;
		TextView text;

		Indicator(Context context) {
			super(context);
			setGravity(Gravity.CENTER);
			progress = new ProgressBar(context);
			progress.setIndeterminate(true);
			int size = (int) (24 * getResources().getDisplayMetrics().density);
			addView(progress, new LayoutParams(size, size));
			text = new TextView(context);
			text.setPadding(size / 2, 0, 0, 0);
			text.setTextColor(0xFF666666);
			addView(text);
		}

		/** 显示文字；busy为true时转进度圈 */
		void show(int textId, boolean busy) {
			// GONE removes the circle's space, so the label stays centred when idle.
			progress.setVisibility(busy ? View.VISIBLE : View.GONE);
			text.setText(textId);
		}
	}

	/** 头部 */
	public static class HeaderView extends Indicator {
		public HeaderView(Context context) {
			super(context);
			// Starts with the pull-to-refresh hint.
			pull(false);
		}

		public void setHeaderProgressBarDrawable(Drawable d) {
			progress.setIndeterminateDrawable(d);
		}

		void pull(boolean release) {
			// release switches the label to the release-to-refresh text once the pull reaches
			// threshold.
			show(release ? R.string.views_release_to_refresh : R.string.views_pull_to_refresh, false);
		}

		void refreshing() {
			show(R.string.views_refreshing, true);
		}
	}

	/** 底部 */
	public static class FooterView extends Indicator {
		public FooterView(Context context) {
			super(context);
			// Starts with the load-more hint.
			pull();
		}

		public void setFooterProgressBarDrawable(Drawable d) {
			progress.setIndeterminateDrawable(d);
		}

		void pull() {
			show(R.string.views_load_more, false);
		}

		void loading() {
			show(R.string.views_loading, true);
		}
	}
}
