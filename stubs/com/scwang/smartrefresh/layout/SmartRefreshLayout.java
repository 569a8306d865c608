// Replacement for SmartRefreshLayout's layout class (1.0.x API): a layout around one content view
// (the list). Pulling the content down at its top past the header's height and letting go starts
// a refresh (OnRefreshListener); pulling it up at its end past the footer's height, or scrolling
// it to its end, starts loading more (OnLoadmoreListener). finishRefresh/finishLoadmore show the
// result for a moment and let the header or footer go back.
package com.scwang.smartrefresh.layout;

import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ScrollView;

import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.footer.ClassicsFooter;
import com.scwang.smartrefresh.layout.header.ClassicsHeader;
import com.scwang.smartrefresh.layout.listener.OnLoadmoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

public class SmartRefreshLayout extends ViewGroup implements RefreshLayout {

    private static final int NONE = 0, PULL_DOWN = 1, REFRESHING = 2, PULL_UP = 3, LOADING = 4;
    private static final float DRAG_RATE = 0.5f;
    /** How long the finished/failed text stays before the header or footer goes back. */
    private static final int FINISH_DELAY = 300;

    private final int touchSlop;
    /** Height of header and footer, and the pull needed to start the work. */
    private final int spinnerHeight;

    private ClassicsHeader header;
    private ClassicsFooter footer;
    private OnRefreshListener refreshListener;
    private OnLoadmoreListener loadmoreListener;

    private int state = NONE;
    /** > 0: content moved down, header showing; < 0: content moved up, footer showing. */
    private int spinner;
    private float downX, downY, dragStartY;
    private boolean dragging;
    private boolean contentAtEnd;
    private ValueAnimator animator;

