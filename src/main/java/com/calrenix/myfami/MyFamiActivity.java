/*
 * Hosts the app's single main screen: a bottom tab bar plus one container whose page is swapped by
 * changeFragment, with pageList kept by hand as a back stack whose last entry is the page on show.
 * At creation it parses the menu config on the main thread, loads the other stored config files
 * into static helpers on background threads, and routes any launch, deep-link or share intent to a
 * page through intentProcess, opening the home tab when nothing matched. Tab taps, back presses,
 * permission results and new intents all end in changeFragment, backView or goToHome. Once the
 * activity has been stopped, a resume past the reload deadline relaunches the app and ends the
 * process.
 */
package com.calrenix.myfami;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.cysario.familyCamSDK.FamilyCamWebFragment;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.calrenix.myfami.db.MyFamiDBHelper;
import com.calrenix.myfami.fragment.BasicFragment;
import com.calrenix.myfami.fragment.CloudPrintFragment;
import com.calrenix.myfami.fragment.ECActivityFragment;
import com.calrenix.myfami.fragment.ETagFragment;
import com.calrenix.myfami.fragment.EasyBillFragment;
import com.calrenix.myfami.fragment.FMBookFragment;
import com.calrenix.myfami.fragment.FamiPayFragment;
import com.calrenix.myfami.fragment.FindCommodityFragment;
import com.calrenix.myfami.fragment.FindShopFragment;
import com.calrenix.myfami.fragment.FunctionsFragment;
import com.calrenix.myfami.fragment.HappyGoFragment;
import com.calrenix.myfami.fragment.HomeFragment;
import com.calrenix.myfami.fragment.LaundryFragment;
import com.calrenix.myfami.fragment.LoginFragment;
import com.calrenix.myfami.fragment.MenuFragment;
import com.calrenix.myfami.fragment.MenuOnClickListener;
import com.calrenix.myfami.fragment.NewsFragment;
import com.calrenix.myfami.fragment.P0088Fragment;
import com.calrenix.myfami.fragment.PincodeFragment;
import com.calrenix.myfami.fragment.PrintCardFragment;
import com.calrenix.myfami.fragment.S2SFragment;
import com.calrenix.myfami.fragment.S2SGFFragment;
import com.calrenix.myfami.fragment.SetupFragment;
import com.calrenix.myfami.fragment.WebFragment;
import com.calrenix.myfami.gcm.GCMHelper;
import com.calrenix.myfami.model.AppIniHelper;
import com.calrenix.myfami.model.MenuBean;
import com.calrenix.myfami.model.PushInfoBean;
import com.calrenix.myfami.model.ShopInfoBean;
import com.calrenix.myfami.model.ShopServiceBean;
import com.calrenix.myfami.util.Const;
import com.calrenix.myfami.util.EasygoHelper;
import com.calrenix.myfami.util.ForeignCouponHelper;
import com.calrenix.myfami.util.ImageFactory;
import com.calrenix.myfami.util.MenuHelper;
import com.calrenix.myfami.util.PrepaidsHelper;
import com.calrenix.myfami.util.ShopHelper;
import com.calrenix.myfami.util.ShopServiceHelper;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.belnonex.InitApplication;
import tw.com.belnonex.RootUtil;
import tw.com.belnonex.util.LogFactory;
import tw.com.belnonex.util.Logger;
import tw.com.belnonex.util.Util;

public class MyFamiActivity extends FragmentActivity {

    private static final String TAG = "MyFamiActivity";

    /**
     * Set in onCreate so pages and helpers can reach the live activity; it holds whichever
     * instance was created most recently.
     */
    private static MyFamiActivity instance;
    public static MyFamiActivity getInstance() {
        return instance;
    }

