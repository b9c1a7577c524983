/*
 * Lists pairs of values entered earlier and, on a tap, copies the chosen pair back into two text
 * fields the caller supplied, then asks the fragment to close its dialog view. A delete mode flag,
 * toggled by changeDeleteMode, shows a delete label on each row and also turns a tap on the row
 * itself into a delete request. Deletion goes through a confirm dialog. Once confirmed, it removes
 * the entry from the caller's list and from the database and redraws.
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
import com.calrenix.myfami.model.HistoryUserBean;

import java.util.List;

import tw.com.belnonex.util.Util;

public class HistoryUserAdapter extends BaseAdapter {
    private BasicFragment fragment;
    private List<HistoryUserBean> users;
    private TextView v1View;
    private TextView v2View;
    private boolean deleteMode = false;

    /**
     * Layout inflated for each row. The second constructor replaces it, and that layout must still
     * hold the value and delete views looked up in getView.
     */
    private int viewId = R.layout.history_user_item;
    public HistoryUserAdapter(BasicFragment fragment, final List<HistoryUserBean> users, TextView v1View, TextView v2View) {
        this.fragment = fragment;
        this.users = users;
        this.v1View = v1View;
        this.v2View = v2View;
    }

    public HistoryUserAdapter(BasicFragment fragment, final List<HistoryUserBean> users, TextView v1View, TextView v2View, int viewId) {
        this.fragment = fragment;
        this.users = users;
        this.v1View = v1View;
        this.v2View = v2View;
        this.viewId = viewId;
    }

    Handler dataChangedHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            notifyDataSetChanged();
        }
    };

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = LayoutInflater.from(fragment.getActivity()).inflate(viewId, null);

        TextView tv_value1 = (TextView) view.findViewById(R.id.history_tv_value1);
        TextView tv_value2 = (TextView) view.findViewById(R.id.history_tv_value2);
        TextView historyDeleteTV = (TextView) view.findViewById(R.id.history_tv_delete);
        if (deleteMode) {
            historyDeleteTV.setVisibility(View.VISIBLE);
        } else {
            historyDeleteTV.setVisibility(View.GONE);
        }

        HistoryUserBean historyRead = users.get(position);
        tv_value1.setText(historyRead.value1);
        tv_value2.setText(historyRead.value2);

        view.setTag(historyRead);
        historyDeleteTV.setTag(historyRead);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HistoryUserBean h2sUser = (HistoryUserBean) v.getTag();
                // The same row click either deletes or fills the fields, depending on the flag at
                // click time rather than when the row was built.
                if (deleteMode) {
                    deleteProc(h2sUser);
                } else {
                    v1View.requestFocus();
                    v1View.setText(h2sUser.value1);
                    v2View.setText(h2sUser.value2);
                    fragment.closeDialogView();
                }
            }
        });
        historyDeleteTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HistoryUserBean h2sUser = (HistoryUserBean) v.getTag();
                deleteProc(h2sUser);
            }
        });

        return view;
    }

    private void deleteProc(final HistoryUserBean h2sUser) {
        Util.showConfirmDialog(fragment.getActivity(), R.string.dialog_conf_title, R.string.dialog_msg_delete, R.string.dialog_msg_bt_ok, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // The whole bean is passed to the database helper, unlike the shop list, which
                // deletes by id. The in-memory list is changed first, then redrawn.
                users.remove(h2sUser);
                MyFamiDBHelper.getInstance().delS2SUser(h2sUser);
                notifyDataSetChanged();
            }
        }, R.string.dialog_msg_bt_cancel, null);
    }



    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public Object getItem(int position) {
        return users.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Each call flips the mode, so two calls return to normal. The redraw rebuilds every row with
     * the new label visibility.
     */
    public void changeDeleteMode() {
        deleteMode = !deleteMode;
        notifyDataSetChanged();
    }
}
