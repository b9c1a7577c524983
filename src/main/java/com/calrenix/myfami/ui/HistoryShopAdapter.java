/*
 * Shows a list of saved shops, each row with its name and address, and lets the user remove
 * entries. Each row carries its ShopInfoBean as a tag, so the listener given by the caller can
 * read which shop was picked from the clicked view. A delete mode flag, flipped by
 * changeDeleteMode, decides whether each row's delete label shows. Tapping that label asks for
 * confirmation, then drops the shop from the list passed in and from the database before
 * redrawing.
 */
package com.calrenix.myfami.ui;

import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calrenix.myfami.R;
import com.calrenix.myfami.db.MyFamiDBHelper;
import com.calrenix.myfami.fragment.BasicFragment;
import com.calrenix.myfami.model.ShopInfoBean;

import java.util.List;

import tw.com.belnonex.util.Util;

public class HistoryShopAdapter extends BaseAdapter {
    private BasicFragment fragment;
    private List<ShopInfoBean> shops;
    private View.OnClickListener selectedListener;
    /**
     * Read in getView for every row, so a change only takes effect once notifyDataSetChanged
     * rebuilds the rows.
     */
    private boolean deleteMode = false;

    public HistoryShopAdapter(BasicFragment fragment, final List<ShopInfoBean> shops, View.OnClickListener selectedListener) {
        this.fragment = fragment;
        this.shops = shops;
        this.selectedListener = selectedListener;
    }

    Handler dataChangedHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            notifyDataSetChanged();
        }
    };

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = LayoutInflater.from(fragment.getActivity()).inflate(R.layout.shop_item, null);

        TextView tv_shopName = (TextView) view.findViewById(R.id.s2s_tv_shopName);
        TextView tv_shopAddr = (TextView) view.findViewById(R.id.s2s_tv_shopAddr);
        TextView historyDeleteTV = (TextView) view.findViewById(R.id.history_tv_delete);
        if (deleteMode) {
            historyDeleteTV.setVisibility(View.VISIBLE);
        } else {
            historyDeleteTV.setVisibility(View.GONE);
        }

        ShopInfoBean shopRead = shops.get(position);
        tv_shopName.setText(shopRead.name);
        tv_shopAddr.setText(shopRead.addr);

        // The caller's listener receives the row view, and the tag set next is how it finds the
        // chosen shop.
        view.setOnClickListener(selectedListener);
        view.setTag(shopRead);

        // The delete label gets its own tag, so its click handler does not depend on the position
        // variable.
        historyDeleteTV.setTag(shopRead);
        historyDeleteTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShopInfoBean shop = (ShopInfoBean) v.getTag();
                deleteProc(shop);
            }
        });

        return view;
    }

    private void deleteProc(final ShopInfoBean shop) {
        Util.showConfirmDialog(fragment.getActivity(), R.string.dialog_conf_title, R.string.dialog_msg_delete, R.string.dialog_msg_bt_ok, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // The list is the caller's own instance, so the caller sees this removal too; the
                // database row is then deleted by id.
                shops.remove(shop);
                MyFamiDBHelper.getInstance().delS2SShop(shop.id);
                notifyDataSetChanged();
            }
        }, R.string.dialog_msg_bt_cancel, null);
    }



    @Override
    public int getCount() {
        return shops.size();
    }

    @Override
    public Object getItem(int position) {
        return shops.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void changeDeleteMode() {
        deleteMode = !deleteMode;
        notifyDataSetChanged();
    }
}
