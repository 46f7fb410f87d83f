/*
 * A title bar that inflates its own layout, binds its child views through @ViewInject fields, and
 * applies an optional title, side texts and icons from XML attributes. After construction, callers
 * reshape it through setters for text, images, colors, backgrounds and visibility, and attach
 * click listeners to the left area, the right area, the second right icon or the search field. Two
 * pairs of methods act on one view: setIbShare and setRight2Image both set the second right icon,
 * and setRight2Click and setShareClick both replace its click listener.
 */
package com.android.jacoustic.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.jacoustic.BaseActivity;
import com.android.jacoustic.R;

public class NavigationBar extends LinearLayout {

    @ViewInject(id = R.id.tv_title_bar)
    private TextView mTvTitle;

    @ViewInject(id = R.id.tv_left)
    private TextView mTvLeft;

    @ViewInject(id = R.id.tv_right)
    private TextView mTvRight;

    @ViewInject(id = R.id.iv_left)
    private ImageView mIvLeft;
    @ViewInject(id = R.id.iv_left2)
    private ImageView mIvLeft2;

    @ViewInject(id = R.id.iv_right)
    private ImageView mIvRight;

    @ViewInject(id = R.id.iv_right2)
    private ImageView ivRight2;

    @ViewInject(id = R.id.layout_right)
    private View mRight;

    @ViewInject(id = R.id.layout_left)
    private View mLeft;

    @ViewInject(id = R.id.rl_content)
    private View mRootView;

    @ViewInject(id = R.id.tv_search)
    private TextView mTvSearch;

    /**
     * A bar made in code: the layout is inflated with no attributes, so the defaults stay.
     */
    public NavigationBar(Context context) {
        super(context);
        initViews(context, null);
    }

