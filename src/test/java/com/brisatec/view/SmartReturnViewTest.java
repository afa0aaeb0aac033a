/*
 * Robolectric tests for SmartReturnView, inflated from a layout next to a back view whose clicks
 * are counted. Each test sends touches through the activity, and some render the view into a
 * bitmap to check its pixels. The tests cover four cases. A press at x=10 is followed. A release
 * past the 100-pixel width calls the listener if one is set, and otherwise clicks the back view. A
 * release inside the view, or a press at x=50, triggers nothing.
 */
package com.brisatec.view;

import static android.view.MotionEvent.ACTION_CANCEL;
import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.InflateException;
import android.view.MotionEvent;

import com.brisatec.view.test.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SmartReturnViewTest {
    private Activity activity;
    private SmartReturnView view;
    private int backClicks;
    private int returns;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(R.layout.screen);
        // Runs pending main-looper work so layout has sized the view before the tests read its
        // width and height.
        shadowOf(Looper.getMainLooper()).idle();
        view = activity.findViewById(R.id.smart_return);
        activity.findViewById(R.id.back).setOnClickListener(v -> backClicks++);
    }

    private void touch(int action, float x) {
        // The y value is fixed at 200. The looper is idled afterwards so any work the view posts
        // in reply has run before the assertions.
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 200, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Bitmap draw() {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void buildsFromLayoutAndNeedsSrc() {
        assertEquals(100, view.getWidth());
        assertTrue(view.getHeight() > 0);
        // Building the view in code with a src attribute must succeed, while the no_src layout
        // must fail.
        new SmartReturnView(activity, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.src, "@android:drawable/ic_lock_power_off").build());
        Throwable cause = assertThrows(InflateException.class,
                () -> activity.getLayoutInflater().inflate(R.layout.no_src, null));
        // Inflation wraps the constructor's exception, so the loop walks down to the innermost
        // cause.
        while (cause.getCause() != null) {
            cause = cause.getCause();
        }
        assertTrue(cause instanceof IllegalArgumentException);
        assertEquals("Please set a back icon for SmartReturnView with android:src!", cause.getMessage());
    }

    @Test
    public void edgeDragDrawsShapeAndIconThenCollapses() {
        touch(ACTION_DOWN, 10);
        touch(ACTION_MOVE, 150);
        Bitmap shape = draw();
        int mid = view.getHeight() / 2;
        // Column 0 of the middle row holds the dark grey shape drawn during the drag.
        assertEquals(Color.DKGRAY, shape.getPixel(0, mid));
        boolean icon = false;
        // DKGRAY has a red value of 0x44, so a red value above 0xCC in this row can only come from
        // the icon.
        for (int x = 0; x < view.getWidth(); x++) {
            icon |= Color.red(shape.getPixel(x, mid)) > 0xCC;
        }
        assertTrue(icon);
        touch(ACTION_UP, 150);
        Bitmap blank = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        assertTrue(draw().sameAs(blank));
        // A cancel must also collapse the view without firing. The single back click comes from
        // the earlier release at 150.
        touch(ACTION_DOWN, 10);
        touch(ACTION_MOVE, 150);
        touch(ACTION_CANCEL, 150);
        assertTrue(draw().sameAs(blank));
        assertEquals(1, backClicks);
    }

    @Test
    public void releasePastRightEdgeCallsListenerOnly() {
        view.setListener(() -> returns++);
        touch(ACTION_DOWN, 10);
        touch(ACTION_MOVE, 150);
        touch(ACTION_UP, 150);
        assertEquals(1, returns);
        assertEquals(0, backClicks);
    }

    @Test
    public void releasePastRightEdgeWithoutListenerClicksOnClickView() {
        touch(ACTION_DOWN, 10);
        // No move is needed: a down at 10 and an up at 150 are enough.
        touch(ACTION_UP, 150);
        assertEquals(1, backClicks);
    }

    @Test
    public void releaseInsideViewFiresNothing() {
        view.setListener(() -> returns++);
        touch(ACTION_DOWN, 10);
        // x=50 is inside the 100-pixel width, so nothing fires.
        touch(ACTION_UP, 50);
        assertEquals(0, returns);
        assertEquals(0, backClicks);
    }

    @Test
    public void pressAwayFromEdgeIsNotFollowed() {
        touch(ACTION_DOWN, 50);
        // The press at 50 was not followed, so a release past the edge still clicks nothing.
        touch(ACTION_UP, 150);
        touch(ACTION_DOWN, 50);
        touch(ACTION_UP, 50);
        assertEquals(0, backClicks);
    }
}
