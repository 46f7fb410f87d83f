/*
 * Builds the discover screen: five recommendation sections (an anchor grid plus circle,
 * information, show and activity lists) filled from services/Discover.aspx, and a "new content"
 * marker on the host ActMain driven by services/DiscoverState.aspx. Both requests go out when the
 * views are set up and again on each pull-down. The content response passes through hideViews and
 * then setViews, which sends each group to its section by type string and shows only sections that
 * hold items. The state response is kept in stateData, and checkHasNew compares it with the
 * UpdateRecord times in the local database; onResume repeats that check with the last state
 * received.
 */
package com.android.jacoustic.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.jacoustic.BaseFragment;
import com.android.jacoustic.R;
import com.android.jacoustic.act.ActActivity;
import com.android.jacoustic.act.ActAnchor;
import com.android.jacoustic.act.ActCircle;
import com.android.jacoustic.act.ActMain;
import com.android.jacoustic.act.ActNews;
import com.android.jacoustic.act.ActShow;
import com.android.jacoustic.adapter.DiscoverAnchor;
import com.android.jacoustic.adapter.DiscoverRecommendAdapter;
import com.android.jacoustic.bean.DiscoverEntity;
import com.android.jacoustic.bean.DiscoverRecommendBean;
import com.android.jacoustic.db.DbHelper;
import com.android.jacoustic.db.UpdateRecord;
import com.android.jacoustic.url.HttpUrl;
import com.android.jacoustic.util.ToastUtil;
import com.android.jacoustic.view.MeasuredListView;
import com.android.jacoustic.view.MyGridView;
import com.android.jacoustic.view.ViewInject;
import com.android.support.httpclient.HttpCallBack;
import com.android.support.httpclient.HttpClientAsync;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

// 发现界面
public class FmDiscover extends BaseFragment implements View.OnClickListener {

    @ViewInject(id = R.id.discover_view)
    private PullToRefreshScrollView discoverScroll;

    @ViewInject(id = R.id.lv_circle)
    private MeasuredListView lvCircle;
    @ViewInject(id = R.id.lv_information)
    private MeasuredListView lvInformation;
    @ViewInject(id = R.id.lv_show)
    private MeasuredListView lvShow;
    @ViewInject(id = R.id.lv_activity)
    private MeasuredListView lvActivity;

    @ViewInject(id = R.id.gv_anchor)
    private MyGridView mGvAnchor;

    @ViewInject(click = true, id = R.id.ll_anchor)
    private LinearLayout llAnchor;
    @ViewInject(click = true, id = R.id.ll_activity)
    private LinearLayout llActivity;
    @ViewInject(click = true, id = R.id.ll_circle)
    private LinearLayout llCircle;
    @ViewInject(click = true, id = R.id.ll_information)
    private LinearLayout llInformation;
    @ViewInject(click = true, id = R.id.ll_show)
    private LinearLayout llShow;

    @ViewInject(click = true, id = R.id.tv_anchor)
    private TextView tvAnchor;
    @ViewInject(click = true, id = R.id.tv_activity)
    private TextView tvActivity;
    @ViewInject(click = true, id = R.id.tv_circle)
    private TextView tvCircle;
    @ViewInject(click = true, id = R.id.tv_information)
    private TextView tvInformation;
    @ViewInject(click = true, id = R.id.tv_show)
    private TextView tvShow;

    @ViewInject(id = R.id.ll_recommend_anchor)
    private LinearLayout llRecommentAnchor;
    @ViewInject(id = R.id.ll_recommend_circle)
    private LinearLayout llRecommentCircle;
    @ViewInject(id = R.id.ll_recommend_activity)
    private LinearLayout llRecommentActivity;
    @ViewInject(id = R.id.ll_recommend_information)
    private LinearLayout llRecommendInformation;
    @ViewInject(id = R.id.ll_recommend_show)
    private LinearLayout llRecommendShow;

