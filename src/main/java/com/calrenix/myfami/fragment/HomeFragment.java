/*
 * Builds the app's home screen: onCreateView inflates the home layout and attaches the barcode,
 * notification and search entry points. It then fills five areas in turn: the news banner pager,
 * the balance tiles and custom activity slots, the paged function grid with its tab strip, the
 * bonus carousel and the quick-buy carousel. Background threads do the network calls and config
 * parsing, and hand view changes back to the UI thread through runOnUiThread, Handlers or
 * View.post. The banner keeps state shared between its page listener and a repeating Timer
 * (adCurrentPage, adPager and the indicator list in the pager's tag); onDestroy cancels that
 * Timer. The message box and the search screen replace the home layout through changeView, and
 * they return to it by looking it up in views by its layout id.
 */
package com.calrenix.myfami.fragment;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.viewpager.widget.ViewPager;

import com.google.zxing.BarcodeFormat;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.PlayerConstants;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.YouTubePlayerView;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.AbstractYouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.YouTubePlayerInitListener;
import com.calrenix.myfami.R;
import com.calrenix.myfami.db.MyFamiDBHelper;
import com.calrenix.myfami.model.AppIniHelper;
import com.calrenix.myfami.model.EasygoBean;
import com.calrenix.myfami.model.EasygoTypeBean;
import com.calrenix.myfami.model.MenuBean;
import com.calrenix.myfami.model.NewsBean;
import com.calrenix.myfami.ui.MessageBoxAdapter;
import com.calrenix.myfami.util.Const;
import com.calrenix.myfami.util.EasygoHelper;
import com.calrenix.myfami.util.ImageFactory;
import com.calrenix.myfami.util.MenuHelper;
import com.calrenix.myfami.util.NewsHelper;
import com.calrenix.myfami.util.PrepaidsHelper;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.belnonex.util.Config;
import tw.com.belnonex.util.LogFactory;
import tw.com.belnonex.util.Logger;
import tw.com.belnonex.util.ResponseBean;
import tw.com.belnonex.util.Util;

/**
 * Home screen fragment. Most sections are filled asynchronously after onCreateView returns, so
 * each section must cope with its views being populated later than the layout itself.
 */
public class HomeFragment extends BasicFragment {

    private final static String TAG = "HomeFragment";

    /**
     * Static, so it outlives any single fragment instance. showBonusView reparses the P0011 config
     * only when this is null or empty, so entries accepted on first parse are reused by later
     * instances without rechecking their dates.
     */
    private static List<JSONObject> actbonus;

    /**
     * Assigned in showAD. It is read later by the autoRun timer task, and its tag holds the
     * indicator ImageView list whose size autoRun uses as the page count.
     */
    private ViewPager adPager;
    /**
     * Only ADPageChangeListener.onPageSelected writes this; autoRun reads it to choose the next
     * page. It starts at 0 to match the setCurrentItem(0) call in showAD.
     */
    private int adCurrentPage = 0;

    /**
     * Grouping pattern used by integerFormat, for example 1234567 formats as "1,234,567".
     */
    DecimalFormat mDecimalFormat = new DecimalFormat("#,###");

    /**
     * Every bitmap in this list is recycled in onDestroy after super.onDestroy, so anything added
     * here must no longer be drawn by then.
     */
    List<Bitmap> waitRecyclePool = new ArrayList<>();

    /**
     * Returns containView from initView. The home layout comes from createSubView and is handed to
     * changeView, and every listener and section below is attached to that home layout, not to the
     * container.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View containView = super.initView(inflater, container, savedInstanceState);
        View showView = createSubView(R.layout.fragment_home);
        changeView(showView);
        // 會員條碼
        showView.findViewById(R.id.main_iv_scan).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The barcode dialog is opened from the first handler given to loginCheck, with
                // goLoginHandler as the second. Whether and when it opens therefore depends on
                // which handler loginCheck dispatches to.
                loginCheck(new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        showBarcodeDialog();
                    }
                }, goLoginHandler);
            }
        });
        // The floating image and its click target are set up only when the activity returns an
        // entry for W0012. With no entry, the view is left as the layout defines it.
        JSONObject flt = myActivity.getFltact("W0012");
        if(flt != null) {
            showView.findViewById(R.id.main_iv_family_girl).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The click opens a WebFragment on the Webhook value stored for W0012 in
                    // AppIniHelper, which is separate from the IMG_URL read from the entry itself.
                    myActivity.changeFragment(new WebFragment(AppIniHelper.getValue("W0012", "Webhook"),"S","",null));
                }
            });
            // Made visible before the download finishes, so the view shows whatever the layout
            // gives it until the bitmap arrives.
            showView.findViewById(R.id.main_iv_family_girl).setVisibility(View.VISIBLE);
            try {
                // loadUrlPic delivers the bitmap in msg.obj; a null obj leaves the image
                // unchanged. A missing IMG_URL throws JSONException here, after the click listener
                // and visibility are already set.
                ImageFactory.getInstance().loadUrlPic(flt.getString("IMG_URL"), new Handler(){
                    @Override
                    public void handleMessage(Message msg) {
                        if(null != msg.obj) {
                            try {
                                ((ImageView) showView.findViewById(R.id.main_iv_family_girl)).setImageBitmap((Bitmap) msg.obj);
                            } catch (Exception e) {
                                Logger.log(Log.ERROR, TAG, "load pic fail, exception => " + e.toString());
                            }
                        }
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The thread does nothing but post showAdBanner back to the UI thread. The banner setup,
        // including its JSON parsing, therefore runs on the UI thread, but only after onCreateView
        // has returned.
        Thread adThr = new Thread() {
            @Override
            public void run() {
                myActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showAdBanner(showView);
                    }
                });
            }
        };
        adThr.start();


        // Same pattern as the banner: showFastLink is queued on the UI thread and runs after
        // onCreateView returns; showFastLink starts its own network thread.
        Thread linkThr = new Thread() {
            @Override
            public void run() {
                myActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showFastLink(showView);
                    }
                });
            }
        };
        linkThr.start();

        // onCreateView already runs on the UI thread, and runOnUiThread runs the action at once in
        // that case. showFunctionView therefore completes synchronously here, before the bonus and
        // quick-buy threads start.
        myActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showFunctionView(showView);
            }
        });
        // showBonusView itself runs on this worker thread and posts its own view additions to the
        // UI thread.
        Thread bonusThr = new Thread() {
            @Override
            public void run() {
                showBonusView(showView);
            }
        };
        bonusThr.start();
        // The quick-buy carousel is built on a worker thread; showEasyGoView posts each item view
        // to the UI thread.
        Thread easyGoThr = new Thread() {
            @Override
            public void run() {
                showEasyGoView(showView);

            }
        };
        easyGoThr.start();
        // The notification icon swaps the home layout for the message list.
        showView.findViewById(R.id.main_iv_notification).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showMessageBox();
            }
        });
        // The search screen opens only when the field gains focus; losing focus does nothing.
        showView.findViewById(R.id.main_et_search).setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    myActivity.logEvent("上方功能列", "點擊搜尋列", "點擊搜尋列");
                    showQueryFunctionView();
                }
            }
        });
        // Sets the unread dot once at creation; the message box close button calls this again to
        // recount.
        setNotificationDot(showView);
        return containView;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * The dot is shown when the unread count from MyFamiDBHelper is above zero, and hidden with
     * GONE for zero or less.
     */
    private void setNotificationDot(View showView) {
        if(MyFamiDBHelper.getInstance().queryNnreadCount() > 0 ) {
            showView.findViewById(R.id.main_iv_notification_dot).setVisibility(View.VISIBLE);
        } else {
            showView.findViewById(R.id.main_iv_notification_dot).setVisibility(View.GONE);
        }
    }

