// Stand-in for the card stack library's StackFrom, written for this app: the library is not
// served by the registry. Where the cards under the top one peek out: the app uses None (they are
// only scaled down).
package com.yuyakaido.android.cardstackview;

public enum StackFrom {
    None
}
