/*
 * Binds category entries to grid cells that show a name and an image, and sends a tap either to a
 * deeper category grid or to a book list. getView reuses a recycled cell when it is given one and
 * fills it from the bean at that position. It also stores that bean on the cell, so the click
 * listener reads whichever category the cell currently shows.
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
import com.android.jacoustic.act.ActBookList;
import com.android.jacoustic.act.ActCategoryGrid;
import com.android.jacoustic.bean.CategoryEntity;
import com.android.jacoustic.cookie.Constant;
import com.android.jacoustic.util.StringUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

public class BookCategoryGridAdapter extends SCSDBaseAdapter<CategoryEntity.CategotyBean> {

	public BookCategoryGridAdapter(Context mContext) {
		super(mContext);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_category_grid, null);
		}
		TextView tvName = (TextView) ViewHolder.get(convertView, R.id.tv_name);
		final ImageView ivImage = (ImageView) ViewHolder.get(convertView, R.id.iv_image);
		CategoryEntity.CategotyBean bean = getItem(position);

		tvName.setText(bean.getClassName());
		// If the URL is empty, no load is started and the cell shows the placeholder, not the
		// picture a recycled cell showed before.
		if (!StringUtil.isEmpty(bean.getImgUrl())) {
			ImageLoader.getInstance().displayImage(bean.getImgUrl(),ivImage,mImageOptions);
		} else {
			ivImage.setImageResource(R.drawable.icon_default_category);
		}
		// The bean is kept under a resource-id key rather than the plain tag. The listener reads
		// it back at click time, so a recycled cell opens the category it now displays.
		convertView.setTag(R.drawable.ic_launcher, bean);
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CategoryEntity.CategotyBean b = (CategoryEntity.CategotyBean) v.getTag(R.drawable.ic_launcher);
				Bundle bundle = new Bundle();
				bundle.putSerializable(Constant.OBJECT, b);
				// A category with children (childNum above zero, e.g. 3) opens another
				// ActCategoryGrid. Zero or less opens ActBookList. Both screens receive the bean
				// as a Serializable under Constant.OBJECT.
				if (b.getChildNum() > 0) {
					turnToActivity(ActCategoryGrid.class, bundle);
				}else{
					turnToActivity(ActBookList.class, bundle);
				}
			}
		});

		return convertView;
	}

}
