// Stand-in for the card stack library's Direction, written for this app: the library is not
// served by the registry. The four ways a card can leave the stack, and the vertical pair.
package com.yuyakaido.android.cardstackview;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public enum Direction {
    Left,
    Right,
    Top,
    Bottom;

    public static final List<Direction> VERTICAL = Collections.unmodifiableList(Arrays.asList(Top, Bottom));
}
