/*
 * Lists the comments on one book and lets a logged-in user reply to them or praise them. setmBean
 * must supply the book before a refresh. onPullRefresh then clears the shared list data, and
 * loadCommentData fetches every comment for the book in one request, reverses their order and
 * refills the adapter. getItemView draws each row; for a reply it looks up the answered comment in
 * commentList and shows it in a nested block. Reply buttons open ActComment and notify the host
 * through OnClickItemReplayListener, and praise buttons call sendPraise, which raises the count of
 * the matching entry in mListData and redraws the list.
 */
package com.android.jacoustic.fragment;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.jacoustic.R;
import com.android.jacoustic.SCSDListFragment;
import com.android.jacoustic.act.ActComment;
import com.android.jacoustic.act.ActLogin;
import com.android.jacoustic.bean.BaseEntity;
import com.android.jacoustic.bean.BookBean;
import com.android.jacoustic.bean.CommentBean;
import com.android.jacoustic.bean.CommentEntity;
import com.android.jacoustic.cookie.ShareCookie;
import com.android.jacoustic.url.HttpUrl;
import com.android.jacoustic.util.StringUtil;
import com.android.jacoustic.util.ToastUtil;
import com.android.jacoustic.view.CircleBitmapDisplayer;
import com.android.jacoustic.view.NavigationBar;
import com.android.jacoustic.view.PullListView;
import com.android.jacoustic.view.ViewInject;
import com.android.support.httpclient.HttpCallBack;
import com.android.support.httpclient.HttpClientAsync;
import com.android.support.httpclient.HttpParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * 书籍详情-评论列表fragment
 */
