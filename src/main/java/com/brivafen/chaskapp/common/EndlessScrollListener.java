package com.brivafen.chaskapp.common;

import android.widget.AbsListView;

/**
 * Asks for the next page of older items when the list is scrolled to its top. Page 1 is the one
 * shown first; a page that adds no items ends the loading.
 */
public abstract class EndlessScrollListener implements AbsListView.OnScrollListener {

    private int currentPage = 1;
    private int previousTotalItemCount = 0;
    private boolean loading = false;

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (loading && totalItemCount > previousTotalItemCount) {
            loading = false;
        }
        // a list not laid out yet shows no items and is not at its top
        if (!loading && visibleItemCount > 0 && firstVisibleItem == 0 && visibleItemCount < totalItemCount) {
            previousTotalItemCount = totalItemCount;
            loading = true;
            currentPage++;
            onLoadMore(currentPage);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    public abstract void onLoadMore(int page);
}
