/*
 * Searches the discover service for a typed key and shows the results in up to five sections
 * (anchor, circle, information, show and activity), each a list with its own adapter. The caller's
 * "type" extra picks the mode: "discover" fetches grouped results for all categories, and any
 * other value fetches page 1 of that one category. A search starts from the confirm button or the
 * keyboard search action; both read and trim the key, then pick the loader. Each non-empty reply
 * hides every section first and then shows only those it fills, and each section's "more" link
 * opens ActDiscoverSearchList with the category and the current key.
 */
package com.android.jacoustic.act;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.jacoustic.BaseActivity;
import com.android.jacoustic.R;
import com.android.jacoustic.adapter.DiscoverRecommendAdapter;
import com.android.jacoustic.bean.DiscoverEntity;
import com.android.jacoustic.bean.DiscoverRecommendBean;
import com.android.jacoustic.bean.DiscoverRecommendEntity;
import com.android.jacoustic.url.HttpUrl;
import com.android.jacoustic.util.StringUtil;
import com.android.jacoustic.util.ToastUtil;
import com.android.jacoustic.view.MeasuredListView;
import com.android.jacoustic.view.ViewInject;
import com.android.support.httpclient.HttpCallBack;
import com.android.support.httpclient.HttpClientAsync;
import com.android.support.httpclient.HttpParams;

import java.util.ArrayList;
import java.util.List;

/**
 * Listens both for clicks on the injected views marked click = true and for the keyboard's editor
 * action on the key field.
 */
public class ActDiscoverSearch extends BaseActivity implements TextView.OnEditorActionListener, View.OnClickListener {

    @ViewInject(id = R.id.txt_search_key)
    private EditText txtSearchKey;
    @ViewInject(id = R.id.tv_back, click = true)
    private TextView tvBack;
    @ViewInject(id = R.id.tv_confirm, click = true)
    private TextView tvConfirm;
    @ViewInject(id = R.id.lv_anchor)
    private MeasuredListView lvAnchor;
    @ViewInject(id = R.id.lv_circle)
    private MeasuredListView lvCircle;
    @ViewInject(id = R.id.lv_information)
    private MeasuredListView lvInformation;
    @ViewInject(id = R.id.lv_show)
    private MeasuredListView lvShow;
    @ViewInject(id = R.id.lv_activity)
    private MeasuredListView lvActivity;
    @ViewInject(id = R.id.tv_anchor_more, click = true)
    private TextView tvAnchorMore;
    @ViewInject(id = R.id.tv_circle_more, click = true)
    private TextView tvCircleMore;
    @ViewInject(id = R.id.tv_information_more, click = true)
    private TextView tvInformationMore;
    @ViewInject(id = R.id.tv_show_more, click = true)
    private TextView tvShowMore;
    @ViewInject(id = R.id.tv_activity_more, click = true)
    private TextView tvActivityMore;

    @ViewInject(id = R.id.ll_anchor)
    private LinearLayout llAnchor;
    @ViewInject(id = R.id.ll_circle)
    private LinearLayout llCircle;
    @ViewInject(id = R.id.ll_information)
    private LinearLayout llInformation;
    @ViewInject(id = R.id.ll_show)
    private LinearLayout llShow;
    @ViewInject(id = R.id.ll_activity)
    private LinearLayout llActivity;

    private String searchKey;//搜索内容
    private String searchType;//搜索类型，由外部类传进来
    /**
     * One Bundle is reused for every "more" navigation; each click overwrites its type and content
     * keys, so no value from an earlier click survives.
     */
    private Bundle bundle;

    private List<DiscoverEntity.DiscoverData> listData = new ArrayList<>();//分类获取到的数据
    private List<DiscoverRecommendBean> recommendBeans = new ArrayList<>();//单独搜索获取到的数据

