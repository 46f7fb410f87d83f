/*
 * Lists saved search keys and, on a tap, refreshes that key's timestamp in the ORMLite search
 * table before opening ActSearchList with the key under Constant.TAG. The database helper is
 * obtained once in the constructor; clear empties only the in-memory list.
 */
package com.android.jacoustic.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.jacoustic.R;
import com.android.jacoustic.SCSDBaseAdapter;
import com.android.jacoustic.act.ActSearchList;
import com.android.jacoustic.cookie.Constant;
import com.android.jacoustic.db.DbHelper;
import com.android.jacoustic.db.SearchKeyBean;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

public class SearchHistoryAdapter extends SCSDBaseAdapter<SearchKeyBean>
{

	private DbHelper mDbHelper;

	public SearchHistoryAdapter(Context mContext)
	{
		super(mContext);
		mDbHelper = DbHelper.getInstance(mContext);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		if (convertView == null)
		{
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_search_history, null);
		}

		TextView tvName = ViewHolder.get(convertView, R.id.tv_name);

		SearchKeyBean bean = getItem(position);
		tvName.setText(bean.getKey());

		convertView.setTag(R.drawable.ic_launcher, bean);
		convertView.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				SearchKeyBean b = (SearchKeyBean) v.getTag(R.drawable.ic_launcher);
				try
				{
					Dao<SearchKeyBean, Integer> dao = mDbHelper.getSearchDao();
					// Lookup by the "key" column: with no row a new one is created with the
					// current time, otherwise the first match gets its time updated and any
					// further duplicates are left as they are.
					List<SearchKeyBean> list = dao.queryForEq("key", b.getKey());
					if (list == null || list.size() <= 0)
					{
						SearchKeyBean bean = new SearchKeyBean();
						bean.setKey(b.getKey());
						bean.setTime(System.currentTimeMillis());
						dao.create(bean);
					} else
					{
						SearchKeyBean b1 = list.get(0);
						b1.setTime(System.currentTimeMillis());
						dao.update(b1);
					}
				} catch (SQLException e)
				{
					e.printStackTrace();
				}

				Bundle bundle = new Bundle();
				bundle.putString(Constant.TAG, b.getKey());
				turnToActivity(ActSearchList.class, bundle);
			}
		});

		return convertView;
	}

	/**
	 * Empties the inherited data list and redraws; saved rows in the database are untouched.
	 */
	public void clear()
	{
		mListData.clear();
		notifyDataSetChanged();
	}

}
