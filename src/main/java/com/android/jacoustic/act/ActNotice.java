/*
 * Lists notices page by page in a pull-to-refresh list. mPageIndex is the page sent with each
 * GetNotifications request. onPullRefresh resets it to 1 and clears the adapter, onPullLoadMore
 * advances it, and a failed request steps it back. Each successful response hands its items to the
 * adapter and redraws the list.
 */
package com.android.jacoustic.act;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.android.jacoustic.BaseActivity;
import com.android.jacoustic.R;
import com.android.jacoustic.adapter.NoticeAdapter;
import com.android.jacoustic.bean.NoticeEntity;
import com.android.jacoustic.url.HttpUrl;
import com.android.jacoustic.util.ToastUtil;
import com.android.jacoustic.view.NavigationBar;
import com.android.jacoustic.view.PullListView;
import com.android.jacoustic.view.ViewInject;
import com.android.support.httpclient.HttpCallBack;
import com.android.support.httpclient.HttpClientAsync;
import com.android.support.httpclient.HttpParams;

/**
 * 公告界面
 */
public class ActNotice extends BaseActivity implements View.OnClickListener, PullListView.PullListViewListener{

    @ViewInject(id = R.id.nb_bar)
    private NavigationBar mBar;
    @ViewInject(id = R.id.lv_notice)
    private PullListView pullListNotice;
    private NoticeAdapter noticeAdapter;
    /**
     * 分页索引
     */
    private int mPageIndex = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_notice);
    }

    @Override
    protected void initViews() {
        super.initViews();
        mBar.setLeftClick(this);
        noticeAdapter = new NoticeAdapter(this);
        pullListNotice.setAdapter(noticeAdapter);
        pullListNotice.setHeaderDividersEnabled(false);
        pullListNotice.setFooterDividersEnabled(false);
        pullListNotice.setDivider(null);
        pullListNotice.setPullListener(this);
        pullListNotice.startOnRefresh();
        pullListNotice.onRefreshFinish();
        // Both pull directions are on: pulling down reloads from page 1, and pulling up requests
        // the next page.
        pullListNotice.setPullLoadEnable(true);
        pullListNotice.setPullRefreshEnable(true);

    }

    /**
     * 网络请求公告数据
     */
    private void loadNoticeData() {
        final HttpClientAsync client = HttpClientAsync.getInstance();
        final HttpParams params = new HttpParams();
        // Page size comes from HttpUrl.PAGE_SIZE, and the page number is mPageIndex as it stands
        // when the request is built.
        params.put("PageSize",HttpUrl.PAGE_SIZE);
        params.put("PageIndex",mPageIndex);
        client.get(HttpUrl.getUrl("services/GetNotifications.aspx"), params, new HttpCallBack() {
            @Override
            public void onHttpSuccess(Object obj) {
                dismissWaitingDialog();
                pullListNotice.onRefreshFinish();
                pullListNotice.onLoadFinish();
                NoticeEntity noticeEntity = (NoticeEntity) obj;
                // An empty or missing page changes nothing on screen, and mPageIndex keeps its
                // advanced value.
                if (noticeEntity != null && noticeEntity.getData() != null && noticeEntity.getData().size() > 0) {
                    Log.i("appdev","list 大小"+noticeEntity.getData().size());

                    noticeAdapter.putData(noticeEntity.getData());
                    noticeAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onHttpStarted() {
                showWaitingDialog();
            }

            @Override
            public void onHttpFailure(Exception e, String strMsg) {
                dismissWaitingDialog();
                pullListNotice.onRefreshFinish();
                pullListNotice.onLoadFinish();
                // Undoes the increment from onPullLoadMore so the same page is requested next
                // time. For example, if page 3 fails, the index returns to 2 and the next
                // load-more asks for 3 again.
                if (mPageIndex > 1) mPageIndex--;
                if (!TextUtils.isEmpty(strMsg)) {
                    ToastUtil.showMessage(strMsg);
                } else {
                    ToastUtil.showMessage("获取数据失败");
                }
            }
        }, NoticeEntity.class);

    }


    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.layout_left) {
            finish();

        }
    }

    @Override
    public void onPullRefresh() {
        mPageIndex = 1;
        // The adapter is cleared before page 1 is requested, so a refresh rebuilds the list from
        // the first page.
        noticeAdapter.clearAdapter();
        loadNoticeData();
    }

    @Override
    public void onPullLoadMore() {
        mPageIndex++;
        loadNoticeData();
    }
}
