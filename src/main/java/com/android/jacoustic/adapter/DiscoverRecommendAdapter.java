/*
 * Fills each discovery-list row from a DiscoverRecommendBean and opens the matching detail screen
 * when the row is tapped. The row's meaning depends on type, which picks the counter icon, the
 * click target and the database key. It must be set through setType before the list draws, since
 * getView calls type.equals on it. Read state lives in an ORMLite table of UpdateRecord rows keyed
 * "type_ID": getView compares the bean's update time with the stored time to decide whether to
 * show the new marker, and a click stores the bean's time so the marker stays hidden afterwards.
 * In search mode the counters and the marker are hidden and the table is not read.
 */
package com.android.jacoustic.adapter;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.jacoustic.R;
import com.android.jacoustic.SCSDBaseAdapter;
import com.android.jacoustic.act.ActActivityDetail;
import com.android.jacoustic.act.ActAnchorDetail;
import com.android.jacoustic.act.ActBookDetail;
import com.android.jacoustic.act.ActCircleDetail;
import com.android.jacoustic.act.ActNewsDetail;
import com.android.jacoustic.act.ActRecommendBookList;
import com.android.jacoustic.act.ActServiceWebView;
import com.android.jacoustic.act.ActSpecialBookList;
import com.android.jacoustic.bean.DiscoverRecommendBean;
import com.android.jacoustic.cookie.Constant;
import com.android.jacoustic.db.DbHelper;
import com.android.jacoustic.db.UpdateRecord;
import com.android.jacoustic.util.StringUtil;
import com.j256.ormlite.dao.Dao;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.sql.SQLException;
import java.util.List;

/**
 *   发现频道二级页面recommend的类
 */

public class DiscoverRecommendAdapter extends SCSDBaseAdapter<DiscoverRecommendBean> {

    /**
     * Category of the listed items, such as "circle", "show", "activity", "anchor" or
     * "information"; it is part of every record key, so the same ID under two types is tracked
     * separately.
     */
    private String type;
    /**
     * When true, getView skips the read-state lookup and hides the counter and the new marker.
     */
    private boolean isSearch = false;
    /**
     * Scratch fields that every getView and every click overwrites; they carry no state from one
     * call to the next.
     */
    private List<UpdateRecord> updateRecordList;
    private  UpdateRecord record;
    /**
     * DAO for the read-state table; if fetching it fails in the constructor, the error is only
     * printed and the field stays null.
     */
    private Dao<UpdateRecord, Integer> updateDao;

