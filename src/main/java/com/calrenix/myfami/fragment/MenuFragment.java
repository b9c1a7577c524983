/*
 * Builds one level of the function menu for a parent node: an optional ad carousel, a news marquee
 * on the default node, and a paged grid of icons. Pages hold nine icons, or six when ads take the
 * top area. Each icon and ad image arrives asynchronously through an ImageFactory handler, and
 * clicks go to MenuOnClickListener. Two page-change listeners keep currentPage and adCurrentPage
 * in step with the dot indicators, and onResume repaints the menu dots from currentPage.
 * stopServiceCheck runs a background request and reports its outcome to a caller's handler.
 */
package com.calrenix.myfami.fragment;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.calrenix.myfami.R;
import com.calrenix.myfami.model.AppIniHelper;
import com.calrenix.myfami.model.MenuBean;
import com.calrenix.myfami.ui.VerticalMarqueeTextView;
import com.calrenix.myfami.util.Const;
import com.calrenix.myfami.util.ImageFactory;
import com.calrenix.myfami.util.MenuHelper;
import com.calrenix.myfami.util.NewsHelper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.belnonex.util.Logger;
import tw.com.belnonex.util.ResponseBean;
import tw.com.belnonex.util.Util;

/**
 * 功能項目選單Fragment
 *
 */
public class MenuFragment extends BasicFragment{
    private static final String TAG = "MenuFragment";
    View rootView;
    int vHeight;
    int vWidth;
    VerticalMarqueeTextView vmtv;
    /**
     * Nine icon slots. Index j on a page picks the icon from MENUIDS and its title from
     * MENU_TITLE_IDS, so both arrays must stay the same length and order.
     */
    final int[] MENUIDS = {R.id.iv_menu01,R.id.iv_menu02,R.id.iv_menu03,R.id.iv_menu04,R.id.iv_menu05,R.id.iv_menu06,R.id.iv_menu07,R.id.iv_menu08,R.id.iv_menu09};
    final int[] MENU_TITLE_IDS = {R.id.tv_menu01,R.id.tv_menu02,R.id.tv_menu03,R.id.tv_menu04,R.id.tv_menu05,R.id.tv_menu06,R.id.tv_menu07,R.id.tv_menu08,R.id.tv_menu09};
    /**
     * Only six page dots exist, so menus with more than six pages show no dot for the later pages.
     */
    final int[] PAGE_INDEX_IDS = {R.id.menu_iv_index1, R.id.menu_iv_index2, R.id.menu_iv_index3, R.id.menu_iv_index4, R.id.menu_iv_index5, R.id.menu_iv_index6};
    ViewPager pager = null;
    //當前頁
    int currentPage = 0;
    //一頁顯示幾個icon
    private int showSize = MENUIDS.length;
    /**
     * Node whose submenu and ads are loaded. The marquee appears only when it equals the default
     * value passed by the no-argument constructor.
     */
    String parentNode;
    /**
     * Index into the ad dot list, kept current by ADPageChangeListener and read by the auto-swipe
     * task.
     */
    private int adCurrentPage = 0;
    ViewPager adPager = null;
    /**
     * Created by autoRun and cancelled in onPause.
     */
    Timer swipeTimer =null;

    public MenuFragment(String parentNode){
        this.parentNode = parentNode;
    }

    public MenuFragment(){
        this("00000");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_menu, container, false);
        DisplayMetrics dm = new DisplayMetrics();
        this.myActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Screen size in pixels, used later to size the ad area and the icon widths.
        vHeight = dm.heightPixels;
        vWidth = dm.widthPixels;

        //有廣告內容
        List<MenuBean> adMenu = MenuHelper.getADMenu(parentNode);
        if (adMenu.size() > 0) {
            View layout = rootView.findViewById(R.id.menu_fl_ad);
            layout.setVisibility(View.VISIBLE);
            // The ad area gets 23% of the screen height, truncated. For example, 1920 px gives
            // (int) 441.6 = 441 px.
            layout.getLayoutParams().height = (int) (vHeight * 0.23);
            showAD(getADViews(adMenu));
            // This must be set before getMenus runs, because the page count and the third-row
            // check both depend on showSize. With ads, pages hold 9 - 3 = 6 icons.
            showSize = MENUIDS.length - 3;
            adCurrentPage = 0;
        }

