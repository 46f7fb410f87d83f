/*
 * Renders comment rows in a list, each showing the poster's avatar, name, text, time and praise
 * count, plus a quoted parent block when the row is a reply. Rows are bound in getView through a
 * ViewHolder cached on the recycled view, and each button is tagged with the bean it acts on.
 * Reply buttons open ActComment (or ActLogin when not logged in) with the reply type, model id and
 * target comment id. Praise buttons call sendPraise, whose success callback bumps the count in the
 * adapter data and redraws. The caller must set type, replyType, modelid and commentList before
 * rows are drawn.
 */
package com.android.jacoustic.adapter;

import android.content.Context;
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
import com.android.jacoustic.SCSDBaseAdapter;
import com.android.jacoustic.act.ActComment;
import com.android.jacoustic.act.ActLogin;
import com.android.jacoustic.bean.BaseEntity;
import com.android.jacoustic.bean.CommentBean;
import com.android.jacoustic.cookie.ShareCookie;
import com.android.jacoustic.url.HttpUrl;
import com.android.jacoustic.util.StringUtil;
import com.android.jacoustic.util.ToastUtil;
import com.android.jacoustic.view.CircleBitmapDisplayer;
import com.android.support.httpclient.HttpCallBack;
import com.android.support.httpclient.HttpClientAsync;
import com.android.support.httpclient.HttpParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.List;

public class CommentAdapter extends SCSDBaseAdapter<CommentBean> {

    /**
     * Held apart from the adapter's own row data: getView searches this list for the comment a
     * reply points to, so it has to contain those parent comments whenever reply-type rows are
     * drawn.
     */
    private List<CommentBean> commentList;

    /**
     * Overwritten by every reply or praise click with the bean tagged on the clicked button, and
     * readable afterwards through getCurrentBean.
     */
    private CommentBean currentBean;



    public List<CommentBean> getCommentList() {
        return commentList;
    }

    public CommentBean getCurrentBean() {
        return currentBean;
    }

    public void setCurrentBean(CommentBean currentBean) {
        this.currentBean = currentBean;
    }

    public void setCommentList(List<CommentBean> commentList) {
        this.commentList = commentList;
    }

    /**
     * Type value of top-level comments; rows whose type equals it hide the quoted parent block.
     */
    private String type;

    /**
     * Sent as "modelid" to ActComment so a new reply is attached to the same item as the list.
     */
    private String modelid;

    /**
     * Type value of replies: it selects rows that quote a parent, and it is always the "type"
     * passed to ActComment from either reply button.
     */
    private String replyType;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getModelid() {
        return modelid;
    }

    public void setModelid(String modelid) {
        this.modelid = modelid;
    }

    public String getReplyType() {
        return replyType;
    }

    public void setReplyType(String replyType) {
        this.replyType = replyType;
    }

