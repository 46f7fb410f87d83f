package com.android.jacoustic;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.jacoustic.view.PullListView;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment of one PullListView, as SCSDListActivity: onCreateView inflates layout_listview, the
 * subclass then calls initViews(view), which binds the fields and sets up the list (initList).
 * putData replaces the rows while mPageIndex is 1 and appends on later pages.
 */
public abstract class SCSDListFragment<T> extends BaseFragment {

    protected PullListView mListView;

    protected List<T> mListData = new ArrayList<T>();

    protected SCSDBaseAdapter<T> mAdapter = new ListAdapter();

    protected int mPageIndex = 1;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mAdapter.mContext = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_listview, container, false);
    }

    @Override
    protected void initViews(View view) {
        super.initViews(view);
        initList(view);
    }

    /**
     * Finds the list in view and attaches mAdapter to it.
     */
    protected void initList(View view) {
        mListView = (PullListView) view.findViewById(R.id.id_pull_listview);
        mListView.setAdapter(mAdapter);
    }

    protected abstract View getItemView(int position, View convertView, ViewGroup parent);

    private class ListAdapter extends SCSDBaseAdapter<T> {

        ListAdapter() {
            super(null);
            mListData = SCSDListFragment.this.mListData;
        }

        @Override
        public void putData(List<T> data) {
            if (mPageIndex == 1) {
                mListData.clear();
            }
            super.putData(data);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getItemView(position, convertView, parent);
        }
    }
}
