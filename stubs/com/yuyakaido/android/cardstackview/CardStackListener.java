// Stand-in for the card stack library's listener, written for this app: the library is not
// served by the registry. These are the events the app's search screens handle.
package com.yuyakaido.android.cardstackview;

public interface CardStackListener {

    /** The top card is being dragged toward direction; ratio is the share of the view's width
     *  (Left/Right) or height (Top/Bottom) it has moved, 0 to 1. */
    void onCardDragging(Direction direction, float ratio);

    /** The top card left the stack; getTopPosition() already points at the next card. */
    void onCardSwiped(Direction direction);

    /** The last swiped card came back on top. */
    void onCardRewound();

    /** A drag ended short of the swipe threshold (or in a direction not allowed). */
    void onCardCanceled();
}
