/*
 * Lists the user's own comments, showing text comments as text and voice comments as a play button
 * with their size followed by a double-quote mark. Tapping play requests music audio focus, marks
 * that button as playing, and hands the comment's content to MediaManager for playback. When
 * playback completes, abandonFocus releases the player, gives up focus and restores the button
 * icon. playView records the one button currently marked as playing, so starting another comment
 * first resets the previous one. audioChangeListener reacts to focus changes from other apps by
 * resuming, pausing, releasing or lowering the volume of MediaManager's player.
 */
package com.android.jacoustic.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public class MyCommentAdapter extends SCSDBaseAdapter<CommentBean> {
    /**
     * Comment read from the tag of the most recently tapped play button.
     */
    private CommentBean voicePlayComment;
    /**
     * Set back to the plain voice icon and nulled whenever playback ends or another comment
     * starts.
     */
    private View playView;//用于当前播放语音的View
    private AudioManager am;

    public MyCommentAdapter(Context mContext) {
        super(mContext);
        am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        // Replaces the inherited image options for avatars: circle-cropped, default_head while
        // loading, for an empty URI and on failure, cached on disk, and decoded as RGB_565, which
        // uses 2 bytes per pixel instead of 4.
        mImageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.default_head)
                .showImageForEmptyUri(R.drawable.default_head)
                .showImageOnFail(R.drawable.default_head).cacheOnDisk(true)
                .considerExifParams(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new CircleBitmapDisplayer()).build();
    }

    /**
     * Binds one comment row, creating and tagging a ViewHolder only when no recycled view is
     * passed in.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(
                    R.layout.item_my_comment, null);
            holder = new ViewHolder();
            holder.headImg = (ImageView) convertView
                    .findViewById(R.id.head_img);
            holder.tvTitle = (TextView) convertView
                    .findViewById(R.id.tv_title);
            holder.tvTime = (TextView) convertView
                    .findViewById(R.id.tv_time);
            holder.tvContent = (TextView) convertView
                    .findViewById(R.id.tv_content);
            holder.voiceComment = (LinearLayout) convertView
                    .findViewById(R.id.ll_voice_comment);
            holder.voicePlay = (ImageView) convertView
                    .findViewById(R.id.voice_play);
            holder.recorderTime = (TextView) convertView
                    .findViewById(R.id.recorder_time);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        CommentBean commentBean = getItem(position);
        if(!StringUtil.isEmpty(commentBean.getHeadimg())) {
            ImageLoader.getInstance().displayImage(
                    commentBean.getHeadimg(),
                    holder.headImg, mImageOptions);
        } else {
            holder.headImg.setImageResource(R.drawable.default_head);
        }
        holder.tvTitle.setText("我对 " + commentBean.getModelType() + "的评论：");
        holder.tvTime.setText(commentBean.getTime());
        // contentType must not be null; "voice" switches the row to the player layout and any
        // other value shows the text. A size of 12 is shown as 12".
        if (commentBean.getContentType().equals("voice")) {
            holder.tvContent.setVisibility(View.GONE);
            holder.voiceComment.setVisibility(View.VISIBLE);
            holder.recorderTime.setText(commentBean.getContentSize() + "\"");
        } else {
            holder.voiceComment.setVisibility(View.GONE);
            holder.tvContent.setVisibility(View.VISIBLE);
            holder.tvContent.setText(commentBean.getContent());
        }
        // The comment is stored on the button at every bind, so a click reads the bean of the row
        // the view shows now, not the row it was created for.
        holder.voicePlay.setTag(commentBean);
        holder.voicePlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestFocus();
                // Only one button is marked as playing at a time; the previous one gets its plain
                // icon back before the new one is marked.
                if (playView != null) {
                    playView.setBackgroundResource(R.drawable.voice);
                    playView = null;
                }
                playView = holder.voicePlay;
                playView.setBackgroundResource(R.drawable.voice_listen);
                voicePlayComment = (CommentBean) v.getTag();
                // For voice comments the content field carries the audio source; completion
                // triggers abandonFocus.
                MediaManager.playSound(voicePlayComment.getContent(),
                        new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                abandonFocus();
                            }
                        });
            }
        });
        return convertView;
    }

    /**
     * 当需要播放语音时，申请获焦
     */
    private boolean requestFocus() {
        // Asks for lasting focus on the music stream, and returns true only when the request is
        // granted.
        int result = am.requestAudioFocus(audioChangeListener,
                // Use the music stream.
                AudioManager.STREAM_MUSIC,
                // Request permanent focus.
                AudioManager.AUDIOFOCUS_GAIN);
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /**
     * 当需要暂停或停止播放语音时，释放焦点
     */
    public void abandonFocus() {
        // Focus is given up only while MediaManager holds a player; the icon reset below runs in
        // either case.
        if (MediaManager.mPlayer != null) {
            MediaManager.release();
            am.abandonAudioFocus(audioChangeListener);
        }
        if (playView != null) {
            playView.setBackgroundResource(R.drawable.voice);
            playView = null;
        }
    }

    /**
     * 音频焦点变化时，相应地恢复、暂停、释放当前语音播放或降低其音量
     */
    public AudioManager.OnAudioFocusChangeListener audioChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        // Built as a field initializer, so it exists before the constructor body runs and can be
        // passed to requestAudioFocus and abandonAudioFocus.
        @Override
        public void onAudioFocusChange(int focusChange) {
            // Restart playback
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                MediaManager.resume();
                // Pause playback
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                MediaManager.pause();
                // Stop playback
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                am.abandonAudioFocus(audioChangeListener);
                MediaManager.release();
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                if (MediaManager.mPlayer != null) {
                    // Ducking lowers both channels to 0.1 of full volume; the player is checked
                    // first because release may already have run.
                    MediaManager.mPlayer.setVolume(0.1f, 0.1f);
                }
            }
        }
    };

    /**
     * Row views looked up once per inflated view and kept as that view's tag.
     */
    public final class ViewHolder {
        ImageView headImg;
        TextView tvTitle;
        TextView tvTime;
        TextView tvContent;
        LinearLayout voiceComment;
        ImageView voicePlay;
        TextView recorderTime;
    }
}
