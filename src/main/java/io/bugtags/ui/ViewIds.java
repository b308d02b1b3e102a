/*
 * Maps thirty-four view names to int ids. The fields are listed by name, not by value, yet
 * together they fill every value from 0x7f0c00ac to 0x7f0c00cd exactly once, so no two names share
 * an id.
 */
package io.bugtags.ui;

public final class ViewIds {
    /**
     * assigneeListView is 0x7f0c00c4 while assigneeView is 0x7f0c00c0, which shows that the name
     * order here does not follow the numbers.
     */
    public static final int assigneeListView = 0x7f0c00c4;
    public static final int assigneeView = 0x7f0c00c0;
    public static final int bottomView = 0x7f0c00c1;
    public static final int cancelButton = 0x7f0c00b5;
    public static final int captchaImage = 0x7f0c00b3;
    public static final int captchaText = 0x7f0c00b4;
    public static final int captchaView = 0x7f0c00b2;
    public static final int capturedImage = 0x7f0c00ba;
    public static final int checkedImage = 0x7f0c00c9;
    public static final int closeTrigger = 0x7f0c00b9;
    public static final int desText = 0x7f0c00c2;
    public static final int fabButton = 0x7f0c00c5;
    public static final int finishButton = 0x7f0c00b1;
    public static final int iconImage = 0x7f0c00c8;
    public static final int leftImage = 0x7f0c00b6;
    public static final int listView = 0x7f0c00b8;
    public static final int middleText = 0x7f0c00cc;
    public static final int nameText = 0x7f0c00ca;
    public static final int okButton = 0x7f0c00ad;
    public static final int passwordText = 0x7f0c00b0;
    public static final int pickerLayout = 0x7f0c00cb;
    public static final int pinImage = 0x7f0c00bc;
    public static final int priorityPickView = 0x7f0c00c3;
    public static final int priorityView = 0x7f0c00bf;
    public static final int progressBar = 0x7f0c00c6;
    public static final int progress_name = 0x7f0c00c7;
    public static final int pushContainer = 0x7f0c00ac;
    public static final int quickSignIn = 0x7f0c00ae;
    public static final int rightImage = 0x7f0c00cd;
    public static final int tagCloudView = 0x7f0c00bb;
    public static final int titleText = 0x7f0c00b7;
    public static final int topView = 0x7f0c00bd;
    public static final int typeView = 0x7f0c00be;
    public static final int usernameText = 0x7f0c00af;

    /**
     * Public empty constructor; every id is a static literal that Java inlines into the classes
     * that read it, so a changed value reaches them only after they are recompiled.
     */
    public ViewIds() {
    }
}