    /**
     * Scratch values for checkHasNew: the last lookup result and its first record.
     */
    private UpdateRecord record;
    private List<UpdateRecord> updateRecordList;
    /**
     * Fetched in onCreateView after initViews has already sent the requests; checkHasNew uses it
     * only from the state callback or from onResume.
     */
    private Dao<UpdateRecord, Integer> updateDao;
    /**
     * Set to true once any state item counts as newer than its stored record, and decides whether
     * ActMain shows or hides the marker.
     */
    private boolean hasNew = false;

    /**
     * Holds the latest non-empty content response; each element is one typed group of
     * recommendations.
     */
    private List<DiscoverEntity.DiscoverData> listData = new ArrayList<DiscoverEntity.DiscoverData>();
    /**
     * Null until the first non-empty state response arrives, and checkHasNew does nothing while it
     * is null.
     */
    private List<DiscoverEntity.DiscoverData> stateData;
    /**
     * The section lists keep their values across refreshes and are replaced only when a response
     * holds a group of that type.
     */
    private List<DiscoverRecommendBean> listCircle = new ArrayList<DiscoverRecommendBean>();
    private List<DiscoverRecommendBean> listAnchor = new ArrayList<DiscoverRecommendBean>();
    private List<DiscoverRecommendBean> listActivity = new ArrayList<DiscoverRecommendBean>();
    private List<DiscoverRecommendBean> listShow = new ArrayList<DiscoverRecommendBean>();
    private List<DiscoverRecommendBean> listInformation = new ArrayList<DiscoverRecommendBean>();

