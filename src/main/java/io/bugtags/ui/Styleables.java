/*
 * Pairs two int arrays of attribute ids with index constants that each pick one entry out of their
 * array.
 */
package io.bugtags.ui;

public final class Styleables {
    public static final int[] BtgHorizontalListView = {0x10100e0, 0x1010129, 0x10103a5, 0x7f0100a6};
    /**
     * Each index must match its array position: divider is 1, so it selects 0x1010129, the second
     * element of the four.
     */
    public static final int BtgHorizontalListView_android_divider = 1;
    public static final int BtgHorizontalListView_android_fadingEdgeLength = 0;
    public static final int BtgHorizontalListView_android_requiresFadingEdge = 2;
    public static final int BtgHorizontalListView_btg_dividerWidth = 3;
    public static final int[] BtgRippleView = {0x7f0100a7, 0x7f0100a8};
    public static final int BtgRippleView_btg_rv_background = 0;
    public static final int BtgRippleView_btg_rv_foreground = 1;

    public Styleables() {
    }
}