    /**
     * One adapter per section, each set to search mode in onCreate and bound to its own list;
     * setViews and setSimpleViews refill them in place.
     */
    private DiscoverRecommendAdapter anchorAdapter;
    private DiscoverRecommendAdapter circleAdapter;
    private DiscoverRecommendAdapter showAdapter;
    private DiscoverRecommendAdapter informationAdapter;
    private DiscoverRecommendAdapter activityAdapter;


    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        setContentView(R.layout.act_discover_search);
        // Starts with every section hidden, so nothing shows before a search returns data.
        hideViews();
        bundle = new Bundle();
        // Pressing the keyboard's search action runs the same search as the confirm button.
        txtSearchKey.setOnEditorActionListener(this);
        anchorAdapter = new DiscoverRecommendAdapter(this);
        anchorAdapter.setIsSearch(true);
        circleAdapter = new DiscoverRecommendAdapter(this);
        circleAdapter.setIsSearch(true);
        showAdapter = new DiscoverRecommendAdapter(this);
        showAdapter.setIsSearch(true);
        informationAdapter = new DiscoverRecommendAdapter(this);
        informationAdapter.setIsSearch(true);
        activityAdapter = new DiscoverRecommendAdapter(this);
        activityAdapter.setIsSearch(true);
        lvAnchor.setAdapter(anchorAdapter);
        lvCircle.setAdapter(circleAdapter);
        lvShow.setAdapter(showAdapter);
        lvInformation.setAdapter(informationAdapter);
        lvActivity.setAdapter(activityAdapter);

    }

    @Override
    protected void initViews() {
        super.initViews();
        // The mode comes only from the "type" extra; doSearch compares it against "discover" to
        // choose the loader.
        Bundle getBundle = getIntent().getExtras();
        if (getBundle != null && getBundle.containsKey("type")) {
            searchType = getBundle.getString("type");

        }
    }

    /**
     * 获取全部的搜索结果
     *
     */
    private void loadData() {
        HttpClientAsync client = HttpClientAsync.getInstance();

        HttpParams params = new HttpParams();
        params.put("type", searchType);
        params.put("content", searchKey);
        // The grouped search sends only type and key, with no paging, and parses the reply as
        // DiscoverEntity, a list of groups each tagged with a category.
        client.get(HttpUrl.getUrl("services/DiscoverSearch.aspx"), params, new HttpCallBack() {
            @Override
            public void onHttpSuccess(Object obj) {
                dismissWaitingDialog();
                DiscoverEntity discoverEntity = (DiscoverEntity) obj;
                // A non-empty reply hides all sections before setViews, so categories missing from
                // this reply do not keep showing the previous search's rows.
                if (discoverEntity != null && discoverEntity.getData() != null && discoverEntity.getData().size() > 0) {
                    hideViews();
                    listData = discoverEntity.getData();
                    setViews();
                } else {
                    // An empty result hides the previous results too, as they don't match this key.
                    hideViews();
                    ToastUtil.showMessage("无数据");
                }

            }

            @Override
            public void onHttpStarted() {
                // The waiting dialog opens here, and both the success and the failure path close
                // it.
                showWaitingDialog();
            }

            @Override
            public void onHttpFailure(Exception e, String msg) {
                dismissWaitingDialog();
                // The server's message is preferred, and an empty or null one falls back to a
                // generic failure text; unlike an empty reply, a failure leaves the earlier
                // results on screen.
                if (!TextUtils.isEmpty(msg))
                    ToastUtil.showMessage(msg);
                else
                    ToastUtil.showMessage("获取数据失败");

            }
        }, DiscoverEntity.class);
    }

    /**
     * 获取单个类型的搜索结果
     *
     */
    private void loadSimpleData() {
        HttpClientAsync client = HttpClientAsync.getInstance();

        HttpParams params = new HttpParams();
        params.put("type", searchType);
        params.put("content", searchKey);
        // The single-category search asks for the first page only, sized by HttpUrl.PAGE_SIZE;
        // further pages are loaded by ActDiscoverSearchList.
        params.put("PageSize", HttpUrl.PAGE_SIZE);
        params.put("PageNum", 1);
        client.get(HttpUrl.getUrl("services/DiscoverSearch.aspx"), params, new HttpCallBack() {
            @Override
            public void onHttpSuccess(Object obj) {
                dismissWaitingDialog();
                DiscoverRecommendEntity recommendEntity = (DiscoverRecommendEntity) obj;
                // Same hide-then-fill order as the grouped search, so afterwards only the searched
                // category's section can be visible.
                if (recommendEntity != null && recommendEntity.getData() != null && recommendEntity.getData().size() > 0) {
                    hideViews();
                    // Each successful single search replaces recommendBeans rather than appending
                    // to it.
                    recommendBeans = recommendEntity.getData();
                    setSimpleViews();
                } else {
                    hideViews();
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
                if (!TextUtils.isEmpty(msg))
                    ToastUtil.showMessage(msg);
                else
                    ToastUtil.showMessage("获取数据失败");
            }
        }, DiscoverRecommendEntity.class);
    }

    /**
     * 设置推荐界面的数据
     */
    private void setViews() {
        // Walks the groups in reply order; each group whose type matches one of the five known
        // categories shows its section and replaces that adapter's rows, and any other type is
        // skipped. If two groups share a type, clearAdapter makes the later one win. Example:
        // groups [show, circle] show the show and circle sections and leave the other three
        // hidden.
        if (listData != null && listData.size() > 0) {
            for (int i = 0; i < listData.size(); i++) {
                if (listData.get(i).getType().equals("circle")) {
                    llCircle.setVisibility(View.VISIBLE);
                    circleAdapter.clearAdapter();
                    circleAdapter.setType("circle");
                    circleAdapter.putData(listData.get(i).getData());
                    circleAdapter.notifyDataSetChanged();

                } else if (listData.get(i).getType().equals("anchor")) {
                    llAnchor.setVisibility(View.VISIBLE);
                    anchorAdapter.clearAdapter();
                    anchorAdapter.setType("anchor");
                    anchorAdapter.putData(listData.get(i).getData());
                    anchorAdapter.notifyDataSetChanged();
                } else if (listData.get(i).getType().equals("activity")) {
                    llActivity.setVisibility(View.VISIBLE);
                    activityAdapter.clearAdapter();
                    activityAdapter.setType("activity");
                    activityAdapter.putData(listData.get(i).getData());
                    activityAdapter.notifyDataSetChanged();
                } else if (listData.get(i).getType().equals("information")) {
                    llInformation.setVisibility(View.VISIBLE);
                    informationAdapter.clearAdapter();
                    informationAdapter.setType("information");
                    informationAdapter.putData(listData.get(i).getData());
                    informationAdapter.notifyDataSetChanged();
                } else if (listData.get(i).getType().equals("show")) {
                    llShow.setVisibility(View.VISIBLE);
                    showAdapter.clearAdapter();
                    showAdapter.setType("show");
                    showAdapter.putData(listData.get(i).getData());
                    showAdapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * 设置单个搜索界面的数据
     */
    private void setSimpleViews() {
        // Picks the section by searchType rather than by anything in the reply and puts every
        // fetched row into it; a type other than the five listed shows nothing.
        if (searchType.equals("anchor")) {
            llAnchor.setVisibility(View.VISIBLE);
            anchorAdapter.clearAdapter();
            anchorAdapter.setType("anchor");
            anchorAdapter.putData(recommendBeans);
            anchorAdapter.notifyDataSetChanged();
        } else if (searchType.equals("circle")) {
            llCircle.setVisibility(View.VISIBLE);
            circleAdapter.clearAdapter();
            circleAdapter.setType("circle");
            circleAdapter.putData(recommendBeans);
            circleAdapter.notifyDataSetChanged();
        } else if (searchType.equals("show")) {
            llShow.setVisibility(View.VISIBLE);
            showAdapter.clearAdapter();
            showAdapter.setType("show");
            showAdapter.putData(recommendBeans);
            showAdapter.notifyDataSetChanged();
        } else if (searchType.equals("information")) {
            llInformation.setVisibility(View.VISIBLE);
            informationAdapter.clearAdapter();
            informationAdapter.setType("information");
            informationAdapter.putData(recommendBeans);
            informationAdapter.notifyDataSetChanged();
        } else if (searchType.equals("activity")) {
            llActivity.setVisibility(View.VISIBLE);
            activityAdapter.clearAdapter();
            activityAdapter.setType("activity");
            activityAdapter.putData(recommendBeans);
            activityAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 执行搜索按钮
     */
    private void doSearch() {
        // Leading and trailing spaces are dropped, so "  piano " searches "piano" and an entry of
        // only spaces counts as empty.
        searchKey = txtSearchKey.getText().toString().trim();
        if (StringUtil.isEmpty(searchKey)) {
            ToastUtil.showMessage("搜索的关键词不能为空");
        } else {
            // Example: opened with type "discover", this runs the grouped search; opened with
            // "show", it runs the first-page show search.
            if (searchType.equals("discover"))
                loadData();
            else
                loadSimpleData();
        }
    }


    @Override
    public void onClick(View v) {
        if (v == tvBack) {
            finish();
        } else if (v == tvConfirm) {
            doSearch();
        } else if (v == tvActivityMore) {
            // The content is the key read by the last doSearch, not the text now in the field, so
            // edits made after searching are not carried to the list.
            bundle.putString("type", "activity");
            bundle.putString("content", searchKey);
            turnToActivity(ActDiscoverSearchList.class, bundle, false);
        } else if (v == tvAnchorMore) {
            bundle.putString("type", "anchor");
            bundle.putString("content", searchKey);
            turnToActivity(ActDiscoverSearchList.class, bundle, false);
        } else if (v == tvCircleMore) {
            bundle.putString("type", "circle");
            bundle.putString("content", searchKey);
            turnToActivity(ActDiscoverSearchList.class, bundle, false);
        } else if (v == tvInformationMore) {
            bundle.putString("type", "information");
            bundle.putString("content", searchKey);
            turnToActivity(ActDiscoverSearchList.class, bundle, false);
        } else if (v == tvShowMore) {
            bundle.putString("type", "show");
            bundle.putString("content", searchKey);
            turnToActivity(ActDiscoverSearchList.class, bundle, false);
        }
    }

    /**
     * Sets all five sections to GONE, which also removes the space they take in the layout.
     */
    private void hideViews() {
        llActivity.setVisibility(View.GONE);
        llShow.setVisibility(View.GONE);
        llAnchor.setVisibility(View.GONE);
        llCircle.setVisibility(View.GONE);
        llInformation.setVisibility(View.GONE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the search action starts a search; other editor actions are ignored.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            doSearch();
        }
        // Returning false marks the action as not consumed, leaving the editor's default handling
        // in place.
        return false;
    }
}
