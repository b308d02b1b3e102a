/*
 * Lists thirteen layout resource ids as int constants, consecutive from 0x7f040022 to 0x7f04002e
 * in name order, covering the btg activity, fragment and view names.
 */
package io.bugtags.ui;

public final class LayoutIds {
    public static final int btg_activity = 0x7f040022;
    public static final int btg_fragment_guide = 0x7f040023;
    public static final int btg_fragment_login = 0x7f040024;
    public static final int btg_fragment_quick_signin = 0x7f040025;
    public static final int btg_fragment_report = 0x7f040026;
    public static final int btg_fragment_tag_edit = 0x7f040027;
    public static final int btg_view_fab_action = 0x7f040028;
    public static final int btg_view_fab_bg = 0x7f040029;
    public static final int btg_view_global_progress = 0x7f04002a;
    public static final int btg_view_member = 0x7f04002b;
    public static final int btg_view_priority_pick = 0x7f04002c;
    public static final int btg_view_quick_signin = 0x7f04002d;
    public static final int btg_view_tag_state = 0x7f04002e;

    /**
     * Empty public constructor; the class holds only static constants, so an instance adds
     * nothing.
     */
    public LayoutIds() {
    }
}
