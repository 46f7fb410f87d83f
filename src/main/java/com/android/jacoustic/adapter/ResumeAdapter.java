/*
 * Binds record rows from ResumeEntity.ResumeBean, showing book name, creation date, price and
 * payment way exactly as the bean supplies them, with no formatting or currency sign added. A
 * recycled view is reused and all four of its fields are overwritten, so no text carries over
 * between rows.
 */
package com.android.jacoustic.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.jacoustic.R;
import com.android.jacoustic.SCSDBaseAdapter;
import com.android.jacoustic.bean.ResumeEntity;

public class ResumeAdapter extends SCSDBaseAdapter<ResumeEntity.ResumeBean>
{

	public ResumeAdapter(Context mcontext)
	{
		super(mcontext);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		if (convertView == null)
		{
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.item_resume, null);
		}
		
		TextView tvName = ViewHolder.get(convertView, R.id.tv_name);
		TextView tvDate = ViewHolder.get(convertView, R.id.tv_date);
		TextView tvPrice = ViewHolder.get(convertView, R.id.tv_price);
		TextView tvPayway = ViewHolder.get(convertView, R.id.tv_payway);
		
		ResumeEntity.ResumeBean bean = getItem(position);
		tvName.setText(bean.getBookName());
		tvDate.setText(bean.getCreateDate());
		tvPrice.setText(bean.getPrice());
		tvPayway.setText(bean.getPayWay());
		
		return convertView;
	}
}
