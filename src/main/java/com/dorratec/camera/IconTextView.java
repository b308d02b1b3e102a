/*
 * Adds no behaviour: both constructors pass straight to TextView, so it renders whatever text and
 * styling its layout gives it.
 */
package com.dorratec.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that shows one of the R.string.icon_* texts as a button or popup icon.
 */
public class IconTextView extends TextView {

    public IconTextView(Context context) {
        super(context);
    }

    public IconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
