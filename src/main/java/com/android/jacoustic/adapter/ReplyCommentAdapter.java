/*
 * Shows each reply comment together with the comment it answers, and plays voice comments through
 * MediaManager under audio focus. getView finds the answered comment by scanning commentList for
 * an entry whose getCommentID equals the row's getCommentTo, so setCommentList must be called
 * before any row with a target other than "0" is drawn. The two play listeners share playView, the
 * one icon currently drawn as playing, and requestFocus before play is paired with abandonFocus on
 * completion, which also restores that icon. audioChangeListener pauses, resumes, ducks or
 * releases playback as the system grants or takes focus.
 */
package com.android.jacoustic.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.jacoustic.R;
import com.android.jacoustic.SCSDBaseAdapter;
import com.android.jacoustic.bean.CommentBean;
import com.android.jacoustic.util.MediaManager;
import com.android.jacoustic.util.StringUtil;
import com.android.jacoustic.view.CircleBitmapDisplayer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.List;

public class ReplyCommentAdapter extends SCSDBaseAdapter<CommentBean>
{

	/**
	 * The play icon currently shown with the listening drawable; at most one is highlighted
	 * because each click resets the previous one first.
	 */
	private View playView;
	/**
	 * The comment whose audio was last started, read from the clicked icon's tag.
	 */
	private CommentBean voicePlayComment;
	private AudioManager am;

	/**
	 * List searched for the comment each row replies to; it is held apart from the rows the
	 * adapter displays.
	 */
	private List<CommentBean> commentList;

	public List<CommentBean> getCommentList()
	{
		return commentList;
	}

	public void setCommentList(List<CommentBean> commentList)
	{
		this.commentList = commentList;
	}

