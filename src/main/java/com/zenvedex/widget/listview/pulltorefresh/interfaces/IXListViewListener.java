package com.zenvedex.widget.listview.pulltorefresh.interfaces;

public interface IXListViewListener {
    /**
     * The header was pulled down past its height and released.
     */
    void onRefresh();

    /**
     * The list was scrolled to its last row while loading more is enabled.
     */
    void onLoadMore();
}
