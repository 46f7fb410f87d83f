/*
 * Search screen that combines server-supplied hot keywords, a local search history, and a search
 * box. loadHotKeys fetches the hot keywords once in initViews and refreshHot fills up to seven
 * fixed slots with them. The history is read from the search table through DbHelper, newest first,
 * and is reloaded on every onResume so that it picks up keys recorded before leaving. A typed
 * search and a hot-key tap both record the key and then open ActSearchList with the key under
 * Constant.TAG.
 */
package com.android.jacoustic.act;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.android.jacoustic.BaseActivity;
import com.android.jacoustic.R;
import com.android.jacoustic.adapter.SearchHistoryAdapter;
import com.android.jacoustic.bean.HotSearchKeyEntity;
import com.android.jacoustic.cookie.Constant;
import com.android.jacoustic.db.DbHelper;
import com.android.jacoustic.db.SearchKeyBean;
import com.android.jacoustic.url.HttpUrl;
import com.android.jacoustic.util.ToastUtil;
import com.android.jacoustic.view.ViewInject;
import com.android.support.httpclient.HttpCallBack;
import com.android.support.httpclient.HttpClientAsync;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;

public class ActSearch extends BaseActivity implements OnEditorActionListener {

	@ViewInject(id = R.id.et_searchKey)
	private EditText mEtSearchKey;
	@ViewInject(id = R.id.ll_hot0, click = true)
	private LinearLayout mLlHot0;
	@ViewInject(id = R.id.tv_hot0)
	private TextView mTvHot0;
	@ViewInject(id = R.id.ll_hot1, click = true)
	private LinearLayout mLlHot1;
	@ViewInject(id = R.id.tv_hot1)
	private TextView mTvHot1;
	@ViewInject(id = R.id.ll_hot2, click = true)
	private LinearLayout mLlHot2;
	@ViewInject(id = R.id.tv_hot2)
	private TextView mTvHot2;
	/**
	 * Container for the second row of hot slots (3 to 6); it is made visible only when there are
	 * at least four keys.
	 */
	@ViewInject(id = R.id.ll_nextLine)
	private LinearLayout mLlNextLine;
	@ViewInject(id = R.id.ll_hot3, click = true)
	private LinearLayout mLlHot3;
	@ViewInject(id = R.id.tv_hot3)
	private TextView mTvHot3;
	@ViewInject(id = R.id.ll_hot4, click = true)
	private LinearLayout mLlHot4;
	@ViewInject(id = R.id.tv_hot4)
	private TextView mTvHot4;
	@ViewInject(id = R.id.ll_hot5, click = true)
	private LinearLayout mLlHot5;
	@ViewInject(id = R.id.tv_hot5)
	private TextView mTvHot5;
	@ViewInject(id = R.id.ll_hot6, click = true)
	private LinearLayout mLlHot6;
	@ViewInject(id = R.id.tv_hot6)
	private TextView mTvHot6;
	@ViewInject(id = R.id.tv_clearHistory, click = true)
	private TextView mTvClearHistory;
	@ViewInject(id = R.id.lv_searchHistory)
	private ListView mLvHistory;
	@ViewInject(id = R.id.tv_cancel, click = true)
	private TextView mTvCancel;

