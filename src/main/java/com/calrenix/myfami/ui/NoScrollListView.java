/*
 * A list view that measures itself tall enough for all its rows instead of taking a fixed
 * scrolling height.
 */
package com.calrenix.myfami.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

public class NoScrollListView extends ListView {

    public NoScrollListView(Context context) {
        super(context);
    }

    public NoScrollListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NoScrollListView(Context context, AttributeSet attrs,
                          int defStyle) {
        super(context, attrs, defStyle);
    }
    
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {  
        // Let the list take as much height as it needs so every item is shown
        int expandSpec = View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,  
                View.MeasureSpec.AT_MOST);  
        // The height spec is an upper bound of Integer.MAX_VALUE >> 2, which is 536870911. A
        // measure spec keeps its mode in the top two bits, so the size must fit below them.
        super.onMeasure(widthMeasureSpec, expandSpec);  
    }  

}
