/*
 * Shows a book's tag, recommendation text and introduction as the single row of a list, with the
 * navigation bar and pull gestures turned off. The row is built only if a book was passed through
 * setmBean before the view was created; otherwise the list stays empty.
 */
package com.android.jacoustic.fragment;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.jacoustic.R;
import com.android.jacoustic.SCSDListFragment;
import com.android.jacoustic.bean.BookBean;
import com.android.jacoustic.view.NavigationBar;
import com.android.jacoustic.view.PullListView;
import com.android.jacoustic.view.ViewInject;

import java.util.ArrayList;
import java.util.List;

public class FmBDDescription extends SCSDListFragment<BookBean> {

	@ViewInject(id = R.id.nb_bar)
	private NavigationBar mBar;

	@ViewInject(id = R.id.tv_tag)
	private TextView mTvSign;

	@ViewInject(id = R.id.tv_description)
	private TextView mTvDescription;

	@ViewInject(id = R.id.tv_recommendText)
	private TextView mTvRecommendInfo;

	private BookBean mBean;

	private List<BookBean> descList = new ArrayList<BookBean>();

	public void setmBean(BookBean mBean) {
		this.mBean = mBean;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		initViews(view);
		return view;
	}

	@Override
	protected void initViews(View view) {
		super.initViews(view);

		mBar.setVisibility(View.GONE);

		// If the base class left mListView null, it is looked up by id, so the calls below have a
		// list to work on.
		if (mListView == null) {
			mListView = (PullListView) view.findViewById(R.id.id_pull_listview);
		}

		if (mBean != null) {
			// Clearing first keeps the row count at one when initViews runs again.
			descList.clear();
			descList.add(mBean);
			mAdapter.putData(descList);
		}
		mListView.startOnRefresh();
		mListView.onRefreshFinish();
		mListView.setDivider(null);
		mListView.setPullLoadEnable(false);
		mListView.setPullRefreshEnable(false);
	}

	@Override
	protected View getItemView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(getActivity()).inflate(
					R.layout.item_description, null);

			// The holder caches the three lookups once per inflated view; recycled views reuse
			// them through the tag.
			holder = new ViewHolder();
			holder.tvTag = (TextView) convertView.findViewById(R.id.tv_tag);
			holder.tvRecommendText = (TextView) convertView
					.findViewById(R.id.tv_recommendText);
			holder.tvDescription = (TextView) convertView
					.findViewById(R.id.tv_description);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		BookBean bean = mAdapter.getItem(position);
		if (bean != null) {

			holder.tvTag.setText(bean.getTag());

			// The grey span covers characters 0 to 6, exactly the label "书籍推荐语：" (five characters
			// and a full-width colon), so only the label is grey. mBean is the same object as
			// bean, since descList holds only mBean.
			SpannableStringBuilder ssb = new SpannableStringBuilder("书籍推荐语：" + mBean.getRecommendInfo());
			ssb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.gray_dark)), 0, 6, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			holder.tvRecommendText.setText(ssb);
			holder.tvDescription.setText(bean.getIntroduction());
		}

		return convertView;
	}

	public final class ViewHolder {
		TextView tvTag;
		TextView tvDescription;
		TextView tvRecommendText;
	}
}