	public ReplyCommentAdapter(Context mContext)
	{
		super(mContext);
		am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		// Head images use a circular displayer with default_head for loading, empty and failed
		// loads, replacing the inherited options for this adapter; RGB_565 uses two bytes per
		// pixel instead of four.
		mImageOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.default_head)
				.showImageForEmptyUri(R.drawable.default_head)
				.showImageOnFail(R.drawable.default_head)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new CircleBitmapDisplayer()).build();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		final ViewHolder holder;
		if (convertView == null)
		{
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.item_comment, null);
			holder = new ViewHolder();

			holder.llMain = (LinearLayout) convertView.findViewById(R.id.ll_main);
			holder.headImg = (ImageView) convertView.findViewById(R.id.head_img);
			holder.childHeadImg = (ImageView) convertView
					.findViewById(R.id.child_head_img);
			holder.tvUsername = (TextView) convertView.findViewById(R.id.tv_username);
			holder.tvChildUsername = (TextView) convertView
					.findViewById(R.id.tv_child_username);
			holder.tvContent = (TextView) convertView.findViewById(R.id.tv_content);
			holder.tvChildContent = (TextView) convertView
					.findViewById(R.id.tv_child_content);
			holder.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
			holder.tvChildTime = (TextView) convertView
					.findViewById(R.id.tv_child_time);
			holder.tvSupNum = (TextView) convertView.findViewById(R.id.tv_supnum);
			holder.tvChildSupNum = (TextView) convertView
					.findViewById(R.id.tv_child_supnum);
			holder.btnReplay = (Button) convertView.findViewById(R.id.bt_replay);
			holder.btnChildReplay = (Button) convertView
					.findViewById(R.id.bt_child_replay);
			holder.btnSupport = (Button) convertView
					.findViewById(R.id.bt_support);
			holder.btnChildSupport = (Button) convertView
					.findViewById(R.id.bt_child_support);
			holder.llChild = (LinearLayout) convertView.findViewById(R.id.ll_child);

			holder.tvVertical = (TextView) convertView
					.findViewById(R.id.tv_vertical);
			holder.tvChildVertical = (TextView) convertView
					.findViewById(R.id.tv_child_vertical);
			// 当前成员
			holder.voiceComment = (LinearLayout) convertView
					.findViewById(R.id.ll_voice_comment);
			holder.childVoiceComment = (LinearLayout) convertView
					.findViewById(R.id.ll_child_voice_comment);
			holder.voicePlay = (ImageView) convertView
					.findViewById(R.id.voice_play);
			holder.childVoicePlay = (ImageView) convertView
					.findViewById(R.id.child_voice_play);
			holder.recorderTime = (TextView) convertView
					.findViewById(R.id.recorder_time);
			// 被回复的成员
			holder.childRecordTime = (TextView) convertView
					.findViewById(R.id.child_recorder_time);

			// Reply, support, count and separator views are hidden once at inflation; nothing
			// later shows them, so recycled rows keep them hidden.
			holder.tvSupNum.setVisibility(View.GONE);
			holder.tvChildSupNum.setVisibility(View.GONE);
			holder.btnChildReplay.setVisibility(View.GONE);
			holder.btnReplay.setVisibility(View.GONE);
			holder.btnSupport.setVisibility(View.GONE);
			holder.btnChildSupport.setVisibility(View.GONE);
			holder.tvVertical.setVisibility(View.GONE);
			holder.tvChildVertical.setVisibility(View.GONE);
			convertView.setTag(holder);
		} else
		{
			holder = (ViewHolder) convertView.getTag();
		}

		CommentBean commentBean = getItem(position);
		if (!StringUtil.isEmpty(commentBean.getHeadimg()))
		{
			ImageLoader.getInstance().displayImage(commentBean.getHeadimg(),
					holder.headImg, mImageOptions);
		} else
		{
			holder.headImg.setImageResource(R.drawable.default_head);
		}
		// A row whose target ID is "0" hides the whole block. getCommentTo and getContentType must
		// not be null, since equals is called on them.
		if (commentBean.getCommentTo().equals("0"))
		{
			holder.llMain.setVisibility(View.GONE);
		}
		else
		{
			holder.tvUsername.setText(commentBean.getName()+":");
			holder.tvTime.setText(StringUtil.timeStampToDate(commentBean.getTime()));

			// Voice comments show the voice bar instead of text, with the content size followed by
			// a double-quote mark, e.g. size 8 shows 8".
			if (commentBean.getContentType().equals("voice"))
			{
				holder.tvContent.setVisibility(View.GONE);
				holder.voiceComment.setVisibility(View.VISIBLE);
				holder.recorderTime.setText(commentBean.getContentSize() + "\"");
			} else
			{
				holder.voiceComment.setVisibility(View.GONE);
				holder.tvContent.setVisibility(View.VISIBLE);
				holder.tvContent.setText(commentBean.getContent());
			}
			// The bean is attached to the icon so the click handler plays the comment this row was
			// last bound to.
			holder.voicePlay.setTag(commentBean);
			
			CommentBean childComment = null;
			// The linear scan stops at the first match, so if IDs repeat the earliest entry wins;
			// with no match the row is hidden.
			for (int i = 0; i < commentList.size(); i++)
			{
				if (commentList.get(i).getCommentID()
						.equals(commentBean.getCommentTo()))
				{
					childComment = commentList.get(i);
					break;
				}
			}

			if (childComment == null)
			{
				holder.llMain.setVisibility(View.GONE);
			} else
			{
				holder.llMain.setVisibility(View.VISIBLE);
				holder.llChild.setVisibility(View.VISIBLE);
				if (!StringUtil.isEmpty(childComment.getHeadimg()))
				{
					ImageLoader.getInstance().displayImage(childComment.getHeadimg(),
							holder.childHeadImg, mImageOptions);
				} else
				{
					holder.childHeadImg.setImageResource(R.drawable.default_head);
				}

				// Same voice-or-text switch as for the row's own comment, applied to the answered
				// one.
				if (childComment.getContentType().equals("voice"))
				{
					holder.tvChildContent.setVisibility(View.GONE);
					holder.childVoiceComment.setVisibility(View.VISIBLE);
					holder.childRecordTime.setText(childComment.getContentSize() + "\"");
				} else
				{
					holder.childVoiceComment.setVisibility(View.GONE);
					holder.tvChildContent.setVisibility(View.VISIBLE);
					holder.tvChildContent.setText(childComment.getContent());
				}

				holder.tvChildUsername.setText(childComment.getName()+":");
				holder.tvChildTime.setText(StringUtil.timeStampToDate(childComment.getTime()));

				holder.childVoicePlay.setTag(childComment);
			}
		}

		holder.voicePlay.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Focus is requested before each play; the result is ignored, so playback starts
				// even if focus is refused.
				requestFocus();
				// Clearing the previous icon first keeps a single highlighted icon when the user
				// taps another row during playback.
				if (playView != null)
				{
					playView.setBackgroundResource(R.drawable.voice);
					playView = null;
				}

				// holder.voicePlay is the same view as v, since this listener is set on that icon.
				playView = holder.voicePlay;
				playView.setBackgroundResource(R.drawable.voice_listen);

				voicePlayComment = (CommentBean) v.getTag();
				// The content string is passed to MediaManager.playSound; on completion
				// abandonFocus releases the player, gives up focus and restores the icon.
				MediaManager.playSound(voicePlayComment.getContent(), new MediaPlayer.OnCompletionListener()
				{
					@Override
					public void onCompletion(MediaPlayer mp)
					{
						abandonFocus();
					}
				});
			}
		});

		// Mirrors the listener above for the answered comment's icon.
		holder.childVoicePlay.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				requestFocus();
				if (playView != null)
				{
					playView.setBackgroundResource(R.drawable.voice);
					playView = null;
				}

				playView = holder.childVoicePlay;
				playView.setBackgroundResource(R.drawable.voice_listen);

				voicePlayComment = (CommentBean) v.getTag();
				Log.i("quting", voicePlayComment.getContent());
				MediaManager.playSound(voicePlayComment.getContent(), new MediaPlayer.OnCompletionListener()
				{
					@Override
					public void onCompletion(MediaPlayer mp)
					{
						abandonFocus();
					}
				});
			}
		});

		return convertView;
	}

	/**
	 * Asks for lasting focus on the music stream; returns true only when the request is granted.
	 */
	private boolean requestFocus()
	{
		int result = am.requestAudioFocus(audioChangeListener,
				AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		return (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
	}

	/**
	 * Releases the player and focus only when MediaManager.mPlayer exists, but always resets a
	 * highlighted icon, so it can be called when nothing is playing.
	 */
	public void abandonFocus()
	{
		if (MediaManager.mPlayer != null)
		{
			MediaManager.release();
			am.abandonAudioFocus(audioChangeListener);
		}
		if (playView != null)
		{
			playView.setBackgroundResource(R.drawable.voice);
			playView = null;
		}
	}

	public AudioManager.OnAudioFocusChangeListener audioChangeListener = new AudioManager.OnAudioFocusChangeListener()
	{
		public void onAudioFocusChange(int focusChange)
		{
			// Focus changes map to player actions: regained focus resumes, a transient loss
			// pauses, a permanent loss gives up focus and releases, and a duckable loss drops
			// volume to 10%.
			if (focusChange == AudioManager.AUDIOFOCUS_GAIN)
			{
				MediaManager.resume();
			} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
			{
				MediaManager.pause();
			} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS)
			{
				am.abandonAudioFocus(audioChangeListener);
				MediaManager.release();
			} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK)
			{
				if (MediaManager.mPlayer != null)
					MediaManager.mPlayer.setVolume(0.1f, 0.1f);
			}
		}
	};

	/**
	 * Caches a row's child views once per inflation; stored as the view's tag and read back for
	 * recycled views. Plain fields belong to the replying comment, child-prefixed fields to the
	 * answered one.
	 */
	public final class ViewHolder
	{

		LinearLayout llMain;
		ImageView headImg;
		ImageView childHeadImg;
		TextView tvUsername;
		TextView tvChildUsername;
		TextView tvContent;
		TextView tvChildContent;
		TextView tvTime;
		TextView tvChildTime;
		TextView tvSupNum;
		TextView tvChildSupNum;
		Button btnReplay;
		Button btnChildReplay;
		Button btnSupport;
		Button btnChildSupport;

		TextView tvVertical;
		TextView tvChildVertical;
		LinearLayout voiceComment;
		LinearLayout childVoiceComment;
		ImageView voicePlay;
		ImageView childVoicePlay;
		TextView recorderTime;
		TextView childRecordTime;

		LinearLayout llChild;

	}

}
