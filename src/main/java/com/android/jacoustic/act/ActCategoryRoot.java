/*
 * Shows the top-level book categories in a grid. initViews attaches the adapter and then requests
 * categories with an empty ParentID; a non-empty response goes into the adapter and a failure
 * shows a toast. Only the back button is wired.
 */
package com.android.jacoustic.act;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.GridView;

import com.android.jacoustic.BaseActivity;
import com.android.jacoustic.R;
import com.android.jacoustic.adapter.BookCategoryAdapter;
import com.android.jacoustic.bean.CategoryEntity;
import com.android.jacoustic.url.HttpUrl;
import com.android.jacoustic.util.ToastUtil;
import com.android.jacoustic.view.NavigationBar;
import com.android.jacoustic.view.ViewInject;
import com.android.support.httpclient.HttpCallBack;
import com.android.support.httpclient.HttpClientAsync;
import com.android.support.httpclient.HttpParams;

/**
 * 分类页面
 * 
 */
public class ActCategoryRoot extends BaseActivity implements View.OnClickListener {
    @ViewInject(id = R.id.nb_bar)
    private NavigationBar mBar;
    @ViewInject(id = R.id.gv_content)
    private GridView mGridView;

    /**
     * Filled once by loadBookCategorys; nothing on this screen reloads it.
     */
    private BookCategoryAdapter mBookCategoryAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_category_root);
    }

    @Override
    protected void initViews() {
        super.initViews();
        mBar.setLeftClick(this);
        mBookCategoryAdapter = new BookCategoryAdapter(this);
        mGridView.setAdapter(mBookCategoryAdapter);
        loadBookCategorys();

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.layout_left) {
            finish();
        }
    }

    /**
     * 加载数据
     */
    private void loadBookCategorys() {
        HttpClientAsync client = HttpClientAsync.getInstance();
        HttpParams params = new HttpParams();
        // An empty ParentID is sent here, where ActCategoryGrid sends a chosen category's ID in
        // the same field.
        params.put("ParentID", "");
        params.put("Type", "0");

        client.get(HttpUrl.getUrl("services/GetCategory.aspx"), params, new HttpCallBack() {

            // No waiting dialog here, unlike ActCategoryGrid, so the grid stays blank until the
            // response arrives.
            @Override
            public void onHttpStarted() {
            }

            @Override
            public void onHttpSuccess(Object obj) {
                CategoryEntity entity = (CategoryEntity) obj;
                // Null or empty data adds nothing and shows no message.
                if (entity != null && entity.getData() != null && entity.getData().size() > 0) {
                    mBookCategoryAdapter.putData(entity.getData());
                }
            }

            @Override
            public void onHttpFailure(Exception e, String error) {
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
