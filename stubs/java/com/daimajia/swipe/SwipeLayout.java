// Stand-in for com.daimajia.swipe.SwipeLayout: a row whose last child is the surface view and whose
// child before it is the bottom view (e.g. a delete button). Swiping the surface to the left
// reveals the bottom view at the right edge (by the bottom view's width); a release past half way
// or a fling opens it fully, otherwise it closes again. In PullOut mode the bottom view slides in
// beside the surface, otherwise it lies still under it. A tap on a closed surface is a click on the
// row (the item click of its list), a tap on an open one closes it.
package com.daimajia.swipe;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A stub with a single drag edge: the surface only moves left to uncover a bottom view on the
 * right. The constructor ignores attrs, so XML attributes such as drag_edge or show_mode have no
 * effect, while the library lets a layout set its drag edges on any side. It also lacks the
 * library's open(), toggle() and getOpenStatus().
 */
public class SwipeLayout extends FrameLayout {

    public enum ShowMode {
        LayDown, PullOut
    }

    public interface SwipeListener {
        void onStartOpen(SwipeLayout layout);

        void onOpen(SwipeLayout layout);

        void onStartClose(SwipeLayout layout);

        void onClose(SwipeLayout layout);

        void onUpdate(SwipeLayout layout, int leftOffset, int topOffset);

        void onHandRelease(SwipeLayout layout, float xvel, float yvel);
    }

    private final List<SwipeListener> listeners = new ArrayList<>();
    private final ViewDragHelper dragHelper;
    private final int touchSlop;
    private ShowMode showMode = ShowMode.LayDown;
    /** Surface position relative to its closed place: 0 (closed) to -bottom width (open). */
    private int offset;
    private float downX, downY;
    private boolean swiping;

    private final Runnable settle = new Runnable() {
        @Override
        public void run() {
            if (dragHelper.continueSettling(true)) {
                ViewCompat.postOnAnimation(SwipeLayout.this, this);
            }
        }
    };

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        dragHelper = ViewDragHelper.create(this, new ViewDragHelper.Callback() {
            @Override
            public boolean tryCaptureView(View child, int pointerId) {
                return child == surface() || (child == bottom() && showMode == ShowMode.PullOut);
            }

            @Override
            public int getViewHorizontalDragRange(View child) {
                return dragDistance();
            }

            @Override
            public int clampViewPositionHorizontal(View child, int left, int dx) {
                int closed = closedLeft(child);
                return Math.max(closed - dragDistance(), Math.min(closed, left));
            }

            @Override
            public int clampViewPositionVertical(View child, int top, int dy) {
                return child.getTop();
            }

            @Override
            public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
                moveTo(left - closedLeft(changedView));
            }

            @Override
            public void onViewReleased(View releasedChild, float xvel, float yvel) {
                for (SwipeListener l : new ArrayList<>(listeners)) {
                    l.onHandRelease(SwipeLayout.this, xvel, yvel);
                }
                boolean open;
                if (xvel < 0) {
                    open = true;
                } else if (xvel > 0) {
                    open = false;
                } else {
                    open = -offset > dragDistance() / 2;
                }
                int closed = closedLeft(releasedChild);
                if (dragHelper.settleCapturedViewAt(open ? closed - dragDistance() : closed, releasedChild.getTop())) {
                    ViewCompat.postOnAnimation(SwipeLayout.this, settle);
                }
            }
        });
    }

    public void setShowMode(ShowMode mode) {
        showMode = mode;
        requestLayout();
    }

    public void addSwipeListener(SwipeListener l) {
        listeners.add(l);
    }

    /** Slides the surface back over the bottom view. */
    public void close() {
        View surface = surface();
        if (surface != null && offset != 0 && dragHelper.smoothSlideViewTo(surface, getPaddingLeft(), surface.getTop())) {
            ViewCompat.postOnAnimation(this, settle);
        }
    }

    private View surface() {
        return getChildCount() > 0 ? getChildAt(getChildCount() - 1) : null;
    }

    /**
     * Only the child just before the last counts as the bottom view, and earlier children keep
     * FrameLayout's plain layout, whereas the library can hold a bottom view for each drag edge.
     */
    private View bottom() {
        return getChildCount() > 1 ? getChildAt(getChildCount() - 2) : null;
    }

    private int dragDistance() {
        View bottom = bottom();
        return bottom == null ? 0 : bottom.getMeasuredWidth();
    }

    private int closedLeft(View child) {
        if (child == surface()) {
            return getPaddingLeft();
        }
        return getPaddingLeft() + surface().getMeasuredWidth();
    }

    private void moveTo(int newOffset) {
        int old = offset;
        if (newOffset == old) {
            return;
        }
        offset = newOffset;
        placeChildren();
        int open = -dragDistance();
        for (SwipeListener l : new ArrayList<>(listeners)) {
            if (old == 0) {
                l.onStartOpen(this);
            } else if (old == open) {
                l.onStartClose(this);
            }
            l.onUpdate(this, surface().getLeft() - getPaddingLeft(), surface().getTop() - getPaddingTop());
            if (newOffset == open) {
                l.onOpen(this);
            } else if (newOffset == 0) {
                l.onClose(this);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        offset = Math.max(-dragDistance(), offset);
        placeChildren();
    }

    private void placeChildren() {
        View surface = surface();
        View bottom = bottom();
        if (bottom == null) {
            return;
        }
        int surfaceLeft = getPaddingLeft() + offset;
        surface.layout(surfaceLeft, surface.getTop(), surfaceLeft + surface.getMeasuredWidth(), surface.getBottom());
        int bottomLeft = showMode == ShowMode.PullOut
                ? surfaceLeft + surface.getMeasuredWidth()
                : getWidth() - getPaddingRight() - bottom.getMeasuredWidth();
        bottom.layout(bottomLeft, bottom.getTop(), bottomLeft + bottom.getMeasuredWidth(), bottom.getBottom());
        invalidate();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        trackSwipe(ev);
        return dragHelper.shouldInterceptTouchEvent(ev) || swiping;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        trackSwipe(ev);
        dragHelper.processTouchEvent(ev);
        if (ev.getActionMasked() == MotionEvent.ACTION_UP && !swiping) {
            tap(ev);
        }
        return true;
    }

    /** A horizontal move past the touch slop is a swipe: the list stops taking the gesture. */
    private void trackSwipe(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                swiping = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(ev.getX() - downX);
                if (!swiping && dx > touchSlop && dx > Math.abs(ev.getY() - downY)) {
                    swiping = true;
                    if (getParent() != null) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }
                break;
            default:
                break;
        }
    }

    private void tap(MotionEvent ev) {
        if (Math.abs(ev.getY() - downY) > touchSlop) {
            return;
        }
        if (offset != 0) {
            close();
            return;
        }
        if (getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) getParent();
            int position = list.getPositionForView(this);
            if (position != AdapterView.INVALID_POSITION) {
                list.performItemClick(this, position, list.getItemIdAtPosition(position));
            }
        } else {
            performClick();
        }
    }
}
