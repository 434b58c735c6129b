// Stand-in for the base-rvadapter library's LoadMoreWrapper: only its listener is used here (the
// project's own LoadMoreAdapter does the wrapping).
package com.zhy.adapter.recyclerview.wrapper;

public class LoadMoreWrapper {
    public interface OnLoadMoreListener {
        void onLoadMoreRequested();
    }
}
