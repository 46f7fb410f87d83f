/*
 * Subclasses supply only getView. The row count and the rows come straight from mListData, so
 * whatever list sits in that field is what the list view shows. That field is replaced in
 * SCSDListActivity and SCSDListFragment by a list they share with the adapter.
 */
package com.android.jacoustic;

import android.content.Context;
import android.os.Bundle;
import android.widget.BaseAdapter;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the list adapters: holds the rows in mListData; putData appends, clearAdapter empties.
 */
public abstract class SCSDBaseAdapter<T> extends BaseAdapter {

    protected Context mContext;

    /**
     * Not final: a subclass may point it at a list it shares, and getCount and getItem then read
     * that list.
     */
    protected List<T> mListData = new ArrayList<T>();

    protected DisplayImageOptions mImageOptions = BaseActivity.createImageOptions();

    public SCSDBaseAdapter(Context context) {
        mContext = context;
    }

    /**
     * Appends the rows and redraws. Null adds nothing.
     */
    public void putData(List<T> data) {
        if (data != null) {
            mListData.addAll(data);
        }
        notifyDataSetChanged();
    }

    public void clearAdapter() {
        mListData.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mListData.size();
    }

    @Override
    public T getItem(int position) {
        return mListData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so it changes when putData or clearAdapter shifts the rows.
        return position;
    }

    protected void turnToActivity(Class<?> cls) {
        turnToActivity(cls, null);
    }

    protected void turnToActivity(Class<?> cls, Bundle bundle) {
        // mContext must be set before this call; SCSDListFragment's adapter is built with null and
        // gets its context only in onAttach. buildIntent adds FLAG_ACTIVITY_NEW_TASK when mContext
        // is not an Activity.
        mContext.startActivity(BaseActivity.buildIntent(mContext, cls, bundle));
    }
}
