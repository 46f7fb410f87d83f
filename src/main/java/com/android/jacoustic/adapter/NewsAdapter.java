/*
 * Fills news-list rows from NewsEntity.NewsBean with the title, browse count, creation date
 * reformatted from its stored pattern, a single-line plain-text description and the cover image.
 * The "read" label and the whole row carry identical listeners that route on contentID. "0" opens
 * a recommended list, "1" opens a special list with its cover image, "2" opens a book detail by
 * child ID, and "3" opens a web page by URL. Anything else, including null, opens the news detail
 * with the whole bean passed as Serializable. Any routing change must be made in both listeners to
 * keep them in step.
 */
package com.android.jacoustic.adapter;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.jacoustic.R;
import com.android.jacoustic.SCSDBaseAdapter;
import com.android.jacoustic.act.ActBookDetail;
import com.android.jacoustic.act.ActNewsDetail;
import com.android.jacoustic.act.ActRecommendBookList;
import com.android.jacoustic.act.ActServiceWebView;
import com.android.jacoustic.act.ActSpecialBookList;
import com.android.jacoustic.bean.NewsEntity;
import com.android.jacoustic.cookie.Constant;
import com.android.jacoustic.util.CommUtil;
import com.android.jacoustic.util.StringUtil;
import com.android.jacoustic.util.TimeToUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

public class NewsAdapter extends SCSDBaseAdapter<NewsEntity.NewsBean> {


    //配置变量用于解析时间
    private String timeFormat = "yyyy/MM/dd HH:mm:ss";

    public NewsAdapter(Context mContext) {
        super(mContext);
    }

    /**
     * Binds one row; padding is set on every call because a recycled view keeps the padding it had
     * for another position.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(
                    R.layout.item_info, null);
        }

        TextView tvTitle = ViewHolder.get(convertView, R.id.tv_title);
        TextView tvDate = ViewHolder.get(convertView, R.id.tv_date);
        TextView tvDesc = ViewHolder.get(convertView, R.id.tv_desc);
        TextView tvRead = ViewHolder.get(convertView, R.id.tv_read);
        TextView tvViewNum = ViewHolder.get(convertView, R.id.tv_view_num);
        ImageView ivImage = ViewHolder.get(convertView, R.id.iv_image);

        //如果是最后一条，增加底部间隔
        if (position == getCount() - 1 && getCount() > 1) {
            // Only the last row of a list with more than one item gets a 90 dp bottom gap: with 5
            // items, position 4 gets it, and a single-item list gets none.
            convertView.setPadding(0, 0, 0, CommUtil.dip2px(mContext, 90));
        } else {
            convertView.setPadding(0, 0, 0, 0);
        }

        final NewsEntity.NewsBean bean = getItem(position);
        tvViewNum.setText(bean.getBrowseNum());
        tvTitle.setText(bean.getTitle());
        // createDate is parsed with timeFormat into a timestamp, which StringUtil then formats for
        // display.
        tvDate.setText(StringUtil.timeStampToDate(TimeToUtil.covertToLong(bean.getCreateDate(), timeFormat)));
        //去除换行
        tvDesc.setText(Html.fromHtml(bean.getContent()).toString().replaceAll("\n", ""));
        // An empty cover URL shows the placeholder without starting a load.
        if(!StringUtil.isEmpty(bean.getCoverImg())) {
            ImageLoader.getInstance().displayImage(bean.getCoverImg(), ivImage,mImageOptions);
        } else {
            ivImage.setImageResource(R.drawable.img_loading_default);
        }
        // Tapping the "read" label routes exactly as tapping the row does.
        tvRead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.equals(bean.getContentID(), "0")) {
                    Bundle bundle = new Bundle();
                    bundle.putString(Constant.ID, bean.getContentChildID());
                    bundle.putString("_title", bean.getTitle());
                    turnToActivity(ActRecommendBookList.class, bundle);
                } else if (TextUtils.equals(bean.getContentID(), "1")) {
                    Bundle bundle = new Bundle();
                    bundle.putString(Constant.ID, bean.getContentChildID());
                    bundle.putString("_title", bean.getTitle());
                    bundle.putString("image_url", bean.getCoverImg());
                    turnToActivity(ActSpecialBookList.class, bundle);
                } else if (TextUtils.equals(bean.getContentID(), "2")) {
                    Bundle bundle = new Bundle();
                    bundle.putString(Constant.TAG, bean.getContentChildID());
                    turnToActivity(ActBookDetail.class, bundle);
                } else if (TextUtils.equals(bean.getContentID(), "3")) {
                    Bundle bundle = new Bundle();
                    bundle.putString(Constant.TAG, bean.getUrl());
                    turnToActivity(ActServiceWebView.class, bundle);
                } else {
                    Bundle bundle = new Bundle();
                    // Unlike the other branches, the whole bean is passed, which requires NewsBean
                    // to be Serializable.
                    bundle.putSerializable(Constant.OBJECT, bean);
                    turnToActivity(ActNewsDetail.class, bundle);
                }
            }
        });
        // The bean is captured at each bind, so a recycled row opens the item it currently shows.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.equals(bean.getContentID(), "0")) {
                    Bundle bundle = new Bundle();
                    bundle.putString(Constant.ID, bean.getContentChildID());
                    bundle.putString("_title", bean.getTitle());
                    turnToActivity(ActRecommendBookList.class, bundle);
                } else if (TextUtils.equals(bean.getContentID(), "1")) {
                    Bundle bundle = new Bundle();
                    bundle.putString(Constant.ID, bean.getContentChildID());
                    bundle.putString("_title", bean.getTitle());
                    bundle.putString("image_url", bean.getCoverImg());
                    turnToActivity(ActSpecialBookList.class, bundle);
                } else if (TextUtils.equals(bean.getContentID(), "2")) {
                    Bundle bundle = new Bundle();
                    bundle.putString(Constant.TAG, bean.getContentChildID());
                    turnToActivity(ActBookDetail.class, bundle);
                } else if (TextUtils.equals(bean.getContentID(), "3")) {
                    Bundle bundle = new Bundle();
                    bundle.putString(Constant.TAG, bean.getUrl());
                    turnToActivity(ActServiceWebView.class, bundle);
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable(Constant.OBJECT, bean);
                    turnToActivity(ActNewsDetail.class, bundle);
                }
            }
        });
        return convertView;
    }
}
