// Stand-in for the unserved AigeStudio WheelPicker's curved wheel: a vertical column of items,
// the selected one centred in white and the others dimmer. A drag moves the selection one item
// per item height, and a tap on another item selects it; both notify the listener on release.
package com.aigestudio.wheelpicker.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.aigestudio.wheelpicker.core.b;

import java.util.ArrayList;
import java.util.List;

public class WheelCurvedPicker extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int touchSlop;
    private List<String> data = new ArrayList<>();
    private b listener;
    private int index;
    private float downY;
    private float offset;
    private boolean dragging;

    public WheelCurvedPicker(Context context) {
        this(context, null);
    }

    public WheelCurvedPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(16 * getResources().getDisplayMetrics().scaledDensity);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setData(List<String> data) {
        this.data = data;
        index = Math.min(index, Math.max(0, data.size() - 1));
        requestLayout();
        invalidate();
    }

    public void setOnWheelChangeListener(b listener) {
        this.listener = listener;
    }

    public void setItemIndex(int index) {
        this.index = index;
        offset = 0;
        invalidate();
    }

    private float itemHeight() {
        return paint.getTextSize() * 2;
    }

    protected void onMeasure(int widthSpec, int heightSpec) {
        float widest = 0;
        for (String item : data) widest = Math.max(widest, paint.measureText(item));
        setMeasuredDimension(resolveSize((int) widest + getPaddingLeft() + getPaddingRight(), widthSpec),
                resolveSize((int) (3 * itemHeight()), heightSpec));
    }

    /**
     * Items are drawn as a flat, straight column in this stub, without the curved 3D projection
     * that the library's WheelCurvedPicker gives its wheel.
     */
    protected void onDraw(Canvas canvas) {
        float centerY = getHeight() / 2f - (paint.ascent() + paint.descent()) / 2;
        for (int i = 0; i < data.size(); i++) {
            paint.setColor(i == index ? Color.WHITE : 0x80FFFFFF);
            canvas.drawText(data.get(i), getWidth() / 2f, centerY + (i - index) * itemHeight() + offset, paint);
        }
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                offset = event.getY() - downY;
                if (!dragging && Math.abs(offset) > touchSlop) {
                    dragging = true;
                    if (listener != null) listener.a(1);
                }
                if (dragging && listener != null) listener.a(offset, 0f);
                invalidate();
                return true;
            // On release the selection jumps straight to the target item with no fling or settling
            // scroll, unlike the library wheel, which keeps scrolling with the gesture's momentum.
            case MotionEvent.ACTION_UP:
                int target;
                if (dragging) {
                    // At least one item per drag, so a short fling also moves the wheel.
                    int steps = Math.round(offset / itemHeight());
                    target = index - (steps != 0 ? steps : (int) Math.signum(offset));
                    if (listener != null) listener.a(0);
                } else {
                    target = index + Math.round((event.getY() - getHeight() / 2f) / itemHeight());
                }
                offset = 0;
                target = Math.max(0, Math.min(data.size() - 1, target));
                if (target != index && !data.isEmpty()) {
                    index = target;
                    if (listener != null) listener.a(index, data.get(index));
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_CANCEL:
                offset = 0;
                invalidate();
                return true;
        }
        return false;
    }
}
