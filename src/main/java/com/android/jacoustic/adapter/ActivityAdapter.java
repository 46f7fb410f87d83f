/*
 * Binds ActivityBean items into item_activity rows. Each row shows the title, the creation date
 * reformatted for display, the introduction, the browse count and the cover image. A pin marker
 * can appear only on the first row, and only when that item's IsTop flag is "1". Both the row and
 * its read label open ActActivityDetail with the item's ID under Constant.TAG.
 */
package com.android.jacoustic.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.jacoustic.R;
import com.android.jacoustic.SCSDBaseAdapter;
import com.android.jacoustic.act.ActActivityDetail;
import com.android.jacoustic.bean.ActivityBean;
import com.android.jacoustic.cookie.Constant;
import com.android.jacoustic.util.StringUtil;
import com.android.jacoustic.util.TimeToUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

public class ActivityAdapter extends SCSDBaseAdapter<ActivityBean> {
    public ActivityAdapter(Context context) {
        super(context);
    }

    /**
     * Pattern used to parse the CreateDate string into a time value with TimeToUtil. StringUtil
     * then formats that value for the date label.
     */
    private String timeFormat="yyyy/MM/dd HH:mm:ss";

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled row when the list supplies one; otherwise it inflates a new row
        // without a parent.
        convertView=convertView == null ? LayoutInflater.from(mContext).inflate(R.layout.item_activity, null) : convertView;
        TextView tvTitle=ViewHolder.get(convertView, R.id.tv_title);
        TextView tvDate=ViewHolder.get(convertView, R.id.tv_date);
        TextView tvDesc=ViewHolder.get(convertView, R.id.tv_desc);
        TextView tvRead=ViewHolder.get(convertView, R.id.tv_read);
        TextView tvViewNum=ViewHolder.get(convertView, R.id.tv_view_num);
        ImageView ivImage=ViewHolder.get(convertView, R.id.iv_image);
        ImageView topImage=ViewHolder.get(convertView, R.id.iv_top);
        // The marker is reset on every bind because rows are recycled. Without this, a row reused
        // from position 0 would keep showing the marker at other positions.
        topImage.setVisibility(View.GONE);
        // Final so both click listeners below capture the item bound in this call.
        final ActivityBean bean=getItem(position);
        if(position==0){
        	if(bean.getIsTop().equals("1")){
        		topImage.setVisibility(View.VISIBLE);
        	}
        }
        tvTitle.setText(bean.getTitle());
        tvDate.setText(StringUtil.timeStampToDate(TimeToUtil.covertToLong(bean.getCreateDate(), timeFormat)));
        tvDesc.setText(bean.getIntroduction());
        tvViewNum.setText(bean.getBrowseNum());
        // An empty cover URL skips loading and shows the placeholder.
        if(!StringUtil.isEmpty(bean.getCoverImg())){
            ImageLoader.getInstance().displayImage(bean.getCoverImg(),ivImage,mImageOptions);
        } else {
            ivImage.setImageResource(R.drawable.img_loading_default);
        }

        // A new listener replaces the old one on each bind, so a recycled row always opens its
        // current item.
        tvRead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle=new Bundle();
                bundle.putString(Constant.TAG,bean.getID());
                turnToActivity(ActActivityDetail.class,bundle);
            }
        });
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle=new Bundle();
                bundle.putString(Constant.TAG,bean.getID());
                turnToActivity(ActActivityDetail.class,bundle);
            }
        });
        return convertView;
    }
}
