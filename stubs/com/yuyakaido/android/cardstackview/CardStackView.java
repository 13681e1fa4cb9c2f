// Stand-in for the card stack library's view, written for this app: the library is not served by
// the registry. A RecyclerView for a CardStackLayoutManager: swipe() and rewind() act on the top
// card at once; a touch drag past the touch slop moves the top card, and letting go swipes it when
// the layout manager says it passed the threshold in an allowed direction.
package com.yuyakaido.android.cardstackview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewParent;

public class CardStackView extends RecyclerView {

    /** Keeps the manager's top position on the same card as the adapter's items change. */
    private final AdapterDataObserver observer = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            CardStackLayoutManager manager = cardStackLayoutManager();
            if (manager != null && getAdapter() != null) {
                manager.onCardsChanged(getAdapter().getItemCount());
            }
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            CardStackLayoutManager manager = cardStackLayoutManager();
            if (manager != null) {
                manager.onCardsInserted(positionStart, itemCount);
            }
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            CardStackLayoutManager manager = cardStackLayoutManager();
            if (manager != null) {
                manager.onCardsRemoved(positionStart, itemCount);
            }
        }
    };

    private final int touchSlop;
    private float downX;
    private float downY;
    private boolean dragging;

    public CardStackView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CardStackView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // Cards are placed by scale and translation; the default animator would fight that.
        setItemAnimator(null);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        if (getAdapter() != null) {
            getAdapter().unregisterAdapterDataObserver(observer);
        }
        if (adapter != null) {
            adapter.registerAdapterDataObserver(observer);
        }
        super.setAdapter(adapter);
    }

    /** Sends the top card out in the first of the layout manager's directions. */
    public void swipe() {
        CardStackLayoutManager manager = cardStackLayoutManager();
        if (manager != null) {
            manager.swipe();
        }
    }

    /** Brings the last swiped card back on top. */
    public void rewind() {
        CardStackLayoutManager manager = cardStackLayoutManager();
        if (manager != null) {
            manager.rewind();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (cardStackLayoutManager() == null) {
            return super.onInterceptTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                dragging = false;
                return false;
            case MotionEvent.ACTION_MOVE:
                return startsDrag(event);
            default:
                return dragging;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        CardStackLayoutManager manager = cardStackLayoutManager();
        if (manager == null) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (startsDrag(event)) {
                    manager.drag(event.getX() - downX, event.getY() - downY);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    dragging = false;
                    manager.drag(event.getX() - downX, event.getY() - downY);
                    manager.release();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    manager.cancelDrag();
                }
                break;
            default:
                break;
        }
        return true;
    }

    /** True once the touch has moved past the slop, on an axis that may scroll, over a top card. */
    private boolean startsDrag(MotionEvent event) {
        CardStackLayoutManager manager = cardStackLayoutManager();
        if (!dragging && manager != null && manager.hasTopCard()) {
            float dx = manager.canScrollHorizontal ? event.getX() - downX : 0f;
            float dy = manager.canScrollVertical ? event.getY() - downY : 0f;
            if (Math.hypot(dx, dy) > touchSlop) {
                dragging = true;
                ViewParent parent = getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
            }
        }
        return dragging;
    }

    private CardStackLayoutManager cardStackLayoutManager() {
        LayoutManager manager = getLayoutManager();
        return manager instanceof CardStackLayoutManager ? (CardStackLayoutManager) manager : null;
    }
}