    /**
     * Used when the bar is inflated from XML; attrs carries the title, side texts and icon ids
     * that initViews reads.
     */
    public NavigationBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context, attrs);
    }

    /**
     * Same setup as the two-argument form, with a default style also handed to LinearLayout.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public NavigationBar(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);
        initViews(context, attrs);
    }

    /**
     * Order matters: the layout is inflated before the injection lookup so the ids exist, and
     * attributes are applied only after injection so the target fields are set. A value is applied
     * only when present: a null or empty string, or a resource id of 0 (the default passed to
     * getResourceId for an unset attribute), leaves the layout's own content.
     */
    private void initViews(Context context, AttributeSet attrs) {

        inflate(context, R.layout.navigation_bar, this);
        // While still being constructed the bar has no parent, so getRootView() returns the bar
        // itself and the lookup covers the children just inflated into it.
        BaseActivity.initInjectedView(this, getRootView());

        // Attribute indices follow the NavigationBar styleable declaration
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.NavigationBar);
        String textLeft = ta.getString(R.styleable.NavigationBar_textLeft);
        String textRight = ta.getString(R.styleable.NavigationBar_textRight);
        String title = ta.getString(R.styleable.NavigationBar_textTitle);
        int imageLeft = ta.getResourceId(R.styleable.NavigationBar_imageLeft, 0);
        int imageRight = ta.getResourceId(R.styleable.NavigationBar_imageRight, 0);
        int imageRight2 = ta.getResourceId(R.styleable.NavigationBar_imageRight2, 0);
        // Every value is copied out before recycle, because a TypedArray must not be read after it
        // goes back to the pool.
        ta.recycle();

        if (!TextUtils.isEmpty(title) && mTvTitle != null) {
            mTvTitle.setText(title);
        }

        if (!TextUtils.isEmpty(textLeft) && mTvLeft != null) {
            mTvLeft.setText(textLeft);
        }

        if (!TextUtils.isEmpty(textRight) && mTvRight != null) {
            mTvRight.setText(textRight);
        }

        if (imageLeft != 0 && mIvLeft != null) {
            mIvLeft.setImageResource(imageLeft);
        }

        if (imageRight != 0 && mIvRight != null) {
            mIvRight.setImageResource(imageRight);
        }

        if (imageRight2 != 0 && ivRight2 != null) {
            ivRight2.setImageResource(imageRight2);
        }
    }

    /**
     * Shows exactly one of the search field and the title: true shows search and hides the title,
     * false does the reverse.
     */
    public void setIsSearchMode(boolean isSearch) {
        if (isSearch) {
            mTvSearch.setVisibility(VISIBLE);
            mTvTitle.setVisibility(GONE);
        } else {
            mTvSearch.setVisibility(GONE);
            mTvTitle.setVisibility(VISIBLE);
        }
    }

    public void setTitle(int titleRes) {
        mTvTitle.setText(titleRes);
    }

    public void setTitle(String title) {
        mTvTitle.setText(title);
    }

    public void setLeftText(String text) {
        mTvLeft.setText(text);
    }

    public void setLeftText(int textId) {
        mTvLeft.setText(textId);
    }

    public void setLeftImage(int resId) {
        mIvLeft.setImageResource(resId);
    }

    /**
     * Sets the same view as setRight2Image.
     */
    public void setIbShare(int resId) {
        ivRight2.setImageResource(resId);
    }

    public void setRightText(String text) {
        mTvRight.setText(text);
    }

    public void setRightText(int textId) {
        mTvRight.setText(textId);
    }

    public void setRightImage(int resId) {
        mIvRight.setImageResource(resId);
    }
    public void setRight2Image(int resId) {
        ivRight2.setImageResource(resId);
    }


    public void setRightClick(OnClickListener listener) {
        mRight.setOnClickListener(listener);
    }
    /**
     * Same effect as setShareClick; a later call to either replaces the listener set by the other.
     */
    public void setRight2Click(OnClickListener listener) {
        ivRight2.setOnClickListener(listener);
    }
    public void setSearchClick(OnClickListener listener) {
        mTvSearch.setOnClickListener(listener);
    }
    public void setShareClick(OnClickListener listener) {
        ivRight2.setOnClickListener(listener);
    }

    /**
     * The returned views are the live children, so callers can change them beyond what the setters
     * offer.
     */
    public ImageView getRightImage() {
        return mIvRight;
    }

    public void setLeftClick(OnClickListener listener) {
        mLeft.setOnClickListener(listener);
    }
    public ImageView getShareImageButton() {
        return ivRight2;
    }
    public ImageView getLeftImage() {
        return mIvLeft;
    }
    public ImageView getLeft2Image() {
        return mIvLeft2;
    }

    /**
     * Swaps the first left icon for the second; hideLeftImage hides both.
     */
    public void setIsLeft2() {
        mIvLeft.setVisibility(View.GONE);
        mIvLeft2.setVisibility(View.VISIBLE);
    }

    /**
     * Only shows the second right icon; no method here hides it again.
     */
    public void setIsRight2() {
        ivRight2.setVisibility(View.VISIBLE);
    }

    public void setBgColor(int color){
        mRootView.setBackgroundColor(color);
    }

    public void hideLeftImage() {
        mIvLeft.setVisibility(View.GONE);
        mIvLeft2.setVisibility(View.GONE);
    }

    /**
     * Acts only on Jelly Bean and later; on older versions the background stays as it is. A
     * drawable id of 0 clears the background instead of loading a resource.
     */
    @SuppressWarnings("deprecation")
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void setBackgroundImg(int drawable) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (drawable == 0)
                mRootView.setBackground(null);
            else
                mRootView.setBackgroundResource(drawable);
        }
    }

    public void setTitleColor(int color) {
        mTvTitle.setTextColor(color);
    }

    public void setRightTextColor(int color) {
        mTvRight.setTextColor(color);
    }

    /**
     * Takes a drawable resource id, not a color.
     */
    public void setRightTextBackground(int background) {
        mTvRight.setBackgroundResource(background);
    }
}
