/*
 * Scrolls a list of strings upward, one at a time, through a text view sized to a single line.
 * `setShowTexts` stores the list and starts a background thread. The thread first polls the UI
 * thread until the view has lines, then shows the first item pushed below the visible area. After
 * that it posts small upward scrolls; once scrollY reaches 0 it waits 2 seconds, moves the current
 * text to the end of the list, loads the next item and jumps back below. Stop, pause and press
 * state are volatile flags the thread polls, and the thread reads and changes the list only inside
 * runnables run on the UI thread.
 */
package com.calrenix.myfami.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.TimeUnit;

import tw.com.belnonex.InitApplication;
import tw.com.belnonex.util.Logger;

/**
 * 1.set text via {@link #setShowTexts(List)} method
 */
public class VerticalMarqueeTextView extends TextView {
    private static final String TAG = "VerticalMarqueeTextView";
    final float scale = InitApplication.getInstance().getResources().getDisplayMetrics().density;
    private List<String> showTexts;
    private final Activity activity;
    /**
     * Cleared once, on the UI thread, when the first item is shown.
     */
    private boolean isNotDrawn = true;
    /**
     * `isUserScrolling` is set while the view is pressed and halts scrolling until the press ends.
     */
    private volatile boolean wait, isPaused, isUserScrolling;
    private volatile boolean stop;
    private Thread scrollThread;
    /**
     * Pixels moved per 75 ms step, about 27 px per second.
     */
    private int pixelYOffSet = 2;


    public VerticalMarqueeTextView(Context context, AttributeSet attrs,
                                   int defStyle) {
        super(context, attrs, defStyle);
        // The context must be an Activity, since the cast throws otherwise.
        activity = (Activity) context;
        init();
    }

    public VerticalMarqueeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        activity = (Activity) context;
        init();
    }

    public VerticalMarqueeTextView(final Context context) {
        super(context);
        activity = (Activity) context;
        init();
    }

    private void init() {
        wait = false;
        stop = false;
        isPaused = false;
        isUserScrolling = false;

        final Paint tp = new Paint();
        tp.setTextSize(getTextSize());
        tp.setAntiAlias(true);

        Paint.FontMetrics fm = tp.getFontMetrics();
        // Height is the ceiling of the font's ascent-to-descent span plus 2 px, at the text size
        // current at construction, so only one line is visible.
        int height = (int) (Math.ceil(fm.descent - fm.ascent) + 2);

        this.setHeight(height);
    }

    public void stopMarquee() {
        stop = true;
    }

    public void pauseMarquee() {
        isPaused = true;
    }

    public void resumeMarquee() {
        isPaused = false;
    }

    public boolean isPaused() {
        return isPaused || isUserScrolling;
    }

    /**
     * Null or empty lists are ignored. The list is kept and modified by add and remove, so it must
     * be mutable; the scrolling thread is started once and later calls only replace the list.
     */
    public void setShowTexts(List showTexts) {
        if (showTexts != null && showTexts.size() > 0) {
            Logger.log(Log.VERBOSE, TAG, "startstart marquee");
            this.showTexts = showTexts;
            // A new thread is created only when none exists or the previous one has ended.
            if (scrollThread == null || !scrollThread.isAlive()) {
                scrollThread = new Thread(new AutoScrollTextView());
                scrollThread.start();
            }
        }
    }

    private class AutoScrollTextView implements Runnable {
        private int pixelCount;

        @Override
        public void run() {
            // wait for the text view to be drawn for the first time
            while (textViewNotDrawn() && !stop) {
                try {
                    Thread.sleep(1000); //以毫秒为单位
                } catch (InterruptedException e) {
                }
            }

            // scroll our text view
            while (!stop) {
                try {
                    Thread.sleep(50); //以毫秒为单位
                } catch (InterruptedException e) {
                }
                // After the press ends, and unless paused, scrolling resumes.
                if (isPressed() == false && isUserScrolling && !isPaused) {
                    isUserScrolling = false;
                }

                while(isUserScrolling == false && !stop && !isPaused) {
                    try
                    {
                        Thread.sleep(75);
                    }
                    catch (InterruptedException e)
                    {

                    }

                    // A press sets the user flag and drops back to the outer loop, which then only
                    // sleeps until the press ends.
                    if (isPressed() == true)  {
                        isUserScrolling = true;
                        continue;
                    }

                    // scrollY starts at -pixelCount and rises by 2 per step; at 0 the text sits in
                    // place. For example, a 40 px line gives pixelCount 50, so 25 steps of 75 ms,
                    // about 1.9 s.
                    if (getScrollY() >= 0) {
                        try
                        {
                            TimeUnit.SECONDS.sleep(2); //以SECONDS为单位
                        }
                        catch (InterruptedException e)
                        {
                        }

                        post(new Thread() {
                            @Override
                            public void run() {
                                // The shown text, minus its line breaks, goes to the end of the
                                // list, so the list cycles forever and must accept add and remove.
                                showTexts.add(getText().toString().replaceAll("\r\n", ""));
                                String showText = showTexts.remove(0);
                                setText("\r\n" + showText);// refresh
                                // Jumping back to -pixelCount restarts the scroll-in for the new
                                // text.
                                scrollTo(0, pixelCount * -1);
                            }
                        });
                    } else {
                        post(new Thread() {
                            @Override
                            public void run() {
                                scrollBy(0, pixelYOffSet);
                            }
                        });
                    }

                    post(new Thread() {
                        @Override
                        public void run() {
                            invalidate();
                        }
                    });
                }
            }
        }

        private boolean textViewNotDrawn() {
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (isNotDrawn && getLineCount() > 0 && showTexts != null) {
                        // Line height times line count plus 10 px, computed once and used as the
                        // start offset for every item.
                        pixelCount = getLineHeight() * getLineCount() + 10;
                        if (showTexts.size() > 0) {
                            isNotDrawn = false;
                            String showText = showTexts.remove(0);
                            setText("\r\n" + showText);// refresh
                            scrollTo(0, pixelCount * -1);
                        } else {
                            // An empty list at first draw ends the thread.
                            stop = true;
                        }
                    }
                }
            });
            return isNotDrawn;
        }
    }
}