    public CommentAdapter(Context mContext) {
        super(mContext);
        // Avatars share one option set: the default head drawable covers loading, empty URI and
        // failure, images are cached on disk and drawn as circles by CircleBitmapDisplayer.
        mImageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.default_head)                 // 设置在下载过程中图片显示
                .showImageForEmptyUri(R.drawable.default_head)            // 设置图片Uri为空或是错误的时候显示
                .showImageOnFail(R.drawable.default_head)              // 设置图片加载/解码出错时显示
                .cacheOnDisk(true)                                  // 设置下载的图片是否缓存在SD卡中
                .considerExifParams(true)                            // 如果图片是jpeg格式,是否考虑图片的旋转参数
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)        // 设置图片的缩放类型
                .bitmapConfig(Bitmap.Config.RGB_565)        // 设置图片的解码类型
                .displayer(new CircleBitmapDisplayer())        // 圆形头像显示
                .build();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // The holder is created once per inflated row and stored as the view's tag, so recycled
        // rows skip the findViewById lookups.
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_comment, null);
            holder = new ViewHolder();

            holder.headImg = (ImageView) convertView.findViewById(R.id.head_img);
            holder.childHeadImg = (ImageView) convertView.findViewById(R.id.child_head_img);
            holder.tvUsername = (TextView) convertView.findViewById(R.id.tv_username);
            holder.tvChildUsername = (TextView) convertView.findViewById(R.id.tv_child_username);
            holder.tvContent = (TextView) convertView.findViewById(R.id.tv_content);
            holder.tvChildContent = (TextView) convertView.findViewById(R.id.tv_child_content);
            holder.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
            holder.tvChildTime = (TextView) convertView.findViewById(R.id.tv_child_time);
            holder.tvSupNum = (TextView) convertView.findViewById(R.id.tv_supnum);
            holder.tvChildSupNum = (TextView) convertView.findViewById(R.id.tv_child_supnum);
            holder.btnReplay = (Button) convertView.findViewById(R.id.bt_replay);
            holder.btnChildReplay = (Button) convertView.findViewById(R.id.bt_child_replay);
            holder.btnSupport = (Button) convertView.findViewById(R.id.bt_support);
            holder.btnChildSupport = (Button) convertView.findViewById(R.id.bt_child_support);
            holder.llChild = (LinearLayout) convertView.findViewById(R.id.ll_child);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }



        CommentBean commentBean = getItem(position);
        // The avatar is requested only when a head image URL is present.
        if(!(StringUtil.isEmpty(commentBean.getHeadimg()))) {
            ImageLoader.getInstance().displayImage(commentBean.getHeadimg(), holder.headImg, mImageOptions);
        }
        holder.tvUsername.setText(commentBean.getName() + ":");
        holder.tvContent.setText(commentBean.getContent());
        // The time field is converted by StringUtil.timeStampToDate before display.
        holder.tvTime.setText(StringUtil.timeStampToDate(commentBean.getTime()));
        holder.tvSupNum.setText("(" + commentBean.getPraiseNum() +")");

        // Tags are reset on every bind, so a recycled row's buttons act on the bean now shown
        // rather than the one bound earlier.
        holder.btnReplay.setTag(commentBean);
        holder.btnSupport.setTag(commentBean);

        CommentBean bean = null;
        // Relies on each item having a non-null type; a top-level comment collapses the child
        // block.
        if(commentBean.getType().equals(type)) {
            holder.llChild.setVisibility(View.GONE);
        } else if(commentBean.getType().equals(replyType)) {

            // 查找被回复的评论
            for (int i = 0; i < commentList.size(); i++) {
                if(commentList.get(i).getCommentID().equals(commentBean.getCommentTo())) {
                    bean = commentList.get(i);
                    break;
                }
            }

            // If the parent is not in commentList, the reply is shown without the quoted block.
            if(bean == null) {
                holder.llChild.setVisibility(View.GONE);
            } else {
                holder.llChild.setVisibility(View.VISIBLE);
                if(!(StringUtil.isEmpty(bean.getHeadimg()))) {
                    ImageLoader.getInstance().displayImage(bean.getHeadimg(), holder.childHeadImg, mImageOptions);
                }
                holder.tvChildUsername.setText(bean.getName() + ":");
                holder.tvChildContent.setText(bean.getContent());
                holder.tvChildTime.setText(StringUtil.timeStampToDate(bean.getTime()));
                holder.tvChildSupNum.setText("(" + bean.getPraiseNum() + ")");

                // The child buttons carry the parent bean, so replying or praising from the quoted
                // block targets the parent comment, not this row.
                holder.btnChildReplay.setTag(bean);
                holder.btnChildSupport.setTag(bean);
            }

        }

        holder.btnReplay.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Every action first checks login; a logged-out user is sent to ActLogin and
                // nothing else happens.
                if(!ShareCookie.isLoginAuth()) {
                    turnToActivity(ActLogin.class);
                }else {
                    // The target comes from the clicked view's tag, and its id is passed as "to"
                    // so ActComment replies to that comment.
                    currentBean = (CommentBean) v.getTag();
                    Bundle bundle = new Bundle();
                    bundle.putString("type", replyType);
                    bundle.putString("modelid", modelid);
                    bundle.putString("to", currentBean.getCommentID());
                    turnToActivity(ActComment.class, bundle);
                }
            }
        });
        holder.btnChildReplay.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(!ShareCookie.isLoginAuth()) {
                    turnToActivity(ActLogin.class);
                }else {
                    currentBean = (CommentBean) v.getTag();
                    Bundle bundle = new Bundle();
                    bundle.putString("type", replyType);
                    bundle.putString("to", currentBean.getCommentID());
                    bundle.putString("modelid", modelid);
                    turnToActivity(ActComment.class, bundle);
                }
            }
        });

        holder.btnSupport.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(!ShareCookie.isLoginAuth()) {
                    turnToActivity(ActLogin.class);
                }else {
                    // The user id is read only after login is confirmed, since it is sent with the
                    // praise request.
                    String userId = ShareCookie.getUserId();

                    currentBean = (CommentBean) v.getTag();
                    Log.i("CommentAdapter", currentBean.getName());
                    // This button blocks praising only when the flag is exactly "1"; any other
                    // value sends the request.
                    if(currentBean.getPraiseFlag().equals("1")) {
                        ToastUtil.showMessage("已赞过");
                    } else {
                        sendPraise(currentBean,userId);
                    }

                }
            }
        });

        holder.btnChildSupport.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(!ShareCookie.isLoginAuth()) {
                    turnToActivity(ActLogin.class);
                }else {

                    String userId = ShareCookie.getUserId();

                    currentBean = (CommentBean) v.getTag();


                    Log.i("CommentAdapter", currentBean.getPraiseFlag());
                    // This button sends the request only when the flag is exactly "0"; any other
                    // value is reported as already praised.
                    if(!currentBean.getPraiseFlag().equals("0")) {
                        ToastUtil.showMessage("已赞过");
                    } else {
                        sendPraise(currentBean,userId);
                    }

                }
            }
        });

        return convertView;
    }

    /**
     * Plain field holder for one row; fields prefixed child belong to the quoted parent block
     * inside llChild.
     */
    public final class ViewHolder {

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
        LinearLayout llChild;
    }

    /**
     * Sends a GET to services/Praise.aspx with the comment id as "modelid" and type "comment"; the
     * response is parsed as BaseEntity.
     */
    public void sendPraise(final CommentBean bean,String userid) {
        HttpClientAsync httpClient = HttpClientAsync.getInstance();

        HttpParams params = new HttpParams();
        params.put("modelid", bean.getCommentID());
        params.put("userid", userid);
        params.put("type", "comment");

        httpClient.get(HttpUrl.getUrl("services/Praise.aspx"), params, new HttpCallBack(){

            @Override
            public void onHttpSuccess(Object obj) {
                // The new count is computed locally from the bean, not read from the response: a
                // praise number of "4" becomes 5. It must parse as an integer.
                int num = 1;
                if(bean!=null) {
                    num = Integer.parseInt(bean.getPraiseNum()) + 1;
                }
                // Only the first item in mListData with the same comment id is updated; if none
                // matches, the data is unchanged but the list still redraws.
                for (int i = 0; i < mListData.size(); i++) {
                    if(bean.getCommentID().equals(mListData.get(i).getCommentID())) {
                        mListData.get(i).setPraiseNum(String.valueOf(num));
                        break;
                    }
                }
                // Redrawing rebinds the rows, so the updated count appears in the main count text.
                notifyDataSetChanged();
                ToastUtil.showMessage("点赞成功");
            }

            @Override
            public void onHttpStarted() {

            }

            @Override
            public void onHttpFailure(Exception e, String result) {
                // On failure the server's message is shown when present, otherwise a generic retry
                // message.
                if(!TextUtils.isEmpty(result)){
                    ToastUtil.showMessage(result);
                }else{
                    ToastUtil.showMessage("网络不给力，请重新赞");
                }
            }

        }, BaseEntity.class);
    }
}
