/*
 * A dialog that fills its window and offers four share targets and a close button. Clicks on the
 * injected views arrive at onClick, which compares the clicked view by reference with each field,
 * calls the matching ShareListener method when a listener is set, and then dismisses the dialog;
 * the close button only dismisses.
 */
package com.android.jacoustic.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.jacoustic.BaseActivity;
import com.android.jacoustic.R;

public class ShareDialog extends Dialog implements View.OnClickListener {

    @ViewInject(id = R.id.ib_close, click = true)
    private ImageButton mIbClose;

    @ViewInject(id = R.id.tv_sina, click = true)
    private TextView mTvSina;

    @ViewInject(id = R.id.tv_tentent, click = true)
    private TextView mTvTentent;

    @ViewInject(id = R.id.tv_wx, click = true)
    private TextView mTvWeiXin;

    @ViewInject(id = R.id.tv_wxFriend, click = true)
    private TextView mTvWeiXinFriend;


    private ShareListener mListener;

    public ShareDialog(Context context, ShareListener listener) {
        super(context);

        // The title feature must be requested before setContentView, which initViews calls, or
        // Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mListener = listener;
        initViews();
    }

    /**
     * Takes a theme but no listener, so mListener stays null and every share option only closes
     * the dialog.
     */
    public ShareDialog(Context context, int theme) {
        super(context, theme);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        initViews();

    }

    private void initViews() {
        Window window = getWindow();
        // A color of 0 is fully transparent, so only the inflated layout's own drawing shows.
        window.setBackgroundDrawable(new ColorDrawable(0));

        View mContentView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_share, null);
        BaseActivity.initInjectedView(this, mContentView);

        setContentView(mContentView);

        WindowManager.LayoutParams lp = window.getAttributes();
        // Both sizes are set on the window's live attributes so the dialog spans the screen rather
        // than wrapping its content.
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
    }

    @Override
    public void onClick(View v) {

        if (v == mTvSina) {
            if (mListener != null) {
                mListener.shareSina();
            }
            dismiss();
        } else if (v == mTvTentent) {
            if (mListener != null) {
                mListener.shareTentent();
            }
            dismiss();
        } else if (v == mTvWeiXin) {
            if (mListener != null) {
                mListener.shareWx();
            }
            dismiss();
        } else if (v == mTvWeiXinFriend) {
            if (mListener != null) {
                mListener.shareWxFriends();
            }
            dismiss();
        } else if (v == mIbClose) {
            dismiss();
        }
    }

    public interface ShareListener {
        public void shareSina();

        public void shareTentent();

        public void shareWx();

        public void shareWxFriends();
    }
}
