/*
 * Holds forty-one int constants, one per dimension resource name, in the btg_fab, global font and
 * margin, guide, login, quick sign-in, report and tag groups. Their values run consecutively from
 * 0x7f07004f to 0x7f070077 in the order the names sort alphabetically, so no two names share a
 * value. Each is a static final literal, which Java inlines into any class that reads it, so a
 * changed value reaches such a class only after it is recompiled.
 */
package io.bugtags.ui;

public final class Dimens {
    /**
     * The six btg_fab entries come first and take 0x7f07004f through 0x7f070054.
     */
    public static final int btg_fab_action_offset = 0x7f07004f;
    public static final int btg_fab_action_size = 0x7f070050;
    public static final int btg_fab_menu_base_size = 0x7f070051;
    public static final int btg_fab_menu_item_overshoot = 0x7f070052;
    public static final int btg_fab_menu_item_size = 0x7f070053;
    public static final int btg_fab_menu_item_spacing = 0x7f070054;
    public static final int btg_global_font_big = 0x7f070055;
    public static final int btg_global_font_grand = 0x7f070056;
    public static final int btg_global_font_great = 0x7f070057;
    public static final int btg_global_font_large = 0x7f070058;
    public static final int btg_global_font_less_big = 0x7f070059;
    public static final int btg_global_font_standard = 0x7f07005a;
    public static final int btg_global_margin_great = 0x7f07005b;
    public static final int btg_global_margin_large = 0x7f07005c;
    public static final int btg_global_margin_standard = 0x7f07005d;
    public static final int btg_global_margin_tiny = 0x7f07005e;
    public static final int btg_guide_button_height = 0x7f07005f;
    public static final int btg_guide_view_width = 0x7f070060;
    public static final int btg_login_captcha_width = 0x7f070061;
    public static final int btg_login_dialog_width = 0x7f070062;
    public static final int btg_login_logo_height = 0x7f070063;
    public static final int btg_login_logo_width = 0x7f070064;
    public static final int btg_login_margin_top = 0x7f070065;
    public static final int btg_login_text_height = 0x7f070066;
    public static final int btg_quick_signin_height = 0x7f070067;
    public static final int btg_quick_signin_item_height = 0x7f070068;
    public static final int btg_report_dialog_btn_height = 0x7f070069;
    public static final int btg_report_dialog_btn_width = 0x7f07006a;
    public static final int btg_report_dialog_height = 0x7f07006b;
    public static final int btg_report_dialog_margin_top = 0x7f07006c;
    public static final int btg_report_dialog_picker_height = 0x7f07006d;
    public static final int btg_report_dialog_width = 0x7f07006e;
    public static final int btg_report_member_icon_size = 0x7f07006f;
    public static final int btg_report_member_item_height = 0x7f070070;
    public static final int btg_report_member_item_width = 0x7f070071;
    public static final int btg_report_tag_assignee_size = 0x7f070072;
    public static final int btg_report_tag_state_text_width = 0x7f070073;
    public static final int btg_report_top_height = 0x7f070074;
    public static final int btg_tag_height_max = 0x7f070075;
    public static final int btg_tag_ripple_foreground_size = 0x7f070076;
    public static final int btg_tag_ripple_size = 0x7f070077;

    /**
     * Public and empty, so an instance can be made but carries nothing; every member is static and
     * is read through the class.
     */
    public Dimens() {
    }
}
