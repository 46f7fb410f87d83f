/*
 * Shows the subcategories of one category in a grid. initViews takes the parent category from the
 * intent extras under Constant.OBJECT, puts its name in the bar title and requests categories
 * whose ParentID is that category's ID. A waiting dialog is shown when the request starts and
 * dismissed on success or failure. A non-empty result fills the grid adapter.
 */
package com.android.jacoustic.act;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.GridView;

import com.android.jacoustic.BaseActivity;
import com.android.jacoustic.R;
import com.android.jacoustic.adapter.BookCategoryGridAdapter;
import com.android.jacoustic.bean.CategoryEntity;
import com.android.jacoustic.cookie.Constant;
import com.android.jacoustic.url.HttpUrl;
import com.android.jacoustic.util.ToastUtil;
import com.android.jacoustic.view.NavigationBar;
import com.android.jacoustic.view.ViewInject;
import com.android.support.httpclient.HttpCallBack;
import com.android.support.httpclient.HttpClientAsync;
import com.android.support.httpclient.HttpParams;

/**
 * 分类项目列表
 */
public class ActCategoryGrid extends BaseActivity implements View.OnClickListener {
    @ViewInject(id = R.id.nb_bar)
    private NavigationBar mBar;
    @ViewInject(id = R.id.gv_content)
    private GridView mGvCategory;

    private BookCategoryGridAdapter mAdapter;
    /**
     * Parent category passed in; when it is null the screen finishes before any request is made.
     */
    private CategoryEntity.CategotyBean mCategotyBean;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_category_grid);
    }

    @Override
    protected void initViews() {
        super.initViews();
        Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.containsKey(Constant.OBJECT)) {
            mCategotyBean = (CategoryEntity.CategotyBean) bundle.getSerializable(Constant.OBJECT);
        }
        if (mCategotyBean == null) {
            // finish does not end this method, so the return is needed; without it getClassName
            // and loadData would run on a null bean.
            finish();
            return;
        }
        mBar.setLeftClick(this);
        mBar.setRightClick(this);
        mBar.setTitle(mCategotyBean.getClassName());
        // The adapter is attached before loadData, so the success callback has an adapter to fill.
        mAdapter = new BookCategoryGridAdapter(this);
        mGvCategory.setAdapter(mAdapter);
        loadData();

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.layout_left) {
            finish();
        } else if (v.getId() == R.id.layout_right) {
            // Right button opens the player screen.
            turnToActivity(ActPlay.class, false);
        }
    }

    /**
     * 加载数据
     */
    private void loadData() {
        HttpClientAsync client = HttpClientAsync.getInstance();
        HttpParams params = new HttpParams();
        params.put("ParentID", mCategotyBean.getID());
        // Type is sent as the string "0", as on the root category screen.
        params.put("Type", "0");

        client.get(HttpUrl.getUrl("services/GetCategory.aspx"), params, new HttpCallBack() {

            @Override
            public void onHttpStarted() {
                showWaitingDialog();
            }

            @Override
            public void onHttpSuccess(Object obj) {
                // Dismissed on both success and failure, so the dialog goes away whichever
                // callback arrives.
                dismissWaitingDialog();
                CategoryEntity entity = (CategoryEntity) obj;
                // A missing or empty list leaves the grid empty and shows no message.
                if (entity != null && entity.getData() != null && entity.getData().size() > 0) {
                    mAdapter.putData(entity.getData());
                }
            }

            @Override
            public void onHttpFailure(Exception e, String error) {
                dismissWaitingDialog();
                // Server text first, otherwise a fixed failure message.
                if (!TextUtils.isEmpty(error)) {
                    ToastUtil.showMessage(error);
                } else {
                    ToastUtil.showMessage("获取分类失败");
                }

            }
        }, CategoryEntity.class);
    }
}
