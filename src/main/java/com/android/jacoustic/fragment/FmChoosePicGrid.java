/*
 * Shows one image group as a 3-column grid of selectable pictures and returns the paths the user
 * checked. resetData and setMaxCheckSize must be called before the view is created. initViews
 * reads mBean without a null check and passes the limit to the adapter only at that point.
 */
package com.android.jacoustic.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.android.jacoustic.BaseFragment;
import com.android.jacoustic.R;
import com.android.jacoustic.adapter.ChoosePicGridAdapter;
import com.android.jacoustic.bean.ChooseImageBean;
import com.android.jacoustic.bean.ImageGroup;
import com.android.jacoustic.util.CommUtil;
import com.android.jacoustic.view.ViewInject;

import java.util.ArrayList;

public class FmChoosePicGrid extends BaseFragment {
    @ViewInject(id = R.id.gv_content)
    private GridView mGrid;

    private ImageGroup mBean;
    private ChoosePicGridAdapter mAdapter;
    /**
     * Number of images the adapter allows to be checked; defaults to 1.
     */
    private int mMaxCheckSize = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater
                .inflate(R.layout.fm_studygrid, container, false);
        initViews(rootView);
        return rootView;
    }

    @Override
    protected void initViews(View view) {
        super.initViews(view);
        mAdapter = new ChoosePicGridAdapter(getActivity());
        mAdapter.setMaxCheckSize(mMaxCheckSize);
        mGrid.setNumColumns(3);
        mGrid.setHorizontalSpacing(CommUtil.dip2px(getActivity(), 10));
        mGrid.setVerticalSpacing(CommUtil.dip2px(getActivity(), 15));
        mGrid.setAdapter(mAdapter);
        mAdapter.putData(mBean.getImages());
        // Scrolls to the last image; for an empty group the position passed is -1.
        mGrid.setSelection(mAdapter.getCount() - 1);
    }

    public void resetData(ImageGroup bean) {
        this.mBean = bean;
    }

    public void setMaxCheckSize(int maxCheckSize) {
        this.mMaxCheckSize = maxCheckSize;
    }

    /**
     * Collects the path of each bean the adapter reports as checked, in the adapter's order. It
     * requires initViews to have run, so that mAdapter exists.
     */
    public ArrayList<String> getCheckedImgs() {
        ArrayList<String> list = new ArrayList<String>();
        for (ChooseImageBean b : mAdapter.getCheckedBeans()) {
            list.add(b.getPath());
        }
        return list;
    }
}
