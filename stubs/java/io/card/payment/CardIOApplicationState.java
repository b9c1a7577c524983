package io.card.payment;

import android.graphics.drawable.StateListDrawable;

/**
 * Stand-in for the wallet vendor's fork of card.io (the served card.io lacks this class): holds the
 * back button art that the scan screen shows.
 */
public class CardIOApplicationState {

    private static CardIOApplicationState instance;
    private StateListDrawable btnBackStateListDrawable;

    public static synchronized CardIOApplicationState getInstance() {
        if (instance == null) {
            instance = new CardIOApplicationState();
        }
        return instance;
    }

    public void setBtnBackStateListDrawable(StateListDrawable drawable) {
        btnBackStateListDrawable = drawable;
    }

    public StateListDrawable getBtnBackStateListDrawable() {
        return btnBackStateListDrawable;
    }
}
