/*
 * Adds a header and a footer to a ListView and drives both from onTouchEvent. A downward drag at
 * the top grows the header by a fraction of the finger's travel, and letting go past the header's
 * natural height starts a refresh. An upward drag at the end builds a pull distance, and letting
 * go past a threshold starts a load-more. mRefreshing and mLoading stop either job from starting
 * twice and stop a load-more during a refresh. mLastY and mPullUp carry each drag from one move
 * event to the next.
 */
package com.android.jacoustic.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.jacoustic.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A ListView that refreshes when pulled down at its top and loads more when pulled up at its end,
 * when scrolled to its end or when its footer is tapped. The listener does the loading; the owner
 * ends it with onRefreshFinish() (which ends a load-more as well) or onLoadFinish().
 */
public class PullListView extends ListView implements AbsListView.OnScrollListener {

    public interface PullListViewListener {
        void onPullRefresh();

        void onPullLoadMore();
    }

    /** Pulls are followed at this fraction of the finger's way. */
    private static final float PULL_RATIO = 1.8f;
    /** A pull up at the end past this many pixels loads more. */
    private static final int LOAD_MORE_DISTANCE = 50;

    private PullListViewListener mListener;

    private View mHeaderContent;
    private TextView mHeaderText;
    private View mHeaderProgress;
    private TextView mHeaderTime;
    /**
     * The content's natural height, measured once in init. A header pulled taller than this
     * refreshes on release, and a refresh shows the header at this height.
     */
    private int mHeaderHeight;

    private View mFooterContent;
    private TextView mFooterText;
    private View mFooterProgress;

    private boolean mPullRefreshEnable = true;
    private boolean mPullLoadEnable = true;
    private boolean mRefreshing;
    private boolean mLoading;

    /**
     * -1 means no drag is being followed; it is set again whenever a gesture ends.
     */
    private float mLastY = -1;
    /**
     * How far the current drag has pulled up past the end, already divided by PULL_RATIO. It picks
     * the footer text and decides whether a release loads more.
     */
    private float mPullUp;

    public PullListView(Context context) {
        super(context);
        init(context);
    }

    public PullListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PullListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View header = inflater.inflate(R.layout.pull_listview_header, this, false);
        mHeaderContent = header.findViewById(R.id.pull_listview_content);
        mHeaderText = (TextView) header.findViewById(R.id.listview_header_text);
        mHeaderProgress = header.findViewById(R.id.listview_header_progressbar);
        mHeaderTime = (TextView) header.findViewById(R.id.listview_header_time);
        // Measured unconstrained so mHeaderHeight is the layout's own height, taken before the
        // header is collapsed to zero.
        mHeaderContent.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        mHeaderHeight = mHeaderContent.getMeasuredHeight();
        setHeaderHeight(0);
        // The header becomes row 0, which the top-pull check getFirstVisiblePosition() == 0 relies
        // on.
        addHeaderView(header, null, false);

