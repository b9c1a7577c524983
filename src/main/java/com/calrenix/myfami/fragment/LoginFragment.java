/*
 * A WebFragment that opens the configured login URL as app W0001. On close it either signals the
 * caller's Handler once, when a token is now stored, or navigates to a return fragment or back.
 * The back key prefers the return fragment, then going home.
 */
package com.calrenix.myfami.fragment;

import android.os.Handler;
import android.view.KeyEvent;

import com.calrenix.myfami.db.MyFamiDBHelper;
import com.calrenix.myfami.model.AppIniHelper;

public class LoginFragment extends WebFragment {

    private static String TYPE = "W";
    private static String APP_ID = "W0001";

    /**
     * Used only when no return fragment is set: the back key then goes home instead of being left
     * unhandled.
     */
    private boolean backToHome = false;

    /**
     * Fragment to show on close or back; it takes priority over backToHome and the plain back
     * navigation.
     */
    private BasicFragment backFragment;

    public LoginFragment() {
        super(AppIniHelper.getLoginUrl(), TYPE, APP_ID);
    }

    public LoginFragment(Handler callBack) {
        super(AppIniHelper.getLoginUrl(), TYPE, APP_ID);
        this.closeCallBack = callBack;
    }

    public LoginFragment(Handler callBack, BasicFragment backFragment,
                         boolean backToHome) {
        super(AppIniHelper.getLoginUrl(), TYPE, APP_ID);
        this.closeCallBack = callBack;
        this.backFragment = backFragment;
        this.backToHome = backToHome;
    }

    /**
     * Creates the return fragment from its class by reflection; if instantiation fails, the error
     * is ignored and backFragment stays null.
     */
    @SuppressWarnings("rawtypes")
    public LoginFragment(Handler callBack, Class backFragment,
                         boolean backToHome) {
        super(AppIniHelper.getLoginUrl(), TYPE, APP_ID);
        this.closeCallBack = callBack;
        if (backFragment != null) {
            try {
                this.backFragment = (BasicFragment) backFragment.newInstance();
            } catch (java.lang.InstantiationException e) {
            } catch (IllegalAccessException e) {
            }
        }
        this.backToHome = backToHome;
    }

    /**
     * The callback fires only when a token exists, meaning login succeeded, and it is cleared so
     * it fires at most once; otherwise the same navigation as the back key is used.
     */
    @Override
    public void close() {
        if (closeCallBack != null
                && !MyFamiDBHelper.getInstance().getToken().isEmpty()) {
            closeCallBack.sendMessage(closeCallBack.obtainMessage());
            closeCallBack = null;
        } else {
            if (backFragment != null) {
                myActivity.changeFragment(backFragment);
            } else {
                myActivity.backView();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Clearing the callback keeps a destroyed fragment from signalling the caller.
        closeCallBack = null;
        super.onDestroy();
    }

    /**
     * Returns true when it handled the key by changing fragment or going home, and clears the
     * callback so that leaving does not count as a login.
     */
    @Override
    public boolean onKey(int keyCode, KeyEvent event) {
        if (backFragment != null) {
            myActivity.changeFragment(backFragment);
            closeCallBack = null;
            return true;
        } else {
            if (backToHome) {
                myActivity.goToHome();
                closeCallBack = null;
                return true;
            }
            return false;
        }
    }
}
