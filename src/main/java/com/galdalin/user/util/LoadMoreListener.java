package com.galdalin.user.util;

import android.widget.AbsListView;

/**
 * Asks the callback for the next page when the list is scrolled to its end; it asks again only
 * after finishLoading.
 */
public class LoadMoreListener implements AbsListView.OnScrollListener {
    public interface Callback {
        void onLoadMore(LoadMoreListener listener);
    }

    private final Callback mCallback;
    private boolean mLoading = false;

    public LoadMoreListener(Callback callback) {
        mCallback = callback;
    }

    public void finishLoading() {
        mLoading = false;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (!mLoading && totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
            mLoading = true;
            mCallback.onLoadMore(this);
        }
    }
}
