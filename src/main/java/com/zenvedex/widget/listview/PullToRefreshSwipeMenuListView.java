/*
 * The header's height is the state that touch handling and animation share. onTouchEvent grows or
 * shrinks it while the list is at its top. setState picks the hint and the progress view from
 * whether that height passes refreshHeight. On release, animateHeader settles the height at
 * refreshHeight while refreshing, or at 0 otherwise. stopRefresh ends a refresh and closes the
 * header. Separately, the scroll listener calls onLoadMore when scrolling stops with the last row
 * visible.
 */
package com.zenvedex.widget.listview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvedex.regomii.jh.R;
import com.zenvedex.widget.listview.pulltorefresh.interfaces.IXListViewListener;

/**
 * A ListView whose first row is a pull-down header: pulled past its full height and released it
 * calls onRefresh and stays open until stopRefresh. The header is always row 0, so adapter rows
 * start at position 1.
 */
public class PullToRefreshSwipeMenuListView extends ListView {
    /**
     * The header grows by finger travel divided by 1.8, e.g. a 90 px drag adds 50 px.
     */
    private static final float PULL_RATIO = 1.8f;
    /**
     * NORMAL below refreshHeight, READY once pulled past it, and REFRESHING from release until
     * stopRefresh.
     */
    private static final int STATE_NORMAL = 0;
    private static final int STATE_READY = 1;
    private static final int STATE_REFRESHING = 2;

    private final View headerContent;
    private final TextView headerHint;
    private final View headerProgress;
    /**
     * Read from the header row's layout params, so it is a pixel distance only when the layout
     * gives that row a fixed height.
     */
    private final int refreshHeight;
    private IXListViewListener listener;
    private boolean pullRefreshEnable = true;
    private boolean pullLoadEnable;
    private int state = STATE_NORMAL;
    /**
     * -1 means no position is recorded yet; a move that comes without a DOWN first only records
     * its position.
     */
    private float lastY = -1;
    private boolean pulling;
    /**
     * Kept so a new animation can cancel the running one, leaving only one animation setting the
     * height.
     */
    private ValueAnimator animator;

    public PullToRefreshSwipeMenuListView(Context context) {
        this(context, null);
    }

    public PullToRefreshSwipeMenuListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public PullToRefreshSwipeMenuListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Inflated against this list without attaching it, so its root gets list layout params
        // before addHeaderView adds it.
        View header = LayoutInflater.from(context).inflate(R.layout.widget_pull_header, this, false);
        headerContent = header.findViewById(R.id.widget_pull_content);
        headerHint = header.findViewById(R.id.widget_pull_hint);
        headerProgress = header.findViewById(R.id.widget_pull_progress);
        refreshHeight = header.findViewById(R.id.widget_pull_row).getLayoutParams().height;
        // Not selectable, so taps on the header are not row clicks. Being added in the constructor
        // puts it at position 0.
        addHeaderView(header, null, false);
        setHeaderDividersEnabled(false);
        setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // getCount includes the header, so getCount() - 1 is the last row. onLoadMore
                // fires each time scrolling settles with that row visible.
                if (scrollState == SCROLL_STATE_IDLE && pullLoadEnable && listener != null
                        && getLastVisiblePosition() == getCount() - 1) {
                    listener.onLoadMore();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
    }

    /**
     * Disabling resets the hint and collapses the header at once, even in the middle of a refresh.
     */
    public void setPullRefreshEnable(boolean enable) {
        pullRefreshEnable = enable;
        if (!enable) {
            setState(STATE_NORMAL);
            setHeaderHeight(0);
        }
    }

    public void setPullLoadEnable(boolean enable) {
        pullLoadEnable = enable;
    }

    public void setXListViewListener(IXListViewListener listener) {
        this.listener = listener;
    }

    /**
     * Does nothing unless a refresh is running, so extra calls have no effect.
     */
    public void stopRefresh() {
        if (state == STATE_REFRESHING) {
            setState(STATE_NORMAL);
            animateHeader(0);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getRawY();
                pulling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (lastY < 0) {
                    lastY = ev.getRawY();
                }
                float deltaY = ev.getRawY() - lastY;
                lastY = ev.getRawY();
                // The gesture is taken only at the top of the list, and only while the header is
                // open (so pushing up shrinks it) or while moving down. Otherwise the list scrolls
                // as usual.
                if (pullRefreshEnable && getFirstVisiblePosition() == 0 && (getHeaderHeight() > 0 || deltaY > 0)) {
                    if (!pulling) {
                        pulling = true;
                        // The list must not take this gesture as a tap or a long press on a row.
                        MotionEvent cancel = MotionEvent.obtain(ev);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        super.onTouchEvent(cancel);
                        cancel.recycle();
                    }
                    // setHeaderHeight clamps at 0, so pushing up past closed just leaves the
                    // header closed.
                    setHeaderHeight(getHeaderHeight() + (int) (deltaY / PULL_RATIO));
                    if (state != STATE_REFRESHING) {
                        // E.g. with refreshHeight 60, a height of 61 shows the release hint and a
                        // height of 60 shows the pull hint. During a refresh the state stays
                        // REFRESHING however the header is dragged.
                        setState(getHeaderHeight() > refreshHeight ? STATE_READY : STATE_NORMAL);
                    }
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                lastY = -1;
                if (pulling) {
                    pulling = false;
                    // Only a release in READY starts a refresh; a short pull springs back to 0.
                    // Releasing during a running refresh settles at refreshHeight without calling
                    // onRefresh again.
                    if (state == STATE_READY) {
                        setState(STATE_REFRESHING);
                        if (listener != null) {
                            listener.onRefresh();
                        }
                    }
                    animateHeader(state == STATE_REFRESHING ? refreshHeight : 0);
                    return true;
                }
                break;
        }
        // Gestures this code didn't take, and the DOWN that starts each one, still reach the list
        // so rows can scroll and be tapped.
        return super.onTouchEvent(ev);
    }

    private void setState(int newState) {
        state = newState;
        headerProgress.setVisibility(state == STATE_REFRESHING ? View.VISIBLE : View.GONE);
        if (state == STATE_REFRESHING) {
            headerHint.setText(R.string.widget_pull_refreshing);
        } else if (state == STATE_READY) {
            headerHint.setText(R.string.widget_pull_release);
        } else {
            headerHint.setText(R.string.widget_pull_down);
        }
    }

    private int getHeaderHeight() {
        // The content view's layout height is the header's visible height, while the row inside it
        // keeps its own height.
        return headerContent.getLayoutParams().height;
    }

    private void setHeaderHeight(int height) {
        ViewGroup.LayoutParams params = headerContent.getLayoutParams();
        params.height = Math.max(height, 0);
        headerContent.setLayoutParams(params);
    }

    private void animateHeader(int height) {
        if (animator != null) {
            animator.cancel();
        }
        animator = ValueAnimator.ofInt(getHeaderHeight(), height);
        animator.setDuration(200);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setHeaderHeight((Integer) animation.getAnimatedValue());
            }
        });
        animator.start();
    }
}
