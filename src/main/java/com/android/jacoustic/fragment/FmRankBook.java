/*
 * Shows one ranking as a paged pull-to-refresh list, chosen by the type string set before the
 * fragment is shown. A pull to refresh resets to page 1, empties the adapter and fetches again. A
 * pull to load more advances the page and fetches. loadData sends the type, page size and page
 * index to the ranks service and hands any non-empty result to the adapter.
 */
package com.android.jacoustic.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.jacoustic.BaseFragment;
import com.android.jacoustic.R;
import com.android.jacoustic.adapter.RankBookAdapter;
import com.android.jacoustic.bean.SimpleBookEntity;
import com.android.jacoustic.url.HttpUrl;
import com.android.jacoustic.util.ToastUtil;
import com.android.jacoustic.view.PullListView;
import com.android.jacoustic.view.ViewInject;
import com.android.support.httpclient.HttpCallBack;
import com.android.support.httpclient.HttpClientAsync;
import com.android.support.httpclient.HttpParams;

/**
 * 书籍榜单
 * Title: FmRankBook.java
 * Package com.android.jacoustic.fragment
 */
public class FmRankBook extends BaseFragment implements PullListView.PullListViewListener {

	@ViewInject(id = R.id.lv_pull)
	private PullListView mListView;

	/**
	 * One-based page counter shared by the two pull callbacks and the failure handler.
	 */
	private int mPageIndex = 1;
	private RankBookAdapter rankBookAdapter;
	private String mType; //0,热门,1热销,2新增

    public String getType() {
        return mType;
    }

    /**
     * Call this before the view is created; mType is read only when a request is built.
     */
    public void setType(String type) {
        this.mType = type;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fm_all_circle, container, false);
        // The adapter is created before initViews because initViews attaches it to the list.
        rankBookAdapter = new RankBookAdapter(getActivity());
        initViews(view);
        return view;
    }

    @Override
    protected void initViews(View rootView) {
        super.initViews(rootView);
        mListView.setHeaderDividersEnabled(false);
        mListView.setFooterDividersEnabled(false);
        mListView.setSelector(android.R.color.transparent);
        mListView.setDivider(null);
        // The listener is set before startOnRefresh, so this fragment is already registered for
        // whatever that call starts.
        mListView.setPullListener(this);
        mListView.startOnRefresh();
        mListView.setPullLoadEnable(true);
        mListView.setPullRefreshEnable(true);
        mListView.onRefreshFinish();
        mListView.setAdapter(rankBookAdapter);
    }

    private void loadData() {
        HttpClientAsync client = HttpClientAsync.getInstance();
        HttpParams params = new HttpParams();
        params.put("Type", mType);
        params.put("PageSize", HttpUrl.PAGE_SIZE);
        params.put("PageIndex", mPageIndex);
        client.get(HttpUrl.getUrl("services/GetRanks.aspx"), params, new HttpCallBack() {
            @Override
            public void onHttpStarted() {
            }

            @Override
            public void onHttpSuccess(Object obj) {
                mListView.onRefreshFinish();
                SimpleBookEntity result = (SimpleBookEntity) obj;
                // On load more the adapter is not cleared first, so rows from earlier pages stay.
                // An empty page leaves the list unchanged.
                if (result != null && result.getData() != null && result.getData().size() > 0) {
                    rankBookAdapter.putData(result.getData());
                }
            }

            @Override
            public void onHttpFailure(Exception e, String errorMsg) {
                mListView.onRefreshFinish();
                // Rolls back the page that failed, so the next load-more asks for it again. For
                // example, page 3 goes to 4, the request fails, and it returns to 3. Page 1 is
                // never lowered.
                if (mPageIndex > 1) mPageIndex--;
                if (!TextUtils.isEmpty(errorMsg)) {
                    ToastUtil.showMessage(errorMsg);
                } else
                    ToastUtil.showMessage("获取数据失败");
            }
        }, SimpleBookEntity.class);
    }

    @Override
    public void onPullRefresh() {
        mPageIndex = 1;
        // Clearing before the request means the list shows empty while page 1 loads.
        rankBookAdapter.clearAdapter();
        rankBookAdapter.notifyDataSetChanged();
        loadData();
    }

    @Override
    public void onPullLoadMore() {
        // The page is advanced before the request, so loadData sends the next page.
        mPageIndex++;
        loadData();
    }
}
