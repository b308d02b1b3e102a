/*
 * Maps thirty-six string resource names to int ids, grouped by prefix into global, guide, login,
 * logout, quick sign-in, report, restart, tag menu and tag count entries. The ids are consecutive
 * from 0x7f060020 to 0x7f060043 in the order the names sort, so each name has its own value.
 */
package io.bugtags.ui;

public final class StringIds {
    public static final int btg_global_cancel = 0x7f060020;
    public static final int btg_global_confirm = 0x7f060021;
    public static final int btg_global_error = 0x7f060022;
    public static final int btg_global_got_it = 0x7f060023;
    /**
     * The four guide entries sit next to each other, so in these values btg_guide_sub_0 + 3 equals
     * btg_guide_sub_3 (0x7f060024 + 3 = 0x7f060027).
     */
    public static final int btg_guide_sub_0 = 0x7f060024;
    public static final int btg_guide_sub_1 = 0x7f060025;
    public static final int btg_guide_sub_2 = 0x7f060026;
    public static final int btg_guide_sub_3 = 0x7f060027;
    public static final int btg_login_captcha = 0x7f060028;
    public static final int btg_login_captcha_needed = 0x7f060029;
    public static final int btg_login_do = 0x7f06002a;
    public static final int btg_login_failed = 0x7f06002b;
    public static final int btg_login_password = 0x7f06002c;
    public static final int btg_login_password_empty = 0x7f06002d;
    public static final int btg_login_progress = 0x7f06002e;
    public static final int btg_login_succeed = 0x7f06002f;
    public static final int btg_login_username = 0x7f060030;
    public static final int btg_login_username_empty = 0x7f060031;
    public static final int btg_logout_confirm = 0x7f060032;
    public static final int btg_logout_do = 0x7f060033;
    public static final int btg_logout_my_issue = 0x7f060034;
    public static final int btg_logout_title = 0x7f060035;
    public static final int btg_quick_signin_del = 0x7f060036;
    public static final int btg_quick_signin_desc = 0x7f060037;
    public static final int btg_quick_signin_title = 0x7f060038;
    public static final int btg_report_discard_alert = 0x7f060039;
    public static final int btg_report_start = 0x7f06003a;
    public static final int btg_report_tag_bug = 0x7f06003b;
    public static final int btg_report_tag_hint = 0x7f06003c;
    public static final int btg_report_tag_improve = 0x7f06003d;
    public static final int btg_restart_log_title = 0x7f06003e;
    public static final int btg_tag_menu_delete = 0x7f06003f;
    public static final int btg_tag_menu_edit = 0x7f060040;
    public static final int btg_tag_menu_info = 0x7f060041;
    public static final int btg_tag_num_max = 0x7f060042;
    public static final int btg_tag_num_min = 0x7f060043;

    /**
     * Empty public constructor; the fields are compile-time constants that Java copies into the
     * classes that read them, so an instance is never needed to use them.
     */
    public StringIds() {
    }
}
