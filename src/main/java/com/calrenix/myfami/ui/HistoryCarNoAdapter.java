/*
 * List adapter over car number strings, used in a transfer fragment's dialog. Tapping a row copies
 * its number into carNoView and closes the dialog. In delete mode, which changeDeleteMode toggles,
 * a tap or the delete label asks for confirmation, removes the entry, and saves the list back as
 * the P008_CAR_NO parameter.
 */
package com.calrenix.myfami.ui;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calrenix.myfami.R;
import com.calrenix.myfami.db.MyFamiDBHelper;
import com.calrenix.myfami.fragment.TransFragment;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import tw.com.belnonex.util.Util;

public class HistoryCarNoAdapter extends BaseAdapter {
    private boolean deleteMode = false;
    private TransFragment fragment;
    private List<String> carNos;
    private TextView carNoView;

    Handler dataChangedHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            HistoryCarNoAdapter.this.notifyDataSetChanged();
        }
    };

    public HistoryCarNoAdapter(TransFragment fragment, List<String> carNos, TextView carNoView) {
        this.fragment = fragment;
        this.carNos = carNos;
        this.carNoView = carNoView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(fragment.getActivity());
        final int id = R.layout.history_carno_item;
        View view = inflater.inflate(id, null);
        TextView text1 = (TextView) view.findViewById(R.id.trans_tv_carno);
        TextView delete = (TextView) view.findViewById(R.id.trans_tv_delete);

        if (deleteMode) {
            delete.setVisibility(View.VISIBLE);
        } else {
            delete.setVisibility(View.GONE);
        }

        String _text1 = carNos.get(position);
        text1.setText(_text1);

        // Positions are stored as Integer tags and read back on click; rows are built again after
        // each delete, so the tags follow the new positions.
        view.setTag(position);
        delete.setTag(position);

        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int index = (Integer) v.getTag();
                if (deleteMode) {
                    deleteProc(index);
                } else {
                    String selectedCarNo = carNos.get(index);
                    carNoView.setText(selectedCarNo);
                    fragment.closeDialogView();
                }
            }

        });
        delete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int index = (Integer) v.getTag();
                deleteProc(index);
            }

        });

        return view;
    }


    /**
     * Asks for confirmation, then removes the car number at index and saves the remaining list.
     */
    private void deleteProc(final int index) {
        Util.showConfirmDialog(fragment.getActivity(), R.string.dialog_conf_title, R.string.dialog_msg_delete, R.string.dialog_msg_bt_ok, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                MyFamiDBHelper myFamiDB = MyFamiDBHelper.getInstance();
                // The stored parameter is split on "," into oldCarNos, which also drops the
                // removed entry below.
                List<String> oldCarNos = new LinkedList<>();
                String carNosStr = myFamiDB.getParamValue("P008_CAR_NO");
                if (!Util.isBlank(carNosStr)) {
                    Collections.addAll(oldCarNos, TextUtils.split(carNosStr, ","));
                }

                // Removes by index, so the entry deleted is the one at the tapped row's position
                // when its view was built.
                String removedStr = carNos.remove(index);

                oldCarNos.remove(removedStr);
                // Saves the adapter's own list joined with commas. For example, [A, B, C] with
                // index 1 removed stores "A,C", and an emptied list stores "".
                myFamiDB.updateParam("P008_CAR_NO", TextUtils.join(",", carNos));

                notifyDataSetChanged();

            }
        }, R.string.dialog_msg_bt_cancel, null);
    }

    @Override
    public int getCount() {
        return carNos.size();
    }

    @Override
    public Object getItem(int position) {
        return carNos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Flips delete mode and redraws so every row shows or hides its delete label.
     */
    public void changeDeleteMode() {
        deleteMode = !deleteMode;
        notifyDataSetChanged();
    }

}
