/*
 * Binds recommendation cells of SimpleBookBean items with name, price prefixed by ￥, and cover,
 * and opens ActBookDetail with the book's ID under Constant.TAG on click.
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
import com.android.jacoustic.act.ActBookDetail;
import com.android.jacoustic.bean.SimpleBookBean;
import com.android.jacoustic.cookie.Constant;
import com.android.jacoustic.util.StringUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

public class RecomendAdapter extends SCSDBaseAdapter<SimpleBookBean>
{

	public RecomendAdapter(Context mContext)
	{
		super(mContext);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		if (convertView == null)
		{
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.item_recommend, null);
		}

		TextView tvName = ViewHolder.get(convertView, R.id.tv_name);
		TextView tvPrice = ViewHolder.get(convertView, R.id.tv_price);
		ImageView ivImage = ViewHolder.get(convertView, R.id.iv_image);

		SimpleBookBean bean = getItem(position);
		tvName.setText(bean.getBookName());
		tvPrice.setText("￥" + bean.getPrice());
		// The explicit fallback drawable is needed because a recycled view would otherwise keep
		// the previous item's image.
		if(!StringUtil.isEmpty(bean.getCover()))
		{
			ImageLoader.getInstance().displayImage(bean.getCover(), ivImage, mImageOptions);
		} else
		{
			ivImage.setImageResource(R.drawable.img_loading_default);
		}
		
		convertView.setTag(R.drawable.ic_launcher, bean);
		convertView.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View arg0)
			{
				// The book comes from the clicked view's tag rather than from a captured position,
				// so the listener stays correct after the view is rebound to another item.
				SimpleBookBean b = (SimpleBookBean) arg0.getTag(R.drawable.ic_launcher);
				Bundle bundle = new Bundle();
				bundle.putString(Constant.TAG, b.getID());
				turnToActivity(ActBookDetail.class, bundle);
			}
		});
		return convertView;
	}
}
