// Stand-in for the SwipyRefreshLayout widget: a FrameLayout around a list. Dragging down by 48dp
// while the list is at its top calls onRefresh(TOP); dragging up by 48dp while it is at its bottom
// calls onRefresh(BOTTOM), as setDirection allows. It is then refreshing and ignores drags until
// setRefreshing(false). No animation.
package com.orangegangsters.github.swipyrefreshlayout.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;

public class SwipyRefreshLayout extends FrameLayout {
    public interface OnRefreshListener {
        void onRefresh(SwipyRefreshLayoutDirection direction);
    }

    private final float pullDistance;
    private SwipyRefreshLayoutDirection direction = SwipyRefreshLayoutDirection.TOP;
    private OnRefreshListener listener;
    private boolean refreshing;
    private float startX;
    private float startY;
    /** From the move that started a refresh to the end of that gesture, which the children miss. */
    private boolean swallowing;

    public SwipyRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        pullDistance = 48 * context.getResources().getDisplayMetrics().density;
    }

    public void setDirection(SwipyRefreshLayoutDirection direction) { this.direction = direction; }
    public void setOnRefreshListener(OnRefreshListener listener) { this.listener = listener; }
    public void setRefreshing(boolean refreshing) { this.refreshing = refreshing; }

    /** Watches every event on its way to the children, so a list that claims the gesture cannot hide a pull. */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (swallowing && action != MotionEvent.ACTION_DOWN) {
            swallowing = action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL;
            return true;
        }
        swallowing = false;
        if (action == MotionEvent.ACTION_DOWN) {
            startX = event.getX();
            startY = event.getY();
        } else if (action == MotionEvent.ACTION_MOVE && !refreshing && listener != null) {
            SwipyRefreshLayoutDirection pulled = pulledDirection(event.getX() - startX, event.getY() - startY);
            if (pulled != null) {
                MotionEvent cancel = MotionEvent.obtain(event);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.dispatchTouchEvent(cancel);
                cancel.recycle();
                swallowing = true;
                refreshing = true;
                listener.onRefresh(pulled);
                return true;
            }
        }
        // Keep receiving the gesture even when no child wants its first touch.
        return super.dispatchTouchEvent(event) || action == MotionEvent.ACTION_DOWN;
    }

    private SwipyRefreshLayoutDirection pulledDirection(float dx, float dy) {
        if (Math.abs(dy) < pullDistance || Math.abs(dy) <= Math.abs(dx)) {
            return null;
        }
        View list = listChild();
        if (dy > 0 && direction != SwipyRefreshLayoutDirection.BOTTOM
                && (list == null || !list.canScrollVertically(-1))) {
            return SwipyRefreshLayoutDirection.TOP;
        }
        if (dy < 0 && direction != SwipyRefreshLayoutDirection.TOP
                && (list == null || !list.canScrollVertically(1))) {
            return SwipyRefreshLayoutDirection.BOTTOM;
        }
        return null;
    }

    /** The first list child, else the first child. */
    private View listChild() {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof AbsListView) {
                return getChildAt(i);
            }
        }
        return getChildCount() > 0 ? getChildAt(0) : null;
    }
}
