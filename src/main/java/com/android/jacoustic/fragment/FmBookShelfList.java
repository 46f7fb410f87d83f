/*
 * Shows the logged-in user's bought or collected books either as a pull-to-refresh list or as a
 * grid, and both views read the one shared mBeans list. The shelf kind arrives as a ShelfType in
 * the arguments under Constant.TAG and selects the fetch and delete services. For DOWNLOADED, or
 * when no type was given, loadData only ends the refresh and fetches nothing. A pull refresh
 * clears mBeans and requests page 1, while a pull load-more or a grid scrolled to its end requests
 * the next page. Each successful page is appended and both adapters are notified. A long press on
 * a row or cell opens a confirm dialog that posts a delete and removes the bean locally on
 * success.
 */
package com.android.jacoustic.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.jacoustic.BaseFragment;
import com.android.jacoustic.R;
import com.android.jacoustic.SCSDBaseAdapter;
import com.android.jacoustic.act.ActBookDetail;
import com.android.jacoustic.adapter.ViewHolder;
import com.android.jacoustic.bean.BaseEntity;
import com.android.jacoustic.bean.SimpleBookBean;
import com.android.jacoustic.bean.SimpleBookEntity;
import com.android.jacoustic.cookie.Constant;
import com.android.jacoustic.cookie.ShareCookie;
import com.android.jacoustic.url.HttpUrl;
import com.android.jacoustic.util.CommUtil;
import com.android.jacoustic.util.ToastUtil;
import com.android.jacoustic.view.PullListView;
import com.android.jacoustic.view.ViewInject;
import com.android.support.httpclient.HttpCallBack;
import com.android.support.httpclient.HttpClientAsync;
import com.android.support.httpclient.HttpParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class FmBookShelfList extends BaseFragment implements
        PullListView.PullListViewListener {
    /**
     * Shelf kinds passed in the arguments; BUYED and COLLECTED each map to their own fetch service
     * in loadData and their own delete service in doDelete.
     */
    public enum ShelfType {
        BUYED, DOWNLOADED, COLLECTED
    }

    @ViewInject(id = R.id.lv_content)
    private PullListView mListView;
    @ViewInject(id = R.id.gv_content)
    private GridView mGridView;
    @ViewInject(id = R.id.tv_tip)
    private TextView mTvEmpty;

    /**
     * Single data source for both adapters' getCount and getView, so every change to it is
     * followed by notifying both adapters.
     */
    private List<SimpleBookBean> mBeans = new ArrayList<SimpleBookBean>();
    private BookShelfListAdapter mListAdapter;
    private BookShelfGridAdapter mGridAdapter;
    /**
     * 1-based page number sent as PageIndex; reset to 1 on refresh, raised before each load-more
     * and lowered again on failure so that a failed page is requested again next time.
     */
    private int mPageIndex = 1;
    /**
     * Which of the two views is shown; kept by setIsList even when the views do not exist yet, and
     * reapplied in initViews and onResume.
     */
    private boolean isList = true;
    /**
     * Set when the last fetched page held fewer than PAGE_SIZE items; it stops the grid's
     * scroll-to-end from requesting further pages.
     */
    private boolean isOver = false;
    private ShelfType mShelfType;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fm_book_shelf_list, container, false);
        initViews(view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // When logged in, reapplies the list or grid choice, hides the tip unless it shows the
        // no-data text, and starts a refresh on every resume. Without a login both views are
        // hidden and the tip asks the user to log in.
        if (ShareCookie.isLoginAuth()) {
            if (isList) {
                mListView.setVisibility(View.VISIBLE);
                mGridView.setVisibility(View.GONE);
            } else {
                mListView.setVisibility(View.GONE);
                mGridView.setVisibility(View.VISIBLE);
            }
            // The tip stays visible only while its text is the no-data message "暂无数据"; for
            // example, a login prompt left from an earlier resume is hidden here.
            if (!TextUtils.equals(mTvEmpty.getText().toString().trim(), "暂无数据")) {
                mTvEmpty.setVisibility(View.GONE);
            }
            mListView.startOnRefresh();
        } else {
            mListView.setVisibility(View.GONE);
            mGridView.setVisibility(View.GONE);
            mTvEmpty.setText("请先登录");
            mTvEmpty.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void initViews(View view) {
        super.initViews(view);
        Bundle bundle = getArguments();
        // Without this argument mShelfType stays null, and loadData then returns without fetching,
        // as it does for DOWNLOADED.
        if (bundle != null && bundle.containsKey(Constant.TAG)) {
            mShelfType = (ShelfType) bundle.getSerializable(Constant.TAG);
        }
        mListView.setHeaderDividersEnabled(false);
        mListView.setFooterDividersEnabled(false);
        mListView.setSelector(android.R.color.transparent);
        mListView.setDivider(null);
        mListView.setPullListener(this);
        mListAdapter = new BookShelfListAdapter(getActivity());
        mGridAdapter = new BookShelfGridAdapter(getActivity());
        mListView.setAdapter(mListAdapter);
        mGridView.setAdapter(mGridAdapter);
        // Applies the stored mode to the newly bound views; setIsList leaves the views alone while
        // mListView is null.
        setIsList(isList);
        mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE) {
                    // Loads the next page once scrolling stops with the last cell in view; for
                    // example, with 20 items the last visible position must be 19. This is the
                    // grid's only route to onPullLoadMore, because only the list has the pull
                    // listener.
                    if (view.getLastVisiblePosition() == view.getCount() - 1) {
                        if (!isOver) {
                            onPullLoadMore();
                        }
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
    }

    /**
     * Fetches page mPageIndex for the current shelf type and appends the result to mBeans; Type is
     * always sent as 0.
     */
    private void loadData() {
        HttpClientAsync client = HttpClientAsync.getInstance();
        HttpParams params = new HttpParams();
        params.put("UserId", ShareCookie.getUserId());
        params.put("PageSize", HttpUrl.PAGE_SIZE);
        params.put("PageIndex", mPageIndex);
        params.put("Type", 0);
        String url = "";
        if (mShelfType == ShelfType.BUYED) {
            url = HttpUrl.getUrl("services/GetShelfMyBuyeds.aspx");
        } else if (mShelfType == ShelfType.COLLECTED) {
            url = HttpUrl.getUrl("services/GetMyCollections.aspx");
        } else {
            // No service exists for this shelf type, so this only ends the refresh on the list.
            mListView.onRefreshFinish();
            return;
        }
        client.get(url, params, new HttpCallBack() {

            @Override
            public void onHttpSuccess(Object obj) {
                mListView.onRefreshFinish();
                SimpleBookEntity entity = (SimpleBookEntity) obj;
                if (entity != null) {
                    // An empty or missing page leaves mBeans, isOver and the load-more setting
                    // unchanged.
                    if (entity.getData() != null && entity.getData().size() > 0) {
                        mBeans.addAll(entity.getData());
                        // A full page means more may follow. If PAGE_SIZE were 10, a page of 10
                        // keeps load-more on, while a page of 7 turns it off and sets isOver.
                        if (entity.getData().size() >= HttpUrl.PAGE_SIZE) {
                            mListView.setPullLoadEnable(true);
                            isOver = false;
                        } else {
                            mListView.setPullLoadEnable(false);
                            isOver = true;
                        }
                        mListAdapter.notifyDataSetChanged();
                        mGridAdapter.notifyDataSetChanged();
                    }
                }
            }

            @Override
            public void onHttpStarted() {
            }

            @Override
            public void onHttpFailure(Exception e, String msg) {
                mListView.onRefreshFinish();
                // Undoes the increment made by onPullLoadMore so the same page is requested next
                // time; page 1 is never lowered.
                if (mPageIndex > 1) mPageIndex--;
                if (!TextUtils.isEmpty(msg)) {
                    // A message containing "无数据" is treated as an empty result, and no toast is
                    // shown for it.
                    if (msg.contains("无数据")) {
                        return;
                    }
                    ToastUtil.showMessage(msg);
                } else {
                    ToastUtil.showMessage("获取数据失败");
                }
            }
        }, SimpleBookEntity.class);
    }

    @Override
    public void onPullRefresh() {
        // Clears the list before loading so the views empty at once and the new page 1 is not
        // appended to stale rows.
        mPageIndex = 1;
        mBeans.clear();
        mListAdapter.notifyDataSetChanged();
        mGridAdapter.notifyDataSetChanged();
        loadData();
    }

    @Override
    public void onPullLoadMore() {
        // Advances the page before loading; the failure callback in loadData steps it back.
        mPageIndex++;
        loadData();
    }

    /**
     * Safe to call before the view exists: the choice is then only stored, and initViews and
     * onResume apply it later. The login check mirrors onResume.
     */
    public void setIsList(boolean isList) {
        if (mListView != null) {
            if (ShareCookie.isLoginAuth()) {
                if (isList) {
                    mListView.setVisibility(View.VISIBLE);
                    mGridView.setVisibility(View.GONE);
                } else {
                    mListView.setVisibility(View.GONE);
                    mGridView.setVisibility(View.VISIBLE);
                }
                if (!TextUtils.equals(mTvEmpty.getText().toString().trim(), "暂无数据")) {
                    mTvEmpty.setVisibility(View.GONE);
                }
            } else {
                mListView.setVisibility(View.GONE);
                mGridView.setVisibility(View.GONE);
                mTvEmpty.setText("请先登录");
                mTvEmpty.setVisibility(View.VISIBLE);
            }
        }
        this.isList = isList;
    }

    /**
     * Row adapter for list mode. It reads mBeans directly rather than its own data, so getCount
     * and getView always follow the fragment's list.
     */
    class BookShelfListAdapter extends SCSDBaseAdapter<SimpleBookBean> {

        public BookShelfListAdapter(Context mContext) {
            super(mContext);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext)
                        .inflate(R.layout.item_rank, null);
            }
            TextView tvTitle = ViewHolder.get(convertView, R.id.tv_title);
            TextView tvAuthor = ViewHolder.get(convertView, R.id.tv_author);
            TextView tvActor = ViewHolder.get(convertView, R.id.tv_actor);
            TextView tvPrice = ViewHolder.get(convertView, R.id.tv_price);
            TextView tvPriceOrign = ViewHolder.get(convertView,
                    R.id.tv_priceOrgin);
            TextView tvDesc = ViewHolder.get(convertView, R.id.tv_description);
            ImageView ivImage = ViewHolder.get(convertView, R.id.iv_image);
            // Gives the last row 90dp of bottom padding when there are more than 3 rows. Every
            // other row is reset to 0 because a recycled view may still carry padding from when it
            // was the last row.
            if (position == mListAdapter.getCount() - 1
                    && mListAdapter.getCount() > 3) {
                convertView.setPadding(0, 0, 0,
                        CommUtil.dip2px(getActivity(), 90));
            } else {
                convertView.setPadding(0, 0, 0, 0);
            }
            SimpleBookBean bean = mBeans.get(position);
            tvTitle.setText(bean.getBookName());
            tvAuthor.setText("作者:" + bean.getBookAuthor());
            tvActor.setText("演播:" + bean.getReader());
            tvPrice.setText("￥" + bean.getPrice());
            // Strikes through the original price so it reads as the old price next to the current
            // one.
            tvPriceOrign.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            tvPriceOrign.setText(bean.getOriginalPrice());
            tvDesc.setText(bean.getIntroduction());

            ImageLoader.getInstance().displayImage(bean.getCover(), ivImage,
                    mImageOptions);
            // Stores the bean on the row under a resource-id key, so the click listeners read the
            // bean the row currently shows even after the view is recycled for another position.
            convertView.setTag(R.drawable.ic_launcher, bean);
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    SimpleBookBean b = (SimpleBookBean) arg0
                            .getTag(R.drawable.ic_launcher);
                    Bundle bundle = new Bundle();
                    bundle.putString(Constant.TAG, b.getID());
                    turnToActivity(ActBookDetail.class, bundle);
                }
            });
            // A long press opens the delete confirmation; returning true consumes the event so the
            // click listener does not fire as well.
            convertView.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    SimpleBookBean b = (SimpleBookBean) v
                            .getTag(R.drawable.ic_launcher);
                    showDeleteDialog(b);
                    return true;
                }
            });
            return convertView;
        }

        @Override
        public int getCount() {
            return mBeans.size();
        }
    }

    /**
     * Cell adapter for grid mode. It uses the same mBeans source, tag key and click behaviour as
     * the list adapter, but shows only the name, price and cover.
     */
    class BookShelfGridAdapter extends SCSDBaseAdapter<SimpleBookBean> {

        public BookShelfGridAdapter(Context mContext) {
            super(mContext);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext)
                        .inflate(R.layout.item_recommend, null);
            }
            TextView tvName = ViewHolder.get(convertView, R.id.tv_name);
            TextView tvPrice = ViewHolder.get(convertView, R.id.tv_price);
            ImageView ivImage = ViewHolder.get(convertView, R.id.iv_image);
            SimpleBookBean bean = mBeans.get(position);
            tvName.setText(bean.getBookName());
            tvPrice.setText("￥" + bean.getPrice());
            ImageLoader.getInstance().displayImage(bean.getCover(), ivImage,
                    mImageOptions);
            convertView.setTag(R.drawable.ic_launcher, bean);
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    SimpleBookBean b = (SimpleBookBean) v
                            .getTag(R.drawable.ic_launcher);
                    Bundle bundle = new Bundle();
                    bundle.putString(Constant.TAG, b.getID());
                    turnToActivity(ActBookDetail.class, bundle);
                }
            });
            convertView.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    SimpleBookBean b = (SimpleBookBean) v
                            .getTag(R.drawable.ic_launcher);
                    showDeleteDialog(b);
                    return true;
                }
            });
            return convertView;
        }

        @Override
        public int getCount() {
            return mBeans.size();
        }
    }

    /**
     * 删除确认弹出框
     */
    private void showDeleteDialog(final SimpleBookBean bean) {
        // Only the positive button calls doDelete; the negative button just closes the dialog.
        new AlertDialog.Builder(getActivity())
                .setTitle("提示")
                .setMessage("确认删除？")
                .setPositiveButton("确定",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                doDelete(bean);
                            }
                        })
                .setNegativeButton("取消",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).create().show();
    }

    /**
     * Posts the bean's ID as BookIds to the delete service for the current shelf type. A waiting
     * dialog is shown from the start of the request until success or failure.
     */
    private void doDelete(final SimpleBookBean bean) {
        HttpClientAsync client = HttpClientAsync.getInstance();

        HttpParams params = new HttpParams();
        params.put("UserId", ShareCookie.getUserId());
        params.put("BookIds", bean.getID());
        String url = "";
        if (mShelfType == ShelfType.BUYED) {
            url = HttpUrl.getUrl("services/DeleteBuyed.aspx");
        } else if (mShelfType == ShelfType.COLLECTED) {
            url = HttpUrl.getUrl("services/DeleteCollection.aspx");
        }

        client.post(url, params, new HttpCallBack() {

            @Override
            public void onHttpSuccess(Object obj) {
                dismissWaitingDialog();
                ToastUtil.showMessage("删除成功");
                // Removes that same bean object from mBeans, so both views drop the row without
                // fetching again.
                mBeans.remove(bean);
                mListAdapter.notifyDataSetChanged();
                mGridAdapter.notifyDataSetChanged();
            }

            @Override
            public void onHttpStarted() {
                showWaitingDialog();
            }

            @Override
            public void onHttpFailure(Exception e, String msg) {
                dismissWaitingDialog();
                if (!TextUtils.isEmpty(msg)) {
                    ToastUtil.showMessage(msg);
                } else {
                    ToastUtil.showMessage("操作失败");
                }
            }
        }, BaseEntity.class);
    }
}