	/**
	 * Stays null until the server returns a non-empty list; refreshHot is called only after that.
	 */
	private List<String> mHotKeys;
	private DbHelper mDbHelper = DbHelper.getInstance(ActSearch.this);
	private SearchHistoryAdapter mHistoryAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_search);
	}

	@Override
	protected void initViews() {
		super.initViews();
		mEtSearchKey.setOnEditorActionListener(this);
		mLvHistory.setDivider(null);
		mHistoryAdapter = new SearchHistoryAdapter(this);
		mLvHistory.setAdapter(mHistoryAdapter);
		loadHotKeys();
	}

	@Override
	public void onClick(View v) {
		if (v == mTvCancel) {
			finish();
		} else if (v == mTvClearHistory) {
			// A delete builder with no where clause removes every history row; the adapter is then
			// cleared and reloaded from the now empty table.
			try {
				Dao<SearchKeyBean, Integer> dao = mDbHelper.getSearchDao();
				dao.deleteBuilder().delete();
				mHistoryAdapter.clear();
				loadHistory();
			} catch (SQLException e) {
				// A database error is only printed, and the history on screen is left as it was.
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The list is cleared and then re-queried on each return to the screen, so keys recorded
		// by a search show up at the top.
		mHistoryAdapter.clear();
		loadHistory();
	}

	/**
	 * Slot 0 is always filled, which relies on mHotKeys being non-empty; slot i is filled only
	 * when the size is greater than i. For example, five keys fill slots 0 to 4 and show the
	 * second row, while slots 5 and 6 keep their layout state. Keys after the seventh are ignored.
	 */
	private void refreshHot() {
		mLlHot0.setVisibility(View.VISIBLE);
		mTvHot0.setText(mHotKeys.get(0));
		// The listener is attached to the text view, because the click handler reads the keyword
		// from its text.
		mTvHot0.setOnClickListener(onKeyClickListener);
		if (mHotKeys.size() > 1) {
			mLlHot1.setVisibility(View.VISIBLE);
			mTvHot1.setText(mHotKeys.get(1));
			mTvHot1.setOnClickListener(onKeyClickListener);
		}
		if (mHotKeys.size() > 2) {
			mLlHot2.setVisibility(View.VISIBLE);
			mTvHot2.setText(mHotKeys.get(2));
			mTvHot2.setOnClickListener(onKeyClickListener);
		}
		if (mHotKeys.size() > 3) {
			mLlNextLine.setVisibility(View.VISIBLE);
			mLlHot3.setVisibility(View.VISIBLE);
			mTvHot3.setText(mHotKeys.get(3));
			mTvHot3.setOnClickListener(onKeyClickListener);
		}
		if (mHotKeys.size() > 4) {
			mLlHot4.setVisibility(View.VISIBLE);
			mTvHot4.setText(mHotKeys.get(4));
			mTvHot4.setOnClickListener(onKeyClickListener);
		}
		if (mHotKeys.size() > 5) {
			mLlHot5.setVisibility(View.VISIBLE);
			mTvHot5.setText(mHotKeys.get(5));
			mTvHot5.setOnClickListener(onKeyClickListener);
		}
		if (mHotKeys.size() > 6) {
			mLlHot6.setVisibility(View.VISIBLE);
			mTvHot6.setText(mHotKeys.get(6));
			mTvHot6.setOnClickListener(onKeyClickListener);
		}

	}

	/**
	 * Handles taps on a hot keyword in the same way doSearch handles typed text.
	 */
	private OnClickListener onKeyClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			TextView tv = (TextView) v;
			String key = tv.getText().toString().trim();

			try {
				Dao<SearchKeyBean, Integer> dao = mDbHelper.getSearchDao();
				// A key already in the history only has its time updated, so it moves to the top
				// instead of appearing twice; otherwise a new row is created.
				List<SearchKeyBean> list = dao.queryForEq("key", key);
				if (list != null && list.size() > 0) {
					SearchKeyBean b = list.get(0);
					b.setTime(System.currentTimeMillis());
					dao.update(b);
				} else {
					SearchKeyBean bean = new SearchKeyBean();
					bean.setKey(key);
					bean.setTime(System.currentTimeMillis());
					dao.create(bean);
				}
			} catch (SQLException e) {
				// A database failure is only printed, and the search still opens below.
				e.printStackTrace();
			}

			Bundle bundle = new Bundle();
			bundle.putString(Constant.TAG, key);
			turnToActivity(ActSearchList.class, bundle, false);

		}
	};

	private void loadHotKeys() {
		HttpClientAsync client = HttpClientAsync.getInstance();
		client.get(HttpUrl.getUrl("services/getHotSearchKeys.aspx"), null,
				new HttpCallBack() {

					@Override
					public void onHttpSuccess(Object obj) {
						HotSearchKeyEntity entity = (HotSearchKeyEntity) obj;
						// On a failed, empty or null response the hot slots stay in their layout
						// state and no message is shown.
						if (entity != null && entity.getData() != null
								&& entity.getData().size() > 0) {
							mHotKeys = entity.getData();
							refreshHot();
						}
					}

					@Override
					public void onHttpStarted() {

					}

					@Override
					public void onHttpFailure(Exception ex, String strMsg) {

					}
				}, HotSearchKeyEntity.class);
	}

	private void loadHistory() {
		try {
			Dao<SearchKeyBean, Integer> dao = mDbHelper.getSearchDao();
			QueryBuilder<SearchKeyBean, Integer> qb = dao.queryBuilder();
			// Sorting on time with ascending set to false puts the most recently used keys first.
			qb.orderBy("time", false);
			List<SearchKeyBean> list = qb.query();
			mHistoryAdapter.putData(list);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	private void doSearch() {
		String key = mEtSearchKey.getText().toString().trim();
		// An empty or whitespace-only key shows a toast and neither records history nor opens the
		// results.
		if (TextUtils.isEmpty(key)) {
			ToastUtil.showMessage("请先输入搜索关键字");
			return;
		}

		try {
			Dao<SearchKeyBean, Integer> dao = mDbHelper.getSearchDao();
			List<SearchKeyBean> list = dao.queryForEq("key", key);
			if (list != null && list.size() > 0) {
				SearchKeyBean b = list.get(0);
				b.setTime(System.currentTimeMillis());
				dao.update(b);
			} else {
				SearchKeyBean bean = new SearchKeyBean();
				bean.setKey(key);
				bean.setTime(System.currentTimeMillis());
				dao.create(bean);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}

		Bundle bundle = new Bundle();
		bundle.putString(Constant.TAG, key);
		turnToActivity(ActSearchList.class, bundle, false);
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Only the keyboard's search action starts a search; returning false leaves the event
		// unconsumed.
		if (actionId == EditorInfo.IME_ACTION_SEARCH) {
			doSearch();
		}
		return false;
	}

}
