package com.dorratec.camera;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

/**
 * A layout that draws a ripple effect when it is touched.
 */
public class RippleView extends RelativeLayout {

    /** The paint used to draw the circle on the view **/
    private Paint paint;
    /** The Color of the ripple **/
    private int rippleColor;
    /** The type of ripple (ordinal of RippleType) **/
    private Integer rippleType;
    /** Controls whether the ripple starts in the
     *  center or where the user touched **/
    private Boolean centered;
    /** Controls whether the view zooms in or out onTouch **/
    private Boolean zooming;
    /** The padding (in px) subtracted from the ripple radius **/
    private int ripplePadding;
    /** The duration (in MS) of the zoom animation **/
    private int zoomDuration;
    /** The scale of the zoom animation **/
    private float zoomScale;
    /** The handler object used to call invalidate() after a delay **/
    private Handler handler;
    /** The delay in ms between two frames of the ripple animation **/
    private int frameRate = 10;
    /** The duration of time that the ripple animation lasts in ms **/
    private int rippleDuration = 400;
    /** The alpha level of the ripple effect **/
    private int rippleAlpha = 90;
    /** A GestureDetector to handle LongClicking on a RippleView **/
    private GestureDetector gestureDetector;
    /** The RippleCompleteListener to call with the onRippleComplete callback **/
    private RippleCompleteListener rippleCompleteListener;

    // The radius (in px) of the ripple when it expands.
    private float rippleRadius = 0;

    // The width of the view
    private int viewWidth;
    // The height of the view
    private int viewHeight;
    // Whether or not a ripple effect is in progress
    private boolean rippling = false;
    // The frame count of the current ripple effect (the current "step" of the animation)
    private int frameCount = 0;
    // A snapshot of the view, used by ripple type 1
    private Bitmap drawingCache;
    // Frames drawn since the clipped snapshot started to show
    private int bitmapFrameCount = 0;
    // Time left in the animation when the clipped snapshot started to show (-1: not started)
    private int remainingDuration = -1;

    // The center (x, y) of the ripple
    private float centerX = -1;
    private float centerY = -1;

    /** A zoom animation to apply onTouch **/
    private ScaleAnimation zoomAnimation;
    /**
     * Posted from draw() after frameRate ms. Each drawn frame schedules the next one, so the
     * ripple runs as a chain of invalidate() calls until draw() stops posting.
     */
    private final Runnable invalidateRunnable = new Runnable() {

        @Override
        public void run() {
            invalidate();
        }
    };

    public RippleView(Context context) {
        super(context);
        initAttributes(context, null);
    }

