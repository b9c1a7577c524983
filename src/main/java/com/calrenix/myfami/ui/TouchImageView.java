/*
 * Shows a drawable through an image matrix that the user can drag with one finger and scale and
 * rotate with two. After the first layout it reads the view size, fits the drawable with one
 * uniform scale, centers it and creates the shared `matrix`. `onTouch` then arms drag, scale or
 * rotate flags on finger-down events, applies the armed steps to that same matrix on each move,
 * and pushes the result to the view. Every event is also passed to a `ScaleGestureDetector`, whose
 * `onScale` scales and re-clamps the image only while the two-finger scale flag is off. Because
 * `matrix` is created in `moveToCenter`, `initSetting` must have run with a drawable before any
 * transform is applied.
 */
package com.calrenix.myfami.ui;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * TouchImageView.java
 * 可以縮放和旋轉和移動
 */
public class TouchImageView extends AppCompatImageView implements ScaleGestureDetector.OnScaleGestureListener, View.OnTouchListener {
    private float oldRotation = (float) 0;
    private boolean isFirstMoved = false;
    private ScaleGestureDetector scaleGestureDetector;
    private Matrix matrix;//操作座標的矩陣
    private Drawable mDrawable; //圖片
    private int mWidth,//TouchView的寬度
            mHeight,//TouchView的高度
            mDrawableWidth,//原圖寬度
            mDrawableHeight;//原圖高度
    private float mScale,  //縮放係數
            mMaxScale, //最大縮放係數
            mMinScale; //最小縮放係數
    /**
     * The fitted scale from `initImageViewSize`; the max and min scales are derived from it as 8x
     * and 0.2x.
     */
    public float mSrcScale; //原縮放係數

