package com.android.jacoustic;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.android.jacoustic.view.PullListView;

import java.util.ArrayList;
import java.util.List;

/**
 * A screen of one PullListView (layout_listview: the navigation bar nb_bar, the empty containers
 * layout_top and layout_bottom, the list). The subclass calls initList() in initViews, draws each
 * row in getItemView and loads page mPageIndex (from 1). mAdapter works on mListData: putData
 * replaces the rows while mPageIndex is 1 and appends on later pages.
 */
public abstract class SCSDListActivity<T> extends BaseActivity {

    protected PullListView mListView;

    protected List<T> mListData = new ArrayList<T>();

    protected SCSDBaseAdapter<T> mAdapter = new ListAdapter(this);

    protected int mPageIndex = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_listview);
    }

    /**
     * Finds the list and attaches mAdapter to it.
     */
    protected void initList() {
        mListView = (PullListView) findViewById(R.id.id_pull_listview);
        mListView.setAdapter(mAdapter);
    }

    protected abstract View getItemView(int position, View convertView, ViewGroup parent);

    private class ListAdapter extends SCSDBaseAdapter<T> {

        ListAdapter(Context context) {
            super(context);
            mListData = SCSDListActivity.this.mListData;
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
