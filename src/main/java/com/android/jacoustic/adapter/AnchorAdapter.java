/*
 * Binds AnchorBean items into item_anchor rows showing name, fan count and head image. When there
 * is no image URL, the row shows default_head instead. Clicking a row opens ActAnchorDetail with
 * that anchor's ID under Constant.TAG.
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
import com.android.jacoustic.act.ActAnchorDetail;
import com.android.jacoustic.bean.AnchorBean;
import com.android.jacoustic.cookie.Constant;
import com.android.jacoustic.util.StringUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

public class AnchorAdapter extends SCSDBaseAdapter<AnchorBean> {

    public AnchorAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled row when given; otherwise it inflates item_anchor without a parent.
        convertView=convertView==null?LayoutInflater.from(mContext).inflate(R.layout.item_anchor,null):convertView;
        TextView tvName=ViewHolder.get(convertView,R.id.tv_anchor_name);
        TextView tvFans=ViewHolder.get(convertView,R.id.tv_anchor_fans);
        ImageView ivAnchor=ViewHolder.get(convertView, R.id.iv_anthor);
        AnchorBean bean=getItem(position);
        tvName.setText(bean.getAnchorName());
        tvFans.setText(bean.getFansNum());
        if(!StringUtil.isEmpty(bean.getHeadImg())){
            ImageLoader.getInstance().displayImage(bean.getHeadImg(),ivAnchor,mImageOptions);
        } else {
            ivAnchor.setImageResource(R.drawable.default_head);
        }
        // The bean is stored on the row under a resource-id key. The click handler reads it back
        // at click time, so a recycled row opens the item it was last bound to.
        convertView.setTag(R.drawable.ic_launcher, bean);
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
            	// Read from the clicked view rather than captured, matching the tag set above.
            	AnchorBean aBean = (AnchorBean) arg0.getTag(R.drawable.ic_launcher);
                Bundle bundle=new Bundle();
                bundle.putString(Constant.TAG, aBean.getID());
                turnToActivity(ActAnchorDetail.class, bundle);
            }
        });
        return convertView;
    }
}