    /**
     * Replaces the home layout with a list of stored messages. The close button restores the home
     * layout and refreshes the unread dot from the database.
     */
    private void showMessageBox() {
        View messageBox = LayoutInflater.from(myActivity).inflate(R.layout.message_box, null);
        ListView lvMessages = ((ListView)messageBox.findViewById(R.id.message_box_lv_messages));
        // The adapter gets the message list as it is when the box opens; messages stored later
        // appear only when the box is opened again.
        MessageBoxAdapter msgAd = new MessageBoxAdapter(myActivity, MyFamiDBHelper.getInstance().getMessages());
        lvMessages.setAdapter(msgAd);
        // Footer
        View footer = LayoutInflater.from(myActivity).inflate(R.layout.list_item_footer, null);
        new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // The cast applies after multiplying. For example, a density of 2.75 gives 2.75 * 50 =
        // 137 px.
        footer.setMinimumHeight((int) (Const.DENSITY * 50));
        // Adds the footer, at least 50 dp tall, after the last message row.
        lvMessages.addFooterView(footer);
        ImageView ivCancel = messageBox.findViewById(R.id.message_box_iv_close);
        ivCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Looks up the home layout in views under the same layout id that was passed to
                // createSubView in onCreateView.
                View showView = views.get(R.layout.fragment_home);
                changeView(showView);
                setNotificationDot(showView);
            }
        });
        changeView(messageBox);
    }

    /**
     * Shows the search screen: a keyword box that submits from the keyboard action, a grid of
     * HOTACT shortcuts, a shop-finder entry and a cancel button that returns to the home layout.
     */
    private void showQueryFunctionView() {
        View showView = LayoutInflater.from(myActivity).inflate(R.layout.query_function, null);
        EditText queryKeyword =  showView.findViewById(R.id.query_function_et_keyword);
        // Focus is requested before changeView, and showInputFrom is called after it, so the
        // keyboard opens for a field that is already on screen.
        queryKeyword.requestFocus();
        queryKeyword.setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Keywords under two characters only raise the alert. For example, "a" is refused
                // and "ab" is sent. Both branches return true, so the editor action is always
                // consumed.
                if (queryKeyword.length() < 2) {
                    showAlertMsg("為避免資料過多，請輸入至少兩個字元以上的關鍵字!!");
                } else {
                    // The keyboard is hidden before the request starts, so the result panels are
                    // not covered.
                    hideInputFrom();
                    queryFunction(queryKeyword.getText().toString(),showView);
                }
                return true;
            }
        });
        showView.findViewById(R.id.query_function_iv_clear).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                queryKeyword.setText("");
            }
        });
        changeView(showView);
        showInputFrom(queryKeyword);
        // Each HOTACT entry needs an APP_ID that MenuHelper resolves to a MenuBean; entries that
        // do not resolve are dropped inside the loop.
        List<Map<String, String>> hotacts = AppIniHelper.getValues("HOTACT");
        if(hotacts != null && hotacts.size() > 0) {
            showView.findViewById(R.id.query_function_ll_functions).setVisibility(View.VISIBLE);
            LinearLayout llFunctions = showView.findViewById(R.id.query_function_ll_function_row);
            LinearLayout subRow = null;
            // rows of four; the last row is padded with empty cells
            for(int i=0;i<hotacts.size() || (i % 4 != 0);i++) {
                TextView tvFun = new TextView(myActivity);
                if(i < hotacts.size()) {
                    Map<String, String> hotact = hotacts.get(i);
                    MenuBean mb;
                    // A null entry, or an APP_ID with no MenuBean, is removed from hotacts and i
                    // is stepped back. The element that moved into slot i is then read on the next
                    // pass, so cell positions stay contiguous.
                    if(hotact == null || (mb = MenuHelper.getMenuBean(hotact.get("APP_ID"))) == null) {
                        hotacts.remove(i);
                        i--;
                        continue;
                    }
                    tvFun.setText(hotact.get("APP_NAME"));
                    tvFun.setOnClickListener(new MenuOnClickListener(myActivity, mb));
                    // Adding 0.5 before the cast rounds to the nearest pixel. For example, density
                    // 2.75 gives 13.75 + 0.5 = 14.25, which becomes 14 px.
                    tvFun.setPadding(0, (int) (Const.DENSITY * 5 + 0.5), 0, (int) (Const.DENSITY * 5 + 0.5));
                    tvFun.setGravity(Gravity.CENTER);
                    tvFun.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
                    tvFun.setTextColor(Color.parseColor("#A9B5BE"));
                    tvFun.setBackgroundResource(R.drawable.corner_round_blue_radius15);
                }
                // A new row starts every fourth cell. Because i = 0 always creates the first row,
                // subRow is never null when addView is reached.
                if (i % 4 == 0) {
                    subRow = new LinearLayout(myActivity);
                    LayoutParams llParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                    llParams.setMargins(0, (int) (Const.DENSITY * 10), 0, 0);
                    subRow.setLayoutParams(llParams);
                    llFunctions.addView(subRow);
                }
                // Each cell has weight 1, so the four cells in a row share its width equally; the
                // blank cells keep a short last row at the same widths as full rows.
                LayoutParams textParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1);
                textParams.setMargins((int) (Const.DENSITY * 3), 0, (int) (Const.DENSITY * 3), 0);
                tvFun.setLayoutParams(textParams);
                subRow.addView(tvFun);
            }
        }
        showView.findViewById(R.id.query_function_fl_find_shop).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                myActivity.changeFragment(new FindShopFragment());
            }
        });
        // Cancel restores the cached home layout and closes the keyboard.
        showView.findViewById(R.id.query_function_tv_cancel).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                changeView(views.get(R.layout.fragment_home));
                hideInputFrom();
            }
        });
    }

    /**
     * Sends the keyword to the W0010 webhook on a worker thread and fills the search screen passed
     * in as changeView. Status 0000 with a non-empty DETAIL shows the result list; any other
     * status shows STATUS_DESC in the not-found panel.
     */
    private void queryFunction(String keyword, View changeView) {
        showLoading();
        // Created on the UI thread while the search screen is built. Its handleMessage is called
        // directly inside runOnUiThread rather than through sendMessage, so the result applies on
        // the UI thread straight away.
        final android.os.Handler queryFunctionHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                JSONArray objs = ((JSONArray) msg.obj);
                // A reply without DETAIL, or an empty one, leaves both panels as they were.
                if(objs != null && objs.length() > 0) {
                    changeView.findViewById(R.id.query_function_ll_result).setVisibility(View.VISIBLE);
                    changeView.findViewById(R.id.query_function_ll_not_found).setVisibility(View.GONE);
                    ((ListView) changeView.findViewById(R.id.query_function_lv_result_detail)).setAdapter(new FunctionAdapter(objs));
                }
            }
        };
        Thread queryFunctionThr = new Thread() {
            @Override
            public void run() {
                // json_info carries the Base64 form of a JSON object holding APP_ID W0010, the
                // stored TOKEN and the keyword as CONTENT.
                final Map<String, String> params = new HashMap<>();
                Map<String, String> imap = new HashMap<>();
                imap.put("APP_ID", "W0010");
                imap.put("TOKEN", MyFamiDBHelper.getInstance().getToken());
                imap.put("CONTENT", keyword);
                // The search endpoint comes from the SYS00 section, key W0010_001, of
                // AppIniHelper.
                String queryFunctionWebhook = AppIniHelper.getValue("SYS00", "W0010_001");
                try {
                    // If serialising fails, params has no json_info, and the request is still sent
                    // with the empty map.
                    params.put("json_info", Util.string2Base64(Util.bean2JSONStr(imap)));
                } catch (JSONException e) {
                    Log.e(TAG, "parse bean 2 jsonStr fail, exception => " + e.toString());
                }
                // Runs synchronously on this worker thread; the ResponseBean carries both the HTTP
                // status and the body text.
                final ResponseBean queryFunctionResp = Util.getWebContent(2, queryFunctionWebhook, params);
                // Loading is dismissed as soon as the request returns, before any outcome is
                // examined, so every branch below runs without the spinner.
                dismissLoading();
                try {
                    // On a non-200 status, showErrorMessage reports the response and the method
                    // returns, leaving both result panels as they were.
                    if(200 != queryFunctionResp.getStatusCode()) {
                        showErrorMessage(queryFunctionResp);
                        return;
                    }
                    JSONObject joResult = new JSONObject(queryFunctionResp.getContent());
                    String statusCode = joResult.getString("STATUS_CODE");
                    final String statusDesc = joResult.getString("STATUS_DESC");
                    // DETAIL is optional; when it is absent, null is passed on and the handler's
                    // length check leaves the panels unchanged.
                    final JSONArray detail = joResult.has("DETAIL")?joResult.getJSONArray("DETAIL"):null;
                    myActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Only 0000 counts as success. Any other code shows STATUS_DESC with
                            // each ^ turned into a line break, so "A^B" displays as two lines.
                            if ("0000".equals(statusCode)) {
                                queryFunctionHandler.handleMessage(queryFunctionHandler.obtainMessage(0, detail));
                            } else {
                                ((TextView)changeView.findViewById(R.id.query_function_tv_message)).setText(statusDesc.replaceAll("\\^", "\n"));
                                changeView.findViewById(R.id.query_function_ll_result).setVisibility(View.GONE);
                                changeView.findViewById(R.id.query_function_ll_not_found).setVisibility(View.VISIBLE);
                            }
                        }
                    });
                } catch (Exception e) {
                    // Any parse failure, such as a body that is not JSON or one missing
                    // STATUS_CODE or STATUS_DESC, ends in the generic retry alert.
                    showAlertMsg("執行異常，請重新操作！");
                }
            }
        };
        queryFunctionThr.start();
    }

    /**
     * Builds the news banner from the cached M0001 config. If that text fails to parse, the cached
     * file is deleted, and whatever NewsHelper holds at that point is still used, so items added
     * before the failing element are still shown.
     */
    private void showAdBanner(View homeView) {
        try {
            String newsStr = myActivity.getConfig("M0001");
            Logger.log(Log.INFO, TAG, "news parse start");
            JSONArray ja = new JSONArray(newsStr);
            NewsHelper.init();
            for(int i=0;i<ja.length();i++) {
                NewsHelper.addNews(new NewsBean((JSONObject) ja.get(i)));
                // Set inside the loop, so NewsHelper is enabled only when the array has at least
                // one item.
                NewsHelper.setEnabled(true);
            }
            Logger.log(Log.INFO, TAG, "news size:", NewsHelper.getNews().size());
            // The image request is registered with ImageFactory before any banner view exists.
            ImageFactory.getInstance().registerImage(4, NewsHelper.getNews());
        } catch (Exception e) {
            Logger.log(Log.ERROR, TAG, "news file parse fail, exception => ", e.toString(), ", delete file");
            Util.delFile("M0001");
        }
        List<NewsBean> news = NewsHelper.getNews();
        if(news.size() > 0) {
            DisplayMetrics dm = new DisplayMetrics();
            myActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            // The pager height is derived from the screen width. For example, a width of 1080 px
            // gives 1080 / 2.5283018867924527 = 427.16, which becomes 427 px.
            int width = Util.getScreenWidth(myActivity);
            ViewGroup.LayoutParams llp = homeView.findViewById(R.id.adPager).getLayoutParams();
            llp.height = (int) (width / 2.5283018867924527);
            // A Thread object is passed here only as a Runnable; it is never started, so its run
            // body executes on the UI thread.
            myActivity.runOnUiThread(new Thread(){
                @Override
                public void run() {
                    homeView.findViewById(R.id.menu_ll_ad).setVisibility(View.VISIBLE);
                }
            });
            // The banner pages are built from the same list that NewsHelper returned above.
            showAD(homeView, getADViews(news));
            // 更多訊息
            homeView.findViewById(R.id.home_tv_more_news).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    myActivity.changeFragment(new NewsFragment(), 0);
                }
            });
        }
    }

    /**
     * Builds one FrameLayout page per news item. No bitmap is set here: the image URL travels in
     * the ImageView's tag, and the row's tag holds that ImageView.
     */
    private List<FrameLayout> getADViews(List<NewsBean> news) {
        List<FrameLayout> adViews = new LinkedList<FrameLayout>();
        for(NewsBean nb : news) {
            FrameLayout row = new FrameLayout(myActivity);
            row.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
            // click event
            final String url = nb.info;
            final String name = nb.name;
            // A newsType of "1" selects video behaviour, covering both the click branch and which
            // picture URL is stored.
            final boolean isYoutube = "1".equals(nb.newsType);
            row.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    myActivity.logEvent("首頁","點擊主banner",name);
                    // Click handling has three branches: a video item opens a full-screen player
                    // dialog; a URL containing openExternalBrowser=1 goes to an ACTION_VIEW
                    // intent; anything else opens in a WebFragment with mode "U".
                    if(isYoutube) {
                        View youtubeView = LayoutInflater.from(myActivity).inflate(R.layout.youtube_player, null);
                        YouTubePlayerView youTubePlayerView = youtubeView.findViewById(R.id.youtube_player_view);
                        // Full screen is entered before the dialog is shown.
                        youTubePlayerView.enterFullScreen();
                        AlertDialog showDialog = new AlertDialog.Builder(new ContextThemeWrapper(myActivity,R.style.emptyDialog))
                                .setView(youtubeView)
                                .setCancelable(false)
                                .show();
                        // The video is loaded only once the player reports onReady, because
                        // loadVideo needs an initialised player.
                        youTubePlayerView.initialize(new YouTubePlayerInitListener() {
                            @Override
                            public void onInitSuccess(final YouTubePlayer initializedYouTubePlayer) {
                                initializedYouTubePlayer.addListener(new AbstractYouTubePlayerListener() {
                                    @Override
                                    public void onReady() {
                                        // The video id is everything after the last "?v=". For
                                        // example, "…watch?v=abc123" yields "abc123".
                                        String videoId = url.substring(url.lastIndexOf("?v=")+3);
                                        initializedYouTubePlayer.loadVideo(videoId, 0);
                                    }

                                    @Override
                                    public void onStateChange(PlayerConstants.PlayerState state) {
                                        super.onStateChange(state);
                                        // When playback reaches ENDED, the dialog closes by
                                        // itself.
                                        if (PlayerConstants.PlayerState.ENDED == state ) {
                                            showDialog.dismiss();
                                        }
                                    }
                                });
                            }
                        },true);
                        // The window is set to black, full screen and top-aligned after show(),
                        // once the dialog's window exists.
                        Window window = showDialog.getWindow();
                        window.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
                        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
                        window.setGravity(Gravity.TOP);
                        // The listener returns true for every key, so the dialog consumes all key
                        // events; only Back closes it, since the dialog is not cancelable.
                        showDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                            @Override
                            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                if(keyCode == KeyEvent.KEYCODE_BACK){
                                    showDialog.dismiss();
                                }
                                return true;
                            }
                        });
                    } else if(url.contains("openExternalBrowser=1")) {
                        Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(it);
                    } else {
                        // Every other URL opens inside the app in a WebFragment with mode "U" and
                        // an empty third argument.
                        myActivity.changeFragment(new WebFragment(url, "U", ""));
                    }
                }
            });
            // add image
            ImageView iv = new ImageView(myActivity);
            // Video items store youtubePicUrl and other items store iconUrl, so the picture shown
            // matches the click behaviour chosen above.
            iv.setTag(isYoutube?nb.youtubePicUrl:nb.iconUrl);
            row.addView(iv);
            row.setTag(iv);

            // The play icon is added after the image, and FrameLayout draws later children on top,
            // so the 40 dp icon sits centred over the picture.
            if(isYoutube) {
                // add play icon
                ImageView ivPlay = new ImageView(myActivity);
                ivPlay.setImageDrawable(myActivity.getResources().getDrawable(R.drawable.ic_video_play));
                ivPlay.setLayoutParams(new FrameLayout.LayoutParams(Util.dp2px(40), Util.dp2px(40), Gravity.CENTER));
                row.addView(ivPlay);
            }

            adViews.add(row);
        }
        return adViews;
    }

    /**
     * Attaches the banner pages to the pager. The indicator list is stored as the pager's tag for
     * autoRun to read and is also passed to the page listener. Indicators and auto-advance exist
     * only when there is more than one page.
     */
    private void showAD(View show, List<FrameLayout> adViews) {

        adPager = (ViewPager) show.findViewById(R.id.adPager);
        adPager.setAdapter(new ADPageControlAdapter(myActivity, adViews));
        adPager.setCurrentItem(0);
        List<ImageView> indexViews = new LinkedList<>();
        adPager.setTag(indexViews);
        TextView adPagerText = (TextView) show.findViewById(R.id.adPagerText);
        // showAD runs on the UI thread, so this executes at once. The listener holds the same
        // indexViews list that the loop below fills.
        myActivity.runOnUiThread(new Thread() {
            @Override
            public void run() {
                adPager.setOnPageChangeListener(new ADPageChangeListener(adPagerText, indexViews));
            }
        });
        // bottom index image
        LinearLayout llIndexes = show.findViewById(R.id.ad_indexs);
        // With a single page, no indicators are added, indexViews stays empty and autoRun is never
        // started.
        if(adViews.size() > 1) {
            for(int i=0;i<adViews.size();i++) {
                int closeWidth = 5;
                int openWidth = 18;
                int height = 5;
                ImageView imageView = new ImageView(myActivity);
                // The first indicator starts in the "on" state at 18 dp wide; the others are 5 dp.
                // At density 3, that is 54 px against 15 px, with all of them 15 px tall.
                imageView.setImageResource(i == 0 ? R.drawable.menu_index_on : R.drawable.menu_index_off);
                LayoutParams lp = new LayoutParams((int) (Const.DENSITY * (i == 0 ? openWidth : closeWidth)), (int) (Const.DENSITY * height));
                lp.gravity = Gravity.CENTER;
                lp.rightMargin = (int) (Const.DENSITY * 5);
                imageView.setLayoutParams(lp);
                llIndexes.addView(imageView);
                indexViews.add(imageView);
            }
            // The page counter starts at "1/N", matching setCurrentItem(0).
            adPagerText.setText("1/" + adViews.size());
            autoRun();
        }
    }

    /**
     * Each autoRun call replaces this with a new Timer; onDestroy cancels the one stored last.
     */
    Timer swipeTimer;
    private void autoRun() {
        swipeTimer = new Timer();
        // The first tick is after 5000 ms and then every 5000 ms. TimerTask runs on the Timer's
        // own thread, so the page change is posted to the pager's UI thread.
        swipeTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                adPager.post(new Runnable() {
                    @Override
                    public void run() {
                        // Advances one page and wraps at the end. With 3 pages, page 0 goes to 1,
                        // 1 goes to 2, and 2 goes back to 0. The page count comes from the
                        // indicator list in the pager's tag.
                        if(adCurrentPage < ((List)adPager.getTag()).size() - 1) {
                            adPager.setCurrentItem(adCurrentPage + 1);
                        } else {
                            adPager.setCurrentItem(0);
                        }
                    }
                });
            }
        }, 5000, 5000);
    }

    /**
     * An inner class, so onPageSelected writes the fragment's adCurrentPage, which the autoRun
     * timer reads.
     */
    class ADPageChangeListener implements ViewPager.OnPageChangeListener {
        /**
         * One on-state and one off-state params object are shared by every indicator that switches
         * state, using the same 18 dp and 5 dp sizes that showAD used at creation.
         */
        LayoutParams onLayoutParams = new LayoutParams((int) (Const.DENSITY * 18), (int) (Const.DENSITY * 5)){{
            gravity = Gravity.CENTER;
            rightMargin = (int) (Const.DENSITY * 5);
        }};
        LayoutParams offLayoutParams = new LayoutParams((int) (Const.DENSITY * 5), (int) (Const.DENSITY * 5)){{
            gravity = Gravity.CENTER;
            rightMargin = (int) (Const.DENSITY * 5);
        }};
        private TextView tvPagerText;
        private List<ImageView> indexViews;

        public ADPageChangeListener(TextView tvPagerText, List<ImageView> indexViews) {
            this.tvPagerText = tvPagerText;
            this.indexViews = indexViews;
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageSelected(int arg0) {
            // Reselecting the current page is ignored; otherwise the old indicator is shrunk to
            // off, the new one is widened to on, and adCurrentPage is updated before the counter
            // text.
            if(adCurrentPage != arg0) {
                indexViews.get(adCurrentPage).setImageResource(R.drawable.menu_index_off);
                indexViews.get(adCurrentPage).setLayoutParams(offLayoutParams);
                indexViews.get(arg0).setImageResource(R.drawable.menu_index_on);
                indexViews.get(arg0).setLayoutParams(onLayoutParams);
                adCurrentPage = arg0;
                // The counter is 1-based. For example, arg0 = 2 with 5 indicators shows "3/5".
                tvPagerText.setText((arg0 + 1) + "/" + indexViews.size());
            }
        }
    }

    /**
     * The dialog is built on the first call only. Later calls re-show the same showDialog, so the
     * barcode and its text reflect getCode at first build.
     */
    private void showBarcodeDialog() {
        myActivity.logEvent("上方功能列","點擊集點條碼ICON","點擊集點條碼ICON");
        if(showDialog == null) {
            final String barcodeNum = MyFamiDBHelper.getInstance().getCode();
            final View view = LayoutInflater.from(myActivity).inflate(R.layout.barcode_dialog, null);
            //生成条形码图片
            ((ImageView)view.findViewById(R.id.famiclub_iv_barcode)).setImageBitmap(Util.genBarcode(barcodeNum,
                    BarcodeFormat.CODE_128, 200, 120));
            ((TextView)view.findViewById(R.id.famiclub_tv_barcode)).setText(barcodeNum);
            ImageView ivClose = view.findViewById(R.id.barcode_iv_close);
            ivClose.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closing dismisses the dialog and calls restoreBrightness, which pairs with
                    // the brightness raised below.
                    showDialog.dismiss();
                    restoreBrightness();
                }
            });
            showDialog = new AlertDialog.Builder(myActivity, R.style.emptyWhiteDialog)
                    .setView(view)
                    .setCancelable(false)
                    .show();
            Window window = showDialog.getWindow();
            window.setGravity(Gravity.CENTER);
            WindowManager.LayoutParams params = window.getAttributes();
            // A value of 1.0f asks for full brightness for this window only.
            params.screenBrightness = 1.0f;
            window.setAttributes(params);
        } else {
            showDialog.show();
        }
    }

    /**
     * Sets up the balance tiles and the expandable activity row. Click handlers are attached
     * first; a worker thread then fetches counts from the W0011 webhook, stores the formatted
     * values in Config, and writes them to the tiles on the UI thread.
     */
    private void showFastLink(View homeView) {
        // The arrow's tag holds the expanded state and starts as FALSE. A click flips it: false
        // shows home_ll_row_3 with the collapse icon, and true hides the row and shows the expand
        // icon.
        homeView.findViewById(R.id.home_iv_arrow).setTag(Boolean.FALSE);
        homeView.findViewById(R.id.home_iv_arrow).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isShow = (boolean) v.getTag();
                ((ImageView) v).setImageResource(!isShow?R.drawable.arrow_collapse:R.drawable.arrow_expand);
                homeView.findViewById(R.id.home_ll_row_3).setVisibility(!isShow?View.VISIBLE:View.GONE);
                v.setTag(!isShow);
            }
        });
        setFastLinkClickEvent(homeView);
        Thread queryWebHook = new Thread() {
            @Override
            public void run() {
                final Map<String, String> params = new HashMap<>();
                Map<String, String> imap = new HashMap<>();
                imap.put("APP_ID", "W0011");
                imap.put("TOKEN", MyFamiDBHelper.getInstance().getToken());
                imap.put("FROM_TYPE", "MFP");
                try {
                    params.put("json_info", Util.string2Base64(Util.bean2JSONStr(imap)));
                } catch (JSONException e) {
                    Log.e(TAG, "parse bean 2 jsonStr fail, exception => " + e.toString());
                }
                // The endpoint comes from SYS00 key W0011. The request carries APP_ID W0011, the
                // TOKEN and FROM_TYPE MFP.
                final ResponseBean resp = Util.getWebContent(2, AppIniHelper.getValue("SYS00", "W0011"), params);
                // Config fields are updated only on HTTP 200. On any other status, the UI step
                // below still runs and shows whatever the Config fields already held.
                if(200 == resp.getStatusCode()) {
                    try {
                        JSONObject joResult = new JSONObject(resp.getContent());
                        // Each count passes through integerFormat, so numeric values gain
                        // thousands separators before display and in the point line.
                        Config.billValue = integerFormat(Util.getJSONValue(joResult, "BILL_QTY"));
                        Config.actValue = integerFormat(Util.getJSONValue(joResult, "ACT_QTY"));
                        Config.nowAmt = integerFormat(Util.getJSONValue(joResult, "NOW_AMT"));
                        Config.pasValue = integerFormat(Util.getJSONValue(joResult, "PAS_QTY"));
                        Config.couponValue = integerFormat(Util.getJSONValue(joResult, "ECOUPON_QTY"));
                        Config.emoneyValue = integerFormat(Util.getJSONValue(joResult, "EMONEY_AMT"));
                        Config.packageValue = integerFormat(Util.getJSONValue(joResult, "EDC_QTY"));
                    } catch (JSONException e) {
                        Log.e(TAG, "parse result fail, exception => " + e.toString());
                    }
                }
                // Another Thread used only as a Runnable; the body runs on the UI thread.
                myActivity.runOnUiThread(new Thread(){
                    @Override
                    public void run() {
                        homeView.findViewById(R.id.home_dp_act).setVisibility(View.GONE);
                        homeView.findViewById(R.id.home_dp_pas).setVisibility(View.GONE);
                        homeView.findViewById(R.id.home_dp_emoney).setVisibility(View.GONE);
                        homeView.findViewById(R.id.home_dp_coupon).setVisibility(View.GONE);
                        // Empty values hide the tile with INVISIBLE, which keeps its space in the
                        // row, while the point line below uses GONE and collapses.
                        if(Config.actValue.isEmpty()) {
                            homeView.findViewById(R.id.home_ll_act_value).setVisibility(View.INVISIBLE);
                        } else {
                            TextView textView = homeView.findViewById(R.id.home_tv_act_value);
                            textView.setVisibility(View.VISIBLE);
                            textView.setText(Config.actValue);
                        }
                        if(Config.nowAmt.isEmpty()) {
                            homeView.findViewById(R.id.home_ll_row_point).setVisibility(View.GONE);
                        } else {
                            homeView.findViewById(R.id.home_ll_row_point).setVisibility(View.VISIBLE);
                            TextView textView = homeView.findViewById(R.id.home_tv_point);
                            // The point line combines two formatted values. For example, ACT_QTY
                            // 1200 and NOW_AMT 12 show as "1,200 點 = 12 元".
                            textView.setText(Config.actValue + " 點 = " + Config.nowAmt + " 元");
                        }
                        if(Config.pasValue.isEmpty()) {
                            homeView.findViewById(R.id.home_ll_pas_value).setVisibility(View.INVISIBLE);
                        } else {
                            TextView textView = homeView.findViewById(R.id.home_tv_pas_value);
                            textView.setVisibility(View.VISIBLE);
                            textView.setText(Config.pasValue);
                        }

                        if(Config.pasValue.isEmpty()) {
                            homeView.findViewById(R.id.home_ll_pas_value).setVisibility(View.INVISIBLE);
                        } else {
                            TextView textView = homeView.findViewById(R.id.home_tv_pas_value);
                            textView.setVisibility(View.VISIBLE);
                            textView.setText(Config.pasValue);
                        }


                        if(Config.emoneyValue.isEmpty()) {
                            homeView.findViewById(R.id.home_ll_emoney_value).setVisibility(View.INVISIBLE);
                        } else {
                            TextView textView = homeView.findViewById(R.id.home_tv_emoney_value);
                            textView.setVisibility(View.VISIBLE);
                            textView.setText(Config.emoneyValue);
                        }
                        if(Config.couponValue.isEmpty()) {
                            homeView.findViewById(R.id.home_ll_coupon_value).setVisibility(View.INVISIBLE);
                        } else {
                            TextView textView = homeView.findViewById(R.id.home_tv_coupon_value);
                            textView.setVisibility(View.VISIBLE);
                            textView.setText(Config.couponValue);
                        }


                        // 包裹
                        if(Config.packageValue.isEmpty()) {
                            homeView.findViewById(R.id.home_ll_package_value).setVisibility(View.INVISIBLE);
                        } else {
                            TextView textView = homeView.findViewById(R.id.home_tv_package_value);
                            textView.setVisibility(View.VISIBLE);
                            textView.setText(Config.packageValue);
                        }
                    }
                });
            }
        };
        queryWebHook.start();
    }

    /**
     * Formats a whole-number string with grouping. For example, "12345" becomes "12,345". Any
     * input that Integer.parseInt rejects, such as "", "12.5" or "3000000000", is returned
     * unchanged, and null is returned as null.
     */
    private String integerFormat(String str) {
        try {
            str = mDecimalFormat.format(Integer.parseInt(str));
        } catch (Exception e) {}
        return str;
    }

    /**
     * Every fixed tile logs a click with 未登入 or 登入 depending on whether the stored token is empty.
     * It then checks checkNetwork and either alerts or opens its own function code. The method
     * finishes by filling up to four custom activity slots from getIdxacts.
     */
    private void setFastLinkClickEvent(View showView) {
        // 點數
        showView.findViewById(R.id.home_ll_act).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                myActivity.logEvent("首頁","點擊點數",MyFamiDBHelper.getInstance().getToken().isEmpty()?"未登入":"登入");
                if (!checkNetwork()) {
                    showAlertMsg("系統處理異常，請檢查網路狀態再試一次!!");
                } else {
                    myActivity.openFunction("P0022");
                }
            }
        });
        // 寄杯
        showView.findViewById(R.id.home_ll_pas).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                myActivity.logEvent("首頁","點擊寄杯",MyFamiDBHelper.getInstance().getToken().isEmpty()?"未登入":"登入");
                if(!checkNetwork()) {
                    showAlertMsg("系統處理異常，請檢查網路狀態再試一次!!");
                } else {
                    // The URL comes from SYS00 key IDX2_URL, and the mode is the flag of the P0030
                    // menu entry.
                    myActivity.changeFragment(new WebFragment(AppIniHelper.getValue("SYS00", "IDX2_URL"),
                            MenuHelper.getMenuBean("P0030").flag, "P0030"), 0);
                }
            }
        });
        // 錢包
        showView.findViewById(R.id.home_ll_emoney).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                myActivity.logEvent("首頁","點擊錢包", MyFamiDBHelper.getInstance().getToken().isEmpty()?"未登入":"登入");
                if(!checkNetwork()) {
                    showAlertMsg("系統處理異常，請檢查網路狀態再試一次!!");
                } else {
                    // Built with the argument 11 and given app id P0032 before it is shown.
                    FamiPayFragment fPF = new FamiPayFragment(11);
                    fPF.setAppid("P0032");
                    myActivity.changeFragment(fPF);
                }
            }
        });
        // 酷碰券
        showView.findViewById(R.id.home_ll_coupon).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                myActivity.logEvent("首頁","點擊酷碰券", MyFamiDBHelper.getInstance().getToken().isEmpty()?"未登入":"登入");
                if(!checkNetwork()) {
                    showAlertMsg("系統處理異常，請檢查網路狀態再試一次!!");
                } else {
                    myActivity.openFunction("Z0004");
                }
            }
        });
        // 包裹
        showView.findViewById(R.id.home_ll_package).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                myActivity.logEvent("首頁","點擊包裹", MyFamiDBHelper.getInstance().getToken().isEmpty()?"未登入":"登入");
                if(!checkNetwork()) {
                    showAlertMsg("系統處理異常，請檢查網路狀態再試一次!!");
                } else {
                    myActivity.openFunction("P0053");
                }
            }
        });
        // 外送自取
        showView.findViewById(R.id.home_ll_p0088).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                myActivity.logEvent("首頁","點擊外送自取", MyFamiDBHelper.getInstance().getToken().isEmpty()?"未登入":"登入");
                if(!checkNetwork()) {
                    showAlertMsg("系統處理異常，請檢查網路狀態再試一次!!");
                } else {
                    myActivity.openFunction("P0088");
                }
            }
        });
        // 全＋1 商城
        showView.findViewById(R.id.home_ll_plus1).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                myActivity.logEvent("首頁","點擊全+1商城", MyFamiDBHelper.getInstance().getToken().isEmpty()?"未登入":"登入");
                if(!checkNetwork()) {
                    showAlertMsg("系統處理異常，請檢查網路狀態再試一次!!");
                } else {
                    myActivity.openFunction("Z0021");
                }
            }
        });
        // 好享券
        showView.findViewById(R.id.home_ll_enjoye).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                myActivity.logEvent("首頁","點擊好享券", MyFamiDBHelper.getInstance().getToken().isEmpty()?"未登入":"登入");
                if(!checkNetwork()) {
                    showAlertMsg("系統處理異常，請檢查網路狀態再試一次!!");
                } else {
                    myActivity.openFunction("Z0034");
                }
            }
        });
        // 首頁活動區
        int[] ctIds = {R.id.home_ll_cust_1, R.id.home_ll_cust_2, R.id.home_ll_cust_3, R.id.home_ll_cust_4};
        int[] ctTextIds = {R.id.home_tv_cust_1, R.id.home_tv_cust_2, R.id.home_tv_cust_3, R.id.home_tv_cust_4};
        int[] ctIvIds = {R.id.home_iv_cust_1, R.id.home_iv_cust_2, R.id.home_iv_cust_3, R.id.home_iv_cust_4};
        List<JSONObject> idxActs = myActivity.getIdxacts();
        if(idxActs != null) {
            LogFactory.log("20201208", "idxActs.size:"+idxActs.size());
            // Fills min(size, 4) slots; slots beyond the list keep their layout visibility.
            for(int i=0;i<idxActs.size() && i<ctIds.length;i++) {
                JSONObject joActValue = idxActs.get(i);
                // The ids are copied into locals so that each posted Runnable captures the values
                // for its own slot.
                int llId = ctIds[i];
                int ivId = ctIvIds[i];
                int tvId = ctTextIds[i];
                // This method runs on the UI thread through showFastLink, so each slot is filled
                // at once. An exception from one slot is caught there and does not stop the rest.
                myActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            setIdxAct(showView, joActValue, llId, ivId, tvId);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
            // The expand arrow is shown only when at least one activity exists.
            if(idxActs.size() > 0) {
                showView.findViewById(R.id.home_iv_arrow).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Fills one custom slot from an activity JSON object that has APP_ID, APP_NAME and IMG_URL. A
     * missing field throws JSONException after the slot has already been made visible, and the
     * caller catches it.
     */
    private void setIdxAct(View showView, JSONObject joActValue, int llId, int ivId, int tvId) throws JSONException {
        LinearLayout ll = showView.findViewById(llId);
        ll.setVisibility(View.VISIBLE);
        final String appId = joActValue.getString("APP_ID");
        final String appName = joActValue.getString("APP_NAME");
        ll.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                myActivity.logEvent("首頁","("+appName+"，APP_ID="+appId+")",MyFamiDBHelper.getInstance().getToken().isEmpty()?"未登入":"登入");
                // The click opens whatever APP_ID the activity entry names, through the activity's
                // openFunction.
                myActivity.openFunction(appId);
            }
        });
        ((TextView)showView.findViewById(tvId)).setText(joActValue.getString("APP_NAME"));
        String imgUrl = joActValue.getString("IMG_URL");
        LogFactory.log("20201208", "appId:"+appId);
        LogFactory.log("20201208", "download url:"+imgUrl);
        if(imgUrl != null) {
            // If the callback's msg.obj is not a Bitmap, the cast fails inside the try, and the
            // failure is logged with the icon left unchanged.
            ImageFactory.getInstance().loadUrlPic(imgUrl, new Handler(){
                @Override
                public void handleMessage(Message msg) {
                    try {
                        LogFactory.log("20201208", "load pic success, size => "+((Bitmap)msg.obj).getHeight());
                        ((ImageView)showView.findViewById(ivId)).setImageBitmap(((Bitmap)msg.obj));
                    } catch (Exception e) {
                        Logger.log(Log.ERROR, TAG, "load pic fail, exception => " + e.toString());
                        LogFactory.log("20201208", "load pic fail, exception => " + e.toString());
                    }
                }
            });
        }
    }

    /**
     * Builds the function area: a horizontal tab strip and one ViewPager holding every page of
     * every tab. Tabs are the synthetic favourites entry followed by the top-level menus under
     * 00000 whose flag is M. A tab that yields no pages is skipped. indexViewMapping maps each
     * global page index to its tab, so paging highlights the right tab.
     */
    private void showFunctionView(View homeView) {
        LinearLayout llTypes = homeView.findViewById(R.id.home_ll_function_type);
        List<MenuBean> functionTypes = MenuHelper.getSubMenu("00000");
        List<MenuBean> functionTypesFilter = new LinkedList<>();
        for(MenuBean b : functionTypes) {
            if("M".equals(b.flag)) {
                functionTypesFilter.add(b);
            }
        }
        // 自訂功能
        MenuBean favMenu = new MenuBean();
        favMenu.name = "自訂功能";
        favMenu.nodeId = "FAVACT";
        functionTypesFilter.add(0, favMenu);
        final List<View> indexs = new LinkedList<>();
        final List<View> pageViews = new LinkedList<>();
        final Map<Integer, LinearLayout> indexViewMapping = new HashMap<>();
        for(int i=0;i<functionTypesFilter.size();i++) {
            // Records where this tab's pages begin. For example, if favourites produced 2 pages (0
            // and 1), the next tab starts at 2.
            final int startPageIndex = pageViews.size();
            final List<View> subPages = addDetailFunctionPage(homeView, functionTypesFilter.get(i).nodeId);
            // Skipped types add no tab, so a tab's position in indexs can differ from i; the
            // scroll handler looks tabs up with indexOf for this reason.
            if(subPages.size() == 0) continue;
            pageViews.addAll(subPages);
            LinearLayout ll = new LinearLayout(myActivity);
            ll.setOrientation(LinearLayout.VERTICAL);
            ll.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            ll.setGravity(Gravity.CENTER);
            TextView textView = new TextView(myActivity);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            textView.setPadding(0, (int) (Const.DENSITY * 5 + 0.5), 0, (int) (Const.DENSITY * 5 + 0.5));
            textView.setGravity(Gravity.CENTER);
            textView.setText(functionTypesFilter.get(i).name);
            textView.setTextColor(Color.BLACK);
            textView.setSingleLine();

            ll.addView(textView);
            // The underline is 80 dp wide and 3 dp tall. The strip's auto-scroll below assumes
            // every tab is 80 dp wide.
            TextView index = new TextView(myActivity);
            index.setBackgroundColor(i == 0 ? Color.GREEN : Color.WHITE);
            index.setGravity(Gravity.BOTTOM);
            index.setWidth((int) (Const.DENSITY * 80));
            index.setHeight((int) (Const.DENSITY * 3));
            indexs.add(index);
            ll.addView(index);
            llTypes.addView(ll);
            // The tab's tag is its underline, so both the click handler and the page listener can
            // colour it without a separate lookup.
            ll.setTag(index);
            // Every page produced for this tab maps back to this tab's container.
            for (int k = startPageIndex; k < pageViews.size(); k++) {
                indexViewMapping.put(k, ll);
            }
            final List<View> finalIndexs = indexs;
            ll.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    for (View vi : finalIndexs) {
                        vi.setBackgroundColor(Color.WHITE);
                    }
                    ((View)v.getTag()).setBackgroundColor(Color.GREEN);
                    ViewPager viewPager = homeView.findViewById(R.id.home_vp_function);
                    // A tab click jumps to the first page of that tab's type.
                    viewPager.setCurrentItem(startPageIndex);
                }
            });
        }
        // concat view
        ViewPager viewPager = homeView.findViewById(R.id.home_vp_function);
        viewPager.setAdapter(new PageControlAdapter(pageViews));
        viewPager.setCurrentItem(0);
        // Highlighting happens in onPageScrolled rather than onPageSelected, so the tab follows
        // the page while it is still being dragged.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){
            @Override
            public void onPageScrollStateChanged(int arg0) {}
            @Override
            public void onPageScrolled(int index, float arg1, int arg2) {
                for(View vi : indexs) {
                    vi.setBackgroundColor(Color.WHITE);
                }
                // index is the leftmost page currently visible; its tab's underline is turned
                // green after all the others are cleared.
                View view = indexViewMapping.get(index);
                if(view != null && view.getTag() != null) {
                    ((View) view.getTag()).setBackgroundColor(Color.GREEN);
                }
                // This is the tab's position in the strip. If there is no mapping, it falls back
                // to the page index.
                final int tabIndex = view != null ? indexs.indexOf(view.getTag()) : index;
                final HorizontalScrollView sv = (HorizontalScrollView) homeView.findViewById(R.id.home_sv_function_type);
                sv.post(new Runnable() {
                    @Override
                    public void run() {
                        // rang is how many whole 80 dp tabs fit in the strip. At density 3, 80 dp
                        // is 240 px, so a 1000 px strip fits 4. With scrollX 0 and tabIndex 4, 0 +
                        // 960 < 1200, so the strip scrolls to 960. With scrollX 480 and tabIndex
                        // 1, 480 > 240, so it scrolls back to 240.
                        int rang = sv.getWidth() / Util.dp2px(80);
                        if(sv.getScrollX() + (rang * Util.dp2px(80)) < (tabIndex+1) * Util.dp2px(80)) {
                            sv.smoothScrollTo(tabIndex * Util.dp2px(80), 0);
                        } else if(sv.getScrollX() > tabIndex * Util.dp2px(80)) {
                            sv.smoothScrollTo(tabIndex * Util.dp2px(80), 0);
                        }
                    }
                });
            }
            @Override
            public void onPageSelected(int arg0) {}
        });
    }

    /**
     * Returns this type's pages of up to eight icons each. For FAVACT, ids come from
     * FunctionsFragment.loadAppIds, or from the FAVACT ini list when none are saved, and ids
     * without a MenuBean are dropped. Any other type uses MenuHelper.getSubMenu.
     */
    private List<View> addDetailFunctionPage(View homeView, String typeId) {
        List<View> subPages = new LinkedList<>();
        List<MenuBean> functions = null;
        if("FAVACT".equals(typeId)) {
            String[] acts = FunctionsFragment.loadAppIds();
            if(acts == null || acts.length == 0) {
                List<Map<String, String>> favlist = AppIniHelper.getValues("FAVACT");
                if(favlist != null && favlist.size() > 0) {
                    int len = favlist.size();
                    acts = new String[len];
                    for(int i=0; i< len; i++) {
                        acts[i] = favlist.get(i).get("APP_ID");
                    }
                }
            }
            if(acts != null && acts.length > 0) {
                functions = new LinkedList<>();
                for(String s : acts) {
                    MenuBean b = MenuHelper.getMenuBean(s);
                    if(b != null) functions.add(b);
                }
            }
        } else {
           functions = MenuHelper.getSubMenu(typeId);
        }
        // Page count is the ceiling of size / 8. For example, 10 functions give 10 / 8 = 1 plus 1
        // for the remainder, so 2 pages; 16 give 2; 0 gives none. A null list also gives none.
        for (int i = 0; functions != null && i < (functions.size() / imgIds.length + (functions.size() % imgIds.length > 0 ? 1 : 0)); i++) {
            // Inflating with homeView as the parent but without attaching gives the row the
            // parent's layout params; the pager adds it later.
            final View row = myActivity.getLayoutInflater().inflate(R.layout.function_list_item, (ViewGroup) homeView, false);
            // Stops at the end of the list. For example, the second page of 10 functions fills
            // only j = 0 and 1.
            for(int j=0;(imgIds.length * i + j) < functions.size() && j<imgIds.length;j++) {
                // The second row is revealed only when a fifth item exists, so pages with four
                // items or fewer show one row.
                if(j == 4) {
                    row.findViewById(R.id.function_ll_row2).setVisibility(View.VISIBLE);
                }
                final View menuItem =  row.findViewById(imgIds[j]);
                final TextView titleItem =  row.findViewById(nameIds[j]);
                final MenuBean mb = functions.get(imgIds.length * i + j);
                // The title, visibility, background and click listener are all set in the load
                // callback, so an icon appears only once loadUrlPic calls back.
                ImageFactory.getInstance().loadUrlPic(mb.iconUrl, new Handler(){
                    @Override
                    public void handleMessage(Message msg) {
                        try {
                            titleItem.setText(mb.name);
                            menuItem.setVisibility(View.VISIBLE);
                            menuItem.setBackground(new BitmapDrawable(getResources(), (Bitmap) msg.obj));
                            menuItem.invalidate();
                            menuItem.setOnClickListener(new MenuOnClickListener(myActivity, mb));
                        } catch (Exception e) {
                            Logger.log(Log.ERROR, TAG, "load pic fail, exception => " + e.toString());
                        }
                    }
                });
            }
            subPages.add(row);
        }
        return subPages;
    }
    /**
     * imgIds and nameIds are index-aligned slots in function_list_item. imgIds.length, which is 8,
     * is the page size used above.
     */
    int[] imgIds = {R.id.function_iv_img1, R.id.function_iv_img2, R.id.function_iv_img3, R.id.function_iv_img4,
            R.id.function_iv_img5, R.id.function_iv_img6, R.id.function_iv_img7, R.id.function_iv_img8};
    int[] nameIds = {R.id.function_tv_name1, R.id.function_tv_name2, R.id.function_tv_name3, R.id.function_tv_name4,
            R.id.function_tv_name5, R.id.function_tv_name6, R.id.function_tv_name7, R.id.function_tv_name8};

    /**
     * Runs on a worker thread. It fills the static actbonus cache on first use and inflates one
     * card per entry. It gives each card a main-looper Handler that starts the image download, and
     * on API 23 and above it triggers further downloads only as the row is scrolled.
     */
    private void showBonusView(View view) {
        if(actbonus == null || actbonus.size() == 0) {
            actbonus = new LinkedList<>();
            try {
                String bonusData = myActivity.getConfig("P0011");
                System.out.println(bonusData);
                JSONArray ja = new JSONArray(bonusData);
                // now is a 12-digit minute timestamp. Only entries for which
                // PrepaidsHelper.isEffective holds with ACT_BDT, ACT_EDT and now are kept.
                String now = Util.getTime("yyyyMMddHHmm");
                for(int i=0;i<ja.length();i++) {
                    JSONObject jo = ja.getJSONObject(i);
                    if(PrepaidsHelper.isEffective(jo.getString("ACT_BDT"),
                            jo.getString("ACT_EDT"), now)) {
                        actbonus.add(jo);
                    }
                }
            } catch (Exception e) {
                // On a parse failure, the cached P0011 file is deleted; entries accepted before
                // the failing element remain in actbonus.
                Logger.log(Log.ERROR, TAG, "actbonus file parse fail, exception => ", e.toString(), ", delete file");
                Util.delFile("P0011");
            }
        }
        // bonus view
        if(actbonus.size() > 0) {
            myActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((LinearLayout)view.findViewById(R.id.home_ll_bonus)).setVisibility(View.VISIBLE);
                }
            });
            final LinearLayout bonusView = (LinearLayout) view.findViewById(R.id.home_ll_bonus_items);
            List<Handler> imgLoader = new LinkedList<>();
            // View.setOnScrollChangeListener needs API 23 (M), so older devices skip lazy loading
            // and load every image at the end of the method.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // lazy load
                view.findViewById(R.id.home_hs_bonus_items).setOnScrollChangeListener(new View.OnScrollChangeListener() {
                    // Starts at 3, matching the initial batch below, which loads indexes 0 to 3.
                    int showIndex = 2 + 1;
                    @Override
                    public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                        // Math.max(1, …) prevents division by zero while the first card still has
                        // zero width. For example, card width 300 and scrollX 650 give 650 / 300 =
                        // 2, plus 3 = 5, so loaders 3 and 4 are sent.
                        int index = scrollX / Math.max(1, bonusView.getChildAt(0).getWidth());
                        index += 2 + 1;
                        if(index > showIndex) {
                            // Sends are bounded by the loader count. showIndex is then set to
                            // index even past the end, so later scrolls within that range send
                            // nothing.
                            for(;showIndex < index && showIndex<imgLoader.size();showIndex++) {
                                imgLoader.get(showIndex).sendEmptyMessage(0);
                            }
                            showIndex = index;
                        }
                    }
                });
            }
            for(int i=0;i<actbonus.size();i++) {
                JSONObject ab = actbonus.get(i);
                final View itemView = LayoutInflater.from(myActivity).inflate(R.layout.bonus_item, null);
                // The card's JSON is stored in its tag and read back at click time to build the
                // exchange request.
                itemView.setTag(ab);
                try {
                    // A missing field throws here, before the loader or view is added, so that
                    // entry has neither a card nor an image loader.
                    final String amt = ab.getString("P_AMT");
                    final String name = ab.getString("ACT_NAME");
                    final String edt =  ab.getString("ACT_EDT");
                    final String iconUrl = ab.getString("ACT_ICON_URL");
                    // The loader runs on the main looper. Its message starts the download, and the
                    // price, name, end date and click handler are filled only when a bitmap
                    // arrives.
                    imgLoader.add(new Handler(myActivity.getMainLooper()){
                        @Override
                        public void handleMessage(Message msg) {
                            ImageFactory.getInstance().loadUrlPic(iconUrl,
                                    new Handler(myActivity.getMainLooper()){
                                @Override
                                public void handleMessage(Message msg) {
                                    if(msg.obj != null) {
                                        ImageView iv = (ImageView) itemView.findViewById(R.id.bonus_iv_image);
                                        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                        iv.setImageBitmap((Bitmap) msg.obj);
                                        ((TextView) itemView.findViewById(R.id.bonus_tv_amt)).setText("$" + amt);
                                        ((TextView) itemView.findViewById(R.id.bonus_tv_name)).setText(name);
                                        ((TextView) itemView.findViewById(R.id.bonus_tv_edt)).setText("活動至" + Util.toChtDate(edt.substring(0, 8)) + "止");

                                        itemView.setOnClickListener(new OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // The exchange runs from the first handler given to
                                                // loginCheck, with goLoginHandler as the second; the
                                                // JSON comes from the card's tag.
                                                loginCheck(new Handler() {
                                                    @Override
                                                    public void handleMessage(Message msg) {
                                                        myActivity.logEvent("首頁","點擊限時優惠商品", name);
                                                        bonusExchange((JSONObject) itemView.getTag());
                                                    }
                                                }, goLoginHandler);
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    });
                    // addView is posted, because this loop runs on the worker thread.
                    myActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            bonusView.addView(itemView);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Below API 23, every image is requested at once; otherwise only the first four are,
            // and the rest follow from scrolling.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                for(int i=0;i < imgLoader.size();i++) {
                    imgLoader.get(i).sendEmptyMessage(0);
                }
            } else {
                for(int i=0;i<4 && i < imgLoader.size();i++) {
                    imgLoader.get(i).sendEmptyMessage(0);
                }
            }
        }
    }

    /**
     * Posts an exchange for one bonus entry to the P0011 ACT_EXCHANGE_UX endpoint on a worker
     * thread. The request sends the entry's SN, P_FMCODE and ACT_TYPE with the TOKEN.
     */
    private void bonusExchange(final JSONObject ab) {
        showLoading();
        Thread exChange = new Thread() {
            @Override
            public void run() {
                final Map<String, String> params = new HashMap<>();
                Map<String, String> imap = new HashMap<>();
                imap.put("APP_ID", "P0011");
                imap.put("TOKEN", MyFamiDBHelper.getInstance().getToken());
                imap.put("SN", Util.getJSONValue(ab, "SN"));
                imap.put("P_FMCODE", Util.getJSONValue(ab, "P_FMCODE"));
                imap.put("ACT_TYPE", Util.getJSONValue(ab, "ACT_TYPE"));
                try {
                    params.put("json_info", Util.string2Base64(Util.bean2JSONStr(imap)));
                } catch (JSONException e) {
                    Log.e(TAG, "parse bean 2 jsonStr fail, exception => " + e.toString());
                }
                final ResponseBean resp = Util.getWebContent(2, AppIniHelper.getValue("P0011", "ACT_EXCHANGE_UX"), params);
                // Loading is dismissed before the outcome is examined, so it closes on every path
                // once the request returns.
                dismissLoading();
                if(200 == resp.getStatusCode()) {
                    try {
                        JSONObject joResult = new JSONObject(resp.getContent());
                        String status = Util.getJSONValue(joResult, "STATUS_CODE");
                        // Only 0000 shows the success dialog. Its first button runs goToBill; the
                        // second, 繼續兌換, has no handler.
                        if("0000".equals(status)) {
                            myActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Util.showConfirmDialog(myActivity, "注意", "兌換成功!", "查看便利帳單", new Handler() {
                                        @Override
                                        public void handleMessage(Message msg) {
                                            myActivity.goToBill();
                                        }
                                    }, "繼續兌換", null);
                                }
                            });
                        } else {
                            // Any other status shows the server's STATUS_DESC under the 數量有限，兌完為止
                            // title.
                            Util.showAlertDialog(myActivity, "數量有限，兌完為止", Util.getJSONValue(joResult, "STATUS_DESC"), "確認");
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "parse result fail, exception => " + e.toString());
                        showAlertMsg("執行異常，請重新操作！");
                    }
                } else if(9999 == resp.getStatusCode()) {
                    Util.showAlertDialog(myActivity, "數量有限，兌完為止", "目前暫無好康活動，敬請期待！", "確認");
                } else if(9998 == resp.getStatusCode()) {
                    showAlertMsg("通訊逾時");
                }
            }
        };
        exChange.start();
    }

    /**
     * Flattens every EasygoHelper type's items into one horizontal row, using the same
     * lazy-loading scheme as the bonus carousel. The initial batch is two images, with an offset
     * of 2 in the scroll math.
     */
    private void showEasyGoView(View view) {
        final LinearLayout easygoView = (LinearLayout) view.findViewById(R.id.home_ll_easygo);
        final LinearLayout easygoItems = (LinearLayout) easygoView.findViewById(R.id.home_ll_easygo_items);
        List<Handler> imgLoader = new LinkedList<>();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // lazy load
            view.findViewById(R.id.home_hs_easygo_items).setOnScrollChangeListener(new View.OnScrollChangeListener() {
                // Starts at 2, matching the initial batch, which loads indexes 0 and 1. For
                // example, card width 400 and scrollX 900 give 900 / 400 = 2, plus 2 = 4, so
                // loaders 2 and 3 are sent.
                int showIndex = 1 + 1;
                @Override
                public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    int index = scrollX / Math.max(1, easygoItems.getChildAt(0).getWidth());
                    index += 1 + 1;
                    if(index > showIndex) {
                        for(;showIndex < index && showIndex<imgLoader.size();showIndex++) {
                            imgLoader.get(showIndex).sendEmptyMessage(0);
                        }
                        showIndex = index;
                    }
                }
            });
        }
        for(EasygoTypeBean etb : EasygoHelper.getTypes()) {
            for(final EasygoBean tmpItem : etb.easygos) {
                // Posted once per item, so the section becomes visible only when at least one item
                // exists.
                myActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        easygoView.setVisibility(View.VISIBLE);
                    }
                });
                final View itemView = LayoutInflater.from(myActivity).inflate(R.layout.easygo_item, null);
                final ImageView imageView = (ImageView) itemView.findViewById(R.id.easygo_iv_image);

                final String downloadUrl = tmpItem.iconUrl;
                imgLoader.add(new Handler(myActivity.getMainLooper()){
                    @Override
                    public void handleMessage(Message msg) {
                        ImageFactory.getInstance().loadUrlPic(downloadUrl,
                                new Handler(myActivity.getMainLooper()){
                                    @Override
                                    public void handleMessage(Message msg) {
                                        if(msg.obj != null) {
                                            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                            RoundedBitmapDrawable mRoundedBitmapDrawable = RoundedBitmapDrawableFactory.create(myActivity.getResources(),
                                                    (Bitmap) msg.obj);
                                            // The corner radius is 6% of the bitmap width. For
                                            // example, a 500 px wide image gets a radius of 30 px.
                                            mRoundedBitmapDrawable.setCornerRadius(((Bitmap) msg.obj).getWidth()*0.06f);

                                            imageView.setImageDrawable(mRoundedBitmapDrawable);
                                        }
                                    }
                                });
                    }
                });

                ((TextView) itemView.findViewById(R.id.easygo_tv_name)).setText(tmpItem.name);
                itemView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        myActivity.logEvent("首頁","點擊刷就購商品",tmpItem.name);
                        // The fragment is built with the clicked item and app id P0004.
                        EasygoFragment easygoFragment = new EasygoFragment(tmpItem);
                        easygoFragment.setAppid("P0004");
                        myActivity.changeFragment(easygoFragment);
                    }
                });
                myActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Views are added on the UI thread in loop order, so the positions in
                        // imgLoader match the card positions that the scroll math relies on.
                        easygoItems.addView(itemView);
                    }
                });
            }
        }
        // Below API 23, every image is requested at once; otherwise only the first two are.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            for(int i=0;i < imgLoader.size();i++) {
                imgLoader.get(i).sendEmptyMessage(0);
            }
        } else {
            for(int i=0;i<2 && i < imgLoader.size();i++) {
                imgLoader.get(i).sendEmptyMessage(0);
            }
        }
    }

    /**
     * Posts a notification with id 123 and fixed title and text. On API 26 and above it first gets
     * a channel from getChannelId, because those versions require one.
     */
    public void testNotify() {
        NotificationCompat.Builder builder = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new NotificationCompat.Builder(myActivity, getChannelId());
        } else {
            builder = new NotificationCompat.Builder(myActivity);
        }
        builder.setSmallIcon(R.drawable.ic_launcher)
                .setDefaults(Notification.DEFAULT_ALL)
                .setTicker("title")
                .setAutoCancel(true)
                .setContentTitle("contentTitle")
                .setContentText("contentText");
        NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(123, builder.build());
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public String getChannelId() {
        // Creates or refreshes channel "1" at default importance, with red lights and badge
        // display, and returns its id.
        NotificationChannel channel = new NotificationChannel("1", "com.mmc.tj", NotificationManager.IMPORTANCE_DEFAULT);
        channel.enableLights(true);
        channel.setLightColor(Color.RED);
        channel.setShowBadge(true);
        NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(channel);
        return channel.getId();
    }

    /**
     * The timer is cancelled before super.onDestroy. Pooled bitmaps are recycled after it, once
     * the fragment's views are being torn down.
     */
    @Override
    public void onDestroy() {
        // the banner stops advancing once the page is gone
        if (swipeTimer != null) {
            swipeTimer.cancel();
        }
        super.onDestroy();
        for(Bitmap bitmap:waitRecyclePool) {
            bitmap.recycle();
        }
    }

    @Override
    public boolean backStep() {
        return false;
    }

    /**
     * Adapter for search results over the DETAIL array. Each row shows APP_NAME. A row becomes
     * clickable only when its APP_ID resolves to a MenuBean; a malformed element yields a blank,
     * non-clickable row.
     */
    class FunctionAdapter extends BaseAdapter {
        private static final String TAG = "FunctionAdapter";
        private JSONArray datas;

        public FunctionAdapter(JSONArray datas) {
            this.datas = datas;
        }

        @Override
        public int getCount() {
            return datas.length();
        }

        @Override
        public Object getItem(int arg0) {
            // Returns null instead of throwing when the element is not a JSON object.
            try {
                return datas.getJSONObject(arg0);
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        public long getItemId(int arg0) {
            // The position doubles as the id, since the JSON rows carry no id of their own.
            return arg0;
        }

        @Override
        public View getView(int index, View arg1, ViewGroup arg2) {
            // A fresh row is inflated on every call, and the recycled view passed in is not used.
            View view = LayoutInflater.from(myActivity).inflate(R.layout.query_result_list_item, null);
            try {
                JSONObject joData = datas.getJSONObject(index);
                ((TextView)view.findViewById(R.id.function_tv_name)).setText(joData.getString("APP_NAME"));
                MenuBean mb = MenuHelper.getMenuBean(joData.getString("APP_ID"));
                if(mb != null) {
                    view.setOnClickListener(new MenuOnClickListener(myActivity, mb));
                }
            } catch (Exception e) {
            }
            return view;
        }

    }
}
