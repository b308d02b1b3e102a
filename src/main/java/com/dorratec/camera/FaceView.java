/*
 * A yellow 4-px outline whose rect is replaced whole on each showRegion call; the view hides
 * itself while the rect is empty.
 */
package com.dorratec.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws the rectangle of the tracked face over the preview.
 */
public class FaceView extends View {

    private final Rect region = new Rect();
    private final Paint paint = new Paint();

    public FaceView(Context context) {
        super(context);
        init();
    }

    public FaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
        paint.setColor(Color.YELLOW);
    }

    /** Shows the face rect in view pixels; an empty rect means no face and hides the view. */
    public void showRegion(Rect rect) {
        // The coordinates are copied into the view's own Rect, so the caller may reuse its object
        // afterwards.
        region.set(rect);
        setVisibility(rect.isEmpty() ? GONE : VISIBLE);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The rect is drawn in this view's own coordinates, so it must be given relative to the
        // view's top-left corner.
        canvas.drawRect(region, paint);
    }
}
