// Stand-in for the card stack library's StackFrom, written for this app: the library is not
// served by the registry. Where the cards under the top one peek out: None (only scaled down),
// Top (shifted up) or Bottom (shifted down).
package com.yuyakaido.android.cardstackview;

public enum StackFrom {
    None,
    Top,
    Bottom
}
