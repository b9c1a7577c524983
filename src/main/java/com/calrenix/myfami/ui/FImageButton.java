/*
 * Image button that darkens its picture while pressed: one shared touch listener multiplies the
 * drawable by a grey tint on press and clears it on release or cancel. The XML-inflation
 * constructor installs that listener and a transparent background, and the static helper lets
 * other views use the same listener.
 */
package com.calrenix.myfami.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import com.calrenix.myfami.R;

/**
 * DESC：此Button圖示(背景色)變色
 */
public class FImageButton extends ImageButton {

    /**
     * The listener keeps no state of its own, so this single instance can serve every view it is
     * attached to.
     */
    public static final OnTouchListener buttonOnTouchListener = new OnTouchListener() {
        public boolean onTouch(View button, MotionEvent ev) {
            ImageButton imageButton = (ImageButton) button;
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (imageButton != null) {
                        imageButton.setColorFilter(Color.parseColor("#B7B2B0"), PorterDuff.Mode.MULTIPLY);
                        imageButton.invalidate();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (imageButton != null) {
                        imageButton.clearColorFilter();
                        imageButton.invalidate();
                    }
                    break;
            }
            // Returning false leaves the event unconsumed, so the view's own touch handling,
            // including its click listener, still runs.
            return false;
        }
    };

    public FImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setButtonFocusChanged(this);
        setBackgroundResource(R.color.color_transparent);
    }

    /**
     * Unlike the AttributeSet constructor, this one sets neither the press tint listener nor the
     * transparent background.
     */
    public FImageButton(Context context) {
        super(context);
    }

    public static final void setButtonFocusChanged(View view) {
        // The listener casts the touched view to ImageButton, so a view that is not an ImageButton
        // would throw ClassCastException on its first touch.
        view.setOnTouchListener(buttonOnTouchListener);
    }
}