public class FmBDBookComment extends SCSDListFragment<CommentBean> implements
		PullListView.PullListViewListener {

	@ViewInject(id = R.id.nb_bar)
	private NavigationBar mBar;

	private BookBean mBean;

	/**
	 * Row currently being drawn; getItemView overwrites it for each position, so the click
	 * handlers read their bean from the button tag instead.
	 */
	private CommentBean commentBean;
	/**
	 * Host activity when it implements OnClickItemReplayListener, otherwise null.
	 */
	private OnClickItemReplayListener listener;
	private CommentEntity commentData;
	/**
	 * Reversed comments from the last non-empty response; getItemView searches it to find the
	 * comment a reply answers.
	 */
	private List<CommentBean> commentList;

	private DisplayImageOptions imageOptions;
	private CommentBean currentBean;

	public void setmBean(BookBean mBean) {
		this.mBean = mBean;
	}

	public FmBDBookComment() {
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// A host that does not implement the interface is ignored here, leaving listener null;
		// both uses of it are wrapped in a try that drops the failure.
		try {
			listener = (OnClickItemReplayListener) activity;
		} catch (Exception e) {
		}
	}

	public CommentBean getCurrentBean() {
		return currentBean;
	}

	public void setCommentBean(CommentBean commentBean) {
		this.currentBean = commentBean;
	}

	/**
	 * Called with the comment being answered, right after the reply screen is started.
	 */
	public interface OnClickItemReplayListener {
		public void onClickReplay(CommentBean bean);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		initViews(v);
		return v;
	}

	/**
	 * Uses the list and adapter set up by the superclass, with only pull-to-refresh enabled.
	 * Avatars are cached on disk and drawn round through CircleBitmapDisplayer, and default_head
	 * is shown while loading, for an empty URL and on failure.
	 */
	protected void initViews(View view) {
		super.initViews(view);
		mBar.setVisibility(View.GONE);
		mListView.setPullListener(this);
		mListView.startOnRefresh();
		mListView.onRefreshFinish();
		mListView.setPullLoadEnable(false);
		mListView.setPullRefreshEnable(true);
		mListView.setDivider(null);

		mImageOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.default_head)
				.showImageForEmptyUri(R.drawable.default_head)
				.showImageOnFail(R.drawable.default_head).cacheOnDisk(true)
				.considerExifParams(true)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new CircleBitmapDisplayer()).build();

	}

	private void loadCommentData() {
		HttpClientAsync httpClient = HttpClientAsync.getInstance();
		HttpParams params = new HttpParams();
		// No page parameters are sent, so one request returns the whole comment list for this
		// book, asked for with type "book".
		params.put("modelid", mBean.getID());
		params.put("type", "book");
		Log.i("devtag", mBean.getID());
		httpClient.get(HttpUrl.getUrl("services/getComments.aspx"), params,
				new HttpCallBack() {

					@Override
					public void onHttpSuccess(Object obj) {
						dismissWaitingDialog();
						mListView.onRefreshFinish();
						mListView.onLoadFinish();
						CommentEntity data = (CommentEntity) obj;
						if (data != null && data.getData() != null
								&& data.getData().size() > 0) {
							commentData = data;
							commentList = data.getData();
							// Reverses the list returned by getData in place, so commentList and
							// the adapter share this order; an empty response leaves both the
							// adapter and commentList as they were.
							Collections.reverse(commentList);
							mAdapter.clearAdapter();
							mAdapter.putData(commentList);
						}
					}

					@Override
					public void onHttpStarted() {

					}

					@Override
					public void onHttpFailure(Exception error, String msg) {
						dismissWaitingDialog();
						mListView.onRefreshFinish();
						mListView.onLoadFinish();
						if (!TextUtils.isEmpty(msg)) {
							ToastUtil.showMessage(msg);
						} else {
							ToastUtil.showMessage("获取数据失败");
						}
					}
				}, CommentEntity.class);
	}

	/**
	 * Caches a row's views so findViewById runs only when the row is first inflated; the
	 * child-prefixed fields belong to the nested answered-comment block.
	 */
	public final class ViewHolder {
		ImageView headImg, childHeadImg;
		TextView tvUsername, tvChildUsername;
		TextView tvContent, tvChildContent;
		TextView tvTime, tvChildTime;
		TextView tvSupNum, tvChildSupNum;
		Button btnReplay, btnChildReplay;
		Button btnSupport, btnChildSupport;
		LinearLayout llChild;
	}

	@Override
	protected View getItemView(final int position, View convertView,
			ViewGroup parent) {

		final ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(getActivity()).inflate(
					R.layout.item_comment, null);
			holder = new ViewHolder();

			holder.headImg = (ImageView) convertView
					.findViewById(R.id.head_img);
			holder.childHeadImg = (ImageView) convertView
					.findViewById(R.id.child_head_img);

			holder.tvUsername = (TextView) convertView
					.findViewById(R.id.tv_username);
			holder.tvChildUsername = (TextView) convertView
					.findViewById(R.id.tv_child_username);

			holder.tvContent = (TextView) convertView
					.findViewById(R.id.tv_content);
			holder.tvChildContent = (TextView) convertView
					.findViewById(R.id.tv_child_content);

			holder.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
			holder.tvChildTime = (TextView) convertView
					.findViewById(R.id.tv_child_time);

			holder.tvSupNum = (TextView) convertView
					.findViewById(R.id.tv_supnum);
			holder.tvChildSupNum = (TextView) convertView
					.findViewById(R.id.tv_child_supnum);

			holder.btnReplay = (Button) convertView
					.findViewById(R.id.bt_replay);
			holder.btnChildReplay = (Button) convertView
					.findViewById(R.id.bt_child_replay);

			holder.btnSupport = (Button) convertView
					.findViewById(R.id.bt_support);
			holder.btnChildSupport = (Button) convertView
					.findViewById(R.id.bt_child_support);

			holder.llChild = (LinearLayout) convertView
					.findViewById(R.id.ll_child);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		commentBean = mAdapter.getItem(position);

		if (!StringUtil.isEmpty(commentBean.getHeadimg())) {
			ImageLoader.getInstance().displayImage(commentBean.getHeadimg(),
					holder.headImg, mImageOptions);
		} else {
			holder.headImg.setImageResource(R.drawable.default_head);
		}
		holder.tvUsername.setText(commentBean.getName() + ":");
		holder.tvContent.setText(commentBean.getContent());
		holder.tvTime.setText(timeStampToDate(commentBean.getTime()));
		holder.tvSupNum.setText("(" + commentBean.getPraiseNum() + ")");

		holder.btnReplay.setTag(commentBean);
		holder.btnSupport.setTag(commentBean);

		CommentBean childComment = null;

		// Type "book" is a top-level comment with no nested block; "rebook" is a reply whose
		// commentTo names the comment it answers.
		if (commentBean.getType().equals("book")) {
			holder.llChild.setVisibility(View.GONE);
		} else if (commentBean.getType().equals("rebook")) {
			// a reply shows the comment it answers
			for (int i = 0; i < commentList.size(); i++) {
				if (commentList.get(i).getCommentID()
						.equals(commentBean.getCommentTo())) {
					childComment = commentList.get(i);
					break;
				}
			}
			// The answered comment may be absent from the loaded list, and then the nested block
			// stays hidden.
			if (childComment == null) {
				holder.llChild.setVisibility(View.GONE);
			} else {
				holder.llChild.setVisibility(View.VISIBLE);

				if (!StringUtil.isEmpty(childComment.getHeadimg())) {
					ImageLoader.getInstance().displayImage(
							childComment.getHeadimg(), holder.childHeadImg,
							mImageOptions);
				} else {
					holder.childHeadImg.setImageResource(R.drawable.default_head);
				}
				holder.tvChildUsername.setText(childComment.getName() + ":");
				holder.tvChildContent.setText(childComment.getContent());
				holder.tvChildTime.setText(timeStampToDate(childComment
						.getTime()));
				holder.tvChildSupNum.setText("(" + childComment.getPraiseNum()
						+ ")");

				// Child buttons carry the answered comment, so replying or praising from the
				// nested block targets that comment rather than the reply.
				holder.btnChildReplay.setTag(childComment);
				holder.btnChildSupport.setTag(childComment);

			}
		}

		// The handler reads the bean from the button tag rather than commentBean, which by click
		// time holds whichever row was drawn last. Logged-out users go to ActLogin. Otherwise
		// ActComment opens with type "rebook", "to" set to the tagged comment's ID and "modelid"
		// set to the book's ID.
		holder.btnReplay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!ShareCookie.isLoginAuth()) {
					turnToActivity(ActLogin.class, false);
				} else {

					final CommentBean cb = (CommentBean) v.getTag();
					Bundle arg = new Bundle();
					arg.putString("type", "rebook");
					arg.putString("to", cb.getCommentID());
					arg.putString("modelid", mBean.getID());
					turnToActivity(ActComment.class, arg, false);
					try {
						// Runs after ActComment is started; a null listener throws, and the
						// exception is dropped.
						listener.onClickReplay(cb);
					} catch (Exception e) {

					}
				}
			}
		});

		holder.btnChildReplay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!ShareCookie.isLoginAuth()) {
					turnToActivity(ActLogin.class, false);
				} else {

					final CommentBean cb = (CommentBean) v.getTag();
					Bundle arg = new Bundle();
					arg.putString("type", "rebook");
					arg.putString("to", cb.getCommentID());
					arg.putString("modelid", mBean.getID());

					turnToActivity(ActComment.class, arg, false);
					try {
						listener.onClickReplay(cb);
					} catch (Exception e) {

					}
				}
			}
		});

		holder.btnSupport.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!ShareCookie.isLoginAuth()) {
					turnToActivity(ActLogin.class, false);
				} else {
					String userid = ShareCookie.getUserId();
					final CommentBean cb = (CommentBean) v.getTag();
					Log.i("devtag", cb.getName());
					// Here only a flag of "1" counts as already praised, so any other value sends
					// a praise.
					if (cb.getPraiseFlag().equals("1")) {
						ToastUtil.showMessage("已赞过");
					} else {
						sendPraise(cb, userid);
					}

				}
			}
		});

		holder.btnChildSupport.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!ShareCookie.isLoginAuth()) {
					turnToActivity(ActLogin.class, false);
				} else {
					String userid = ShareCookie.getUserId();
					final CommentBean cb = (CommentBean) v.getTag();
					Log.i("devtag", cb.getPraiseFlag());
					// Unlike the main button, only "0" sends a praise here; any other value is
					// reported as already praised.
					if (cb.getPraiseFlag().equals("0")) {
						sendPraise(cb, userid);
					} else {
						ToastUtil.showMessage("已赞过");
					}
				}
			}
		});

		return convertView;
	}

	/**
	 * Turns a timestamp string in seconds into a yyyy-MM-dd date in the device's default time
	 * zone; for example "60" becomes 60000 milliseconds after the epoch. A string that is not a
	 * whole number makes Long.parseLong throw NumberFormatException.
	 */
	public String timeStampToDate(String longStr) {
		Date d = null;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		// the stamp is in seconds
		d = new Date(Long.parseLong(longStr) * 1000);
		return sdf.format(d);
	}

	/**
	 * Sends a praise for the comment's ID with type "comment"; the reply is parsed as BaseEntity,
	 * and its content is not read.
	 */
	public void sendPraise(final CommentBean bean, String userid) {

		HttpClientAsync httpClient = HttpClientAsync.getInstance();
		HttpParams params = new HttpParams();
		params.put("modelid", bean.getCommentID());
		params.put("userid", userid);
		params.put("type", "comment");
		httpClient.get(HttpUrl.getUrl("services/Praise.aspx"), params,
				new HttpCallBack() {

					@Override
					public void onHttpSuccess(Object obj) {
						Log.i("devtag", "comment_id=" + bean.getCommentID());
						int num;
						if (bean == null) {
							num = 1;
						} else {
							// The count comes from the bean tagged on the button, so "4" becomes
							// 5; a count that is not an integer throws here.
							num = Integer.parseInt(bean.getPraiseNum()) + 1;
						}
						// Stores the new count in the first entry of mListData that has the same
						// comment ID, then redraws the list.
						for (int i = 0; i < mListData.size(); i++) {
							if (bean.getCommentID().equals(
									mListData.get(i).getCommentID())) {
								mListData.get(i).setPraiseNum(String.valueOf(num));
								break;
							}
						}

						mAdapter.notifyDataSetChanged();
						ToastUtil.showMessage("点赞成功");
					}

					@Override
					public void onHttpStarted() {

					}

					@Override
					public void onHttpFailure(Exception error, String msg) {
						Log.i("devtag", "comment:" + bean.getCommentID());
						if (!TextUtils.isEmpty(msg)) {
							ToastUtil.showMessage(msg);
						} else {
							ToastUtil.showMessage("网络不给力，请重新赞");
						}
					}
				}, BaseEntity.class);
	}

	@Override
	public void onPullRefresh() {
		// Resets the superclass page counter and empties the list data before fetching the full
		// list again.
		mPageIndex = 1;
		mListData.clear();
		loadCommentData();

	}

	@Override
	public void onPullLoadMore() {
		// Every comment arrives in one request, so a load-more only ends its indicator.
		mListView.onLoadFinish();

	}
}
