package com.android.jacoustic;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;

import com.android.jacoustic.view.EventListener;
import com.android.jacoustic.view.ViewInject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.lang.reflect.Field;

/**
 * Base of every screen. setContentView binds the @ViewInject fields and then calls initViews().
 */
public class BaseActivity extends FragmentActivity implements View.OnClickListener {

    /**
     * The handler methods EventListener looks up by name.
     */
    public enum Methods {
        Click("onClick"), LongClick("onLongClick"), ItemClick("onItemClick"), ItemLongClick(
                "onItemLongClick");

        private final String mMethodName;

        Methods(String methodName) {
            mMethodName = methodName;
        }

        public String getMethodName() {
            return mMethodName;
        }
    }

    protected DisplayImageOptions mImageOptions = createImageOptions();

    private Dialog mWaitingDialog;

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        initInjectedView(this, getWindow().getDecorView());
        initViews();
    }

    /**
     * Called once the content view is set and its fields are bound.
     */
    protected void initViews() {
    }

    /**
     * Sets each @ViewInject field of the handler (and of its own superclasses) to the view of that
     * id found under sourceView, and hands the flagged events of that view to an EventListener on
     * the handler. A field whose id is not under sourceView keeps its view (ActMain binds its
     * content and its menu layout apart).
     */
    public static void initInjectedView(Object handler, View sourceView) {
        for (Class<?> c = handler.getClass(); c != null; c = c.getSuperclass()) {
            String name = c.getName();
            if (name.startsWith("android.") || name.startsWith("java.")) {
                break;
            }
            for (Field field : c.getDeclaredFields()) {
                ViewInject inject = field.getAnnotation(ViewInject.class);
                if (inject == null) {
                    continue;
                }
                try {
                    View view = sourceView.findViewById(inject.id());
                    if (view != null) {
                        field.setAccessible(true);
                        field.set(handler, view);
                        bindEvents(handler, view, inject);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static void bindEvents(Object handler, View view, ViewInject inject) {
        EventListener listener = new EventListener(handler);
        if (inject.click()) {
            view.setOnClickListener(listener);
        }
        if (inject.longClick()) {
            view.setOnLongClickListener(listener);
        }
        if (inject.itemClick() && view instanceof AbsListView) {
            ((AbsListView) view).setOnItemClickListener(listener);
        }
        if (inject.itemLongClick() && view instanceof AbsListView) {
            ((AbsListView) view).setOnItemLongClickListener(listener);
        }
    }

    /**
     * The options the lists and pages show network images with, until a screen sets its own.
     */
    static DisplayImageOptions createImageOptions() {
        return new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.img_loading_default)
                .showImageForEmptyUri(R.drawable.img_loading_default)
                .showImageOnFail(R.drawable.img_loading_default)
                .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();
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
     * Starts cls with the bundle as its extras, and closes this screen when finish is true.
     */
    protected void turnToActivity(Class<?> cls, Bundle bundle, boolean finish) {
        startActivity(buildIntent(this, cls, bundle));
        if (finish) {
            finish();
        }
    }

    static Intent buildIntent(Context context, Class<?> cls, Bundle bundle) {
        Intent intent = new Intent(context, cls);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    public void showWaitingDialog() {
        if (isFinishing()) {
            return;
        }
        if (mWaitingDialog == null) {
            mWaitingDialog = createWaitingDialog(this);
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

    static Dialog createWaitingDialog(Context context) {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.customdialog);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    protected void onDestroy() {
        dismissWaitingDialog();
        super.onDestroy();
    }

    /**
     * Clicks of the views bound with click = true; a screen that has such views overrides it.
     */
    @Override
    public void onClick(View v) {
    }
}