    public RippleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public RippleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs);
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        if (!isInEditMode() ) {

            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RippleView);
            rippleColor = a.getColor(R.styleable.RippleView_rv_color, getResources().getColor(R.color.rippelColor));
            rippleType = a.getInt(R.styleable.RippleView_rv_type, 0);
            zooming = a.getBoolean(R.styleable.RippleView_rv_zoom, false);
            centered = a.getBoolean(R.styleable.RippleView_rv_centered, false);
            rippleDuration = a.getInteger(R.styleable.RippleView_rv_rippleDuration, rippleDuration);
            frameRate = a.getInteger(R.styleable.RippleView_rv_framerate, frameRate);
            rippleAlpha = a.getInteger(R.styleable.RippleView_rv_alpha, rippleAlpha);
            ripplePadding = a.getDimensionPixelSize(R.styleable.RippleView_rv_ripplePadding, 0);

            handler = new Handler();

            // Defaults to a 3% zoom lasting 200 ms.
            zoomScale = a.getFloat(R.styleable.RippleView_rv_zoomScale, 1.03f);
            zoomDuration = a.getInt(R.styleable.RippleView_rv_zoomDuration, 200);
            a.recycle();


            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(rippleColor);
            // The alpha is set after setColor() because setColor() also replaces the alpha with
            // the color's own.
            paint.setAlpha(rippleAlpha);
            // A layout that will not draw has draw() skipped, and the ripple painted there would
            // never show.
            setWillNotDraw(false);

            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

                @Override
                public void onLongPress(MotionEvent e) {
                    super.onLongPress(e);
                    startRipple(e);
                    // A long press starts the ripple and reports a long item click to a parent
                    // AdapterView.
                    performAdapterClick(true);
                }

                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    return true;
                }

                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    // Returning true makes gestureDetector.onTouchEvent() report the tap's
                    // ACTION_UP, which is what starts the ripple in onTouchEvent().
                    return true;
                }

            });

            // Needed so getDrawingCache() in startRippleAt() can return the snapshot used by
            // ripple type 1.
            setDrawingCacheEnabled(true);
            setClickable(true);
        }
    }

    @Override
    public void draw(Canvas canvas) {

        super.draw(canvas);
        if (rippling) {
            canvas.save();
            
            // the animation is still running: draw the next frame and schedule another one
            if (rippleDuration > frameCount*frameRate) {

                // The next frame is scheduled first. Frames stop once frameCount * frameRate
                // reaches rippleDuration, so 400 ms at 10 ms gives frames 0 to 39.
                handler.postDelayed(invalidateRunnable, frameRate);

                if (frameCount == 0) {
                    canvas.save();
                }

                // The radius grows linearly with elapsed time. Frame 20 of 40 draws at half of
                // rippleRadius.
                canvas.drawCircle(centerX, centerY, rippleRadius * (((float) frameCount * frameRate) / rippleDuration), paint);

                // The color is changed only for the snapshot draw and restored just below. Because
                // setColor() also resets alpha, the alpha is set again afterwards.
                paint.setColor(Color.parseColor("#ffff4444"));

                // Type 1 shows the clipped snapshot once more than 40% of the duration has passed.
                // At 400 ms and 10 ms per frame this starts at frame 17 (170/400 = 0.425).
                if(rippleType == 1 && drawingCache != null && ((float)frameCount* frameRate/rippleDuration) > 0.4f) {
                    if(remainingDuration == -1) {
                        // Captured once per ripple. In the example it is 400 - 170 = 230 ms, and
                        // the clip radius reaches rippleRadius over that remaining time.
                        remainingDuration =  rippleDuration - frameCount*frameRate;
                    }
                    bitmapFrameCount++;
                    int clipRadius =(int)(rippleRadius * (((float)bitmapFrameCount *frameRate/remainingDuration)));

                    Bitmap clipped = clipBitmap(clipRadius);
                    canvas.drawBitmap(clipped, 0, 0, paint);
                    // A new bitmap is created every frame, so it is released right after being
                    // drawn.
                    clipped.recycle();
                }
                paint.setColor(rippleColor);

                if(rippleType == 1) {
                    // Past 60% of the duration, type 1 fades by the snapshot's progress. Before
                    // that it keeps the full alpha.
                    if((float) frameCount * frameRate / rippleDuration > 0.6f ) {
                        paint.setAlpha((int)(rippleAlpha - rippleAlpha * (((float) bitmapFrameCount * frameRate / remainingDuration))));
                    } else {
                        paint.setAlpha(rippleAlpha);
                    }
                } else {
                    // Other types fade linearly. With alpha 90, frame 20 of 40 gives 90 - 45 = 45.
                    paint.setAlpha((int) (rippleAlpha - rippleAlpha * (((float) frameCount * frameRate / rippleDuration))));
                }
                frameCount++;
            }
            else { // the animation has finished:

                // State is reset so that startRippleAt() accepts the next touch; it ignores
                // touches while rippling is true.
                rippling = false;
                frameCount = 0;
                remainingDuration = -1;
                bitmapFrameCount = 0;
                if(Build.VERSION.SDK_INT != Build.VERSION_CODES.M) {
                    canvas.restore();
                }
                // One more redraw clears the last ripple frame.
                invalidate();
                // Called from draw() on the UI thread, only after the final frame.
                if (rippleCompleteListener != null) {
                    rippleCompleteListener.onRippleComplete(RippleView.this);
                }
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        viewWidth = w;
        viewHeight = h;

        // The zoom pivots on the view center, then plays once more in reverse so the view returns
        // to its size. Changes to zoomScale or zoomDuration only apply after the next size change.
        zoomAnimation = new ScaleAnimation(1f, zoomScale, 1f, zoomScale, w/2, h/2);
        zoomAnimation.setDuration(zoomDuration);
        zoomAnimation.setRepeatMode(Animation.REVERSE);
        zoomAnimation.setRepeatCount(1);

    }

    public void startRipple(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        startRippleAt(x, y);
    }

    private void startRippleAt(float x, float y) {

        // A touch during a running ripple is ignored instead of restarting the ripple.
        if (isEnabled() && !rippling) {
            if(zooming) {
                startAnimation(zoomAnimation);
            }
            // Type 2 uses the longer side and other types use half of it, minus padding. For a
            // 300x200 view with 10 px padding: type 2 gives 290, others give 140.
            rippleRadius = (float) Math.max(viewWidth, viewHeight);

            if(rippleType != 2) {
                rippleRadius /= 2;
            }
            rippleRadius -= ripplePadding;
            // Type 1 is always centered so that the clipped snapshot grows from the middle.
            if(centered || rippleType == 1) {
                centerX = getMeasuredWidth()/2;
                centerY = getMeasuredHeight()/2;
            } else {
                centerX = x;
                centerY = y;
            }
            rippling = true;

            // The snapshot is taken only on the first type 1 ripple and reused afterwards.
            if (rippleType == 1 && drawingCache == null) {
                drawingCache = getDrawingCache(true);
            }
            invalidate();

        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // a tap reported by the gesture detector starts the ripple and fires the adapter click

        if (gestureDetector.onTouchEvent(event)) {
            startRipple(event);
            // Ordinary taps are also reported to a parent AdapterView as item clicks.
            performAdapterClick(false);
        }

        return super.onTouchEvent(event);
    }

    /**
     * We override this method to intercept clicks within a ListView.
     * It lets the OnItemClick listener fire properly.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Touches are fed to this view even when a child ends up handling them. The result comes
        // from super, so children still receive the events.
        onTouchEvent(event);// pass along the event so this view can handle it
        return super.onInterceptTouchEvent(event);
    }

    private void performAdapterClick(Boolean longClick) {

        if (getParent() instanceof AdapterView<?>) {
            AdapterView<?> aView = (AdapterView<?>) getParent();

            int pos = aView.getPositionForView(this);
            long id = aView.getItemIdAtPosition(pos);

            if (longClick) {
                if (aView.getOnItemLongClickListener() != null) {
                    aView.getOnItemLongClickListener().onItemLongClick(aView, this, pos, id);
                }
            }
            else {
                if (aView.getOnItemClickListener() != null) {
                    aView.getOnItemClickListener().onItemClick(aView, this, pos, id);
                }
            }
        }
    }

    /**
     * Clips a circle around the ripple center out of the drawing cache.
     * @param radius The radius of the circle to clip out of the drawing.
     */
    private Bitmap clipBitmap(int radius) {
        // The output has the snapshot's size. A circle is drawn first, then SRC_IN keeps only the
        // snapshot pixels inside that circle.
        Bitmap output = Bitmap.createBitmap(drawingCache.getWidth(),
                drawingCache.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        // The square around the circle serves as both source and destination, so pixels stay in
        // place.
        final Rect rect = new Rect((int) (centerX - radius),
                (int) (centerY - radius),
                (int) ( centerX + radius),
                (int) (centerY + radius));

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawCircle(centerX, centerY, radius, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(drawingCache, rect, rect, paint);
        return output;
    }

    public void setRippleColor(int id) {
        // Takes a color resource id. draw() re-applies rippleColor every frame, so the change
        // shows on the next ripple frame.
        rippleColor = getResources().getColor(id);
    }

    public int getRippleColor() {
        return rippleColor;
    }

    /**
     * @return The type of Ripple that this view creates
     */
    public RippleType getRippleType() {
        // rippleType holds an ordinal. A value outside RippleType's range throws
        // ArrayIndexOutOfBoundsException.
        return RippleType.values()[rippleType];
    }

    /**
     * Set the type of ripple for this view
     * @param type The ripple type
     */
    public void setRippleType(RippleType type) {
        this.rippleType = type.ordinal();
    }

    /**
     * @param centered Determines whether clicking on the RipptleView
     *                          or the center of it will produce the ripple.
     */
    public void setCentered(Boolean centered) {
        this.centered = centered;
    }

    /**
     * Returns the amount of padding (in pixels) used when the ripple is rendered at full size
     * @return padding used to render the ripple
     */
    public int getRipplePadding(){
        return this.ripplePadding;
    }

    /**
     * Set the amount of padding (in pixels) used to render the ripple at full size
     */
    public void setRipplePadding(int padding){
        this.ripplePadding = padding;
    }

    /**
     * @param zooming Determines whether clicking on the RipdleView
     *                      or the center of it will cause the view to zoom in or out.
     */
    public void setZooming(Boolean zooming) {
        this.zooming = zooming;
    }

    /**
     *  Get the amount of zooming that is being applied onTouch
     *  @return the amount of zooming to be applied onTouch
     */
    public float getZoomScale() {
       return zoomScale;
    }

    /**
     *  Set the amount of zooming to apply onTouch
     */
    public void setZoomScale(float value) {
       zoomScale = value;
    }

    /**
     * Get the duration of the zoom animation
     * @return duration in ms
     */
    public int getZoomDuration() {
       return zoomDuration;
    }

    /**
     * Set the duration of the zoom animation
     */
    public void setZoomDuration(int value) {
        zoomDuration = value;
    }

    /**
     * Get the duration of the ripple animation
     * @return duration in ms
     */
    public int getRippleDuration(){
        return rippleDuration;
    }

    /**
     * Set the duration of the ripple animation
     */
    public void setRippleDuration(int value){
        rippleDuration = value;
    }

    /**
     * Get the frame rate of the ripple animation
     * @return frame rate
     */
    public int getFrameRate(){
       return frameRate;
    }

    /**
     * Set the frame rate of the ripple animation
     */
    public void setFrameRate(int value){
        // This is the delay in ms between frames and also the step by which elapsed time advances,
        // so it must be positive.
        frameRate = value;
    }

    /**
     * Get the alpha of the ripple animation
     * @return alpha
     */
    public int getRippleAlpha(){
       return rippleAlpha;
    }

    /**
     * Set the alpha of the ripple
     */
    public void setRippleAlpha(int value){
        // Used as a Paint alpha, where 0 is transparent and 255 is opaque.
        rippleAlpha = value;
    }

    /**
     * Set the listener to be called when the ripple animation is complete
     */
    public void setOnRippleCompleteListener(RippleCompleteListener listener) {
        rippleCompleteListener = listener;
    }

}
