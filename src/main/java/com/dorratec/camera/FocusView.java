/*
 * moveTo and showFocusResult both go through show. show sets the tick count, makes the view
 * visible and starts the view's timer the first time. The timer's task later counts focusState
 * down and hides the square.
 */
package com.dorratec.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Timer;

/**
 * The focus square. It is moved to the point being focused, turns green or red with the result,
 * and FocusTimerTask hides it once focusState has counted down.
 */
public class FocusView extends View {

    /** Timer ticks (of 500 ms) left before the square is hidden. */
    int focusState = 0;
    FocusHandler focusBlinker = new FocusHandler(this);
    private final Paint paint = new Paint();
    private Timer timer;

    public FocusView(Context context) {
        super(context);
        init();
    }

    public FocusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
        paint.setColor(Color.WHITE);
    }

    /** Shows the white square centred on x, y of the parent. */
    public void moveTo(float x, float y) {
        // Centring uses the layout width and height, which must be fixed pixel sizes: a 120-px
        // square at x=300 gets its left edge at 240.
        setX(x - getLayoutParams().width / 2f);
        setY(y - getLayoutParams().height / 2f);
        paint.setColor(Color.WHITE);
        // Four ticks keep the white square up for about 2 s at the 500-ms period; a focus result
        // resets this to 1 s.
        show(4);
    }

    /** Shows the outcome of the focus run: green when focused, red when not. */
    public void showFocusResult(boolean focused) {
        paint.setColor(focused ? Color.GREEN : Color.RED);
        show(2);
    }

    private void show(int ticks) {
        focusState = ticks;
        setVisibility(VISIBLE);
        invalidate();
        // There is one Timer per view, made on the first show and reused; later calls only reset
        // focusState.
        if (timer == null) {
            timer = new Timer();
            timer.schedule(new FocusTimerTask(this), 500, 500);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRect(2, 2, getWidth() - 2, getHeight() - 2, paint);
    }
}
