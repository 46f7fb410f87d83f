/*
 * News list screen that fills a pull-to-refresh list page by page from the news service. The
 * list's pull listener is this activity: a pull refresh resets the page index to 1 and clears the
 * adapter, a load-more advances the index, and both then call loadNewsData. It sends PageSize and
 * PageIndex and passes any returned items to the adapter; both callbacks end the list's refresh
 * and load indicators, and a failure also moves the index back. The right navigation button opens
 * the search screen with type "information".
 */
package com.android.jacoustic.act;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.android.jacoustic.BaseActivity;
import com.android.jacoustic.R;
import com.android.jacoustic.adapter.NewsAdapter;
import com.android.jacoustic.bean.NewsEntity;
import com.android.jacoustic.url.HttpUrl;
import com.android.jacoustic.util.ToastUtil;
import com.android.jacoustic.view.NavigationBar;
import com.android.jacoustic.view.PullListView;
import com.android.jacoustic.view.ViewInject;
import com.android.support.httpclient.HttpCallBack;
import com.android.support.httpclient.HttpClientAsync;
import com.android.support.httpclient.HttpParams;

public class ActNews extends BaseActivity implements View.OnClickListener, PullListView.PullListViewListener {

    @ViewInject(id = R.id.nb_bar) private NavigationBar mBar;
    @ViewInject(id = R.id.pull_list_news) private PullListView pullListNews;

    private NewsAdapter newsAdapter;
    /**
     * One-based page number sent as PageIndex, shared by the pull callbacks and the failure
     * handler.
     */
    private int mPageIndex = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_news);
    }

    @Override
    protected void initViews() {
        super.initViews();
        mBar.setBackgroundImg(0);
        mBar.setTitleColor(Color.WHITE);
        mBar.setTitle("资讯");
        mBar.setBgColor(Color.BLACK);
        mBar.setLeftClick(this);
        mBar.setRightClick(this);
        newsAdapter = new NewsAdapter(this);
        pullListNews.setAdapter(newsAdapter);
        pullListNews.setHeaderDividersEnabled(false);
        pullListNews.setFooterDividersEnabled(false);
        pullListNews.setDivider(null);
        pullListNews.setPullListener(this);
        pullListNews.startOnRefresh();
        pullListNews.onRefreshFinish();
        pullListNews.setPullLoadEnable(true);
        pullListNews.setPullRefreshEnable(true);
    }

    /**
     * Requests page mPageIndex of size HttpUrl.PAGE_SIZE; when the reply holds items they go to
     * the adapter and the list is redrawn, and an empty reply leaves the list as it was.
     */
    private void loadNewsData() {
        HttpClientAsync client = HttpClientAsync.getInstance();
        HttpParams params = new HttpParams();
        params.put("PageSize", HttpUrl.PAGE_SIZE);
        params.put("PageIndex", mPageIndex);
        client.get(HttpUrl.getUrl("services/GetNews.aspx"), params, new HttpCallBack() {

            @Override
            public void onHttpSuccess(Object obj) {
                dismissWaitingDialog();
                // Both indicators are ended whichever pull started the request, so a finished
                // request leaves neither one running.
                pullListNews.onRefreshFinish();
                pullListNews.onLoadFinish();
                NewsEntity entity = (NewsEntity) obj;
                if (entity != null && entity.getData() != null && entity.getData().size() > 0) {
                    Log.i("lihua", "list 大小" + entity.getData().size());
                    newsAdapter.putData(entity.getData());
                    newsAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onHttpStarted() {
                showWaitingDialog();
            }

            @Override
            public void onHttpFailure(Exception e, String info) {
                dismissWaitingDialog();
                pullListNews.onRefreshFinish();
                pullListNews.onLoadFinish();
                // Undoes the advance made by onPullLoadMore: a failed load of page 3 puts the
                // index back to 2, so the next pull asks for page 3 again; page 1 is never
                // lowered.
                if (mPageIndex > 1) mPageIndex--;
                if (!TextUtils.isEmpty(info)) {
                    ToastUtil.showMessage(info);
                } else {
                    ToastUtil.showMessage("获取数据失败");
                }
            }
        }, NewsEntity.class);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.layout_left) {
            finish();
        } else if (v.getId() == R.id.layout_right) {
            Bundle bundle = new Bundle();
            bundle.putString("type", "information");
            turnToActivity(ActDiscoverSearch.class, bundle, false);
        }
    }

    @Override
    public void onPullRefresh() {
        mPageIndex = 1;
        // The adapter is cleared before page 1 is requested, so a refresh that fails leaves the
        // list empty.
        newsAdapter.clearAdapter();
        loadNewsData();
    }

    @Override
    public void onPullLoadMore() {
        // The page index is advanced before the request. After an empty load it stays advanced,
        // so the next pull asks for the page after it; a failed load moves it back.
        mPageIndex++;
        loadNewsData();
    }

}
