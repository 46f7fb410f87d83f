/*
 * Binds SimpleBookBean items into item_rank rows. Each row shows title, author, reader, a
 * ￥-prefixed price, a struck-through original price, introduction and cover. Rows without a cover
 * URL show the default loading image. Clicking a row opens ActBookDetail with the book's ID under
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
import com.android.jacoustic.bean.SimpleBookBean;
import com.android.jacoustic.cookie.Constant;
import com.android.jacoustic.util.StringUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

public class BookAdapter extends SCSDBaseAdapter<SimpleBookBean>{
    public BookAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        convertView=convertView==null?LayoutInflater.from(mContext).inflate(R.layout.item_rank,null):convertView;
        TextView tvTitle=ViewHolder.get(convertView,R.id.tv_title);
        TextView tvAuthor=ViewHolder.get(convertView,R.id.tv_author);
        TextView tvActor=ViewHolder.get(convertView,R.id.tv_actor);
        TextView tvPrice=ViewHolder.get(convertView,R.id.tv_price);
        TextView tvPriceOrign=ViewHolder.get(convertView,R.id.tv_priceOrgin);
        TextView tvDesc=ViewHolder.get(convertView,R.id.tv_description);
        ImageView ivImage=ViewHolder.get(convertView,R.id.iv_image);
        SimpleBookBean bean=getItem(position);
        tvTitle.setText(bean.getBookName());
        tvAuthor.setText("作者:"+bean.getBookAuthor());
        tvActor.setText("演播:"+bean.getReader());
        tvPrice.setText("￥" + bean.getPrice());
        // The original price is always shown here. Unlike AnchorShowAdapter, this adapter does not
        // hide it when it is "0".
        tvPriceOrign.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        tvPriceOrign.setText(bean.getOriginalPrice());
        tvDesc.setText(bean.getIntroduction());
        if(!StringUtil.isEmpty(bean.getCover())){
            ImageLoader.getInstance().displayImage(bean.getCover(),ivImage,mImageOptions);
        } else {
            ivImage.setImageResource(R.drawable.img_loading_default);
        }
        // The bean rides on the row as a tag, so the single click handler reads whichever item the
        // row currently holds.
        convertView.setTag(R.drawable.ic_launcher, bean);
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
            	// The tag is read at click time, so on a recycled row it is the bean from the
            	// latest getView.
            	SimpleBookBean b = (SimpleBookBean) arg0.getTag(R.drawable.ic_launcher);
                Bundle bundle=new Bundle();
                bundle.putString(Constant.TAG, b.getID());
                turnToActivity(ActBookDetail.class, bundle);
            }
        });
        return convertView;
    }
}
