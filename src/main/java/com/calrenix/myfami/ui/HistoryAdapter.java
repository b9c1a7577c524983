/*
 * List adapter over saved history entries, used inside a fragment's dialog to pick or delete an
 * earlier input. Each row shows one or two bean texts chosen by showIndex, each cut at the first
 * "_", and the first line can be masked from startMask onward. Tapping a row either forwards the
 * bean to selectHandler or copies its unmasked texts into the target text views and closes the
 * dialog. In delete mode, which changeDeleteMode toggles, a tap or the delete label asks for
 * confirmation and then removes the bean from the list and from the database.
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
import com.calrenix.myfami.model.HistoryBean;

import java.util.List;

import tw.com.belnonex.util.Util;

public class HistoryAdapter extends BaseAdapter {

    private int itemViewId = R.layout.history_item;
    private boolean deleteMode = false;
    private BasicFragment fragment;
    private List<HistoryBean> histories;
    private TextView toView1;
    private TextView toView2;
    private Handler selectHandler;
    /**
     * The default of -99999 means no masking, because maskValue acts only when this value is
     * positive.
     */
    private int startMask = -99999; //if > 0, start mask index, first position is 1. (切割字串從1始需要-1)
    private String text1Title = "";
    private String text2Title = "";
    /**
     * Each entry is a getValue index: the first picks the text for line one and the second picks
     * the text for line two.
     */
    private int[] showIndex = {0, 1};//default, text1, text2 is show.


    Handler dataChangedHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            HistoryAdapter.this.notifyDataSetChanged();
        }
    };

    /**
     * @param showIndex 0->text1,1->text2,2->text3,3->text4.
     */
    public HistoryAdapter(int res, BasicFragment fragment, List<HistoryBean> histories, Handler selectHandler, int[] showIndex) {
        // Line two appears only if res is history_item_2, because getView looks up history_tv_2
        // only for that layout.
        this.itemViewId = res;
        this.fragment = fragment;
        this.histories = histories;
        this.selectHandler = selectHandler;
        this.showIndex = showIndex;
    }


    /**
     * Keeps the one-line history_item layout and the default showIndex, so only text1 appears,
     * masked from startMask onward.
     */
    public HistoryAdapter(BasicFragment fragment, List<HistoryBean> histories, TextView toView1, int startMask) {
        this.fragment = fragment;
        this.histories = histories;
        this.toView1 = toView1;
        this.startMask = startMask;
    }

    /**
     * Uses the two-line layout with the default showIndex, and each line is prefixed by its title;
     * there is no masking because startMask keeps its default.
     */
    public HistoryAdapter(BasicFragment fragment, List<HistoryBean> histories, TextView toView1, TextView toView2, String text1Title, String text2Title) {
        this.itemViewId = R.layout.history_item_2;
        this.fragment = fragment;
        this.histories = histories;
        this.toView1 = toView1;
        this.toView2 = toView2;
        this.text1Title = text1Title;
        this.text2Title = text2Title;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(fragment.getActivity());
        final int id = this.itemViewId;
        View view = inflater.inflate(id, null);
        TextView text1 = (TextView) view.findViewById(R.id.history_tv_1);
        TextView text2 = null;
        if (this.itemViewId == R.layout.history_item_2) {
            text2 = (TextView) view.findViewById(R.id.history_tv_2);
        }

        TextView delete = (TextView) view.findViewById(R.id.history_tv_delete);

        if (deleteMode) {
            delete.setVisibility(View.VISIBLE);
        } else {
            delete.setVisibility(View.GONE);
        }

        HistoryBean bean = histories.get(position);
        String _text1 = getValue(bean, showIndex[0]);
        // Only the displayed first line is masked; the value copied to toView1 on click is the
        // unmasked one.
        _text1 = maskValue(_text1);
        text1.setText(this.text1Title + _text1);
        if (text2 != null) {
            String _text2 = getValue(bean, showIndex[1]);
            text2.setText(this.text2Title + _text2);
        }

        // The bean itself is the tag, so the listeners act on the object rather than a position,
        // and deleteProc removes it from the list by identity.
        view.setTag(bean);
        delete.setTag(bean);

        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                HistoryBean bean = (HistoryBean) v.getTag();
                if (deleteMode) {
                    deleteProc(bean);
                } else {
                    if (selectHandler != null) {
                        // The message has what 0 and the bean as obj; the handler decides what
                        // happens next, and the dialog stays open.
                        selectHandler.sendMessage(selectHandler.obtainMessage(0, v.getTag()));
                    } else {
                        toView1.requestFocus();
                        String _text1 = getValue(bean, showIndex[0]);
                        toView1.setText(_text1);
                        if (toView2 != null) {
                            String _text2 = getValue(bean, showIndex[1]);
                            toView2.setText(_text2);
                        }
                        fragment.closeDialogView();
                    }
                }
            }

        });
        delete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                HistoryBean bean = (HistoryBean) v.getTag();
                deleteProc(bean);
            }

        });

        return view;
    }

    /**
     * Returns the part before the first "_" of the bean text selected by index.
     */
    private String getValue(HistoryBean bean, int index) {
        switch (index) {
            case 0:
                // For example, "ABC_2" gives "ABC". A text with no "_" comes back whole, and an
                // empty text gives "".
                return bean.text1.split("_")[0];
            case 1:
                return bean.text2.split("_")[0];
            case 2:
                return bean.text3.split("_")[0];
            case 3:
                return bean.text4.split("_")[0];
        }
        // Any index outside 0 to 3 yields an empty string.
        return "";
    }

    /**
     * Replaces the characters from position startMask (1-based) on with "*".
     */
    private String maskValue(String _text1) {
        // Example: startMask 3 and "ABCDEFG" (length 7) keep "AB" and add 5 stars, giving
        // "AB*****". A startMask equal to or above the length leaves the text unchanged.
        if (startMask > 0 && startMask < _text1.length() && !_text1.isEmpty()) {
            StringBuilder sb = new StringBuilder(_text1.substring(0, startMask - 1));//start of mask
            for (int i = startMask - 1; i < _text1.length(); i++) {
                sb.append("*");
            }
            _text1 = sb.toString();
        }
        return _text1;
    }

    private void deleteProc(final HistoryBean bean) {
        Util.showConfirmDialog(fragment.getActivity(), R.string.dialog_conf_title, R.string.dialog_msg_delete, R.string.dialog_msg_bt_ok, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Given with the OK label, this handler removes the bean from the shared list,
                // then from the database, and then redraws.
                histories.remove(bean);
                MyFamiDBHelper.getInstance().delHistory(bean);

                notifyDataSetChanged();

            }
        }, R.string.dialog_msg_bt_cancel, null);
    }

    @Override
    public int getCount() {
        return histories.size();
    }

    @Override
    public Object getItem(int position) {
        return histories.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void changeDeleteMode() {
        // A redraw is needed because getView sets each delete label's visibility from this flag.
        deleteMode = !deleteMode;
        notifyDataSetChanged();
    }

}
