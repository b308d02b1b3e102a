/*
 * Text label that starts hidden and, when given a message, shows it for two seconds and then fades
 * it out over 400 ms.
 */
package com.dorratec.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;

public class StateTextView extends TextView {

    public StateTextView(Context context){
        super(context);
        hideView();
    }

    public StateTextView(Context context,AttributeSet attr){
        super(context,attr);
        hideView();
    }

    private void hideView(){
        setVisibility(GONE);
    }

    public void setInforText(String msg){
        setText(msg);
        setVisibility(VISIBLE);
        AlphaAnimation alphaAnimation =
                new AlphaAnimation(1, 0);
        alphaAnimation.setDuration(400);
        alphaAnimation.setStartOffset(2000);
        // Keeps the view transparent after the fade, while its visibility stays VISIBLE.
        alphaAnimation.setFillAfter(true);
        // Clears any earlier fade so a new message restarts the two second wait.
        this.clearAnimation();
        this.setAnimation(alphaAnimation);
    }
}
