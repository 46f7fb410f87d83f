/*
 * Shows a paged list of books in one category. The category bean comes in serialized under
 * Constant.OBJECT, and without it the screen closes at once. The list base class supplies
 * mListView, mAdapter, mListData and mPageIndex. Pull-to-refresh resets to page 1 and clears the
 * data, load-more advances the page, and both call loadData, which appends any non-empty page to
 * the adapter. Each row opens the book detail for its book id when tapped, and a double tap on the
 * navigation bar scrolls back to the top.
 */
package com.android.jacoustic.act;

import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.jacoustic.R;
import com.android.jacoustic.SCSDListActivity;
import com.android.jacoustic.adapter.ViewHolder;
import com.android.jacoustic.bean.CategoryEntity;
import com.android.jacoustic.bean.SimpleBookBean;
import com.android.jacoustic.bean.SimpleBookEntity;
import com.android.jacoustic.cookie.Constant;
import com.android.jacoustic.url.HttpUrl;
import com.android.jacoustic.util.StringUtil;
import com.android.jacoustic.util.ToastUtil;
import com.android.jacoustic.view.NavigationBar;
import com.android.jacoustic.view.PullListView;
import com.android.jacoustic.view.ViewInject;
import com.android.support.httpclient.HttpCallBack;
import com.android.support.httpclient.HttpClientAsync;
import com.android.support.httpclient.HttpParams;
import com.nostra13.universalimageloader.core.ImageLoader;

