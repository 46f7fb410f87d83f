/*
 * Grid adapter for book categories, with an optional cap on how many cells appear. When the list
 * is longer than the cap, the last visible cell becomes a "更多" entry that opens ActCategoryRoot.
 * Every other cell shows the category's name and image. A category with children opens
 * ActCategoryGrid; one without children opens ActBookList. Either way the bean is passed under
 * Constant.OBJECT. The constructor replaces the image options so loading, empty and failed images
 * all show the default category icon.
 */
package com.android.jacoustic.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.jacoustic.R;
import com.android.jacoustic.SCSDBaseAdapter;
import com.android.jacoustic.act.ActBookList;
import com.android.jacoustic.act.ActCategoryGrid;
import com.android.jacoustic.act.ActCategoryRoot;
import com.android.jacoustic.bean.CategoryEntity;
import com.android.jacoustic.cookie.Constant;
import com.android.jacoustic.util.StringUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

public class BookCategoryAdapter extends SCSDBaseAdapter<CategoryEntity.CategotyBean> {
    public BookCategoryAdapter(Context context) {
        super(context);
        // Replaces the options from the base class for this adapter only. It uses RGB_565 and
        // in-sample scaling to cut bitmap memory and caches images on disk.
        mImageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.icon_default_category)
                .showImageForEmptyUri(R.drawable.icon_default_category)
                .showImageOnFail(R.drawable.icon_default_category)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .cacheOnDisk(true).build();
    }

    /**
     * A value of -1 means no cap. Any other value limits getCount and decides which cell becomes
     * "更多".
     */
    public int mMaxCount=-1;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        convertView=convertView==null?LayoutInflater.from(mContext).inflate(R.layout.item_book_category,null):convertView;
        TextView tvName=ViewHolder.get(convertView,R.id.tv_name);
        ImageView ivImage=ViewHolder.get(convertView,R.id.iv_image);
        // 超过最大数量时，最后一格显示“更多”入口
        if(mMaxCount!=-1&&position==mMaxCount-1&&position!=mListData.size()-1){
            tvName.setText("更多");
            ivImage.setImageResource(R.drawable.icon_more);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    turnToActivity(ActCategoryRoot.class);
                }
            });
        }else{
            CategoryEntity.CategotyBean bean=getItem(position);
            tvName.setText(bean.getClassName());
            if(!StringUtil.isEmpty(bean.getImgUrl())){
            	ImageLoader.getInstance().displayImage(bean.getImgUrl(),ivImage,mImageOptions);
            }else{
            	ivImage.setImageResource(R.drawable.icon_default_category);
            }
            // Logs every bound image URL under the tag "Path", including null.
            Log.e("Path", String.valueOf(bean.getImgUrl()));
            convertView.setTag(R.drawable.ic_launcher, bean);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	CategoryEntity.CategotyBean b = (CategoryEntity.CategotyBean) v.getTag (R.drawable.ic_launcher);
                    Bundle bundle=new Bundle();
                    bundle.putSerializable(Constant.OBJECT,b);
                    // Categories with children open a nested grid, and leaf categories open the
                    // book list.
                    if(b.getChildNum()>0){
                        turnToActivity(ActCategoryGrid.class,bundle);
                    }else{
                        turnToActivity(ActBookList.class,bundle);
                    }
                }
            });
        }
        return convertView;
    }

    @Override
    public int getCount() {
        // Returns min(size, mMaxCount) when a cap is set. For example, a cap of 8 gives 8 for 10
        // items and 5 for 5 items. With -1 it returns the full count.
        return mMaxCount!=-1? mListData.size()>mMaxCount?mMaxCount:super.getCount():super.getCount();
    }
}
