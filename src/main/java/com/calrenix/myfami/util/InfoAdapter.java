/*
 * Builds the custom Google Maps info window for a shop marker: the title goes in one text view,
 * and the snippet is split on "※" into the address and an optional flag string. Each '1' at
 * position i in the flags adds the on-icon of the i-th service from ShopServiceHelper.getService,
 * filling the first row up to half the service count and the second row with the rest.
 * getInfoContents returns null, so the map uses getInfoWindow's view whole.
 */
package com.calrenix.myfami.util;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.calrenix.myfami.R;
import com.calrenix.myfami.model.ShopServiceBean;

import java.util.List;

import tw.com.belnonex.util.Util;

public class InfoAdapter implements GoogleMap.InfoWindowAdapter
{
    private Activity mActivity;

    public InfoAdapter(Activity mActivity)
    {
        super();
        this.mActivity = mActivity;
    }

    /**
     * The app logo background shows when no cached icon exists, since getLocalImage reads only
     * local files and assets and gives null otherwise; icons are 30 dp squares.
     */
    private View createServiceIcon(String url)
    {
        ImageView iv = new ImageView(mActivity);
        iv.setBackgroundResource(R.drawable.app_logo);
        iv.setImageBitmap(ImageFactory.getInstance().getLocalImage(url));
        int width = Util.dp2px(30);
        iv.setLayoutParams(new LinearLayout.LayoutParams(width, width));
        return iv;
    }

    @Override
    public View getInfoWindow(Marker marker)
    {
        View v = mActivity.getLayoutInflater().inflate(R.layout.google_map_info, null);
        ((TextView) v.findViewById(R.id.findshop_tv_title)).setText(marker.getTitle());
        String[] ary = marker.getSnippet().split("※");
        ((TextView) v.findViewById(R.id.findshop_tv_addr)).setText(ary[0]);
        if (ary.length > 1)
        {
            LinearLayout llView1 = (LinearLayout) v.findViewById(R.id.findshop_ll_show_service_1);
            LinearLayout llView2 = (LinearLayout) v.findViewById(R.id.findshop_ll_show_service_2);
            llView1.removeAllViews();
            llView2.removeAllViews();
            List<ShopServiceBean> services = ShopServiceHelper.getService();
            // Stops at the shorter of the service list and the flag string. For example 6 services
            // with flags "110101" put services 0, 1 and 3 in the first row (capacity 6/2 = 3) and
            // service 5 in the second.
            for (int i = 0; i < services.size() && i < ary[1].length(); i++)
            {
                ShopServiceBean bean = services.get(i);
                String ch = "" + ary[1].charAt(i);
                if ("1".equals(ch))
                {
                    if (llView1.getChildCount() < (services.size() / 2))
                    {
                        llView1.setVisibility(View.VISIBLE);
                        llView1.addView(createServiceIcon(bean.iconOnUrl));
                    }
                    else
                    {
                        llView2.setVisibility(View.VISIBLE);
                        llView2.addView(createServiceIcon(bean.iconOnUrl));
                    }
                }
            }
        }

        return v;
    }

    @Override
    public View getInfoContents(Marker marker)
    {
        return null;
    }

}