    /**
     * The last entry is the page shown in the container. changeFragment appends, backView pops,
     * and tab selection or goToHome clears the list, so a tab page always starts a new stack of
     * one.
     */
    private List<Fragment> pageList = new LinkedList<>();
    /**
     * Set at the end of onCreate; with stoped it keeps onResume from checking the reload deadline
     * until setup is done and the activity has been stopped at least once.
     */
    private boolean initialed = false;
    /**
     * Set in onStop and never cleared here, so every resume after the first stop checks the
     * deadline.
     */
    private boolean stoped = false;
    /**
     * One-shot flag raised by pauseRestart(); the next onResume consumes it and skips the deadline
     * check that time.
     */
    private boolean pauseRestart = false;
    /**
     * Resource id of the tab whose icon is shown active; 0 and -1 mean no tab, since initMenuView
     * has no case for them.
     */
    private int lastMenuId = R.id.main_iv_home;
    /**
     * Wall-clock deadline in milliseconds; static, so it survives a new activity instance in the
     * same process. A checked resume at or after it restarts the app.
     */
    private static Long restartTime;
    /**
     * Entries of the IDXACT array in config M0012, filled by a background thread in loadConfig and
     * filtered by time in getIdxacts.
     */
    private List<JSONObject> idxacts = new LinkedList<>();
    /**
     * FLTACT entries of config M0012 keyed by their APP_ID; a later entry with the same APP_ID
     * replaces the earlier one.
     */
    private Map<String, JSONObject> fltacts = new HashMap<>();

    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_main);

        // Computed before the ini load below; if RELOAD_INTERVAL cannot be read or parsed yet, the
        // 600-minute default applies.
        restartTime = getRestartTime();

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Each text label forwards its own id; the switch in onMenuItemSelected treats the label
        // id and the icon id of a tab alike.
        findViewById(R.id.main_tv_home).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMenuItemSelected(R.id.main_tv_home);
            }
        });

        findViewById(R.id.main_tv_presale).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMenuItemSelected(R.id.main_tv_presale);
            }
        });

        findViewById(R.id.main_tv_function).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMenuItemSelected(R.id.main_tv_function);
            }
        });

        findViewById(R.id.main_tv_member).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMenuItemSelected(R.id.main_tv_member);
            }
        });

        ImageFactory imgFactory = ImageFactory.getInstance();
        List<MenuBean> menus = new ArrayList<>();
        // started without the launcher (a file shared to a process not running): its system parameters
        if (AppIniHelper.getLoginUrl() == null) {
            try {
                UpdateConfigActivity.loadAppIni(getConfig("00000"));
            } catch (Exception e) {
                Logger.log(Log.ERROR, TAG, "appini parse fail, exception => ", e.toString());
            }
        }
        // The menu is parsed on the main thread before intentProcess, because openFunction and the
        // P0082 route look entries up in MenuHelper.
        try {
            String menuStr = getConfig("00001");
            Logger.log(Log.INFO, TAG, "menu parse start");
            // The file must be a JSON array of objects; one element that is not an object throws,
            // lands in the catch and discards the whole menu, leaving MenuHelper.menus as it was
            // and deleting the stored file.
            JSONArray menuArr = new JSONArray(menuStr);
            for (int i = 0; i < menuArr.length(); i++) {
                menus.add(new MenuBean((JSONObject) menuArr.get(i)));
            }
            MenuHelper.menus = menus;
            Logger.log(Log.INFO, TAG, "menu size:", menus.size());
            imgFactory.registerImage(1, menus);
        } catch (Exception e) {
            Logger.log(Log.ERROR, TAG,"menu file parse fail, exception => ",e.toString(),", delete file");
            Util.delFile("00001");
        }

        // intentProcess returns true when the intent already chose a page; otherwise home opens.
        // goToHome posts its UI work to the UI thread, so starting it from a plain thread is
        // enough.
        if(!intentProcess(getIntent())) {
            new Thread() {
                @Override
                public void run() {
                    goToHome();
                }
            }.start();
        }
        // Starts the remaining config loads on background threads; initialed is set right after,
        // before those threads finish.
        loadConfig();
        initialed = true;

        final View contentView = findViewById(android.R.id.content);
        contentView.getViewTreeObserver().addOnGlobalLayoutListener
                (new ViewTreeObserver.OnGlobalLayoutListener() {
                     @Override
                     public void onGlobalLayout() {
                         contentView.getRootView().getHeight();
                         contentView.getHeight();
                     }
                 });

        new Thread(new Runnable() {
            @Override
            public void run() {
                initSalesforce();
            }
        }).start();

        /**
         * 防止截圖
         */
        if (MyFamiDBHelper.getInstance().isSecureMode()) {
            // Set or cleared once per creation from the stored secure-mode setting; with
            // FLAG_SECURE the window is kept out of screenshots and non-secure displays.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }

        // Sets the pay tab's icon and label from parameter W0014 before any page is shown.
        showPlusPay();

        LogFactory.startLog("vue");
        LogFactory.log("vue","JBUniMini init");

    }

    private void initSalesforce() {
    }

    /**
     * The top page's app id; an empty list or a top page that is not a BasicFragment lands in the
     * catch and yields an empty string.
     */
    private String getAppId() {
        try {
            return ((BasicFragment)pageList.get(pageList.size()-1)).getAppid();
        } catch(Exception e) {
            return "";
        }
    }

    /**
     * Looks the view up so the switch in the overload below can read its id.
     */
    public void onMenuItemSelected(int menuItemId) {
        onMenuItemSelected(findViewById(menuItemId));
    }

    /**
     * Synchronized on the activity like changeFragment, so a tab switch and a page change called
     * together don't interleave their pageList edits.
     */
    public synchronized void onMenuItemSelected(View v) {

        /**
         * 菜單不重整
         */
        if (lastMenuId == v.getId() && lastMenuId != R.id.main_iv_home) {
            return;
        }

        // S2S and shop-finder pages get onDestroy called directly before the stack is dropped;
        // other pages are only released by the clear.
        for(Fragment f : pageList) {
            if (f instanceof S2SFragment || f instanceof FindShopFragment) {
                f.onDestroy();
            }
        }
        // Clearing first makes the tab page the sole entry, so a back press on it asks to exit
        // instead of going back.
        pageList.clear();
        this.hideInputFrom();
        // Each case logs a SELECT_CONTENT event, then opens the page; tabs with an icon pass their
        // icon id so changeFragment resets the old tab's icon, and the new tab's active icon is
        // set right after.
        switch(v.getId()) {
            case R.id.main_iv_home:
            case R.id.main_tv_home:
                logEvent("下方功能列", "點擊首頁icon", "點擊首頁icon");
                changeFragment(new HomeFragment(), R.id.main_iv_home);
                ((ImageView) findViewById(R.id.main_iv_home)).setImageResource(R.drawable.home_active);
                break;
            case R.id.main_iv_presale:
            case R.id.main_tv_presale:
                logEvent("下方功能列", "點擊隨購跨店取icon", "點擊隨購跨店取icon");
                openFunction("P0030");
                ((ImageView) findViewById(R.id.main_iv_presale)).setImageResource(R.drawable.casualbuy_active);
                break;
            case R.id.main_iv_famipay:
            case R.id.main_tv_famipay:
                logEvent("下方功能列", "點擊FamiPay icon", "點擊FamiPay icon");
                // The pay tab never becomes the active tab: with PLUS_TYPE on it opens P0071
                // through openFunction (tab id 0), otherwise the pay page with tab id -1.
                if (isPlusPay()) {
                    openFunction("P0071");
                } else {
                    changeFragment(new FamiPayFragment(), -1);
                }
                break;
            case R.id.main_iv_function:
            case R.id.main_tv_function:
                logEvent("下方功能列", "點擊功能列表icon", "點擊功能列表icon");
                changeFragment(new FunctionsFragment(), R.id.main_iv_function);
                ((ImageView) findViewById(R.id.main_iv_function)).setImageResource(R.drawable.function_active);
                break;
            case R.id.main_iv_member:
            case R.id.main_tv_member:
                logEvent("下方功能列", "點擊會員icon", "點擊會員icon");
                changeFragment(new SetupFragment(), R.id.main_iv_member);
                ((ImageView) findViewById(R.id.main_iv_member)).setImageResource(R.drawable.member_active);
                break;
        }
    }

    /**
     * Resets the icon of the tab in lastMenuId to its inactive image. changeFragment calls it
     * before overwriting lastMenuId, so it always acts on the tab being left; the change is posted
     * to the view so it runs on the UI thread.
     */
    private void initMenuView() {
        switch(lastMenuId) {
            case R.id.main_iv_home: {
                final ImageView homehBT = (ImageView) findViewById(R.id.main_iv_home);
                homehBT.post(new Thread() {
                    @Override
                    public void run() {
                        homehBT.setImageResource(R.drawable.home_none);
                    }
                });
                break;
            }
            case R.id.main_iv_presale: {
                final ImageView presaleBT = (ImageView) findViewById(R.id.main_iv_presale);
                presaleBT.post(new Thread() {
                    @Override
                    public void run() {
                        presaleBT.setImageResource(R.drawable.casualbuy_none);
                    }
                });
                break;
            }
            case R.id.main_iv_function: {
                final ImageView functionBT = (ImageView) findViewById(R.id.main_iv_function);
                functionBT.post(new Thread() {
                    @Override
                    public void run() {
                        functionBT.setImageResource(R.drawable.function_none);
                    }
                });
                break;
            }
            case R.id.main_iv_member: {
                final ImageView memberBT = (ImageView) findViewById(R.id.main_iv_member);
                memberBT.post(new Thread() {
                    @Override
                    public void run() {
                        memberBT.setImageResource(R.drawable.member_none);
                    }
                });
                break;
            }
        }
    }

    /**
     * Keeps the current tab highlighted, for pages opened from inside a tab.
     */
    public void changeFragment(final Fragment fragment) {
        changeFragment(fragment, lastMenuId);
    }

    public void changeFragment(final Fragment fragment, int menuId) {
        changeFragment(fragment, menuId, false);
    }

    /**
     * Pushes the page on pageList, updates the tab icons, swaps the container content and picks
     * which header shows.
     */
    public synchronized void changeFragment(final Fragment fragment, final int menuId, final boolean menuBack) {
        // pages and the web bridge call this from their own threads: the change runs on the UI thread
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // The call returns at once and the lock is released; the UI thread later runs the
            // whole change again from the top.
            runOnUiThread(() -> changeFragment(fragment, menuId, menuBack));
            return;
        }
        // A LoginFragment is not pushed when the top entry is already a login page, so repeated
        // login redirects leave one entry; the transaction below still shows the new instance.
        if (!(fragment instanceof LoginFragment) || pageList.size() <= 0 || !(pageList.get(pageList.size() - 1) instanceof LoginFragment)) {
            pageList.add(fragment);
        }
        // Icons change only when the target tab differs; with tab id 0 or -1 the old icon is reset
        // and none is lit.
        if (lastMenuId != menuId) {
            initMenuView();
            lastMenuId = menuId;
        }

        hideInputFrom();

        try {
            // commitAllowingStateLoss lets the swap go through even after the activity has saved
            // its state, at the cost of that change not being part of the saved state.
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            if (menuBack) {
                if (Const.START_ANIM) {
                }
            }
            ft.replace(R.id.main_fl_container, fragment, "fragment");
            boolean afterMenu = pageList.size() > 1 && pageList.get(pageList.size() - 2) instanceof MenuFragment;
            ft.commitAllowingStateLoss();

            // Top-level pages hide the common header; the family-cam web page shows the back
            // header instead, and every other page gets the common header.
            if (fragment instanceof HomeFragment ||
                fragment instanceof NewsFragment ||
                fragment instanceof SetupFragment ||
                fragment instanceof FunctionsFragment ||
                fragment instanceof FamilyCamWebFragment
                ) {
                findViewById(R.id.main_fl_comm_header).setVisibility(View.GONE);
                if (fragment instanceof FamilyCamWebFragment) {
                    findViewById(R.id.main_fl_back_header).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.main_fl_back_header).setVisibility(View.GONE);
                }
            } else {
                findViewById(R.id.main_fl_comm_header).setVisibility(View.VISIBLE);
                findViewById(R.id.main_fl_back_header).setVisibility(View.GONE);
            }
        } catch (IllegalStateException e) {
            // When the transaction cannot be made, the header update and the pending execution are
            // skipped, while the page stays pushed on pageList.
            android.util.Log.e(TAG, "change fragment fail, exception => " + e.toString());
            return;
        }

        try {
            // Runs the replace at once so the new page is attached before this method returns; the
            // exception thrown when the manager is already executing transactions is ignored, and
            // the commit then runs later.
            getSupportFragmentManager().executePendingTransactions();
        }catch(IllegalStateException iSe){
        }


    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back goes first to the top page's onKey; the activity acts only when that returns false
        // or the top page is not a BasicFragment.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (pageList.size() > 0 && pageList.get(pageList.size() - 1) instanceof BasicFragment && ((BasicFragment)pageList.get(pageList.size() - 1)).onKey(keyCode, event)) {
                return true;
            }
            // Only the first key-down acts; repeats from a held back key fall through to the
            // default handling.
            if (event.getRepeatCount() == 0) {
                // With more than one page, back returns to the previous page; on a lone page the
                // user must confirm, and confirming finishes the activity and ends the process.
                if (pageList.size() > 1) {
                    backView();
                } else {
                    Util.showConfirmDialog(this, R.string.dialog_conf_title, R.string.dialog_msg_exitConfirm, R.string.dialog_msg_bt_ok,
                        new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                finish();
                                onDestroy();
                                System.exit(0);
                            }
                        },
                        R.string.dialog_msg_bt_cancel, null);
                    event.startTracking();
                }
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Pops the current page, then pops the previous one and shows it again through changeFragment,
     * which pushes it back, so the stack ends one shorter. An FMBookFragment is skipped: with
     * [Home, A, FMBook, B], back from B shows A and leaves [Home, A]; with [FMBook, B] the list
     * empties and home opens.
     */
    public void backView() {
        if (pageList.size() > 0) {
            pageList.remove(pageList.size()-1);
            if (pageList.size() > 0) {
                Fragment f = pageList.remove(pageList.size()-1);
                if (f instanceof FMBookFragment && pageList.isEmpty()) {
                    goToHome();
                } else if (f instanceof FMBookFragment) {
                    changeFragment(pageList.remove(pageList.size()-1));
                } else {
                    changeFragment(f);
                }
            } else {
                // Only the current page was on the stack, so home opens.
                goToHome();
            }
        } else {
            goToHome();
        }
    }
    /**
     * Two background threads fill fields and static helpers; nothing waits for them, so a page
     * opened right after creation can find these lists still empty.
     */
    private void loadConfig() {
        new Thread() {
            public void run() {
                // M0012 is a JSON object; IDXACT items that are not objects are skipped one by
                // one, and FLTACT items also need an APP_ID string. Only a failure to read or
                // parse the whole file deletes it.
                try {
                    String idxactStr = getConfig("M0012");
                    Logger.log(Log.INFO, TAG, "M0012 load start");
                    JSONObject jsonObject = new JSONObject(idxactStr);
                    if (jsonObject.has("IDXACT")) {
                        JSONArray idxactArr = jsonObject.getJSONArray("IDXACT");
                        for(int i=0 ; i<idxactArr.length() ; i++) {
                            try {
                                JSONObject obj = (JSONObject)idxactArr.get(i);
                                idxacts.add(obj);
                            } catch (Exception ee) {
                            }
                        }
                    }
                    if (jsonObject.has("FLTACT")) {
                        JSONArray fltactArr = jsonObject.getJSONArray("FLTACT");
                        JSONObject obj;
                        for(int i=0 ; i<fltactArr.length() ; i++) {
                            try {
                                obj = (JSONObject)fltactArr.get(i);
                                fltacts.put(obj.getString("APP_ID"), obj);
                            } catch (Exception ee) {
                            }
                        }
                    }
                    Logger.log(Log.INFO, TAG, "idxact size:", idxacts.size());
                    Logger.log(Log.INFO, TAG, "fltact size:", fltacts.size());
                } catch (Exception e) {
                    Logger.log(Log.ERROR, TAG,"idxact file parse fail, exception => ", e.toString(),", delete file");
                    Util.delFile("M0012");
                }
            }
        }.start();

        // Each file below is parsed in its own try block, so a bad file is deleted alone and the
        // rest still load; push registration runs at the end whatever happened.
        new Thread() {
            public void run() {
                ImageFactory imgFactory = ImageFactory.getInstance();
                try {
                    String serviceStr = getConfig("00003");
                    Logger.log(Log.INFO, TAG, "shop service parse start");
                    JSONArray serviceArr = new JSONArray(serviceStr);
                    ShopServiceHelper.init();
                    for (int i = 0; i < serviceArr.length(); i++) {
                        ShopServiceHelper.addService(new ShopServiceBean((JSONObject) serviceArr.get(i)));
                    }
                    Logger.log(Log.INFO, TAG, "shop service size:", ShopServiceHelper.getService().size());
                    imgFactory.registerImage(5, ShopServiceHelper.getService());

                    //預先載入服務圖示
                    for (final ShopServiceBean bean : ShopServiceHelper.getService()) {
                        ImageFactory.getInstance().loadUrlPic(bean.iconOnUrl, null);
                        ImageFactory.getInstance().loadUrlPic(bean.iconOffUrl, null);
                    }
                } catch (Exception e) {
                    Logger.log(Log.ERROR, TAG,"shop service file parse fail, exception => ",e.toString(),", delete file");
                    Util.delFile("00003");
                }

                // A shop entry that fails to parse is dropped alone; ShopHelper.shops is replaced
                // only after the whole array has been walked.
                List<ShopInfoBean> shops = new ArrayList<>();
                try {
                    String shopStr = getConfig("00002");
                    Logger.log(Log.INFO, TAG, "shopInfo parse start");
                    JSONArray shopArr = new JSONArray(shopStr);
                    for (int i = 0; i < shopArr.length(); i++) {
                        try {
                            shops.add(new ShopInfoBean((JSONObject) shopArr.get(i)));
                        } catch (Exception e) {
                        }
                    }
                    ShopHelper.shops = shops;
                    Logger.log(Log.INFO, TAG, "shopInfo size:", shops.size());
                } catch (Exception e) {
                    Logger.log(Log.ERROR, TAG,"shop file parse fail, exception => ", e.toString(),", delete file");
                    Util.delFile("00002");
                }

                // Prepaid, easygo and foreign-coupon files share one shape: a JSON object whose
                // TYPE array goes to the matching helper, after which that helper's images are
                // registered.
                try {
                    String prepaidStr = getConfig("P0003");
                    Logger.log(Log.INFO, TAG, "prepaid parse start");
                    JSONObject obj = new JSONObject(prepaidStr);
                    PrepaidsHelper.init();
                    PrepaidsHelper.addTypes(obj.getJSONArray("TYPE"));
                    Logger.log(Log.INFO, TAG, "prepaid size:", PrepaidsHelper.getTypes().size());
                    imgFactory.registerImage(2, PrepaidsHelper.getTypes());
                } catch (Exception e) {
                    Logger.log(Log.ERROR, TAG,"prepaid file parse fail, exception => ", e.toString(),", delete file");
                    Util.delFile("P0003");
                }

                try {
                    String easygoStr = getConfig("P0004");
                    Logger.log(Log.INFO, TAG, "easygo parse start");
                    JSONObject obj = new JSONObject(easygoStr);
                    EasygoHelper.init();
                    EasygoHelper.addTypes(obj.getJSONArray("TYPE"));
                    Logger.log(Log.INFO, TAG, "easygo size:", EasygoHelper.getTypes().size());
                    imgFactory.registerImage(3, EasygoHelper.getTypes());
                } catch (Exception e) {
                    Logger.log(Log.ERROR, TAG,"easygo file parse fail, exception => ", e.toString(),", delete file");
                    Util.delFile("P0004");
                }

                try {
                    String foreignCouponStr = getConfig("P0039");
                    Logger.log(Log.INFO, TAG, "foreignCoupon parse start");
                    JSONObject obj = new JSONObject(foreignCouponStr);
                    ForeignCouponHelper.init();
                    ForeignCouponHelper.addTypes(obj.getJSONArray("TYPE"));
                    Logger.log(Log.INFO, TAG, "foreignCoupon size:", ForeignCouponHelper.getTypes().size());
                    imgFactory.registerImage(6, ForeignCouponHelper.getTypes());
                } catch (Exception e) {
                    Logger.log(Log.ERROR, TAG,"foreignCoupon file parse fail, exception => ", e.toString(),", delete file");
                    Util.delFile("P0039");
                }
                // Push types come from a JSON array; an entry that fails to parse is skipped.
                try {
                    String pushStr = getConfig("W0004");
                    Logger.log(Log.INFO, TAG, "push parse start");
                    JSONArray pushArr = new JSONArray(pushStr);
                    GCMHelper.init();
                    for (int i=0 ; i<pushArr.length() ; i++) {
                        try {
                            GCMHelper.addPushInfoType(new PushInfoBean((JSONObject) pushArr.get(i)));
                        }catch(Exception e){};
                    }
                } catch (Exception e) {
                    Logger.log(Log.ERROR, TAG,"push file parse fail, exception => ", e.toString(),", delete file");
                    Util.delFile("W0004");
                };
                // Runs after the push file is handled even when it was deleted, so registration
                // does not depend on the push types loading.
                GCMHelper.register(MyFamiActivity.this);
            }
        }.start();
    }

    /**
     * Clears the stack at once, then selects the home tab on the UI thread; since the home tab
     * skips the re-tap check, the home page is always rebuilt. Callable from any thread.
     */
    public void goToHome() {
        pageList.clear();
        runOnUiThread(new Thread() {
            public void run() {
                ImageView homeBtn = (ImageView)findViewById(R.id.main_iv_home);
                onMenuItemSelected(homeBtn);
            }
        });
    }

    public void goToBill() {
        // Tab id 0 clears the tab highlight.
        changeFragment(new EasyBillFragment(), 0);
    }
    /**
     * Returns the decrypted text of a stored config file. The plain file text is read first and
     * kept as the result if decryption fails; the AES call uses the bytes of keyStr as key and, as
     * IV, the bytes of the first 32 characters of the preference filename_CHECKSUM. When that
     * preference is missing, its empty default makes substring throw, the catch swallows it and
     * the plain text is returned. An exception from the first read is not caught here.
     */
    public String getConfig(String filename) throws Exception {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        String res = Util.getFileText(filename);
        try {
            String keyStr = "AES_KEY_16_BYTES";
            byte[] rawKey = keyStr.getBytes();
            String ivStr = sharedPref.getString(filename + "_CHECKSUM", "");
            byte[] iv = ivStr.substring(0, 32).getBytes();
            byte[] encrypted = Util.getFile(filename);
            res = new String(Util.decryptAES(rawKey, iv, encrypted));
        } catch (Exception callE) {
        }
        return res;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Checked on every start unless Const.TEST_FLAG is set: on a device RootUtil reports as
        // rooted, an alert is shown whose confirm button kills the process.
        if (!Const.TEST_FLAG && RootUtil.isDeviceRooted()) {
            Util.showAlertDialog(MyFamiActivity.this, "警告", "目前偵測到您的手機有連線風險，為保護您的交易安全，暫不開放使用。",
                "確認", new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                }
            );
        }
    }

    @Override
    protected void onStop() {
        // Marks that the activity has been in the background, which enables the reload check in
        // onResume.
        stoped = true;
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        // A pending pauseRestart skips this one check and clears the flag. Otherwise, once set up
        // and stopped, isRestart decides: past the deadline the activity finishes, starts the
        // app's launch intent in a new task and exits the process.
        if (pauseRestart) {
            pauseRestart = !pauseRestart;
        } else {
            if (initialed && stoped) {
                if (isRestart()) {
                    finish();
                    Intent mStartActivity = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
                    mStartActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    Bundle bundle = new Bundle();
                    mStartActivity.putExtras(bundle);
                    startActivity(mStartActivity);
                    System.exit(1);
                }
            }
        }
        super.onResume();
    }
    /**
     * Makes the next onResume skip the reload check once.
     */
    public void pauseRestart() {
        pauseRestart = true;
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        // Results go to the top page, except a family-cam web page, which gets none from here;
        // with no pages the result is dropped.
        if (!pageList.isEmpty() && ! (pageList.get(pageList.size()-1) instanceof FamilyCamWebFragment)) {
            pageList.get(pageList.size()-1).onActivityResult(requestCode, resultCode, data);
        }
	}
    /**
     * Deadline is now plus RELOAD_INTERVAL minutes from the 00000 ini section, 600 when missing or
     * unparsable. With 600: 600 × 60 × 1000 = 36,000,000 ms, ten hours ahead.
     */
    private Long getRestartTime() {
        Long tsLong = (new Date()).getTime();
        int reload_interval = 600;//minutes
        try {
            reload_interval = Integer.parseInt(AppIniHelper.getValue("00000", "RELOAD_INTERVAL"));
        } catch(Exception ee) {

        }
        return Long.valueOf(tsLong+reload_interval*60*1000);
    }
    /**
     * A resume before the deadline slides it forward to now plus the interval, so only a stretch
     * with no checked resume for a whole interval restarts. With 600 minutes, resuming 9 hours
     * after the last check keeps the app and opens a new 10-hour window; resuming after 11 hours
     * restarts.
     */
    private boolean isRestart() {//true->need to restart
        Long tsLong = (new Date()).getTime();
        if (tsLong < restartTime) {
            restartTime = getRestartTime();
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns true when it sent the intent to a page, false when the caller decides; onCreate then
     * opens home, while onNewIntent ignores the result. Routes are tried in order: open_id,
     * open_url, open_app_ad_url, a shared stream, then shared text.
     */
    public boolean intentProcess(final Intent intent) {

        LogFactory.log("vue","vue log start");


        LogFactory.log("CloudPrintFragment","Intent:"+intent.getAction());
        String fileUrl = null;

        Bundle bundle = null;
        // A VIEW intent is turned into the shape of a share: for file URIs the last path segment
        // becomes EXTRA_SUBJECT and the full URI EXTRA_TEXT, which later takes the non-http branch
        // and is resolved to a local path. For content URIs the page opens directly, and true is
        // returned even when no path resolves, so home is not opened then.
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri uri = intent.getData();
            final String scheme = uri.getScheme();
            LogFactory.log("CloudPrintFragment","scheme:"+scheme);
            if (scheme.equals("file")) {
                List<String> paths = uri.getPathSegments();
                if (paths.size() > 0) {
                    fileUrl = paths.get(paths.size()-1);
                }
            } else if (scheme.equals("content")){
                String contentPath = Util.getPath(uri);
                if (contentPath != null) {
                    changeFragment(new CloudPrintFragment(new File(contentPath)), 0);
                }
                return true;
            }
            if (!Util.isBlank(fileUrl)) {
                bundle = new Bundle();
                bundle.putString(Intent.EXTRA_SUBJECT, fileUrl);
                bundle.putString(Intent.EXTRA_TEXT, uri.toString());
            }
        } else if (intent != null && intent.getExtras() != null) {
            // Other intents use their extras as they are; an intent without extras yields false.
            bundle = intent.getExtras();
        }

        if (bundle != null) {

            String openId = bundle.getString("open_id");         //native 名稱
            String openUrl = bundle.getString("open_url");       //外部網站開啟網址
            String openAppId = bundle.getString("open_add_id");  //webView 開啟網址代表的 ID
            String openAppIdUrl = bundle.getString("open_app_ad_url"); //webView
            String preId = bundle.getString("pre_id");
            String postBody = bundle.getString("open_body");             //outURL 網址 ，使用"強制Post"的方式來開啟 webview，需要帶入 Body 的parameter

            bundle.remove("open_id");
            bundle.remove("open_url");
            bundle.remove("open_add_id");
            bundle.remove("open_app_ad_url");
            bundle.remove("pre_id");

            LogFactory.log("vue","openId:"+openId);
            LogFactory.log("vue","openAppIdUrl:"+openAppIdUrl);
            LogFactory.log("vue","openAppId:"+openAppId);
            // open_id routes by app id: M0003 opens billing, ids starting with P0088 or P0082 get
            // their own pages, P0032 becomes P0071 when PLUS_TYPE is on, and every other id goes
            // through openFunction, which falls back to home for an unknown id.
            if (openId != null && ! openId.isEmpty()){
                if ("M0003".equals(openId)){//帳務資訊
                    goToBill();
                    return true;
                }else if (openId.startsWith("P0088")) {
                    changeFragment(openAppIdUrl == null ? new P0088Fragment() : new P0088Fragment(openAppIdUrl));
                    return true;
                }else if (openId.startsWith("P0082")) {
                    // P0082 needs its menu entry for the URL and flag and returns false without
                    // it; the text of open_id from its first "?" is passed on as a query, so
                    // "P0082?a=1" passes "?a=1".
                    MenuBean menuBean = MenuHelper.getMenuBean("P0082");
                    if (menuBean == null) {
                        return false;
                    }
                    changeFragment(new WebFragment(menuBean.linkUrl, menuBean.flag, menuBean.appId,null, false, openId.contains("?") ? openId.substring(openId.indexOf("?")) : "",null));
                    return true;
                }else {
                    if ("P0032".equals(openId) && isPlusPay()) {
                        openFunction("P0071");
                    } else {
                        openFunction(openId);
                    }
                    return true;
                }
            }
            // open_url opens an external page with flag U; when open_body is also present, the
            // page is loaded with the body's bytes as its POST data.
            if  (openUrl != null && ! openUrl.isEmpty()) {
                if (postBody != null) {
                    LogFactory.log("vue", "postBody:" + postBody);
                    changeFragment(new WebFragment(openUrl, "U", "", null, true, "", postBody.getBytes()), 0);
                    return true;
                }else {
                    changeFragment(new WebFragment(openUrl, "U", ""), 0);
                    return true;
                }
            }
            // open_app_ad_url opens a page for open_add_id: a P0088 id gets its own page, any
            // other a web page whose flag comes from the menu entry or defaults to D. pre_id is
            // appended as the query, so url x with pre_id 7 becomes x?pre_id=7.
            if  (openAppIdUrl != null && ! openAppIdUrl.isEmpty()) {
                if (openAppId!= null && openAppId.startsWith("P0088")){
                    changeFragment(new P0088Fragment(openAppIdUrl));
                }else {
                    String flag = "D";
                    if (openAppId != null && ! openAppId.isEmpty()) {
                        MenuBean menuBean = MenuHelper.getMenuBean(openAppId);
                        if(menuBean != null) {
                            flag = menuBean.flag;
                        }
                    }
                    String url = openAppIdUrl;
                    if (preId!= null && ! preId.isEmpty()) {
                        url += "?pre_id="+preId;
                    }
                    changeFragment(new WebFragment(url, flag, openAppId), 0);
                }
                return true;
            }

            LogFactory.log("CloudPrintFragment","Intent.EXTRA_STREAM:"+bundle.containsKey(Intent.EXTRA_STREAM));

            // A shared stream is resolved to a local path and opened in CloudPrintFragment; one
            // that does not resolve falls through to false.
            if (bundle.containsKey(Intent.EXTRA_STREAM)) {
                String transPath = bundle.get(Intent.EXTRA_STREAM).toString();
                android.util.Log.d(TAG, "transPath:" + transPath);
                String contentPath = Util.getPath(Uri.parse(transPath));
                if (contentPath != null) {
                    changeFragment(new CloudPrintFragment(new File(contentPath)), 0);
                    return true;
                }
            } else if (bundle.containsKey(Intent.EXTRA_TEXT)) {
                //文字模式下網址下載
                String url = bundle.get(Intent.EXTRA_TEXT).toString();

                // lastIndex ends up one past the last "/", or 0 when there is none, and queIndex
                // at the last "?". For ".../a/doc.pdf?x=1" the name is "doc.pdf"; without "?" the
                // name runs to the end; with no "/" at all the timestamp name stays. An
                // EXTRA_SUBJECT, as set for file URIs, overrides both.
                int lastIndex = -1;
                int queIndex = -1;
                try {
                    lastIndex = url.lastIndexOf("/");
                    lastIndex = lastIndex + 1;
                    queIndex = url.lastIndexOf("?");
                } catch (Exception ee) {
                }

                String fileName = "" + (new Date()).getTime();
                if (bundle.containsKey(Intent.EXTRA_SUBJECT)) {
                    fileName = bundle.get(Intent.EXTRA_SUBJECT).toString();
                } else if (lastIndex > 0 && queIndex > 0 && lastIndex < queIndex) {
                    fileName = url.substring(lastIndex, queIndex);
                } else if (lastIndex > 0) {
                    fileName = url.substring(lastIndex);
                }

                LogFactory.log("CloudPrintFragment","download url:"+url);
                // http and https links download only after the user confirms, under the
                // percent-decoded name; the dialog is posted to the UI thread.
                if (url.startsWith("http")) {
                    final String downloadUrl = Util.parseShareUrl(url);
                    final String downloadName = URLDecoder.decode(fileName);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Handler confirmHandle = new Handler() {
                                public void handleMessage(Message msg) {
                                    changeFragment(new CloudPrintFragment(downloadUrl,downloadName),0);
                                }
                            };
                            Util.showConfirmDialog(MyFamiActivity.this, R.string.dialog_alert_title,
                                    R.string.dialog_msg_download_confirm, R.string.dialog_msg_bt_yes, confirmHandle,
                                    R.string.dialog_msg_bt_cancel, null);

                        }
                    });
                    return true;
                } else {
                    // Anything else is treated as a URI to a local file; a blank path leaves the
                    // method to return false.
                    String contentPath = Util.getPath(Uri.parse(url));
                    if (!Util.isBlank(contentPath)) {
                        changeFragment(new CloudPrintFragment(new File(contentPath)), 0);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Opens the menu entry for appId by its flag: P a native page, A an external app, E an
     * activity page, M a submenu, and D, U, C, S, W a web page. A flag outside these does nothing;
     * an unknown appId goes home.
     */
    public void openFunction(String appId) {
        MenuBean m = MenuHelper.getMenuBean(appId);
        if (m != null) {
            switch (m.flag) {
                case "P":
                    BasicFragment basicFragment = MenuOnClickListener.getAction(m.appId, m.name);
                    // When MenuOnClickListener has no page for the id, a version-upgrade dialog is
                    // shown instead, posted to the UI thread.
                    if (basicFragment != null) {
                        changeFragment(basicFragment, 0);
                    } else {
                        runOnUiThread(new Thread() {
                            public void run() {
                                Util.showDialog(MyFamiActivity.this, R.string.dialog_alert_title, R.string.dialog_msg_versionUpgrade, R.string.dialog_msg_bt_ok);
                            }
                        });
                    }
                    break;
                case "A":
                    MenuOnClickListener.openApk(this, m.name, m.linkUrl);
                    break;
                case "E":
                    ECActivityFragment ecActivityFragment = new ECActivityFragment(m.actId);
                    ecActivityFragment.setAppid(m.appId);
                    changeFragment(ecActivityFragment, 0, true);
                    break;
                case "M":
                    changeFragment(new MenuFragment(m.nodeId), 0);
                    break;
                case "D":
                case "U":
                case "C":
                case "S":
                case "W":

                    // Only P0030 lights the presale tab; every other web page clears the
                    // highlight.
                    int selectedMenuId = 0;
                    if ("P0030".equals(m.appId)) {
                        selectedMenuId = R.id.main_iv_presale;
                    }
		            changeFragment(new WebFragment(m.linkUrl, m.flag, m.appId), selectedMenuId);
                    break;
            }
        } else {
            goToHome();
        }
    }

    @Override
    protected void onNewIntent(Intent intent){
        // A new intent to the running activity is routed the same way; when nothing matches, the
        // current page stays.
        intentProcess(intent);
        super.onNewIntent(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Each request code belongs to one feature: on grant its page opens with the app id it
        // reports, on denial an error toast shows and home opens. Codes 200 and 212 need both of
        // two grants.
        switch (requestCode) {
            case 200:{
                if(grantResults.length>1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED){
                    changeFragment(new FindShopFragment());
                }else{
                    Toasty.error(this, "需提供必要權限才可執行",Toast.LENGTH_SHORT,true).show();
                    goToHome();
                }
                break;
            }
            case 201:{
                // Home opens whether granted or not; only a denial adds the toast.
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {//拒絕
                    Toasty.error(this, "需提供必要權限才可執行",Toast.LENGTH_SHORT,true).show();
                }
                goToHome();
                break;
            }
            case 202:{
                if(grantResults.length>0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    ETagFragment fragment = new ETagFragment();
                    fragment.setAppid("P0018");
                    changeFragment(fragment);
                }else{
                    Toasty.error(this, "需提供必要權限才可執行",Toast.LENGTH_SHORT,true).show();
                    goToHome();
                }
                break;
            }
            case 203:{
                // On denial the activity finishes; a grant does nothing here.
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {//拒絕
                    Toasty.error(this, "需提供必要權限才可執行",Toast.LENGTH_SHORT,true).show();
                    finish();
                }
                break;
            }
            case 204:{
                if(grantResults.length>0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    HappyGoFragment fragment = new HappyGoFragment();
                    fragment.setAppid("P0007");
                    changeFragment(fragment);
                }else{
                    Toasty.error(this, "需提供必要權限才可執行",Toast.LENGTH_SHORT,true).show();
                    goToHome();
                }
                break;
            }
            case 205:{
                if(grantResults.length>0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    S2SFragment fragment = new S2SFragment();
                    fragment.setAppid("P0001");
                    changeFragment(fragment);
                }else{
                    Toasty.error(this, "需提供必要權限才可執行",Toast.LENGTH_SHORT,true).show();
                    goToHome();
                }
                break;
            }
            case 206:{
                if(grantResults.length>0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    S2SGFFragment fragment = new S2SGFFragment();
                    fragment.setAppid("P0035");
                    changeFragment(fragment);
                }else{
                    Toasty.error(this, "需提供必要權限才可執行",Toast.LENGTH_SHORT,true).show();
                    goToHome();
                }
                break;
            }
            case 207:{
                // Only one- or two-result arrays are checked, so an empty, cancelled result shows
                // no toast; home opens in every case.
                if ((grantResults.length == 1 && grantResults[0] != PackageManager.PERMISSION_GRANTED) ||
                    (grantResults.length == 2 && (grantResults[0] != PackageManager.PERMISSION_GRANTED || grantResults[1] != PackageManager.PERMISSION_GRANTED))) {//拒絕
                    Toasty.error(this, "需提供必要權限才可執行",Toast.LENGTH_SHORT,true).show();
                }
                goToHome();
                break;
            }
            case 208:{
                if(grantResults.length>0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    FindCommodityFragment fragment = new FindCommodityFragment();
                    fragment.setAppid("M0017");
                    changeFragment(fragment);
                }else{
                    Toasty.error(this, "需提供必要權限才可執行",Toast.LENGTH_SHORT,true).show();
                    goToHome();
                }
                break;
            }
            case 209:{
                // granted: the campaign page that asked stays
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {//拒絕
                    Toasty.error(this, "需提供必要權限才可執行",Toast.LENGTH_SHORT,true).show();
                    goToHome();
                }
                break;
            }
            case 212:{
                if(grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED){
                    LaundryFragment fragment = new LaundryFragment();
                    fragment.setAppid("P0005");
                    changeFragment(fragment);
                }else{
                    Toasty.error(this, "需提供必要權限才可執行",Toast.LENGTH_SHORT,true).show();
                    goToHome();
                }
                break;
            }
            case 213:{
                if(grantResults.length>0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    PincodeFragment fragment = new PincodeFragment();
                    fragment.setAppid("P0041");
                    changeFragment(fragment);
                }else{
                    Toasty.error(this, "需提供必要權限才可執行",Toast.LENGTH_SHORT,true).show();
                    goToHome();
                }
                break;
            }
            case 214:{
                if(grantResults.length>0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    PrintCardFragment fragment = new PrintCardFragment();
                    fragment.setAppid("P0043");
                    changeFragment(fragment);
                }else{
                    Toasty.error(this, "需提供必要權限才可執行",Toast.LENGTH_SHORT,true).show();
                    goToHome();
                }
                break;
            }
            case 215:{
                if(grantResults.length>0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    // Both wallet pages take their URL from the P0032 ini section and report P0032
                    // as their app id.
                    WebFragment fragment = new WebFragment(AppIniHelper.getValue("P0032", "WALLET_GIFT"), "S","", null);
                    fragment.setAppid("P0032");
                    changeFragment(fragment);
                }else{
                    Toasty.error(this, "需提供必要權限才可執行",Toast.LENGTH_SHORT, true).show();
                    goToHome();
                }
                break;
            }
            case 216:{
                if(grantResults.length>0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    WebFragment fragment = new WebFragment(AppIniHelper.getValue("P0032", "WALLET_TRANSFER"), "S","", null);
                    fragment.setAppid("P0032");
                    changeFragment(fragment);
                }else{
                    Toasty.error(this, "需提供必要權限才可執行",Toast.LENGTH_SHORT,true).show();
                    goToHome();
                }
                break;
            }
            case 999:{
                // Same check as 207 but only a toast follows; the current page stays.
                if (grantResults.length == 1 && grantResults[0] != PackageManager.PERMISSION_GRANTED ||
                    grantResults.length == 2 && (grantResults[0] != PackageManager.PERMISSION_GRANTED || grantResults[1] != PackageManager.PERMISSION_GRANTED)) {
                    Toasty.error(this, "需提供必要權限才可執行",Toast.LENGTH_SHORT,true).show();
                }
                break;
            }
        }
    }

    /** 將鍵盤隱藏*/
    public void hideInputFrom(){
        // Uses the focused view's window token; with no focused view nothing happens.
        InputMethodManager imm = (InputMethodManager)InitApplication.getInstance().getSystemService(INPUT_METHOD_SERVICE);
        if(null != imm && null != this.getCurrentFocus()){
            imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(),0);
        }
    }

    /**
     * Sends one SELECT_CONTENT event; the three strings go into the item id, item name and content
     * type params.
     */
    public void logEvent(String itemId, String itemName, String contentType){
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, itemId);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, itemName);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, contentType);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    @Override
    public Resources getResources() {
        // Every lookup applies a default Configuration, whose font scale is 1, so the system
        // font-size setting does not change text sizes in this app.
        Resources res = super.getResources();
        Configuration config = new Configuration();
        config.setToDefaults();
        res.updateConfiguration(config, res.getDisplayMetrics());
        return res;
    }

    /**
     * Returns the IDXACT entries active now. Times are yyyyMMddHHmm digit strings read as longs,
     * which order the same as the times they encode; each window is half-open, with BEG_DT
     * included and END_DT excluded. An entry with a missing or non-numeric field is skipped.
     */
    public List<JSONObject> getIdxacts() {
        List<JSONObject> idxLst = new LinkedList<>();
        Long nowTs = Long.parseLong(Util.getTime("yyyyMMddHHmm"));
        for(JSONObject o : idxacts) {
            try {
                if (Long.parseLong(o.getString("BEG_DT")) <= nowTs && nowTs < Long.parseLong(o.getString("END_DT"))) {
                    idxLst.add(o);
                }
            } catch(Exception iE) {}
        }
        return idxLst;
    }

    /**
     * Same window test for one app's FLTACT entry; null when there is none (the null lookup lands
     * in the catch), when now is outside its window, or when a field is bad.
     */
    public JSONObject getFltact(String appId) {
        try {
            Long nowTs = Long.parseLong(Util.getTime("yyyyMMddHHmm"));
            JSONObject o = fltacts.get(appId);
            if (Long.parseLong(o.getString("BEG_DT")) <= nowTs && nowTs < Long.parseLong(o.getString("END_DT"))) {
                return o;
            }
        } catch(Exception iE) {}
        return null;
    }

    /**
     * Switches the pay tab's icon and label on the UI thread according to isPlusPay, so it can be
     * called from any thread.
     */
    public void showPlusPay() {
        if (isPlusPay()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((ImageView) findViewById(R.id.main_iv_famipay)).setImageResource(R.drawable.pluspay);
                    ((TextView) findViewById(R.id.main_tv_famipay)).setText("付款碼");
                }
            });
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((ImageView) findViewById(R.id.main_iv_famipay)).setImageResource(R.drawable.famipay);
                    ((TextView) findViewById(R.id.main_tv_famipay)).setText("My FamiPay");
                }
            });
        }
    }

    /**
     * True only when parameter W0014 parses as JSON and its PLUS_TYPE is the string "1"; a number
     * 1, a missing key or an unparsable parameter all give false.
     */
    private boolean isPlusPay() {
        try {
            JSONObject obj = new JSONObject(MyFamiDBHelper.getInstance().getParamValue("W0014"));
            return "1".equals(obj.get("PLUS_TYPE"));
        } catch (Exception e) {
        }
        return false;
    }
}
