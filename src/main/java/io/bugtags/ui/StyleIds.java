/*
 * Names seven style resource ids; BtgAlertDialog stands apart at 0x7f080019, while the six
 * lowercase btg styles run consecutively from 0x7f080150 to 0x7f080155.
 */
package io.bugtags.ui;

public final class StyleIds {
    public static final int BtgAlertDialog = 0x7f080019;
    public static final int btg_global_text_btn_negative = 0x7f080150;
    public static final int btg_global_text_btn_positive = 0x7f080151;
    public static final int btg_global_text_content = 0x7f080152;
    public static final int btg_global_text_gray = 0x7f080153;
    public static final int btg_progress_dialog = 0x7f080154;
    public static final int btg_tag_priority_text_light_content = 0x7f080155;

    public StyleIds() {
    }
}
