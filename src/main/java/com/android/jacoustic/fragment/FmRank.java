/*
 * Hosts five ranking pages in a pager that cannot be swiped and switches between them with five
 * radio buttons. initViews creates four FmRankBook pages with type codes 0 to 3 and one
 * FmListenRank, then hands them to the pager in a fixed order. It registers this fragment as the
 * listener on every button, and onCheckedChanged maps each checked button to a page index. The
 * order of the page list and the indices in onCheckedChanged must stay in step.
 */
package com.android.jacoustic.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.android.jacoustic.BaseFragment;
import com.android.jacoustic.R;
import com.android.jacoustic.adapter.FrmPagerAdapter;
import com.android.jacoustic.view.ForbidScrollViewPager;
import com.android.jacoustic.view.ViewInject;

import java.util.ArrayList;
import java.util.List;

/**
 * 主要的展示榜单界面
 * Title: FmRank.java
 * Package com.android.jacoustic.fragment
 */
public class FmRank extends BaseFragment implements CompoundButton.OnCheckedChangeListener {

    /**
     * 切换到热门
     */
    @ViewInject(id = R.id.rb_hot)
    private RadioButton mRbHot;
    /**
     * 切换到听书榜
     */
    @ViewInject(id = R.id.rb_listen)
    private RadioButton mRbListen;

    /**
     * 切换到新书
     */
    @ViewInject(id = R.id.rb_new)
    private RadioButton mRbNew;

    @ViewInject(id = R.id.rb_sale)
    private RadioButton mRbSale;

    /**
     * 切换到热销
     */
    @ViewInject(id = R.id.rb_sellWell)
    private RadioButton mRbSellWell;

    /**
     * 主ViewPager
     */
    @ViewInject(id = R.id.vp_content)
    private ForbidScrollViewPager mViewPager;

    /**
     * Each FmRankBook page differs only by the type code given to it in initViews.
     */
    private FmRankBook fmRankBookHot;
    private FmRankBook fmRankBookNew;
    private FmRankBook fmRankBookSale;
    private FmListenRank fmListenRank;
    private FmRankBook fmRankBookSaleWell;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.top_rank, container, false);
        initViews(view);
        return view;
    }

    @Override
    protected void initViews(View rootView) {
        super.initViews(rootView);
        fmRankBookHot = new FmRankBook();
        // Type codes are strings because FmRankBook sends them unchanged as the Type request
        // parameter.
        fmRankBookHot.setType("0");
        fmRankBookSaleWell = new FmRankBook();
        fmRankBookSaleWell.setType("1");
        fmRankBookNew = new FmRankBook();
        fmRankBookNew.setType("2");
        fmRankBookSale = new FmRankBook();
        fmRankBookSale.setType("3");
        fmListenRank = new FmListenRank();
        // Position in this list is the page index: Hot 0, SellWell 1, New 2, Sale 3, listen 4.
        List<Fragment> listFm = new ArrayList<Fragment>();
        listFm.add(fmRankBookHot);
        listFm.add(fmRankBookSaleWell);
        listFm.add(fmRankBookNew);
        listFm.add(fmRankBookSale);
        listFm.add(fmListenRank);
        mViewPager.setAdapter(new FrmPagerAdapter(getChildFragmentManager(), listFm));
        // With five pages, a limit of 4 keeps every other page alive, so switching tabs never
        // destroys and rebuilds a page's view.
        mViewPager.setOffscreenPageLimit(4);
        mRbHot.setOnCheckedChangeListener(this);
        mRbNew.setOnCheckedChangeListener(this);
        mRbSale.setOnCheckedChangeListener(this);
        mRbSellWell.setOnCheckedChangeListener(this);
        mRbListen.setOnCheckedChangeListener(this);
        // This runs after all listeners are registered, so if it changes the button's state,
        // onCheckedChanged runs and opens page 0, where the pager already starts.
        mRbHot.setChecked(true);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Unchecking also fires the listener, with isChecked false. Only the newly checked button
        // moves the pager, and passing false turns off the scroll animation.
        if (isChecked) {
            if (buttonView == mRbHot) {
                mViewPager.setCurrentItem(0, false);
            } else if (buttonView == mRbSellWell) {
                mViewPager.setCurrentItem(1, false);
            } else if (buttonView == mRbNew) {
                mViewPager.setCurrentItem(2, false);
            } else if (buttonView == mRbSale) {
                mViewPager.setCurrentItem(3, false);
            } else if (buttonView == mRbListen) {
                mViewPager.setCurrentItem(4, false);
            }
        }
    }
}
