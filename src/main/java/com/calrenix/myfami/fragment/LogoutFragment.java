/*
 * Shows the logout web page, whose address is read from the app settings. Closing it notifies an
 * optional handler, then either opens a preset fragment or steps back in the activity.
 */
package com.calrenix.myfami.fragment;

import android.os.Handler;
import android.view.KeyEvent;

import com.calrenix.myfami.model.AppIniHelper;

/**
 * 登出WebFragment
 *
 */
public class LogoutFragment extends WebFragment {

    /**
     * A static initializer, so the setting is read once, when the class loads, and every instance
     * shares that value.
     */
    private static String URL = AppIniHelper.getLogoutUrl();
    private static String TYPE = "W";
    private static String APP_ID = "W0003";

    private boolean backToHome = false;
    private BasicFragment backFragment;

    public LogoutFragment(Handler closeCallBack) {
        super(URL, TYPE, APP_ID);
        this.closeCallBack = closeCallBack;
    }

    public LogoutFragment(Handler closeCallBack, Class backClass) {
        super(URL, TYPE, APP_ID);
        this.closeCallBack = closeCallBack;
        try {
            // newInstance needs an accessible no-argument constructor. If creation fails, the
            // exception is dropped, backFragment stays null, and close() falls back to backView().
            backFragment = (BasicFragment) backClass.newInstance();
        } catch (java.lang.InstantiationException | IllegalAccessException e) {}
    }

    @Override
    public void close() {
        if (closeCallBack != null) closeCallBack.sendMessage(closeCallBack.obtainMessage());
        if (backFragment != null) {
            myActivity.changeFragment(backFragment);
        } else {
            myActivity.backView();
        }
    }

    @Override
    public boolean onKey(int keyCode, KeyEvent event) {
        if (backToHome) {
            myActivity.goToHome();
            return true;
        } else {
            return false;
        }
    }

}
