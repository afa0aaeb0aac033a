/*
 * Draws an edge-swipe "back" gesture. A touch that starts near the left edge is tracked as the
 * finger moves, and the drag distance kept in rightLimit both shapes a filled bulge and places the
 * android:src icon inside it. The touch listener set up in init writes rightLimit and requests a
 * redraw, and onDraw rebuilds the path from it through setPathData on each frame. Lifting the
 * finger past the view's right edge calls the ReturnListener if one is set, and otherwise clicks
 * the view whose id android:onClick holds.
 */
package com.brisatec.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;

public class SmartReturnView extends View {

    private Path path = new Path();
    private Paint paint;
    /**
     * Both values are replaced by the view's height and width on every draw, so these starting
     * values never reach the path.
     */
    private int sinPeriod = 600;
    private int sinAmplitude = 200;
    private int currentPositionY = 0;
    private Bitmap bitmap;
    private int resId;
    private int bitmapMarginRight = 50;
    private float startX = 0, startY = 0;
    /**
     * Width in pixels of the strip, measured from the view's left edge, where a touch must start
     * for the gesture to be taken. It is read from android:switchMinWidth and defaults to 80.
     */
    private float minUsefulTouchWidth = 80;
    private ReturnListener listener;
    private int onClickResId;

    private int imageWidth = 0;
    private int imageHeight = 0;

    public interface ReturnListener {
        void onReturn();
    }

    public SmartReturnView(Context context) {
        this(context, null);
    }

    public SmartReturnView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SmartReturnView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    /**
     * Horizontal drag distance in pixels, 0 while idle. It drives both the bulge and the icon
     * position.
     */
    int rightLimit = 0;

    @SuppressLint("ClickableViewAccessibility")
    private void init(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.smartReturnView);
        resId = typedArray.getResourceId(R.styleable.smartReturnView_android_src, 0);
        // Construction fails without an android:src icon, since every draw needs the bitmap.
        if (resId == 0) {
            throw new IllegalArgumentException("Please set a back icon for SmartReturnView with android:src!");
        }
        onClickResId = typedArray.getResourceId(R.styleable.smartReturnView_android_onClick, 0);
        minUsefulTouchWidth = typedArray.getDimension(R.styleable.smartReturnView_android_switchMinWidth, 80);
        typedArray.recycle();
        // View's own constructor reads android:onClick as a handler method's name and makes the
        // view clickable; here it names the view to click, so the view must not stay clickable.
        setClickable(false);

        setBackgroundColor(Color.TRANSPARENT);

        paint = new Paint();
        paint.setColor(Color.DKGRAY);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setDither(true);

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = 0;
        bitmap = BitmapFactory.decodeResource(getResources(), resId, options);
        // A vector drawable doesn't decode, so it is drawn into a bitmap of its own size.
        if (bitmap == null) {
            Drawable drawable = context.getDrawable(resId);
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
            drawable.draw(new Canvas(bitmap));
        }
        imageWidth = bitmap.getWidth();
        imageHeight = bitmap.getHeight();

        setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    startX = event.getX();
                    startY = event.getY();
                    // Only a touch inside the strip is consumed here. Returning false for other
                    // touches hands the event to View's own handling, which declines it because
                    // the view is not clickable, so later moves and ups don't reach this listener.
                    // Setting startX to 0 measures the drag from the left edge rather than from
                    // where the finger landed.
                    if (startX < minUsefulTouchWidth) {
                        startX = 0;
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    startX = 0;
                    startY = 0;
                    setBackgroundColor(Color.TRANSPARENT);
                    rightLimit = 0;
                    invalidate();
                    // The return fires only when the finger lifts beyond the view's right edge. A
                    // listener takes precedence, and its break keeps the android:onClick target
                    // from also being clicked.
                    if (event.getX() > this.getWidth()) {
                        if (null != listener) {
                            listener.onReturn();
                            break;
                        }
                        if (onClickResId != 0) {
                            getRootView().findViewById(onClickResId).performClick();
                        }
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    float currentX = event.getX();
                    // Clamping caps the drag at the view's width: with width 100 and startX 0, a
                    // finger at x=150 gives rightLimit 100.
                    if (currentX > getWidth()) {
                        currentX = getWidth();
                    }
                    rightLimit = (int) Math.abs(currentX - startX);
                    invalidate();
                    break;
                case MotionEvent.ACTION_CANCEL:
                    // A parent that takes the drag over sends a cancel instead of an up: the shape
                    // collapses as on release, but no return fires.
                    rightLimit = 0;
                    invalidate();
                    break;

            }
            return false;
        });
    }

    // Builds the curved "pull" shape whose bulge follows the current drag distance
    private void setPathData() {
        path.reset();

        sinAmplitude = getWidth();
        sinPeriod = getHeight();
        int mStep = sinPeriod / 2;
        // Starting half a step above the top, three relative curves each go down one step and end
        // below the bottom, and the two lines close the shape along the left edge. The middle
        // curve runs from a quarter to three quarters of the height and peaks at mid-height, at x
        // = 1.5·rightLimit − width/2. With width 100 and rightLimit 100 the tip reaches x=100, and
        // with rightLimit 0 it sits at −50, off screen.
        path.moveTo(sinAmplitude / 2, -mStep / 2);
        path.rQuadTo(-sinAmplitude, mStep / 2, rightLimit - sinAmplitude, mStep);
        path.rQuadTo(rightLimit, mStep / 2, 0, mStep);
        path.rQuadTo(-sinAmplitude, mStep / 2, rightLimit - sinAmplitude, mStep);
        path.lineTo(0, sinPeriod);
        path.lineTo(0, 0);
        path.close();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        setPathData();
        canvas.drawPath(path, paint);
        // The icon's right edge stays 50 px left of the drag point, and the icon is centred
        // vertically. Because left is clamped at 0, rightLimit 60 with a 24 px icon squeezes the
        // icon into x 0 to 10.
        int left = rightLimit - bitmapMarginRight - imageWidth;
        if (left < 0) {
            left = 0;
        }
        Rect rect = new Rect(left, getHeight() / 2 - imageHeight / 2,
                rightLimit - bitmapMarginRight, getHeight() / 2 + imageHeight / 2);
        canvas.drawBitmap(bitmap, null, rect, null);
    }

    /**
     * Replaces any earlier listener. While one is set, a release past the right edge calls it
     * instead of clicking the android:onClick target.
     */
    public void setListener(ReturnListener _listener) {
        this.listener = _listener;
    }
}
