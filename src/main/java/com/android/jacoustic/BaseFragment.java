package com.android.jacoustic;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

/**
 * Base of every fragment. A subclass inflates its view and calls initViews(view), which binds the
 * @ViewInject fields found in that view.
 */
public class BaseFragment extends Fragment implements View.OnClickListener {

    protected DisplayImageOptions mImageOptions = BaseActivity.createImageOptions();

    private Dialog mWaitingDialog;

    protected void initViews(View view) {
        BaseActivity.initInjectedView(this, view);
    }

    protected void turnToActivity(Class<?> cls) {
        turnToActivity(cls, null, false);
    }

    protected void turnToActivity(Class<?> cls, boolean finish) {
        turnToActivity(cls, null, finish);
    }

    protected void turnToActivity(Class<?> cls, Bundle bundle) {
        turnToActivity(cls, bundle, false);
    }

    /**
     * Starts cls with the bundle as its extras, and closes the host activity when finish is true.
     */
    protected void turnToActivity(Class<?> cls, Bundle bundle, boolean finish) {
        if (getActivity() == null) {
            return;
        }
        startActivity(BaseActivity.buildIntent(getActivity(), cls, bundle));
        if (finish) {
            getActivity().finish();
        }
    }

    public void showWaitingDialog() {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        if (mWaitingDialog == null) {
            mWaitingDialog = BaseActivity.createWaitingDialog(getActivity());
        }
        if (!mWaitingDialog.isShowing()) {
            mWaitingDialog.show();
        }
    }

    public void dismissWaitingDialog() {
        if (mWaitingDialog != null && mWaitingDialog.isShowing()) {
            mWaitingDialog.dismiss();
        }
    }

    @Override
    public void onDestroyView() {
        dismissWaitingDialog();
        mWaitingDialog = null;
        super.onDestroyView();
    }

    /**
     * Clicks of the views bound with click = true; a screen that has such views overrides it.
     */
    @Override
    public void onClick(View v) {
    }
}
