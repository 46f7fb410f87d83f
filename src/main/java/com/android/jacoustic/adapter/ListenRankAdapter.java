/*
 * The constructor swaps the inherited image options for ones with default_head placeholders and a
 * round displayer. getView fills each row, recycled or new, through ViewHolder lookups, then sets
 * the texts and starts the head image load.
 */
package com.android.jacoustic.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.jacoustic.R;
import com.android.jacoustic.SCSDBaseAdapter;
import com.android.jacoustic.bean.ListenRankEntity.ListenRankBean;
import com.android.jacoustic.view.CircleBitmapDisplayer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

/**
 * Rows of the listening rank: place (the row's position from 1), round head, name, listen count.
 */
public class ListenRankAdapter extends SCSDBaseAdapter<ListenRankBean> {

    public ListenRankAdapter(Context context) {
        super(context);
        // Replaces the options the base field set: same caching and scaling, but default_head in
        // every placeholder state and CircleBitmapDisplayer drawing the head round.
        mImageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.default_head)
                .showImageForEmptyUri(R.drawable.default_head)
                .showImageOnFail(R.drawable.default_head)
                .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .displayer(new CircleBitmapDisplayer()).build();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A row is inflated only when none is recycled; a recycled row keeps its ViewHolder tag,
        // so the four lookups below hit the cache.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_listen_rank, null);
        }
        TextView tvRank = ViewHolder.get(convertView, R.id.tv_rank);
        ImageView ivHead = ViewHolder.get(convertView, R.id.head_img);
        TextView tvName = ViewHolder.get(convertView, R.id.tv_username);
        TextView tvListenNum = ViewHolder.get(convertView, R.id.tv_listen_num);
        ListenRankBean bean = getItem(position);
        // The place comes from the list position, not from the bean: the row at position 0 shows
        // "1".
        tvRank.setText(String.valueOf(position + 1));
        tvName.setText(bean.getNickName());
        tvListenNum.setText("收听" + bean.getListenNum() + "次");
        // Runs on every bind, so a recycled ImageView is given this row's head address and
        // options.
        ImageLoader.getInstance().displayImage(bean.getHeadImg(), ivHead, mImageOptions);
        return convertView;
    }
}
