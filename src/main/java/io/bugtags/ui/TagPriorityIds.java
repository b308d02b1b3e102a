/*
 * Holds two consecutive int ids, written in decimal unlike the hex values in the other id classes.
 */
package io.bugtags.ui;

public final class TagPriorityIds {
    public static final int btg_report_tag_priority_name = 2131361792;
    public static final int btg_tag_priority_res = 2131361793;

    public TagPriorityIds() {
    }
}
