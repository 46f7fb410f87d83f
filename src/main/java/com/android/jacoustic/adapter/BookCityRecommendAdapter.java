/*
 * Lists home recommendation sections, each row with a title bar, an optional countdown label and a
 * nested grid of books. Tapping the bar opens ActRecommendBookList with the section's id and name.
 * The nested grid gets its own RecomendAdapter, filled with that section's books.
 */
package com.android.jacoustic.adapter;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.jacoustic.R;
import com.android.jacoustic.SCSDBaseAdapter;
import com.android.jacoustic.act.ActRecommendBookList;
import com.android.jacoustic.bean.HomeRecommendEntity;
import com.android.jacoustic.cookie.Constant;
import com.android.jacoustic.util.TimeToUtil;
import com.android.jacoustic.view.MyGridView;

public class BookCityRecommendAdapter extends SCSDBaseAdapter<HomeRecommendEntity.HomeRecommendBean>{

	public BookCityRecommendAdapter(Context mContext) {
		super(mContext);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_recommend_book_city, null);
		}
		
		TextView name = (TextView) ViewHolder.get(convertView, R.id.tv_recommendName);
		LinearLayout llBar = (LinearLayout) ViewHolder.get(convertView, R.id.ll_bar);
		MyGridView grid = (MyGridView) ViewHolder.get(convertView, R.id.gv_recommendGrid);
		
		TextView tvLeftTime = (TextView) ViewHolder.get(convertView, R.id.tv_left_time);
		
		// Cleared before binding so a recycled row does not show the previous section's countdown.
		// The type check below then sets it for this section.
		tvLeftTime.setText("");
		
		HomeRecommendEntity.HomeRecommendBean bean = getItem(position);
		
		name.setText("  " + bean.getName());
		// Only sections whose type is not "normal" show the label. The value
		// TimeToUtil.timeStampToInt returns for the end time is wrapped in bold red font tags and
		// rendered through Html.fromHtml. getType() must not be null here.
		if (!bean.getType().equals("normal")) {
			String content = "还有 <strong><font color='red'>"+ TimeToUtil.timeStampToInt(bean.getEndTime()) +"</font></strong> 天";
			tvLeftTime.setText(Html.fromHtml(content));
		}else{
			tvLeftTime.setText("");
		}
		
		// The listener reads the section from the bar's tag at click time. The "_title" key
		// carries the section name to the next screen alongside the id.
		llBar.setTag(bean);
		llBar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HomeRecommendEntity.HomeRecommendBean bean = (HomeRecommendEntity.HomeRecommendBean) v.getTag();
				Bundle bundle = new Bundle();
				bundle.putString(Constant.ID, bean.getRecommendId());
				bundle.putString("_title", bean.getName());
				turnToActivity(ActRecommendBookList.class, bundle);
			}
		});
		
		// A fresh RecomendAdapter is built on each bind. With a null or empty book list, no
		// adapter is set on the grid.
		if (bean.getBooks() != null && bean.getBooks().size() > 0) {
			RecomendAdapter adapter = new RecomendAdapter(mContext);
			adapter.putData(bean.getBooks());
			grid.setAdapter(adapter);
		}
		
		return convertView;
	}

}
