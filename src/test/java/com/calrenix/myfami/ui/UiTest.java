/*
 * Tests of two custom views with no app shell around them. The DataPicker tests map a wheel index
 * to its value and follow drags on the wheel. The ViewFlow tests switch pages on swipes and keep
 * its CircleFlowIndicator in step. drag sends a full touch gesture and layout gives a view a fixed
 * size. The drag tests depend on the view having been measured and laid out, since the touch math
 * works in its pixels.
 */
package com.calrenix.myfami.ui;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.calrenix.myfami.R;
import com.calrenix.myfami.ui.numberpicker.ArrayWheelAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import static org.robolectric.Shadows.shadowOf;

/**
 * The wheel behind DataPicker and the swiping ViewFlow with its CircleFlowIndicator.
 */
@RunWith(RobolectricTestRunner.class)
public class UiTest {

    /**
     * Sends down, a move to the midpoint, a move to the end and up, 50 ms apart, in the view's own
     * coordinates.
     */
    private static void drag(View view, float fromX, float fromY, float toX, float toY) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, (fromY + toY) / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, toX, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    /**
     * Measures at exactly the given size and lays the view out at the origin.
     */
    private static void layout(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }

    @Test
    public void wheelMapsIndexToValueAndFollowsDrags() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        DataPicker picker = new DataPicker(activity, null);
        picker.setAdapter(new ArrayWheelAdapter(Arrays.asList("09:00", "10:00", "11:00", "12:00")));
        assertEquals(0, picker.getSelect());
        picker.setSelect(2);
        assertEquals(2, picker.getSelect());
        assertEquals("11:00", picker.getSelectValue());
        // Index 9 is past the four items, so the selection stays at index 2, "11:00".
        picker.setSelect(9);
        assertEquals("11:00", picker.getSelectValue());

        AtomicInteger ends = new AtomicInteger();
        // The wheel inside the picker. Its scroll listener is called once per finished drag.
        View wheel = picker.findViewById(R.id.wheel_view_1);
        ((WheelView) wheel).setScrollListener(v -> ends.incrementAndGet());
        layout(wheel, 300, 500);
        // one item is a fifth of the height: dragging up a little more than one item moves down one
        drag(wheel, 150, 300, 150, 180);
        assertEquals("12:00", picker.getSelectValue());
        // past the end it stays on the last item
        drag(wheel, 150, 300, 150, 0);
        assertEquals(3, picker.getSelect());
        // Dragging down 300 px moves three items, from index 3 to 0.
        drag(wheel, 150, 100, 150, 400);
        assertEquals("09:00", picker.getSelectValue());
        // Three drags, three calls to the listener.
        assertEquals(3, ends.get());
    }

    @Test
    public void viewFlowSwitchesPagesAndTellsTheIndicator() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        ViewFlow flow = new ViewFlow(activity);
        CircleFlowIndicator indicator = new CircleFlowIndicator(activity, null);
        flow.setFlowIndicator(indicator);
        flow.setAdapter(new LegendAdapter(activity, new int[]{R.drawable.android_help_drive_step01,
                R.drawable.android_help_drive_step02, R.drawable.android_help_drive_step03}), 0);
        // The over handler counts the messages ViewFlow posts when a swipe goes past the last
        // page.
        AtomicInteger over = new AtomicInteger();
        flow.setOverHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(android.os.Message msg) {
                over.incrementAndGet();
            }
        });
        layout(flow, 480, 800);
        indicator.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.AT_MOST));
        // three dots of radius 10 with gaps of one radius
        assertEquals(3 * 20 + 2 * 10 + 1, indicator.getMeasuredWidth());

        // Hidden first, to show that a page switch makes the indicator visible again.
        indicator.setVisibility(View.GONE);
        drag(flow, 400, 400, 100, 400);
        assertEquals(1, flow.getSelectedItemPosition());
        // The scroll offset is the page position times the width: 1 × 480.
        assertEquals(480, flow.getScrollX());
        assertEquals(View.VISIBLE, indicator.getVisibility());
        // a short drag stays on the page
        drag(flow, 400, 400, 350, 400);
        assertEquals(1, flow.getSelectedItemPosition());
        // A long drag to the right goes back one page.
        drag(flow, 100, 400, 400, 400);
        assertEquals(0, flow.getSelectedItemPosition());
        drag(flow, 400, 400, 100, 400);
        drag(flow, 400, 400, 100, 400);
        assertEquals(2, flow.getSelectedItemPosition());
        assertEquals(0, over.get());
        // swiping on past the last page hands over
        drag(flow, 400, 400, 100, 400);
        // The over message is posted to the main looper, so it is run before counting.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, over.get());
        // The flow stays on the last page after handing over.
        assertEquals(2, flow.getSelectedItemPosition());
    }
}