    private boolean mCanScale, mCanDrag, mCanRotate; //可以縮放、移動、旋轉
    /**
     * The last-* points and vectors are baselines: each move computes its change against them and
     * then overwrites them, so each step applies only the delta since the previous event.
     */
    private PointF mLastMidPoint = new PointF(); //上次的中心點
    private PointF mLastPoint1 = new PointF(), mLastPoint2 = new PointF(); //上次的第一、二隻手指指的點
    private PointF mLastVector = new PointF(), mCurrentVector = new PointF(); //上次向量和這次兩根手指組成的向量
    private PointF midPoint = new PointF();//兩手指的中心點
    private PointF mCurrentMidPoint = new PointF(); //目前多指觸控中心點
    /**
     * Running product of every pinch ratio applied in `scale`, starting at 1; down events do not
     * reset it.
     */
    public float mScaleFactor = 1f;
    /**
     * Drawable bounds mapped through `matrix`, refreshed in `applyMatrix`; its center is the pivot
     * for scale and rotate, so the pivot reflects the matrix as of the last apply.
     */
    private RectF mImageRect = new RectF(); //圖片的bounds
    private boolean isTransforming;
    private float downX, downY, nowMovingX, nowMovingY, lastMovedX, lastMovedY;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TouchImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The view is its own touch listener, so `onTouch` sees each event before `onTouchEvent`
        // does.
        setOnTouchListener(this);
        scaleGestureDetector = new ScaleGestureDetector(context, this);
        initListener();
    }

    /**
     * 設置觸摸和觀察者
     */
    private void initListener() {
        // MATRIX scale type is needed for `setImageMatrix` to control drawing.
        setScaleType(ImageView.ScaleType.MATRIX);
        ViewTreeObserver observer = getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removing the listener limits sizing and centering to the first layout; otherwise
                // every later layout pass would rebuild the matrix and discard the user's
                // transform.
                getViewTreeObserver().removeGlobalOnLayoutListener(this);
                mWidth = getWidth();
                mHeight = getHeight();

                TouchImageView.this.initSetting();
            }
        });
    }

    /**
     * 初始化設置
     * 1.圖片長寬
     * 2.計算縮放係數
     * 3.圖片移動到中心
     */
    public void initSetting() {
        mDrawable = getDrawable();
        // Without a drawable nothing is measured and `matrix` stays unset.
        if (mDrawable == null)
            return;
        mDrawableWidth = mDrawable.getIntrinsicWidth();
        mDrawableHeight = mDrawable.getIntrinsicHeight();

        initImageViewSize();
        moveToCenter();
    }

    /**
     * 將這張圖片沒壓縮到小於View的大小,等比例縮放的比例
     */
    private void initImageViewSize() {
        if (mDrawable == null)
            return;
        // Kept when no branch matches.
        float scale = 0.5f;
        // Each branch fits the drawable inside the view. For example, a 1000x800 view with a
        // 2000x400 drawable takes the first branch: 1000/2000 = 0.5. A 500x400 drawable takes the
        // last branch: min(800/400, 1000/500) = 2, so small images are enlarged to fit.
        if (mDrawableWidth > mWidth && mDrawableHeight < mHeight) {
            scale = 1.0f * mWidth / mDrawableWidth;
        } else if (mDrawableHeight > mHeight && mDrawableWidth < mWidth) {
            scale = 1.0f * mHeight / mDrawableHeight;
        } else if (mDrawableHeight >= mHeight && mDrawableWidth >= mWidth) {
            scale = Math.min(1.0f * mHeight / mDrawableHeight, 1.0f * mWidth / mDrawableWidth);
        } else if (mDrawableHeight <= mHeight && mDrawableWidth <= mWidth) {
            scale = Math.min(1.0f * mHeight / mDrawableHeight, 1.0f * mWidth / mDrawableWidth);
        }

        //初始化縮放係數
        mScale = scale;
        mSrcScale = scale;
        //最大為原縮放係數的八倍
        mMaxScale = mSrcScale * 8;
        //最小為原縮放係數的0.2倍
        mMinScale = mSrcScale * .2f;
    }

    /**
     * 讓圖片移到View的中心
     */
    private void moveToCenter() {
        // 將圖片移到中心
        float dx = mWidth / 2 - mDrawableWidth / 2;
        // Halves use integer division. For example, a 1000x800 view and a 2000x400 drawable give
        // dx = 500-1000 = -500 and dy = 400-200 = 200.
        float dy = mHeight / 2 - mDrawableHeight / 2;

        // A fresh matrix replaces any earlier transform. It translates first and then scales about
        // the view center, so the centered image grows or shrinks in place. Continuing the
        // example, scaling by 0.5 about (500,400) moves x -500..1500 to 0..1000 and y 200..600 to
        // 300..500.
        matrix = new Matrix();
        matrix.postTranslate(dx, dy);
        matrix.postScale(mScale, mScale, mWidth / 2, mHeight / 2);
        setImageMatrix(matrix);
    }

    /**
     * 獲取圖片當前的縮放係數
     */
    public float getmScale() {
        // MSCALE_X equals the scale only while there is no rotation; after rotating by θ it holds
        // scale·cos θ.
        float[] values = new float[9];
        matrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    /**
     * 取得原圖當前的matrix對應到ImageView上的rect大小
     */
    private RectF getRectf(Matrix matrix) {
        RectF rect = new RectF();
        if (mDrawable == null)
            return null;
        rect.set(0, 0, mDrawableWidth, mDrawableHeight);
        matrix.mapRect(rect);
        return rect;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // While `onTouch` has armed two-finger scaling this callback does nothing. Returning true
        // tells the detector the step was consumed, so its next factor is measured from this span.
        if (mDrawable == null || mCanScale)
            return true;
        float scale = detector.getScaleFactor();
        getmScale();
        matrix.postScale(scale, scale, detector.getFocusX(), detector.getFocusY());
        //根據之前算出的matrix得到當前的View的rect
        RectF rect = getRectf(matrix);
        float translateX = 0f, translateY = 0f;

        //修正移動距離，當原圖的邊超出時，需要限制
        //在Y方向上
        if (rect.height() >= mHeight) {
            if (rect.top > 0) {
                translateY = -rect.top;
            }
            if (rect.bottom < mHeight) {
                translateY = mHeight - rect.bottom;
            }
        }
        //在X方向上
        if (rect.width() >= mWidth) {
            if (rect.left > 0) {
                translateX = -rect.left;
            }
            if (rect.right < mWidth) {
                translateX = mWidth - rect.right;
            }
        }

        //讓物件維持顯示在中心位置
        if (rect.width() < mWidth) {
            translateX = mWidth / 2 - rect.right + rect.width() / 2;
        }
        if (rect.height() < mHeight) {
            translateY = mHeight / 2 - rect.bottom + rect.height() / 2;
        }

        matrix.postTranslate(translateX, translateY);
        setImageMatrix(matrix);
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {

        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Without a drawable the event is consumed and the detector never sees it.
        if (getDrawable() == null) //判斷有沒有圖片
            return true;
        //總共有兩隻手指要判斷，第一隻、第一隻+第二隻...二指之後就不判斷
        //獲取中心點
        PointF midPoint = getMidPointOfFinger(event);
        //進行移動
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            //第一隻按下屏幕
            case MotionEvent.ACTION_DOWN:
            // Both the first and any added finger re-arm the gesture from the current pointer
            // count, which already includes the new finger. With three or more fingers no flag is
            // set, so moves do nothing.
            case MotionEvent.ACTION_POINTER_DOWN:
                mLastMidPoint.set(midPoint);
                isTransforming = false;
                //是否可以旋轉
                mCanRotate = false;
                mCanScale = false;
                mCanDrag = false;
                //二指的情況
                if (event.getPointerCount() == 2) {
                    mCanScale = true;
                    mLastPoint1.set(event.getX(0), event.getY(0));
                    mLastPoint2.set(event.getX(1), event.getY(1));
                    mCanRotate = true;
                    // Vector from pointer 0 to pointer 1, the baseline angle for `rotate`.
                    mLastVector.set(event.getX(1) - event.getX(0), event.getY(1) - event.getY(0));
                } else if (event.getPointerCount() == 1) {
                    mCanDrag = true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mCanDrag) {
                    translate(midPoint);
                }
                if (mCanScale) {
                    scale(event);
                }
                if (mCanRotate) {
                    rotate(event);
                }
                if (!getImageMatrix().equals(matrix)) {
                    isTransforming = true;
                }

                if (mCanDrag || mCanScale || mCanRotate) {
                    applyMatrix();
                }
                break;
            // Lifting any one finger disarms everything, so the remaining finger does not drag
            // until a new down event.
            case MotionEvent.ACTION_POINTER_UP:
                mCanScale =  false;
                mCanDrag = false;
                mCanRotate = false;
                break;
        }

        // The detector's result becomes the listener's result for every event that has a drawable.
        return scaleGestureDetector.onTouchEvent(event);
    }

    /**
     * 當圖片大於View的大小時
     * 修正圖片滑動到邊界時,圖片與邊界沒接觸到的問題
     *
     * @param dx x方向上的位移
     * @param dy y方向上的位移
     */
    private void remedyXAndY(float dx, float dy) {

        // An axis whose check fails has its shift undone, which leaves the image where it was on
        // that axis.
        if (!canSmoothX()) {
            matrix.postTranslate(-dx, 0);
        }

        if (!canSmoothY()) {
            matrix.postTranslate(0, -dy);
        }

        setImageMatrix(matrix);
    }

    private void midPoint(PointF point, MotionEvent event) {
        try {
            float x = event.getX(0) + event.getX(1);
            float y = event.getY(0) + event.getY(1);
            point.set(x / 2, y / 2);
        } catch (Exception e) {
        }
    }

    private float rotation(MotionEvent event) {
        try {
            // Angle in degrees of the vector from pointer 1 to pointer 0; if reading the pointers
            // throws, 0 is returned.
            double delta_x = (event.getX(0) - event.getX(1));
            double delta_y = (event.getY(0) - event.getY(1));
            double radians = Math.atan2(delta_y, delta_x);
            return (float) Math.toDegrees(radians);
        } catch (Exception e) {
        }
        return (float) 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // An IllegalArgumentException from the superclass is printed, and the event is then
        // reported as not handled.
        try {
            return super.onTouchEvent(event);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * One-finger drag moves the image by the centroid's change since the last event, then stores
     * the new centroid so deltas do not add up twice.
     */
    private void translate(PointF midPoint) {
        float translateX = midPoint.x - mLastMidPoint.x;
        float translateY = midPoint.y - mLastMidPoint.y;

        matrix.postTranslate(translateX, translateY);
        mLastMidPoint.set(midPoint);
    }

    /**
     * 獲取所有手指觸控點的中心點座標
     *
     * @param event
     * @return x, y為手指的中心點座標
     */
    private PointF getMidPointOfFinger(MotionEvent event) {
        mCurrentMidPoint.set(0, 0);
        int pointerCount = event.getPointerCount();
        for (int i = 0; i < pointerCount; i++) {
            mCurrentMidPoint.x += event.getX(i);
            mCurrentMidPoint.y += event.getY(i);
        }
        // A MotionEvent always carries at least one pointer, so this division never divides by
        // zero.
        mCurrentMidPoint.x /= pointerCount;
        mCurrentMidPoint.y /= pointerCount;
        return mCurrentMidPoint;
    }

    /**
     * 將matrix設給View進行顯示
     */
    protected void applyMatrix() {
        // The rect is refreshed first so the next scale or rotate pivots on the image's current
        // center.
        refreshImageRect();
        setImageMatrix(matrix);

    }

    private void refreshImageRect() {
        if (getDrawable() != null) {
            mImageRect.set(getDrawable().getBounds());
            matrix.mapRect(mImageRect, mImageRect);
        }
    }

    /**
     * 獲取縮放中心點
     */
    private PointF getScaleCenter() {
        PointF scaleCenter = new PointF();
        scaleCenter.set(mLastMidPoint.x, mLastMidPoint.y);
        return scaleCenter;
    }

    /**
     * 縮放圖片
     *
     * @param event
     */
    private void scale(MotionEvent event) {
        getScaleCenter();
        PointF currentPoint1 = new PointF();
        PointF currentPoint2 = new PointF();
        currentPoint1.set(event.getX(0), event.getY(0));
        currentPoint2.set(event.getX(1), event.getY(1));
        float distance_1 = distance(mLastPoint1, mLastPoint2);
        float distance_2 = distance(currentPoint1, currentPoint2);
        // Ratio of the current finger distance to the previous one; for example, going from 200 px
        // to 220 px gives 1.1, a 10% enlargement about the image center rather than the fingers.
        float s = distance_2 / distance_1;
        mScaleFactor *= s;
        matrix.postScale(s, s, mImageRect.centerX(), mImageRect.centerY());

        mLastPoint1.set(currentPoint1);
        mLastPoint2.set(currentPoint2);
    }

    public float getScaleFactor() {
        return mScaleFactor;
    }

    private float distance(PointF p1, PointF p2) {
        float dx = p2.x - p1.x;
        float dy = p2.y - p1.y;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    private void rotate(MotionEvent event) {
        mCurrentVector.set(event.getX(1) - event.getX(0), event.getY(1) - event.getY(0));
        // For example, a last vector (100,0) at 0° and a current (0,100) at 90° rotate by 90°,
        // clockwise on screen since y points down. Going from 170° to -170° yields -340°, which is
        // the same turn as +20°.
        float degree = getRotateDegree(mLastVector, mCurrentVector);
        matrix.postRotate(degree, mImageRect.centerX(), mImageRect.centerY());

        mLastVector.set(mCurrentVector);
    }

    /**
     * 獲取向量mLastVector 轉換到 向量currentVector 的角度
     *
     * @param mLastVector2   旧向量
     * @param currentVector2 新向量
     */
    private float getRotateDegree(PointF mLastVector2, PointF currentVector2) {
        double angle1 = Math.atan2(mLastVector2.y, mLastVector2.x);
        double angle2 = Math.atan2(currentVector2.y, currentVector2.x);
        double angle = angle2 - angle1;
        return (float) Math.toDegrees(angle);
    }

    /**
     * 是否可以移動到X方向的邊界
     */
    private boolean canSmoothX() {
        return true;
    }

    /**
     * 是否可以移動到Y方向的邊界
     */
    private boolean canSmoothY() {
        return true;
    }
}