        View footer = inflater.inflate(R.layout.pull_listview_footer, this, false);
        mFooterContent = footer.findViewById(R.id.listview_footer_content);
        mFooterText = (TextView) footer.findViewById(R.id.listview_footer_text);
        mFooterProgress = footer.findViewById(R.id.listview_footer_progressbar);
        mFooterContent.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoadMore();
            }
        });
        addFooterView(footer, null, false);
        // Sets the footer's first state: shown, no progress and the text "查看更多".
        updateFooter();

        // The list is its own scroll listener, so it can load more when scrolling stops at the
        // end.
        super.setOnScrollListener(this);
    }

    public void setPullListener(PullListViewListener listener) {
        mListener = listener;
    }

    public void setPullRefreshEnable(boolean enable) {
        mPullRefreshEnable = enable;
        // A running refresh keeps its header open until onRefreshFinish.
        if (!enable && !mRefreshing) {
            setHeaderHeight(0);
        }
    }

    public void setPullLoadEnable(boolean enable) {
        mPullLoadEnable = enable;
        updateFooter();
    }

    /**
     * Shows the header as refreshing and asks the listener for the first page.
     */
    public void startOnRefresh() {
        // A refresh already running is not started again, so the listener is asked once for each
        // refresh.
        if (mRefreshing) {
            return;
        }
        mRefreshing = true;
        setHeaderHeight(mHeaderHeight);
        updateHeader(false);
        if (mListener != null) {
            mListener.onPullRefresh();
        }
    }

    /**
     * Ends a refresh and a load-more, whichever runs.
     */
    public void onRefreshFinish() {
        if (mRefreshing) {
            mRefreshing = false;
            // Stamps the header with the time the refresh ended, as hours and minutes.
            mHeaderTime.setText("最后更新："
                    + new SimpleDateFormat("HH:mm", Locale.CHINA).format(new Date()));
            setHeaderHeight(0);
            updateHeader(false);
        }
        // Called on every path, so a finished refresh also ends a load-more and resets mPullUp.
        onLoadFinish();
    }

    public void onLoadFinish() {
        mLoading = false;
        mPullUp = 0;
        updateFooter();
    }

    private void startLoadMore() {
        // No load-more while loading is off, while one is running, or during a refresh.
        if (!mPullLoadEnable || mLoading || mRefreshing) {
            return;
        }
        mLoading = true;
        updateFooter();
        if (mListener != null) {
            mListener.onPullLoadMore();
        }
    }

    private void setHeaderHeight(int height) {
        ViewGroup.LayoutParams lp = mHeaderContent.getLayoutParams();
        // With no params yet, a full-width LinearLayout params is made.
        if (lp == null) {
            lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, height);
        }
        // Clamped at zero, since an upward drag subtracts from the height.
        lp.height = Math.max(0, height);
        mHeaderContent.setLayoutParams(lp);
    }

    private int getHeaderHeight() {
        ViewGroup.LayoutParams lp = mHeaderContent.getLayoutParams();
        return lp == null ? 0 : lp.height;
    }

    private void updateHeader(boolean ready) {
        mHeaderProgress.setVisibility(mRefreshing ? VISIBLE : GONE);
        if (mRefreshing) {
            mHeaderText.setText("正在加载...");
        } else {
            mHeaderText.setText(ready ? "松开刷新数据" : "下拉刷新");
        }
    }

    private void updateFooter() {
        mFooterContent.setVisibility(mPullLoadEnable ? VISIBLE : GONE);
        mFooterProgress.setVisibility(mLoading ? VISIBLE : GONE);
        if (mLoading) {
            mFooterText.setText("正在加载...");
        } else {
            mFooterText.setText(mPullUp > LOAD_MORE_DISTANCE ? "松开载入更多" : "查看更多");
        }
    }

    /**
     * True when the last adapter position, the footer row counted by getCount, is on screen.
     */
    private boolean atEnd() {
        return getCount() > 0 && getLastVisiblePosition() == getCount() - 1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mLastY = ev.getRawY();
                mPullUp = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                // A move with no down before it starts from the current position, so its first
                // step is zero.
                if (mLastY == -1) {
                    mLastY = ev.getRawY();
                }
                float dy = ev.getRawY() - mLastY;
                mLastY = ev.getRawY();
                // At the top, with the header already open or the finger moving down, the header
                // follows the finger. A 90 px step adds 90/1.8 = 50 px, and an upward step shrinks
                // it.
                if (mPullRefreshEnable && !mRefreshing && getFirstVisiblePosition() == 0
                        && (getHeaderHeight() > 0 || dy > 0)) {
                    setHeaderHeight(getHeaderHeight() + (int) (dy / PULL_RATIO));
                    updateHeader(getHeaderHeight() > mHeaderHeight);
                    // Holds the list at its first row while the header changes height; returning
                    // true keeps the list itself from scrolling.
                    setSelection(0);
                    return true;
                }
                if (mPullLoadEnable && !mLoading && atEnd() && (mPullUp > 0 || dy < 0)) {
                    // dy is negative upwards, so subtracting adds to the pull: a -90 px step adds
                    // 50. Downward steps take the pull back, to no less than zero.
                    mPullUp = Math.max(0, mPullUp - dy / PULL_RATIO);
                    updateFooter();
                }
                break;
            default:
                // Any other action, up and cancel among them, ends the drag.
                mLastY = -1;
                if (!mRefreshing && getHeaderHeight() > 0) {
                    // Decided before collapsing, since setHeaderHeight(0) would lose the pulled
                    // height; startOnRefresh then reopens the header at its natural height.
                    boolean ready = getHeaderHeight() > mHeaderHeight;
                    setHeaderHeight(0);
                    if (ready) {
                        startOnRefresh();
                    } else {
                        updateHeader(false);
                    }
                }
                // A pull of 60 is past LOAD_MORE_DISTANCE 50 and loads more; a pull of 40 does
                // not.
                if (mPullUp > LOAD_MORE_DISTANCE) {
                    startLoadMore();
                }
                mPullUp = 0;
                updateFooter();
                break;
        }
        // The list still gets the event for its own scrolling and clicks.
        return super.onTouchEvent(ev);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Scrolling that stops with the footer visible loads more. Requiring a first visible row
        // above 0 leaves out a list short enough to show its header and footer together.
        if (scrollState == SCROLL_STATE_IDLE && atEnd() && getFirstVisiblePosition() > 0) {
            startLoadMore();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {
    }
}
