/*
 * Indicator contract: receives ViewFlow switch events, its ViewFlow, and scroll offsets.
 */
package com.calrenix.myfami.ui;

public interface FlowIndicator extends ViewFlow.ViewSwitchListener {

    public abstract void setViewFlow(ViewFlow viewFlow);

    public abstract void onScrolled(int h, int v, int oldh, int oldv);

}