        //選單跑馬燈
        final Handler newsHandler = new Handler();
        final View marquee = rootView.findViewById(R.id.menu_ll_marquee);
        vmtv = ((VerticalMarqueeTextView) rootView.findViewById(R.id.menu_tv_marquee));
        vmtv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        if ("00000".equals(parentNode) && NewsHelper.isEnabled()) {
            // Posted after 100 ms. If news is enabled by then, it shows the titles and removes
            // itself. Otherwise it re-posts itself, so it keeps polling until news becomes
            // enabled.
            newsHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (NewsHelper.isEnabled()) {
                        marquee.setVisibility(View.VISIBLE);
                        vmtv.setVisibility(View.VISIBLE);
                        List<String> newTitles = NewsHelper.getNewTitles();
                        vmtv.setShowTexts(newTitles);
                        vmtv.setMovementMethod(new ScrollingMovementMethod());
                        newsHandler.removeCallbacks(this);
                    } else {
                        //do loading new task
                        try {
                            TimeUnit.SECONDS.sleep(1);
                            newsHandler.postDelayed(this, 100);
                        } catch (InterruptedException e) {

                        }
                    }
                }
            }, 100);
            // On the default node, the activity's home button is hidden only when
            // Util.isFamiClub() holds. Every other node shows it in the else branch.
            if (Util.isFamiClub()) {
                myActivity.findViewById(R.id.main_iv_home).setVisibility(View.GONE);
            }
        } else {
            myActivity.findViewById(R.id.main_iv_home).setVisibility(View.VISIBLE);
            marquee.setVisibility(View.INVISIBLE);
            vmtv.stopMarquee();
            myActivity.findViewById(R.id.main_iv_home).setVisibility(View.VISIBLE);

        }


        //選單分頁
        pager = (ViewPager) rootView.findViewById(R.id.vPager);

        // The pages are built only after the ad check above, so showSize already reflects whether
        // ads are present.
        List<View> menus = getMenus();
        pager.setAdapter(new PageControlAdapter(menus));

        // 跳轉到第一頁
        pager.setCurrentItem(0);
        // 设置页卡切换监听器
        pager.setOnPageChangeListener(new MyOnPageChangeListener());

        // 更改指标
        if (menus.size() > 1) {
            // Dots appear only when there is more than one page, and at most six of them. For
            // example, 8 pages show dots for pages 0 to 5.
            for (int i = 0; i < menus.size(); i++) {
                if (i >= PAGE_INDEX_IDS.length) break;
                ((ImageView) rootView.findViewById(PAGE_INDEX_IDS[i])).setVisibility(View.VISIBLE);
            }
        }
        return rootView;
    }

    /**
     * Returns one ImageView per ad. Each Handler is created on the calling thread, so the bitmap
     * is set on that thread once ImageFactory delivers it. A failed cast or set is logged, and the
     * view is left empty.
     */
    private List<View> getADViews(List<MenuBean> list) {
        List<View> views = new LinkedList<>();
        for (final MenuBean bean : list) {
            final ImageView adIV = new ImageView(myActivity);
            ImageFactory.getInstance().loadUrlPic(bean.iconUrl, new Handler(){
                @Override
                public void handleMessage(Message msg) {
                    try {
                        adIV.setImageBitmap((Bitmap)msg.obj);
                        adIV.invalidate();
                    } catch(Exception e){
                        Logger.log(Log.ERROR, TAG, "load pic fail, exception => ", e.toString());
                    }
                }
            });
            // Ads dispatch through the same listener as menu icons, so an ad bean's flag picks its
            // action.
            adIV.setOnClickListener(new MenuOnClickListener(myActivity, bean));
            views.add(adIV);
        }

        return views;
    }

    /**
     * Dot views are created only for two or more ads, so a single ad leaves indexViews empty. The
     * list is stored as the pager's tag so that autoRun can read its size.
     */
    private void showAD(List<View> list) {
        adPager = (ViewPager) rootView.findViewById(R.id.adPager);
        adPager.setAdapter(new PageControlAdapter(list));
        adPager.setCurrentItem(0);
        List<ImageView> indexViews = new LinkedList<>();
        adPager.setTag(indexViews);
        adPager.setOnPageChangeListener(new ADPageChangeListener(indexViews));

        LinearLayout indexs = (LinearLayout) rootView.findViewById(R.id.ad_indexs);
        if (list.size() > 1) {
            for (int i = 0; i < list.size(); i++) {
                ImageView iv = new ImageView(myActivity);
                // The first dot starts highlighted, matching adCurrentPage = 0.
                iv.setImageResource(i == 0 ? R.drawable.menu_index_on : R.drawable.menu_index_off);
                indexs.addView(iv);
                indexViews.add(iv);
            }
        }
    }

    List<View> getMenus() {
        return getMenus(MenuHelper.getSubMenu(parentNode));

    }

    List<View> getMenus(List<MenuBean> list) {
        List<View> views = new LinkedList<>();
        // Ceiling division. For example, 14 items at 6 per page gives 14/6 = 2 plus 1 for the
        // remainder of 2, so 3 pages. An empty list gives 0 pages.
        int numPage = list.size() / showSize + (list.size() % showSize > 0 ? 1 : 0);
        for (int i = 0; i < numPage; i++) {
            LayoutInflater mInflater = myActivity.getLayoutInflater();
            // Inflated against rootView for layout parameters only; the ViewPager adapter attaches
            // the page later.
            View layout = mInflater.inflate(R.layout.fragment_menu_detail, (ViewGroup) rootView, false);
            //功能選單原生廣告排版
            if (showSize == MENUIDS.length) {
                layout.findViewById(R.id.ll_menu_row3).setVisibility(View.VISIBLE);
            }
            // Stops at whichever comes first, the end of the list or the end of the page. With 14
            // items and 6 per page, page 2 fills only j = 0 and 1, which are items 12 and 13.
            for (int j = 0; showSize * i + j < list.size() && j < showSize; j++) {
                final View menuItem = layout.findViewById(MENUIDS[j]);
                final TextView titleItem = (TextView) layout.findViewById(MENU_TITLE_IDS[j]);
                final MenuBean mb = list.get(i * showSize + j);
                // Icons take 28% of the screen width above 600 px, otherwise 22%. For example,
                // 1080 px gives 302 px.
                if (vWidth > 600) {
                    menuItem.getLayoutParams().width = (int) (vWidth * 0.28);
                } else {
                    menuItem.getLayoutParams().width = (int) (vWidth * 0.22);
                }
                // The title, visibility, background and click listener are all set only when the
                // image message arrives. A slot whose image never loads gets none of them.
                ImageFactory.getInstance().loadUrlPic(mb.iconUrl, new Handler(){
                    @Override
                    public void handleMessage(Message msg) {
                        try {
                            titleItem.setText(mb.name);
                            menuItem.setVisibility(View.VISIBLE);
                            menuItem.setBackground(new BitmapDrawable(MenuFragment.this.getResources(), (Bitmap)msg.obj));
                            menuItem.invalidate();
                            menuItem.setOnClickListener(new MenuOnClickListener(myActivity, mb));
                        } catch(Exception e){
                            Logger.log(Log.ERROR, TAG, "load pic fail, exception => " + e.toString());
                        }
                    }
                });

            }
            views.add(layout);
        }
        return views;
    }

    /**
     * Shows loading, then posts the query from a worker thread. A STATUS_CODE of "0001" with a
     * non-blank STATUS_DESC sends what 9999 with the description, with each '^' turned into a
     * newline. Any other outcome sends an empty message 0, including a non-200 response or a JSON
     * error.
     */
    void stopServiceCheck(final String appid, final Handler successHandler){
        showLoading();
        new Thread(){
            @Override
            public void run() {
                String errorMsg = null;
                try {
                    Map<String, String> parameters = new HashMap<>();
                    Map<String, String> info = new LinkedHashMap<String, String>();
                    info.put("APP_ID", appid);
                    info.put("OS_TYPE", "I");
                    info.put("DEVICE_ID", Const.ANDROID_ID);

                    // The info map becomes a JSON string, then Base64, and is sent as the single
                    // json_info parameter.
                    parameters.put("json_info", Util.string2Base64(Util.bean2JSONStr(info)));
                    ResponseBean response = Util.getWebContent(2, AppIniHelper.getValue("W0008", "MENU_STOPUSE"), parameters);
                    if (response.getStatusCode() == 200) {
                        JSONObject result = new JSONObject(response.getContent());
                        String status = Util.getJSONValue(result, "STATUS_CODE");
                        if ("0001".equals(status)) {
                            String msg = Util.getJSONValue(result, "STATUS_DESC");
                            errorMsg = msg.replaceAll("\\^", "\n");
                        }
                    }
                } catch (JSONException j) {
                    Log.e(TAG, "get stop service fail, exception => " + j.toString());
                    errorMsg = null;
                } finally {
                    // Runs in finally, so loading is dismissed whether or not parsing succeeds.
                    dismissLoading();
                }
                // Util.isBlank also covers the null case, when no error text was found.
                if (!Util.isBlank(errorMsg)) {
                    successHandler.sendMessage(successHandler.obtainMessage(9999, errorMsg));
                } else {
                    successHandler.sendEmptyMessage(0);
                }
            }
        }.start();
    }

    /**
     * 當Fragment結束時，停止跑馬燈並顯示首頁按鈕
     */
    @Override
    public void onDestroy() {
        // vmtv is set only in onCreateView, so this check skips the cleanup when no view was ever
        // created.
        if (vmtv != null) {
            vmtv.stopMarquee();
            myActivity.findViewById(R.id.main_iv_home).setVisibility(View.VISIBLE);
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (vmtv != null) {
            vmtv.pauseMarquee();
        }
        // A cancelled Timer cannot be rescheduled, so autoRun always creates a new one.
        if (swipeTimer != null) {
            swipeTimer.cancel();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        if (vmtv != null) {
            vmtv.resumeMarquee();
        }
        // Turns dot 0 off and then the current dot on, restoring the indicator. The guard skips
        // this before the view exists, when the dot layout is missing, and for pages past the
        // sixth.
        if (rootView != null && rootView.findViewById(PAGE_INDEX_IDS[0]) != null && currentPage < PAGE_INDEX_IDS.length){
            ((ImageView) rootView.findViewById(PAGE_INDEX_IDS[0])).setImageResource(R.drawable.menu_index_off);
            ((ImageView) rootView.findViewById(PAGE_INDEX_IDS[currentPage])).setImageResource(R.drawable.menu_index_on);
        }
        super.onResume();
    }

    public Bitmap getIcon(Object obj) {
        return (Bitmap) obj;
    }

    //廣告自動輪播
    private void autoRun() {
        swipeTimer = new Timer();
        // After 1 s and then every 5 s, this advances the ad pager on its UI thread and wraps to
        // page 0 after the last dot. With one ad, indexViews is empty, so 0 < -1 fails and it
        // stays on page 0.
        swipeTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                adPager.post(new Runnable() {
                    @Override
                    public void run() {
                        List indexViews = (List) adPager.getTag();
                        System.out.println("adCurrentPage/indexViews.size()-1:" + adCurrentPage + "/" + (indexViews.size() - 1));
                        if (adCurrentPage < indexViews.size() - 1) {
                            adPager.setCurrentItem(adCurrentPage + 1);
                        } else {
                            adPager.setCurrentItem(0);
                        }
                    }
                });
            }
        }, 1000, 5000);
    }

    @Override
    public boolean backStep() {
        return false;
    }


    //指引頁面改變事件監聽器
    class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

        public void onPageScrollStateChanged(int arg0) {

        }

        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        /**
         * Moves the highlight from the old dot to the new one. Each side is skipped when its page
         * has no dot, and currentPage is then updated for onResume.
         */
        public void onPageSelected(int arg0) {
            if (currentPage != arg0) {
                // pages past the sixth have no dot
                if (currentPage < PAGE_INDEX_IDS.length)
                    ((ImageView) rootView.findViewById(PAGE_INDEX_IDS[currentPage])).setImageResource(R.drawable.menu_index_off);
                if (arg0 < PAGE_INDEX_IDS.length)
                    ((ImageView) rootView.findViewById(PAGE_INDEX_IDS[arg0])).setImageResource(R.drawable.menu_index_on);
                currentPage = arg0;
            }
        }
    }


    class ADPageChangeListener implements ViewPager.OnPageChangeListener {
        private List<ImageView> indexViews;

        public ADPageChangeListener(List<ImageView> indexViews) {
            this.indexViews = indexViews;
        }

        public void onPageScrollStateChanged(int arg0) {

        }

        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        /**
         * Page changes only happen with two or more ads, and in that case showAD has created a dot
         * for every page, so both get calls stay in range.
         */
        public void onPageSelected(int arg0) {
            if (adCurrentPage != arg0) {
                indexViews.get(adCurrentPage).setImageResource(R.drawable.menu_index_off);
                indexViews.get(arg0).setImageResource(R.drawable.menu_index_on);
                adCurrentPage = arg0;
            }
        }
    }
}