public class ActBookList extends SCSDListActivity<SimpleBookBean> implements
        View.OnClickListener, PullListView.PullListViewListener {
    @ViewInject(id = R.id.nb_bar)
    private NavigationBar mBar;

    @ViewInject(id = R.id.layout_top)
    private LinearLayout mLlTop;

    /**
     * Stays null until initViews reads the extras. loadData reads its ID, so no load may start
     * before it is set.
     */
    private CategoryEntity.CategotyBean mCategotyBean;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    protected void initViews() {
        super.initViews();
        Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.containsKey(Constant.OBJECT)) {
            mCategotyBean = (CategoryEntity.CategotyBean) bundle.getSerializable(Constant.OBJECT);
        }

        // finish() does not stop this method, so the else branch is what keeps the list setup and
        // first load from running with a null category.
        if (mCategotyBean == null) {
            finish();
        } else {
            mBar.setLeftImage(R.drawable.icon_back);
            mBar.setLeftClick(this);
            mBar.setTitle(mCategotyBean.getClassName());
            initList();
            mListView.setPullListener(this);
            mListView.setDivider(null);
            // The first load is requested through the list view's refresh rather than by calling
            // loadData directly.
            mListView.startOnRefresh();
            
            mBar.setOnTouchListener(new OnTouchListenerImpl());
        }
    }

    private void loadData(){
        HttpClientAsync client = HttpClientAsync.getInstance();
        HttpParams params = new HttpParams();
        // Pages are 1-based. Refresh sets the index to 1, and load-more increments it before the
        // request, so the second page goes out with PageIndex 2.
        params.put("CategoryId", mCategotyBean.getID());
        params.put("PageSize", HttpUrl.PAGE_SIZE);
        params.put("PageIndex", mPageIndex);
        client.get(HttpUrl.getUrl("services/GetBooksByCategory.aspx"), params, new HttpCallBack(){

            @Override
            public void onHttpSuccess(Object obj) {
               // The refresh indicator stops on both success and failure. A null or empty page
               // appends nothing, which leaves the list as it was, or empty after a refresh
               // cleared it.
               mListView.onRefreshFinish();
               SimpleBookEntity entity = (SimpleBookEntity) obj;
               if (entity != null && entity.getData() != null && entity.getData().size() > 0){
                  mAdapter.putData(entity.getData());
               }
            }

            @Override
            public void onHttpStarted() {
                
            }

            @Override
            public void onHttpFailure(Exception e, String errorMessage) {
                mListView.onRefreshFinish();
                // A failed load-more asks for the same page next time.
                if (mPageIndex > 1) {
                    mPageIndex--;
                }
                // A message from the server or client is shown when present; otherwise the generic
                // failure text is used.
                if (!TextUtils.isEmpty(errorMessage)) {
                    ToastUtil.showMessage(errorMessage);
                } else {
                    ToastUtil.showMessage("获取数据失败");
                }
            }
        }, SimpleBookEntity.class);
    }
    
    @Override
    protected View getItemView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled: only a null convertView is inflated, and the child views are then
        // looked up through ViewHolder.get on whichever view is reused.
        if (convertView == null) {
            convertView = LayoutInflater.from(this).inflate(R.layout.item_rank, null);
        }

        TextView tvTitle = ViewHolder.get(convertView, R.id.tv_title);
        TextView tvAuthor = ViewHolder.get(convertView, R.id.tv_author);
        TextView tvActor = ViewHolder.get(convertView, R.id.tv_actor);
        TextView tvPrice = ViewHolder.get(convertView, R.id.tv_price);
        TextView tvPriceOrign = ViewHolder.get(convertView, R.id.tv_priceOrgin);
        TextView tvDesc = ViewHolder.get(convertView, R.id.tv_description);
        ImageView ivImage = ViewHolder.get(convertView, R.id.iv_image);
        SimpleBookBean bean = mAdapter.getItem(position);
        tvTitle.setText(bean.getBookName());
        tvAuthor.setText("作者:"+bean.getBookAuthor());
        tvActor.setText("演播:"+bean.getReader());
        tvPrice.setText("￥"+bean.getPrice());
        // The original price is shown struck through. The flag is applied on every bind, including
        // recycled rows.
        tvPriceOrign.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        tvPriceOrign.setText(bean.getOriginalPrice());//原价
        tvDesc.setText(bean.getIntroduction());
        // Without a cover URL the placeholder is set explicitly, so a recycled row does not keep
        // the previous book's image.
        if (!StringUtil.isEmpty(bean.getCover()))
            ImageLoader.getInstance().displayImage(bean.getCover(), ivImage, mImageOptions);
        else
            ivImage.setImageResource(R.drawable.img_loading_default);

        // The bean is stored on the row under a drawable id used only as a tag key. The click
        // handler reads it back from the clicked view, so a recycled row opens the book it
        // currently shows.
        convertView.setTag(R.drawable.ic_launcher, bean);
        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                SimpleBookBean b = (SimpleBookBean) arg0.getTag(R.drawable.ic_launcher);
                Bundle bundle = new Bundle();
                bundle.putString(Constant.TAG, b.getID());
                // Only the book's ID is passed to the detail screen, under Constant.TAG.
                turnToActivity(ActBookDetail.class, bundle, false);
            }
        });
        return convertView;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.layout_left) {
            finish();
        }
    }

    @Override
    public void onPullRefresh() {
        // Resetting the page and clearing the data before loading makes refreshed results replace
        // the list instead of appending to it.
        mPageIndex = 1;
        mListData.clear();
        mAdapter.notifyDataSetChanged();
        loadData();
    }

    @Override
    public void onPullLoadMore() {
        // The page is advanced before the request, and the failure handler in loadData rolls it
        // back.
        mPageIndex++;
        loadData();
    }
    
    /**
     * Detects a double tap on the bar. Each ACTION_DOWN shifts the previous time into firClick and
     * records the new one. Downs at 1000 and 1300 ms differ by 300, which is under 350, so the
     * list jumps to position 0. The first touch compares against 0 and never counts. Returning
     * false leaves the event to the bar's own handling.
     */
    private class OnTouchListenerImpl implements View.OnTouchListener {
        
        long firClick, secClick;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                firClick = secClick;
                secClick = System.currentTimeMillis();

                if ((secClick - firClick) < 350) // 双击标题栏回到顶部
                {
                    mListView.setSelection(0);
                }
            }
            return false;
        }
    }
}
