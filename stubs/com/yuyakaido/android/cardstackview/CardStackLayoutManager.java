// Stand-in for the card stack library's layout manager, written for this app: the library is not
// served by the registry. It lays out the card at topPosition with up to visibleCount - 1 cards
// under it (each scaled by scaleInterval), moves and tilts the top card while CardStackView drags it, and swipes
// (topPosition + 1) or rewinds (topPosition - 1) at once, calling the listener.
package com.yuyakaido.android.cardstackview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class CardStackLayoutManager extends RecyclerView.LayoutManager {

    private final CardStackListener listener;

    private int visibleCount = 3;
    private float scaleInterval = 0.95f;
    private float swipeThreshold = 0.3f;
    private float maxDegree = 20f;
    private List<Direction> directions = Direction.VERTICAL;
    boolean canScrollHorizontal = true;
    boolean canScrollVertical = true;

    private int topPosition;
    /** How far the top card is dragged from its place, in px. */
    private float dragX;
    private float dragY;

    public CardStackLayoutManager(Context context, CardStackListener listener) {
        this.listener = listener;
    }

    /** StackFrom.None, the only one: the cards under the top one are not shifted. */
    public void setStackFrom(StackFrom stackFrom) {
    }

    public void setVisibleCount(int visibleCount) {
        this.visibleCount = visibleCount;
        requestLayout();
    }

    /** The shift between stacked cards, in dp: none with StackFrom.None. */
    public void setTranslationInterval(float translationInterval) {
    }

    /** Each card under the top one is (1 - scaleInterval) smaller than the one above it. */
    public void setScaleInterval(float scaleInterval) {
        this.scaleInterval = scaleInterval;
        requestLayout();
    }

    /** The share of the view's width/height a drag must pass to swipe, 0 to 1. */
    public void setSwipeThreshold(float swipeThreshold) {
        this.swipeThreshold = swipeThreshold;
    }

    /** The tilt of the top card when dragged a full width sideways, in degrees. */
    public void setMaxDegree(float maxDegree) {
        this.maxDegree = maxDegree;
    }

    /** The directions a card may leave in; swipe() uses the first. */
    public void setDirections(List<Direction> directions) {
        this.directions = directions;
    }

    public void setCanScrollHorizontal(boolean canScrollHorizontal) {
        this.canScrollHorizontal = canScrollHorizontal;
    }

    public void setCanScrollVertical(boolean canScrollVertical) {
        this.canScrollVertical = canScrollVertical;
    }

    /** The adapter position of the card on top; equals the item count once all are swiped. */
    public int getTopPosition() {
        return topPosition;
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        detachAndScrapAttachedViews(recycler);
        int count = state.getItemCount();
        topPosition = Math.min(topPosition, count);
        // Bottom card first, so the top card is added last and drawn above the others.
        for (int position = Math.min(count, topPosition + visibleCount) - 1; position >= topPosition; position--) {
            View card = recycler.getViewForPosition(position);
            addView(card);
            measureChildWithMargins(card, 0, 0);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) card.getLayoutParams();
            int left = getPaddingLeft();
            int top = getPaddingTop();
            layoutDecoratedWithMargins(card, left, top,
                    left + getDecoratedMeasuredWidth(card) + params.leftMargin + params.rightMargin,
                    top + getDecoratedMeasuredHeight(card) + params.topMargin + params.bottomMargin);
            place(card, position - topPosition);
        }
    }

    @Override
    public void onAdapterChanged(RecyclerView.Adapter oldAdapter, RecyclerView.Adapter newAdapter) {
        topPosition = 0;
        dragX = 0f;
        dragY = 0f;
    }

    /** Sends the top card out in the first allowed direction. */
    void swipe() {
        if (!directions.isEmpty()) {
            swipe(directions.get(0));
        }
    }

    /** Brings the last swiped card back on top. */
    void rewind() {
        if (topPosition == 0) {
            return;
        }
        dragX = 0f;
        dragY = 0f;
        topPosition--;
        requestLayout();
        listener.onCardRewound();
    }

    boolean hasTopCard() {
        return topView() != null;
    }

    /** Moves the top card by (dx, dy) px from its place, on the axes that may scroll. */
    void drag(float dx, float dy) {
        View top = topView();
        if (top == null) {
            return;
        }
        dragX = canScrollHorizontal ? dx : 0f;
        dragY = canScrollVertical ? dy : 0f;
        place(top, 0);
        listener.onCardDragging(dragDirection(), dragRatio());
    }

    /** Ends a drag: swipes past the threshold in an allowed direction, else puts the card back. */
    void release() {
        Direction direction = dragDirection();
        boolean swipes = (dragX != 0f || dragY != 0f) && directions.contains(direction)
                && dragRatio() >= swipeThreshold;
        if (swipes) {
            swipe(direction);
        } else {
            cancelDrag();
        }
    }

    void cancelDrag() {
        dragX = 0f;
        dragY = 0f;
        View top = topView();
        if (top != null) {
            place(top, 0);
        }
        listener.onCardCanceled();
    }

    /** Keeps the same card on top when cards are inserted before it. */
    void onCardsInserted(int positionStart, int itemCount) {
        if (positionStart < topPosition) {
            topPosition += itemCount;
        }
    }

    /** Keeps the same card on top (or the next one) when cards are removed before or at it. */
    void onCardsRemoved(int positionStart, int itemCount) {
        if (positionStart < topPosition) {
            topPosition -= Math.min(itemCount, topPosition - positionStart);
        }
    }

    void onCardsChanged(int newCount) {
        topPosition = Math.min(topPosition, newCount);
    }

    private void swipe(Direction direction) {
        if (topPosition >= getItemCount()) {
            return;
        }
        dragX = 0f;
        dragY = 0f;
        topPosition++;
        requestLayout();
        listener.onCardSwiped(direction);
    }

    private View topView() {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (getPosition(child) == topPosition) {
                return child;
            }
        }
        return null;
    }

    /** Scales the card that is index places under the top one; the top card follows the drag. */
    private void place(View card, int index) {
        float scale = Math.max(0f, 1f - index * (1f - scaleInterval));
        card.setScaleX(scale);
        card.setScaleY(scale);
        card.setTranslationX(index == 0 ? dragX : 0f);
        card.setTranslationY(index == 0 ? dragY : 0f);
        float tilt = index == 0 ? maxDegree * dragX / Math.max(1, getWidth()) : 0f;
        card.setRotation(Math.max(-Math.abs(maxDegree), Math.min(Math.abs(maxDegree), tilt)));
    }

    private Direction dragDirection() {
        if (Math.abs(dragX) > Math.abs(dragY)) {
            return dragX < 0f ? Direction.Left : Direction.Right;
        }
        return dragY < 0f ? Direction.Top : Direction.Bottom;
    }

    private float dragRatio() {
        float ratio = Math.abs(dragX) > Math.abs(dragY)
                ? Math.abs(dragX) / Math.max(1, getWidth())
                : Math.abs(dragY) / Math.max(1, getHeight());
        return Math.min(1f, ratio);
    }
}