    private DiscoverRecommendAdapter circleAdapter;
    private DiscoverRecommendAdapter informationAdapter;
    private DiscoverRecommendAdapter showAdapter;
    private DiscoverRecommendAdapter activityAdapter;
    private DiscoverAnchor anchorAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fm_discover, container, false);
        // Sets up the adapters and sends both requests before the DAO below is fetched; the
        // answers arrive asynchronously.
        initViews(view);
        try {
            updateDao = DbHelper.getInstance(getActivity()).getUpdateRecordDao();
            hasNew = false;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // Only pulling from the start is allowed, so the pull-up callback below is not used and
        // stays empty.
        discoverScroll.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        discoverScroll.setVerticalScrollBarEnabled(false);
        discoverScroll.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                // A pull-down repeats both requests, but only the content callback ends the
                // refresh indicator.
                loadData();
                loadStateData();

            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {

            }
        });

        return view;

    }

    @Override
    protected void initViews(View view) {
        super.initViews(view);
        // The anchor grid has its own adapter class, while the four lists share
        // DiscoverRecommendAdapter and each learns its type later in setViews.
        anchorAdapter = new DiscoverAnchor(getActivity());
        circleAdapter = new DiscoverRecommendAdapter(getActivity());
        showAdapter = new DiscoverRecommendAdapter(getActivity());
        informationAdapter = new DiscoverRecommendAdapter(getActivity());
        activityAdapter = new DiscoverRecommendAdapter(getActivity());

        mGvAnchor.setAdapter(anchorAdapter);
        lvCircle.setAdapter(circleAdapter);
        lvShow.setAdapter(showAdapter);
        lvInformation.setAdapter(informationAdapter);
        lvActivity.setAdapter(activityAdapter);
        loadData();
        loadStateData();

    }

    @Override
    public void onClick(View v) {
        // Each section has a container and a label, and both open the same activity for that
        // section.
        if (v == llAnchor) {
            turnToActivity(ActAnchor.class, false);
        } else if (v == llActivity) {
            turnToActivity(ActActivity.class, false);
        } else if (v == llInformation) {
            turnToActivity(ActNews.class, false);
        } else if (v == llCircle) {
            turnToActivity(ActCircle.class, false);
        } else if (v == llShow) {
            turnToActivity(ActShow.class, false);
        } else if (v == tvAnchor) {
            turnToActivity(ActAnchor.class, false);
        } else if (v == tvActivity) {
            turnToActivity(ActActivity.class, false);
        } else if (v == tvCircle) {
            turnToActivity(ActCircle.class, false);
        } else if (v == tvInformation) {
            turnToActivity(ActNews.class, false);
        } else if (v == tvShow) {
            turnToActivity(ActShow.class, false);
        }
    }

    private void loadData() {
        HttpClientAsync client = HttpClientAsync.getInstance();
        client.get(HttpUrl.getUrl("services/Discover.aspx"), new HttpCallBack() {

            @Override
            public void onHttpSuccess(Object obj) {
                // Ended first so that the pull indicator stops even when the response is empty.
                discoverScroll.onRefreshComplete();
                DiscoverEntity recommendEntity = (DiscoverEntity) obj;
                // A null or empty response leaves every section as it was.
                if (recommendEntity != null && recommendEntity.getData() != null
                        && recommendEntity.getData().size() > 0) {
                    Log.i("quting", "加载数据");
                    listData = recommendEntity.getData();
                    // All sections are hidden first and setViews shows again only those with
                    // items, so a section the server sends empty disappears.
                    hideViews();
                    setViews();
                }
            }

            @Override
            public void onHttpStarted() {

            }

            @Override
            public void onHttpFailure(Exception e, String err) {
                dismissWaitingDialog();
                discoverScroll.onRefreshComplete();
                if (!TextUtils.isEmpty(err)) {
                    ToastUtil.showMessage(err);
                } else {
                    ToastUtil.showMessage("获取数据失败");
                }
            }

        }, DiscoverEntity.class);
    }

    private void loadStateData() {
        HttpClientAsync client = HttpClientAsync.getInstance();
        client.get(HttpUrl.getUrl("services/DiscoverState.aspx"), new HttpCallBack() {

            @Override
            public void onHttpSuccess(Object obj) {
                DiscoverEntity recommendEntity = (DiscoverEntity) obj;
                if (recommendEntity != null && recommendEntity.getData() != null
                        && recommendEntity.getData().size() > 0) {
                    stateData = recommendEntity.getData();
                    checkHasNew();
                }
            }

            @Override
            public void onHttpStarted() {

            }

            @Override
            public void onHttpFailure(Exception e, String err) {
                // Failures only show a toast; ending the refresh indicator is left to the content
                // request.
                if (!TextUtils.isEmpty(err)) {
                    ToastUtil.showMessage(err);
                } else {
                    ToastUtil.showMessage("获取数据失败");
                }
            }

        }, DiscoverEntity.class);
    }

    /**
     * Scrolls the inner ScrollView back to the top; the null check covers calls made before
     * onCreateView has injected the view.
     */
    public void scrollTop() {
        if (discoverScroll != null) {
            discoverScroll.getRefreshableView().scrollTo(0, -20);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-checks against the last state data, so the marker follows the records the database
        // holds now, without a new request.
        checkHasNew();
    }

    private void setViews() {
        // Groups match by exact type string, and any other type is ignored. A type missing from
        // this response leaves its field holding the earlier list. For example, a refresh that
        // returns only "circle" refills the anchor grid with its previous items and shows it again
        // if they were not empty.
        for (int i = 0; i < listData.size(); i++) {
            if (listData.get(i).getType().equals("circle")) {
                listCircle = listData.get(i).getData();
                circleAdapter.setType("circle");
            } else if (listData.get(i).getType().equals("anchor")) {
                listAnchor = listData.get(i).getData();

            }
            else if (listData.get(i).getType().equals("activity")) {
                listActivity = listData.get(i).getData();
                activityAdapter.setType("activity");
            } else if (listData.get(i).getType().equals("information")) {
                listInformation = listData.get(i).getData();
                informationAdapter.setType("information");
            } else if (listData.get(i).getType().equals("show")) {
                listShow = listData.get(i).getData();
                showAdapter.setType("show");
            }
        }
        // A null group list skips its section, so the adapter keeps its old rows while hideViews
        // keeps the section hidden; an empty list clears the adapter and the section stays hidden.
        if (listAnchor != null) {
            if (listAnchor.size() != 0) {
                llRecommentAnchor.setVisibility(View.VISIBLE);
            }
            anchorAdapter.clearAdapter();
            anchorAdapter.putData(listAnchor);
        }
        if (listCircle != null) {
            if (listCircle.size() != 0) {
                llRecommentCircle.setVisibility(View.VISIBLE);
            }
            circleAdapter.clearAdapter();
            circleAdapter.putData(listCircle);
        }
        if (listShow != null) {
            if (listShow.size() != 0) {
                llRecommendShow.setVisibility(View.VISIBLE);
            }
            showAdapter.clearAdapter();
            showAdapter.putData(listShow);
        }
        if (listInformation != null) {
            if (listInformation.size() != 0) {
                llRecommendInformation.setVisibility(View.VISIBLE);
            }
            informationAdapter.clearAdapter();
            informationAdapter.putData(listInformation);
        }
        if (listActivity != null) {
            if (listActivity.size() != 0) {
                llRecommentActivity.setVisibility(View.VISIBLE);
            }
            activityAdapter.clearAdapter();
            activityAdapter.putData(listActivity);
        }
    }

    private void hideViews() {
        llRecommentAnchor.setVisibility(View.GONE);
        llRecommentCircle.setVisibility(View.GONE);
        llRecommendShow.setVisibility(View.GONE);
        llRecommendInformation.setVisibility(View.GONE);
        llRecommentActivity.setVisibility(View.GONE);
    }

    // 检查服务器数据，判断是否有新内容
    private void checkHasNew() {
        // Until a state response has arrived the marker is left as it is.
        if (stateData != null) {
            hasNew = false;
            try {
                for (int i = 0; i < stateData.size(); i++) {
                    // Each state group holds items whose records are looked up one at a time.
                    int length = stateData.get(i).getData().size();

                    for (int j = 0; j < length; j++) {
                        DiscoverRecommendBean b = stateData.get(i).getData()
                                .get(j);
                        // Records are keyed as type_ID, so item ID 12 in group "circle" is looked
                        // up under "circle_12".
                        updateRecordList = updateDao.queryForEq("key", stateData.get(i).getType()
                                + "_" + b.getID());
                        if (updateRecordList != null && updateRecordList.size() > 0) {
                            record = updateRecordList.get(0);
                            Log.i("quting", "discover ：type= " + stateData.get(i).getType() + "  id="
                                    + b.getID() + "  record=" + record.getTime() + "   bean="
                                    + b.getUpdateRemindTime());
                            // Times are compared as longs: a remind time of 1700 against a stored
                            // 1600 counts as new, while an equal or smaller time does not.
                            if (Long.parseLong(b.getUpdateRemindTime()) > Long.parseLong(record
                                    .getTime())) {
                                hasNew = true;
                            }
                        } else {
                            // A key with no stored record also counts as new.
                            hasNew = true;
                        }
                        // Both loops stop at the first new item, since one is enough to show the
                        // marker.
                        if (hasNew) {
                            break;
                        }
                    }
                    if (hasNew) {
                        break;
                    }
                }
            } catch (Exception e) {
                // An exception, such as parseLong rejecting a non-numeric time, ends the scan, and
                // the marker is then set from whatever hasNew held at that point.
                e.printStackTrace();
            }
            // Shows or hides ActMain's marker; the cast needs the fragment to be hosted by
            // ActMain.
            if (hasNew) {
                ((ActMain) getActivity()).showDiscoverNew();
            } else {
                ((ActMain) getActivity()).hideDiscoverNew();
            }
        }
    }
}
