/*
 * Binds ranking rows of SimpleBookBean items, each with title, author, narrator, price, a
 * struck-through original price, introduction and cover, and opens ActBookDetail with the book's
 * ID when a row is clicked. A view is inflated only when no recycled one is passed in, so every
 * per-row setting is rewritten on each call.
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
import com.android.jacoustic.util.CommUtil;
import com.android.jacoustic.util.StringUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

public class RankBookAdapter extends SCSDBaseAdapter<SimpleBookBean>
{

	public RankBookAdapter(Context mContext)
	{
		super(mContext);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		if (convertView == null)
		{
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_rank, null);
		}

		TextView tvTitle = ViewHolder.get(convertView, R.id.tv_title);
		TextView tvAuthor = ViewHolder.get(convertView, R.id.tv_author);
		TextView tvActor = ViewHolder.get(convertView, R.id.tv_actor);
		TextView tvPrice = ViewHolder.get(convertView, R.id.tv_price);
		TextView tvPriceOrign = ViewHolder.get(convertView, R.id.tv_priceOrgin);
		TextView tvDesc = ViewHolder.get(convertView, R.id.tv_description);
		ImageView ivImage = ViewHolder.get(convertView, R.id.iv_image);

		// Only the last row gets 90dp of bottom padding, and only when the list holds more than
		// three items; with five items, position 4 is padded. The else branch resets padding
		// because a recycled view may still carry it.
		if (position == getCount() - 1 && getCount() > 3)
		{
			convertView.setPadding(0, 0, 0, CommUtil.dip2px(mContext, 90.0F));
		} else
		{
			convertView.setPadding(0, 0, 0, 0);
		}

		SimpleBookBean bean = getItem(position);
		tvTitle.setText(bean.getBookName());
		tvAuthor.setText("作者:" + bean.getBookAuthor());
		tvActor.setText("演播:" + bean.getReader());
		tvPrice.setText("￥" + bean.getPrice());
		// The strike-through sets the original price apart from the current price shown above it.
		tvPriceOrign.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
		tvPriceOrign.setText(bean.getOriginalPrice());
		tvDesc.setText(bean.getIntroduction());
		if (!StringUtil.isEmpty(bean.getCover()))
		{
			ImageLoader.getInstance().displayImage(bean.getCover(), ivImage,
					mImageOptions);
		} else
		{
			ivImage.setImageResource(R.drawable.img_loading_default);
		}

		// The bean is stored on the row under a resource ID used as a tag key, so the click
		// handler reads whichever book the view was last bound to.
		convertView.setTag(R.drawable.ic_launcher, bean);
		convertView.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View arg0)
			{
				SimpleBookBean b = (SimpleBookBean) arg0.getTag(R.drawable.ic_launcher);
				Bundle bundle = new Bundle();
				bundle.putString(Constant.TAG, b.getID());
				turnToActivity(ActBookDetail.class, bundle);
			}
		});

		return convertView;
	}
}
