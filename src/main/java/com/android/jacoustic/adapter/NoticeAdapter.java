/*
 * Fills notice-list rows with a title, a creation date and an image, and opens the notice detail
 * screen with the whole NoticeBean when a row is tapped.
 */
package com.android.jacoustic.adapter;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.jacoustic.R;
import com.android.jacoustic.SCSDBaseAdapter;
import com.android.jacoustic.act.ActNoticeDetail;
import com.android.jacoustic.bean.NoticeEntity;
import com.android.jacoustic.cookie.Constant;
import com.android.jacoustic.util.StringUtil;
import com.android.jacoustic.util.TimeToUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

public class NoticeAdapter extends SCSDBaseAdapter<NoticeEntity.NoticeBean> {

    /**
     * Pattern used to parse createDate into a timestamp before it is formatted for display.
     */
    private String timeFormat = "yyyy/MM/dd HH:mm:ss";

    public NoticeAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_notice, null);
        }
        TextView tvTitle = ViewHolder.get(convertView, R.id.tv_title);
        TextView tvTime = ViewHolder.get(convertView, R.id.tv_time);
        ImageView ivHead = ViewHolder.get(convertView, R.id.iv_img);
        final NoticeEntity.NoticeBean bean = getItem(position);
        tvTitle.setText(bean.getTitle());
        tvTime.setText(StringUtil.timeStampToDate(TimeToUtil.covertToLong(bean.getCreateDate(), timeFormat)));
        // No image request is made for an empty URL; the row shows the placeholder instead.
        if(!StringUtil.isEmpty(bean.getImgUrl())) {
            Log.i("xiaoming", bean.getTitle());
            ImageLoader.getInstance().displayImage(bean.getImgUrl(), ivHead,mImageOptions);
        } else {
            ivHead.setImageResource(R.drawable.img_loading_default);
        }
        // Bean stored under a resource-ID key, as the keyed setTag requires.
        convertView.setTag(R.drawable.ic_launcher, bean);
        // The listener is replaced at each bind, so it always opens the notice the row currently
        // shows; the bean goes in as Serializable under Constant.OBJECT.
        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                bundle.putSerializable(Constant.OBJECT, bean);
                turnToActivity(ActNoticeDetail.class, bundle);
            }

        });
        return convertView;
    }
}
