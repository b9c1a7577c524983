/*
 * An edit text that keeps the caret at the end of its text and swallows the back key before the
 * input method can act on it.
 */
package com.calrenix.myfami.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

public class LastInputEditText extends AppCompatEditText {

    public LastInputEditText(Context context) {
        super(context);
    }

    public LastInputEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LastInputEditText(Context context, AttributeSet atts, int defStyle) {
        super(context, atts, defStyle);
    }

    @Override
    public void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        // Only a collapsed caret is moved; a range selection with different start and end is left
        // as it is.
        if (selStart == selEnd) {
            setSelection(getText().length());
        }
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Returning true marks the event as handled, so neither the keyboard nor the usual
            // back handling sees it.
            return true;
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
