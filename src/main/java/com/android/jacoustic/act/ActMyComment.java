/*
 * Shows the user's own comments and the replies to them on two pages that two radio buttons switch
 * between. The pager's fragments are added in the same order as the page indices onCheckedChanged
 * uses, and the checked button is drawn white while the other is drawn black.
 */
package com.android.jacoustic.act;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.android.jacoustic.BaseActivity;
import com.android.jacoustic.R;
import com.android.jacoustic.adapter.FrmPagerAdapter;
import com.android.jacoustic.fragment.FmMyComment;
import com.android.jacoustic.fragment.FmMyReply;
import com.android.jacoustic.view.ForbidScrollViewPager;
import com.android.jacoustic.view.NavigationBar;
import com.android.jacoustic.view.ViewInject;

import java.util.ArrayList;
import java.util.List;

public class ActMyComment extends BaseActivity implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {
    @ViewInject(id = R.id.nb_bar)
    private NavigationBar mBar;
    @ViewInject(id = R.id.rb_my_comment)
    private RadioButton rbMyComment;
    @ViewInject(id = R.id.rb_reply_comment)
    private RadioButton rbReplayComment;
    @ViewInject(id = R.id.vp_content)
    private ForbidScrollViewPager mViewPager;
    private FmMyComment myComment;
    private FmMyReply myReply;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_my_comment);
    }

    @Override
    protected void initViews() {
        super.initViews();
        mBar.setLeftClick(this);
        rbMyComment.setOnCheckedChangeListener(this);
        rbReplayComment.setOnCheckedChangeListener(this);
        rbMyComment.setTextColor(Color.WHITE);
        rbReplayComment.setTextColor(Color.BLACK);
        // The listener is already set, so this check runs onCheckedChanged, which moves the pager
        // to page 0.
        rbMyComment.setChecked(true);
        myComment = new FmMyComment();
        myReply = new FmMyReply();
        // List order sets the page indices: 0 holds the comments fragment and 1 the replies
        // fragment, matching onCheckedChanged.
        List<Fragment> fragmentList = new ArrayList<Fragment>();
        fragmentList.add(myComment);
        fragmentList.add(myReply);
        mViewPager.setAdapter(new FrmPagerAdapter(getSupportFragmentManager(), fragmentList));
        // Keeps both pages alive, so switching tabs does not rebuild either fragment.
        mViewPager.setOffscreenPageLimit(2);

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only the call for the newly checked button acts, so the colours and page are set once
        // per switch, and an uncheck call changes nothing.
        if (isChecked) {
            if (buttonView == rbMyComment) {
                rbMyComment.setTextColor(Color.WHITE);
                rbReplayComment.setTextColor(Color.BLACK);
                mViewPager.setCurrentItem(0, false);
            } else if (buttonView == rbReplayComment) {
                rbReplayComment.setTextColor(Color.WHITE);
                rbMyComment.setTextColor(Color.BLACK);
                mViewPager.setCurrentItem(1, false);
            }

        }
    }

    @Override
    public void onClick(View v) {
        // The bar's left control closes this screen.
        if (v.getId() == R.id.layout_left) {
            finish();
        }

    }
}
