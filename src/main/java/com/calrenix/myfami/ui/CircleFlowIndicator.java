/*
 * Draws a row of circles, one per view in the attached ViewFlow or three when none is attached,
 * with a filled active circle that slides across as the flow scrolls. Circle styles, colors,
 * radius and fade-out delay come from XML attributes. Each scroll makes the view visible, records
 * the scroll offset and flow width, and restarts the fade timer. When the timer reaches
 * fadeOutTime, a fade-out animation runs and onAnimationEnd hides the view. setViewFlow must come
 * before onScrolled, because onScrolled reads the flow's width.
 */
package com.calrenix.myfami.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.calrenix.myfami.R;

/**
 * Custom Indicator for {@link ViewFlow} with rounded shape and
 * fade-out animation
 * 
 */
public class CircleFlowIndicator extends View implements FlowIndicator,
    Animation.AnimationListener {

  private static final int STYLE_STROKE = 0;
  private static final int STYLE_FILL = 1;

  /**
   * 4 is the default for the code-only constructor; the XML constructor replaces it with the
   * radius attribute, or 10 when that attribute is absent.
   */
  private float radius = 4.0f;

  private final Paint mPaintInactive;
  private final Paint mPaintActive;
  private ViewFlow viewFlow;

  private int currentScroll = 0;
  /**
   * Number of timer ticks after the last scroll before fading; 0 turns fading off, because
   * resetTimer then does nothing.
   */
  private int fadeOutTime = 0;
  /**
   * Width of the flow in pixels, used to turn scroll pixels into indicator offset; 0 pins the
   * active circle at the first position.
   */
  private int flowWidth = 0;

  public CircleFlowIndicator(Context context, AttributeSet attrs) {
    super(context, attrs);
    mPaintInactive = new Paint(Paint.ANTI_ALIAS_FLAG);
    mPaintActive = new Paint(Paint.ANTI_ALIAS_FLAG);

    final TypedArray typedArray = context.obtainStyledAttributes(attrs,
        R.styleable.CircleFlowIndicator);
    final int activeType = typedArray.getInt(R.styleable.CircleFlowIndicator_activeType, STYLE_FILL);
    final int activeColor = typedArray.getColor(R.styleable.CircleFlowIndicator_activeColor,
        0xFF000000);
    final int inactiveType = typedArray.getInt(R.styleable.CircleFlowIndicator_inactiveType,
        STYLE_STROKE);
    final int inactiveColor = typedArray.getColor(R.styleable.CircleFlowIndicator_inactiveColor,
        0x44000000);
    // getDimension returns the radius already converted to pixels.
    this.radius = typedArray.getDimension(R.styleable.CircleFlowIndicator_radius, 10.0f);
    this.fadeOutTime = typedArray.getInt(R.styleable.CircleFlowIndicator_fadeOut, 0);
    typedArray.recycle();

    initColors(activeColor, inactiveColor, activeType, inactiveType);
  }

  public CircleFlowIndicator(Context context) {
    super(context);
    mPaintInactive = new Paint(Paint.ANTI_ALIAS_FLAG);
    mPaintActive = new Paint(Paint.ANTI_ALIAS_FLAG);
    // In a code-built indicator both colors have alpha 0, so nothing is visible until setFillColor
    // or setStrokeColor is called.
    initColors(0x000000, 0x00000000, STYLE_FILL, STYLE_STROKE);
  }

  private void initColors(int colorActive, int colorInactive, int typeActive, int typeInactive) {
    // Any inactive type other than FILL draws a stroke; an unknown active type falls back to FILL.
    if (typeInactive != STYLE_FILL) {
      mPaintInactive.setStyle(Paint.Style.STROKE);
    } else {
      mPaintInactive.setStyle(Paint.Style.FILL);
    }
    mPaintInactive.setColor(colorInactive);

    switch (typeActive) {
      case STYLE_FILL:
        mPaintActive.setStyle(Paint.Style.FILL);
        break;
      case STYLE_STROKE:
        mPaintActive.setStyle(Paint.Style.STROKE);
        break;
      default:
        mPaintActive.setStyle(Paint.Style.FILL);
    }
    mPaintActive.setColor(colorActive);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    // Three placeholder circles are drawn until a ViewFlow is attached.
    int count = 3;
    if (viewFlow != null) {
      count = viewFlow.getViewsCount();
    }

    float circleDrawOffset = radius;
    // Centers are spaced three radii apart, one diameter plus a one-radius gap; with radius 10,
    // centers sit at 10, 40 and 70 past the left padding.
    final float circleOffset = 2 * radius + radius;
    float extraOffset = 0.f;
    final float shiftWidth = 0.f;
    final float shiftHeigth = 0.f;

    int paddingLeft = getPaddingLeft();

    for (int iLoop = 0; iLoop < count; iLoop++) {
      canvas.drawCircle(paddingLeft + circleDrawOffset + iLoop * circleOffset
          + extraOffset + shiftWidth, getPaddingTop() + radius + shiftHeigth, radius,
          mPaintInactive);
    }

    float cx = 0;
    if (flowWidth != 0) {
      // One full flow width of scrolling moves the active circle one spacing; with width 720,
      // scroll 1080 and radius 10, cx = 1080 * 30 / 720 = 45, halfway between the second and third
      // circles.
      cx = (currentScroll * circleOffset) / flowWidth;
    }

    canvas.drawCircle(paddingLeft + circleDrawOffset + cx + shiftWidth, getPaddingTop() + radius
        + shiftHeigth, radius, mPaintActive);
  }

  @Override
  public void setViewFlow(ViewFlow view) {
    this.resetTimer();
    viewFlow = view;
    // The width is read again in onScrolled, so a width of 0 taken before layout is replaced once
    // scrolling starts.
    flowWidth = viewFlow.getWidth();
    invalidate();
  }

  @Override
  public void onScrolled(int h, int v, int oldh, int oldv) {
    // Scrolling brings back an indicator that an earlier fade set to GONE.
    setVisibility(VISIBLE);

    this.resetTimer();
    currentScroll = h;
    flowWidth = viewFlow.getWidth();
    invalidate();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    final int measuredWidth = measureWidth(widthMeasureSpec);
    final int measuredHeight = measureHeight(heightMeasureSpec);
    setMeasuredDimension(measuredWidth, measuredHeight);
  }

  private int measureWidth(int measureSpec) {
    int result = 0;
    int specMode = MeasureSpec.getMode(measureSpec);
    int specSize = MeasureSpec.getSize(measureSpec);

    if (specMode == MeasureSpec.EXACTLY) {
      result = specSize;
    } else {
      int count = 3;
      if (viewFlow != null) {
        count = viewFlow.getViewsCount();
      }

      // The natural width is count diameters plus (count - 1) one-radius gaps, plus padding and 1;
      // with 5 views, radius 10 and no padding, that is 100 + 40 + 1 = 141, capped by specSize
      // under AT_MOST.
      result = (int) (getPaddingLeft() + getPaddingRight() + (count * 2 * radius) + (count - 1)
          * radius + 1);

      if (specMode == MeasureSpec.AT_MOST) {
        result = Math.min(result, specSize);
      }
    }

    return result;
  }

  private int measureHeight(int measureSpec) {
    int result = 0;
    int specMode = MeasureSpec.getMode(measureSpec);
    int specSize = MeasureSpec.getSize(measureSpec);

    if (specMode == MeasureSpec.EXACTLY) {
      result = specSize;
    } else {
      // The natural height is one diameter plus vertical padding plus 1.
      result = (int) (2 * radius + getPaddingTop() + getPaddingBottom() + 1);

      if (specMode == MeasureSpec.AT_MOST) {
        result = Math.min(result, specSize);
      }
    }

    return result;
  }

  /**
   * Set the color for active page
   * 
   * @param color
   */
  public void setFillColor(int color) {
    mPaintActive.setColor(color);
    invalidate();
  }

  /**
   * Set the color for the non-active page
   * 
   * @param color
   */
  public void setStrokeColor(int color) {
    mPaintInactive.setColor(color);
    invalidate();
  }

  /**
   * Timer counting down to indicator fadeout
   */
  private class FadeTimer extends AsyncTask<Void, Void, Void> {

    /**
     * timer counts ticks since the last reset; setting _run to false ends the background loop.
     */
    private int timer = 0;
    private boolean _run = true;

    public void resetTimer() {
      timer = 0;
    }

    @Override
    protected Void doInBackground(Void... params) {
      while (_run) {
        try {
          // Each tick sleeps for about one millisecond, so fadeOutTime works as a rough delay in
          // milliseconds.
          Thread.sleep(1);
          synchronized (CircleFlowIndicator.this) {
            // The increment holds the indicator's lock, the same lock the outer resetTimer holds,
            // so a reset cannot interleave with it; the loop ends only when timer equals
            // fadeOutTime exactly.
            timer += 1;
            // fadeout indicator
            if (timer == fadeOutTime) {
              _run = false;
            }
          }
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }
      return null;
    }

    @Override
    protected void onPostExecute(Void result) {
      // Runs on the UI thread once counting ends; the fade_out animation starts on this view, and
      // its listener hides the view when it finishes.
      animation = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
      animation.setAnimationListener(animationListener);
      startAnimation(animation);
    }
  }

  /**
   * Reset timer, if animation processing
   * Start timer, if fade out animation set
   */
  private synchronized void resetTimer() {
    // A new task starts when none exists or the last one has finished counting; otherwise the
    // running one is set back to zero, so the fade comes fadeOutTime ticks after the latest
    // scroll.
    if (fadeOutTime > 0) {
      if (timer == null || !timer._run) {
        timer = new FadeTimer();
        timer.execute();
      } else {
        timer.resetTimer();
      }
    }
  }

  /** FadeOut animation */
  private Animation animation;

  /**
   * The current fade task, replaced only when it is absent or has stopped.
   */
  private FadeTimer timer;

  /** Animation listener for indicator fadeout */
  public Animation.AnimationListener animationListener = this;

  @Override
  public void onAnimationEnd(Animation animation) {
    // GONE removes the indicator from layout until the next onScrolled makes it visible again.
    setVisibility(GONE);
  }

  @Override
  public void onAnimationRepeat(Animation animation) {

  }

  @Override
  public void onAnimationStart(Animation animation) {

  }

  /**
   * Page switches need no handling here, because position comes from scroll offsets.
   */
  @Override
  public void onSwitched(View view, int position) {
  }

}
