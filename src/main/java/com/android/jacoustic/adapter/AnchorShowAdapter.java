/*
 * Binds ShowBean items into item_anchor_show rows. Each row shows title, reader, author,
 * introduction, a ￥-prefixed price, a struck-through original price and the cover. The original
 * price is hidden when it equals "0". Clicking a row opens ActBookDetail with the item's ID under
 * Constant.TAG.
 */
package com.android.jacoustic.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.jacoustic.R;
import com.android.jacoustic.SCSDBaseAdapter;
import com.android.jacoustic.act.ActBookDetail;
import com.android.jacoustic.bean.ShowBean;
import com.android.jacoustic.cookie.Constant;
import com.android.jacoustic.util.StringUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

public class AnchorShowAdapter extends SCSDBaseAdapter<ShowBean> {
    public AnchorShowAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        convertView=convertView==null? LayoutInflater.from(mContext).inflate(R.layout.item_anchor_show,null):convertView;
        TextView tvTitle=ViewHolder.get(convertView,R.id.tv_title);
        TextView tvActor=ViewHolder.get(convertView,R.id.tv_actor);
        TextView tvPriceOrign=ViewHolder.get(convertView,R.id.tv_priceOrgin);
        TextView tvPrice=ViewHolder.get(convertView,R.id.tv_price);
        TextView tvAuthor=ViewHolder.get(convertView,R.id.tv_author);
        TextView tvDes=ViewHolder.get(convertView,R.id.tv_description);
        ImageView ivImage=ViewHolder.get(convertView, R.id.iv_image);
        final ShowBean bean=getItem(position);
        tvTitle.setText(bean.getBookName());
        tvActor.setText("演播："+bean.getReader());
        tvAuthor.setText("作者："+bean.getBookAuthor());
        tvDes.setText(bean.getIntroduction());
        tvPrice.setText("￥" + bean.getPrice());
        // Draws the original price with a line through it, marking it as replaced by the price
        // above.
        tvPriceOrign.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        tvPriceOrign.setText(bean.getOriginalPrice());
        // Both branches set visibility because rows are recycled. For example, "0" gives GONE and
        // "39" gives VISIBLE, so a reused row never keeps the state of a previous item.
        if(bean.getOriginalPrice().equals("0")){
        	tvPriceOrign.setVisibility(View.GONE);
        }else{
        	tvPriceOrign.setVisibility(View.VISIBLE);
        }
        if(!StringUtil.isEmpty(bean.getCover())){
            ImageLoader.getInstance().displayImage(bean.getCover(),ivImage,mImageOptions);
        } else {
            ivImage.setImageResource(R.drawable.img_loading_default);
        }
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle=new Bundle();
                // Uses the same key, Constant.TAG, that BookAdapter uses for ActBookDetail, but
                // stores the ID as a Serializable.
                bundle.putSerializable(Constant.TAG, bean.getID());
                turnToActivity(ActBookDetail.class, bundle);
            }
        });
        return convertView;
    }
}