    private final View.OnScrollChangeListener endWatcher = new View.OnScrollChangeListener() {
        @Override
        public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
            checkReachedEnd(v);
        }
    };

    public SmartRefreshLayout(Context context) {
        this(context, null);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        spinnerHeight = (int) (60 * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    // region RefreshLayout

    @Override
    public RefreshLayout setRefreshHeader(ClassicsHeader newHeader) {
        if (header != null) {
            removeView(header);
        }
        header = newHeader;
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, spinnerHeight));
        return this;
    }

    @Override
    public RefreshLayout setRefreshFooter(ClassicsFooter newFooter) {
        if (footer != null) {
            removeView(footer);
        }
        footer = newFooter;
        addView(footer, new LayoutParams(LayoutParams.MATCH_PARENT, spinnerHeight));
        return this;
    }

    @Override
    public RefreshLayout setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
        return this;
    }

    @Override
    public RefreshLayout setOnLoadmoreListener(OnLoadmoreListener listener) {
        loadmoreListener = listener;
        return this;
    }

    @Override
    public RefreshLayout finishRefresh() {
        return finishRefresh(true);
    }

    @Override
    public RefreshLayout finishRefresh(final boolean success) {
        finish(REFRESHING, success);
        return this;
    }

    @Override
    public RefreshLayout finishLoadmore() {
        return finishLoadmore(true);
    }

    @Override
    public RefreshLayout finishLoadmore(boolean success) {
        finish(LOADING, success);
        return this;
    }

    // endregion

    private void finish(final int running, final boolean success) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            post(new Runnable() {
                @Override
                public void run() {
                    finish(running, success);
                }
            });
            return;
        }
        if (state != running) {
            return;
        }
        if (running == REFRESHING) {
            header().onFinish(success);
        } else {
            footer().onFinish(success);
        }
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (state == running) {
                    state = NONE;
                    animateSpinner(0);
                }
            }
        }, FINISH_DELAY);
    }

    private void startRefresh() {
        state = REFRESHING;
        header().onWorking();
        animateSpinner(spinnerHeight);
        refreshListener.onRefresh(this);
    }

    private void startLoadmore() {
        state = LOADING;
        footer().onWorking();
        animateSpinner(-spinnerHeight);
        loadmoreListener.onLoadmore(this);
    }

    private ClassicsHeader header() {
        if (header == null) {
            setRefreshHeader(new ClassicsHeader(getContext()));
        }
        return header;
    }

    private ClassicsFooter footer() {
        if (footer == null) {
            setRefreshFooter(new ClassicsFooter(getContext()));
        }
        return footer;
    }

    /** The wrapped view: the first child that is neither header nor footer. */
    private View content() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != header && child != footer) {
                return child;
            }
        }
        return null;
    }

    // region touch

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && startDragIfPulled(ev)) {
                    drag(ev);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // No child took the touch: follow the gesture here.
                downX = ev.getX();
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragging || startDragIfPulled(ev)) {
                    drag(ev);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    release();
                }
                break;
        }
        return true;
    }

    /** Starts a pull when the move is vertical and the content cannot scroll that way itself. */
    private boolean startDragIfPulled(MotionEvent ev) {
        float dy = ev.getY() - downY;
        if (state != NONE || Math.abs(dy) < touchSlop || Math.abs(dy) < Math.abs(ev.getX() - downX)) {
            return false;
        }
        View content = content();
        float x = downX + getScrollX();
        float y = downY + getScrollY();
        if (dy > 0 && refreshListener != null
                && (content == null || !canScroll(content, -1, x - content.getLeft(), y - content.getTop()))) {
            state = PULL_DOWN;
        } else if (dy < 0 && loadmoreListener != null
                && (content == null || !canScroll(content, 1, x - content.getLeft(), y - content.getTop()))) {
            state = PULL_UP;
        } else {
            return false;
        }
        if (animator != null) {
            animator.cancel();
        }
        dragging = true;
        dragStartY = downY + (dy > 0 ? touchSlop : -touchSlop);
        getParent().requestDisallowInterceptTouchEvent(true);
        return true;
    }

    private void drag(MotionEvent ev) {
        // The pull offset is always half the finger's travel past the slop, with no upper bound.
        // The library instead damps the pull more and more once it passes the header's height.
        int offset = (int) ((ev.getY() - dragStartY) * DRAG_RATE);
        if (state == PULL_DOWN) {
            moveSpinner(Math.max(0, offset));
            header().onPulling(spinner >= spinnerHeight);
        } else {
            moveSpinner(Math.min(0, offset));
            footer().onPulling(-spinner >= spinnerHeight);
        }
    }

    private void release() {
        if (state == PULL_DOWN && spinner >= spinnerHeight) {
            startRefresh();
        } else if (state == PULL_UP && -spinner >= spinnerHeight) {
            startLoadmore();
        } else {
            state = NONE;
            animateSpinner(0);
        }
    }

    private static boolean canScrollVertically(View view, int direction) {
        if (view instanceof AbsListView) {
            return ((AbsListView) view).canScrollList(direction);
        }
        return view.canScrollVertically(direction);
    }

    /** Whether the view, or a view inside it under (x, y), can still scroll in that direction. */
    private static boolean canScroll(View view, int direction, float x, float y) {
        if (canScrollVertically(view, direction)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View child = group.getChildAt(i);
                float cx = x + group.getScrollX() - child.getLeft();
                float cy = y + group.getScrollY() - child.getTop();
                if (child.getVisibility() == VISIBLE && cx >= 0 && cy >= 0
                        && cx < child.getWidth() && cy < child.getHeight()
                        && canScroll(child, direction, cx, cy)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The list (or other scrolling view) inside the content, for the end-of-list check. */
    private static View findScrollable(View view) {
        // Only an AbsListView or a ScrollView counts here, so scrolling a RecyclerView to its end
        // does not start loading more through the end watcher. The library does watch a
        // RecyclerView's scrolling for its end.
        if (view instanceof AbsListView || view instanceof ScrollView) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findScrollable(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Starts loading more once, when a list that was scrolled reaches its end. */
    private void checkReachedEnd(View list) {
        boolean atEnd = canScrollVertically(list, -1) && !canScrollVertically(list, 1);
        if (atEnd && !contentAtEnd && state == NONE && loadmoreListener != null) {
            startLoadmore();
        }
        contentAtEnd = atEnd;
    }

    // endregion

    // region spinner and layout

    private void moveSpinner(int value) {
        spinner = value;
        scrollTo(0, -value);
    }

    private void animateSpinner(int to) {
        if (animator != null) {
            animator.cancel();
        }
        if (spinner == to) {
            return;
        }
        animator = ValueAnimator.ofInt(spinner, to);
        animator.setDuration(250);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                moveSpinner((Integer) animation.getAnimatedValue());
            }
        });
        animator.start();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        View content = content();
        View list = content == null ? null : findScrollable(content);
        if (list != null) {
            // A list reports each scroll of its items here.
            list.setOnScrollChangeListener(endWatcher);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (animator != null) {
            animator.cancel();
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int padH = getPaddingLeft() + getPaddingRight();
        int padV = getPaddingTop() + getPaddingBottom();
        int width = 0, height = 0;
        View content = content();
        if (content != null) {
            LayoutParams lp = content.getLayoutParams();
            content.measure(getChildMeasureSpec(widthMeasureSpec, padH, lp.width),
                    getChildMeasureSpec(heightMeasureSpec, padV, lp.height));
            width = content.getMeasuredWidth();
            height = content.getMeasuredHeight();
        }
        setMeasuredDimension(resolveSize(width + padH, widthMeasureSpec),
                resolveSize(height + padV, heightMeasureSpec));
        int inner = MeasureSpec.makeMeasureSpec(Math.max(0, getMeasuredWidth() - padH), MeasureSpec.EXACTLY);
        int spin = MeasureSpec.makeMeasureSpec(spinnerHeight, MeasureSpec.EXACTLY);
        if (header != null) {
            header.measure(inner, spin);
        }
        if (footer != null) {
            footer.measure(inner, spin);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int bottom = getMeasuredHeight() - getPaddingBottom();
        View content = content();
        if (content != null) {
            content.layout(left, top, left + content.getMeasuredWidth(), top + content.getMeasuredHeight());
        }
        if (header != null) {
            header.layout(left, top - spinnerHeight, left + header.getMeasuredWidth(), top);
        }
        if (footer != null) {
            footer.layout(left, bottom, left + footer.getMeasuredWidth(), bottom + spinnerHeight);
        }
    }

    // endregion
}
