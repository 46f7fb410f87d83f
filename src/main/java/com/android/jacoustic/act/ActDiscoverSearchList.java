/*
 * Shows paged search results for one category and key, both taken from the intent extras, in a
 * pull list backed by a single adapter. Pull-to-refresh resets to page 1 and clears the adapter,
 * and load-more advances the page; both call the same loader, which appends each returned page to
 * the adapter. mPageIndex is the state shared by these three methods.
 */
package com.android.jacoustic.act;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.android.jacoustic.BaseActivity;
import com.android.jacoustic.R;
import com.android.jacoustic.adapter.DiscoverRecommendAdapter;
import com.android.jacoustic.bean.DiscoverRecommendEntity;
import com.android.jacoustic.url.HttpUrl;
import com.android.jacoustic.util.ToastUtil;
import com.android.jacoustic.view.NavigationBar;
import com.android.jacoustic.view.PullListView;
import com.android.jacoustic.view.ViewInject;
import com.android.support.httpclient.HttpCallBack;
import com.android.support.httpclient.HttpClientAsync;
import com.android.support.httpclient.HttpParams;

public class ActDiscoverSearchList extends BaseActivity implements View.OnClickListener, PullListView.PullListViewListener {
    @ViewInject(id = R.id.nb_bar)
    private NavigationBar mBar;
    @ViewInject(id = R.id.discover_search_list)
    private PullListView resultList;//列表

    private DiscoverRecommendAdapter discoverRecommendAdapter;

    private String type;
    private String searchKey;
    /**
     * Page number sent as PageNum; it starts at 1, is reset by refresh and is advanced by
     * load-more.
     */
    private int mPageIndex = 1;

    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        setContentView(R.layout.act_discover_search_list);
    }

    @Override
    protected void initViews() {
        super.initViews();
        discoverRecommendAdapter = new DiscoverRecommendAdapter(this);
        Bundle bundle = getIntent().getExtras();
        // Both extras are required; the type also becomes the bar title and tells the adapter how
        // to show its rows.
        if (bundle != null && bundle.containsKey("type") && bundle.containsKey("content")) {
            type = bundle.getString("type");
            searchKey = bundle.getString("content");
            discoverRecommendAdapter.setIsSearch(true);
            discoverRecommendAdapter.setType(type);
        } else {
            ToastUtil.showMessage("无数据");
            finish();
        }
        mBar.setLeftClick(this);
        mBar.setTitle(type);
        mBar.setBackgroundImg(0);
        mBar.setTitleColor(0xFFFFFFFF);
        mBar.setBackgroundColor(0xFF000000);
        resultList.setHeaderDividersEnabled(false);
        resultList.setFooterDividersEnabled(false);
        resultList.setDivider(null);
        resultList.setPullListener(this);
        resultList.setAdapter(discoverRecommendAdapter);
        resultList.startOnRefresh();
        resultList.onRefreshFinish();
        resultList.setPullLoadEnable(true);
        resultList.setPullRefreshEnable(true);

    }

    /**
     * 加载数据方法
     *
     */
    private void loadData() {
        HttpClientAsync client = HttpClientAsync.getInstance();
        HttpParams params = new HttpParams();
        params.put("type", type);
        params.put("content", searchKey);
        params.put("PageSize", HttpUrl.PAGE_SIZE);
        params.put("PageNum", mPageIndex);
        client.get(HttpUrl.getUrl("services/DiscoverSearch.aspx"), params, new HttpCallBack() {
            @Override
            public void onHttpSuccess(Object obj) {
                dismissWaitingDialog();
                // The loader serves both refresh and load-more, so both indicators are stopped on
                // every reply, whichever gesture started the request.
                resultList.onLoadFinish();
                resultList.onRefreshFinish();
                DiscoverRecommendEntity entity = (DiscoverRecommendEntity) obj;
                if (entity != null && entity.getData() != null && entity.getData().size() > 0) {
                    Log.i("quting","加载数据");
                    // Rows are appended, so pages accumulate: page 1 and then page 2 leave both
                    // pages' rows in the list, and only a refresh clears them.
                    discoverRecommendAdapter.putData(entity.getData());
                } else {
                    ToastUtil.showMessage("无数据");
                }

            }

            @Override
            public void onHttpStarted() {
                showWaitingDialog();
            }

            @Override
            public void onHttpFailure(Exception e, String msg) {
                dismissWaitingDialog();
                resultList.onLoadFinish();
                resultList.onRefreshFinish();
                // A failed page is asked for again by the next load-more.
                if (mPageIndex > 1) mPageIndex--;
                if (!TextUtils.isEmpty(msg))
                    ToastUtil.showMessage(msg);
                else
                    ToastUtil.showMessage("获取数据失败");
            }
        }, DiscoverRecommendEntity.class);

    }

    @Override
    public void onClick(View v) {
        // Only the bar's left area closes the screen; the bar gets this listener in initViews.
        if (v.getId() == R.id.layout_left) {
            finish();
        }
    }

    @Override
    public void onPullRefresh() {
        // Example: after pages 1 to 3 have loaded, a refresh sends PageNum 1 to an emptied
        // adapter.
        mPageIndex = 1;
        discoverRecommendAdapter.clearAdapter();
        loadData();
    }

    @Override
    public void onPullLoadMore() {
        // The index is raised before the request is sent, which is why a failed request steps it
        // back.
        mPageIndex++;
        loadData();
    }
}
