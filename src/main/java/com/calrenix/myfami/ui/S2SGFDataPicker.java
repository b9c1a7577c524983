/*
 * Data picker that differs from DataPicker only in the layout resource it supplies for
 * initialisation.
 */
package com.calrenix.myfami.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.calrenix.myfami.R;

public class S2SGFDataPicker extends DataPicker {

    public S2SGFDataPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int onInitLayoutResId() {
        return R.layout.s2s_gf_data_picker_layout;
    }

}