    public DiscoverRecommendAdapter(Context mContext) {
        super(mContext);
        try {
            updateDao = DbHelper.getInstance(mContext).getUpdateRecordDao();
            isSearch = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isSearch() {
        return isSearch;
    }

    public void setIsSearch(boolean isSearch) {
        this.isSearch = isSearch;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Binds one row: reuses convertView when one is given, fills text and image, sets the new
     * marker from the read-state table, and installs a click listener that navigates and then
     * records the item as read.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_discover, null);
        }

        TextView tvName = ViewHolder.get(convertView, R.id.tv_circle_name);
        TextView tvDesc = ViewHolder.get(convertView, R.id.tv_circle_desc);
        ImageView ivCircle = ViewHolder.get(convertView, R.id.iv_circle_img);
        TextView tvNum = ViewHolder.get(convertView, R.id.tv_circle_num);
        ImageView ivDiscoverNum = ViewHolder.get(convertView, R.id.iv_discover_num);
        //实时刷新的标识
        ImageView ivIsNew = (ImageView) ViewHolder.get(convertView, R.id.iv_is_new);

        // 资讯、节目、活动类型使用点赞图标
        if (type.equals("information") || type.equals("show") || type.equals("activity")) {
            ivDiscoverNum.setImageResource(R.drawable.black_dianzan);
        }
        final DiscoverRecommendBean bean = getItem(position);
        tvName.setText(bean.getTitle());

        // Search results show no count or read state, so the database is not queried for them.
        if (isSearch) {
            ivDiscoverNum.setVisibility(View.GONE);
            tvNum.setVisibility(View.GONE);
            ivIsNew.setVisibility(View.GONE);
        } else {
            try {
                // The key is type + "_" + ID; for type "show" and ID "42" the lookup is "show_42".
                // Only the first matching record is used.
                updateRecordList = updateDao.queryForEq("key", type + "_" + bean.getID());
                if (updateRecordList != null && updateRecordList.size() > 0) {
                    record = updateRecordList.get(0);
                    Log.i("xiaoming","type= " + type +"  name=" + bean.getTitle()+"  record="+ record.getTime() + "   bean=" + bean.getUpdateRemindTime());
                    // Both times are parsed as longs: a bean time of 1500 against a stored 1200
                    // shows the marker, while 1200 against 1200 hides it. A value that is not a
                    // number throws, the exception is printed, and the marker keeps whatever
                    // visibility the view already had.
                    if (Long.parseLong(bean.getUpdateRemindTime()) > Long.parseLong(record.getTime())) { //代表显示出来，用是new代表未读
                        ivIsNew.setVisibility(View.VISIBLE);
                    } else {
                        ivIsNew.setVisibility(View.GONE);
                    }
                } else {
                    // No stored record means the item has never been opened, so it counts as new.
                    ivIsNew.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Without content, the title is rendered as HTML into the description; with content, the
        // HTML is reduced to plain text, dropping its styling.
        if(StringUtil.isEmpty(bean.getContent())) {
            tvDesc.setText(Html.fromHtml(bean.getTitle()));
        } else {
            tvDesc.setText(Html.fromHtml(bean.getContent()).toString());
        }
        // 点赞数
        tvNum.setText(bean.getStatNum());
        // An empty image URL skips the loader and shows the default placeholder.
        if(!StringUtil.isEmpty(bean.getImage())) {
            ImageLoader.getInstance().displayImage(bean.getImage(), ivCircle, mImageOptions);
        } else {
            ivCircle.setImageResource(R.drawable.img_loading_default);
        }
        // Attaches the bean under a keyed tag; the key is a resource ID, as View.setTag(int,
        // Object) requires.
        convertView.setTag(R.drawable.ic_launcher, bean);
        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Routes by type; a type outside the five handled here opens nothing, but is still
                // marked as read below.
                if (type.equals("circle")) {
                    Bundle bundle = new Bundle();
                    bundle.putString(Constant.TAG, bean.getID());
                    turnToActivity(ActCircleDetail.class, bundle);
                } else if (type.equals("show")) {
                    Bundle bundle = new Bundle();
                    bundle.putString(Constant.TAG, bean.getID());
                    turnToActivity(ActBookDetail.class, bundle);
                } else if (type.equals("activity")) {
                    Bundle bundle = new Bundle();
                    bundle.putString(Constant.TAG, bean.getID());
                    turnToActivity(ActActivityDetail.class, bundle);
                } else if (type.equals("anchor")) {
                    Bundle bundle = new Bundle();
                    bundle.putString(Constant.TAG, bean.getID());
                    turnToActivity(ActAnchorDetail.class, bundle);
                } else if (type.equals("information")) {
                    // 意思是，如果contentID是0的话就是文章推荐，有列表页；
                    if (TextUtils.equals(bean.getContentID(), "0")) {
                        Bundle bundle = new Bundle();
                        bundle.putString(Constant.ID, bean.getContentChildID());
                        bundle.putString("_title", bean.getTitle());
                        turnToActivity(ActRecommendBookList.class, bundle);
                    } else if (TextUtils.equals(bean.getContentID(), "1")) {
                        // 意思是，如果contentID是1的话就是专题推荐，有列表页；
                        Bundle bundle = new Bundle();
                        bundle.putString(Constant.ID, bean.getContentChildID());
                        bundle.putString("_title", bean.getTitle());
                        bundle.putString("image_url", bean.getImage());
                        turnToActivity(ActSpecialBookList.class, bundle);
                    } else if (TextUtils.equals(bean.getContentID(), "2")) {
                        // 意思是，如果contentID是2的话就是单品推荐，到详情页；
                        Bundle bundle = new Bundle();
                        bundle.putString(Constant.TAG, bean.getContentChildID());
                        turnToActivity(ActBookDetail.class, bundle);
                    } else if (TextUtils.equals(bean.getContentID(), "3")) {
                        // 意思是，如果contentID是3的话就是推荐的是一个链接，进入h5页面；
                        Bundle bundle = new Bundle();
                        // For contentID "3" the URL, not an ID, is passed under Constant.TAG.
                        bundle.putString(Constant.TAG, bean.getUrl());
                        turnToActivity(ActServiceWebView.class, bundle);
                    } else {
                        // 不是则就是单文章详情页面
                        Bundle bundle = new Bundle();
                        // Any other contentID, including null, ends here, and the bean's own ID is
                        // passed rather than contentChildID.
                        bundle.putString(Constant.TAG, bean.getID());
                        turnToActivity(ActNewsDetail.class, bundle);
                    }
                }
                // Stores the bean's current update time under the row's key, so the next getView
                // finds equal times and hides the marker.
                try {
                    //先根据数据库消息队里中的key值，来判断此key值是否存在于数据库中
                    updateRecordList = updateDao.queryForEq("key", type + "_" + bean.getID());
                    //说明其中有这个key值的数据，那么就要更新它的time
                    if (updateRecordList != null && updateRecordList.size() > 0) {
                    //数据库中消息队里的key和time，来判断是否已读
                        UpdateRecord up = updateRecordList.get(0);
                       //若key值存在，更新此key值对应的time
                       up.setTime(String.valueOf(bean.getUpdateRemindTime()));
                        updateDao.update(up);
                    } else {
                       UpdateRecord up = new UpdateRecord();
                        //否则的话，创建该key值，并且存储它的time
                        //最终刷新的标识是，直接从数据库中取出它的key值，并且和它的time
                        up.setKey(type + "_" + bean.getID());
                        up.setTime(String.valueOf(bean.getUpdateRemindTime()));
                       // For a new record this inserts it, with the key built exactly as getView
                       // builds it, so later lookups match.
                       updateDao.createOrUpdate(up);
                    }
                    // Hides the marker at once rather than waiting for a redraw; this is reached
                    // only when the database calls succeed.
                    ivIsNew.setVisibility(View.GONE);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        });
        return convertView;
    }
}
