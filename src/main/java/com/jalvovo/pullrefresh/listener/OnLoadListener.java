package com.jalvovo.pullrefresh.listener;

/**
 * Told when the user pulls up at the bottom of the list to load more.
 */
public interface OnLoadListener {
    void onLoadMore();
}
