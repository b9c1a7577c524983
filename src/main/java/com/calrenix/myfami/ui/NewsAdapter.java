/*
 * Builds news rows that show a title, an activity date range and an image loaded in the
 * background, and opens the chosen item through the news fragment on tap. Items whose type is "1"
 * use the video thumbnail URL and get a play icon once the picture arrives; others use their icon
 * URL. When the image handler receives the bitmap, it fills the row's image view and fades it in
 * over one second.
 */
package com.calrenix.myfami.ui;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calrenix.myfami.R;
import com.calrenix.myfami.fragment.NewsFragment;
import com.calrenix.myfami.model.NewsBean;
import com.calrenix.myfami.util.ImageFactory;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import tw.com.belnonex.util.Logger;
import tw.com.belnonex.util.Util;

public class NewsAdapter extends BaseAdapter {
    private static final String TAG = "NewsAdapter";
    private NewsFragment fragment = null;
    private List<NewsBean> news;

    private List<View> rowViews = new LinkedList<>();

    /**
     * Dates arrive as eight digits for year, month and day. The output pattern adds slashes and is
     * used only by parseDate.
     */
    final SimpleDateFormat INPUT_FORMAT = new SimpleDateFormat("yyyyMMdd");
    final SimpleDateFormat OUTPUT_FORMAT = new SimpleDateFormat("yyyy/MM/dd");

    public NewsAdapter(NewsFragment fragment, List<NewsBean> news) {
        this.fragment = fragment;
        this.news = news;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final View view = LayoutInflater.from(fragment.getActivity()).inflate(R.layout.news_list_item, null);

        final TextView tv_name = (TextView) view.findViewById(R.id.news_tv_name);
        final TextView tv_dt = (TextView) view.findViewById(R.id.news_tv_dt);
        final ImageView iconIV = (ImageView) view.findViewById(R.id.news_iv_icon);
        final ImageView playIV = (ImageView) view.findViewById(R.id.news_iv_play);
        final NewsBean n = news.get(position);
        final boolean isYoutube = "1".equals(n.newsType);

        tv_name.setText(n.name);
        // The text is a fixed prefix followed by the start and end dates, joined by a hyphen. Util
        // renders each date and appends its weekday.
        tv_dt.setText("\u6d3b\u52d5\u671f\u9593" + Util.toChtDate(n.bDT) + Util.addWeekDay(n.bDT, INPUT_FORMAT)
                + "-" + Util.toChtDate(n.eDT) + Util.addWeekDay(n.eDT, INPUT_FORMAT));

        // The position stored here is what the click handler reads back to find the item.
        view.setTag(position);

        ImageFactory.getInstance().loadUrlPic("1".equals(n.newsType) ? n.youtubePicUrl : n.iconUrl, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    final Bitmap bmp = (Bitmap) msg.obj;
                    iconIV.setImageBitmap(bmp);

                    iconIV.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    setAnimation(iconIV);
                    iconIV.invalidate();

                    // The play icon's visibility is set only inside this handler, so it stays as
                    // laid out until the image arrives.
                    if (isYoutube) {
                        playIV.setVisibility(View.VISIBLE);
                    } else {
                        playIV.setVisibility(View.GONE);
                    }
                } catch (Exception ex) {
                    Logger.log(Log.ERROR, TAG, "load pic fail, exception => ", ex.toString());
                }
            }
        });

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling the row on the first tap stops further clicks on this row view from
                // opening the item again.
                v.setEnabled(false);
                int p = (int) v.getTag();
                fragment.showNewsList(news.get(p));
            }
        });

        // The list is cleared before each add, so it only ever holds the most recently built row.
        rowViews.clear();
        rowViews.add(view);

        return view;
    }

    private String parseDate(String text) {
        String res = null;
        try {
            Date date = INPUT_FORMAT.parse(text);
            res = OUTPUT_FORMAT.format(date);
        } catch (Exception e) {
            // On a parse failure, the input text is returned as it is.
            res = text;
        }
        return res;
    }

    private void setAnimation(ImageView imageView) {
        // AlphaAnimation 的参数代表透明度，0f代表完全透明，1.0f代表完全不透明
        AlphaAnimation animation = new AlphaAnimation(0f, 1f);
        animation.setDuration(1000);// 设置动画持续时间
        animation.setRepeatCount(0);// 设置重复次数(不包括第一次)
        // 创建动画集
        AnimationSet animationSet = new AnimationSet(false);
        animationSet.addAnimation(animation);
        // 为ImageView设置动画集
        imageView.setAnimation(animationSet);
        // 启动动画序列
        animationSet.startNow();
    }

    @Override
    public int getCount() {
        return news.size();
    }

    @Override
    public Object getItem(int position) {
        return news.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

}
