/*
 * Lists image folders as rows, each showing a thumbnail of the folder's first image and the folder
 * name, and opens the picture grid for the folder tapped. initViews sets up the list and starts an
 * ImageLoadTask. Its listener fills the adapter when the folders arrive. Each row carries its
 * ImageGroup, and a tap sends that group and the selection limit to ActChoosePicGrid through the
 * host activity, so the result returns to that activity under ActChoosePicList.SELECT_GROUP.
 */
package com.android.jacoustic.fragment;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.jacoustic.R;
import com.android.jacoustic.SCSDListFragment;
import com.android.jacoustic.act.ActChoosePicGrid;
import com.android.jacoustic.act.ActChoosePicList;
import com.android.jacoustic.adapter.ViewHolder;
import com.android.jacoustic.bean.ImageGroup;
import com.android.jacoustic.cookie.Constant;
import com.android.jacoustic.util.ImageLoadTask;
import com.android.jacoustic.util.ToastUtil;
import com.android.jacoustic.view.NavigationBar;
import com.android.jacoustic.view.ViewInject;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class FmChoosePicList extends SCSDListFragment<ImageGroup> {

    @ViewInject(id = R.id.nb_bar)
    private NavigationBar mBar;
    /**
     * Largest number of pictures the grid may let the user pick, sent as the "_flag" extra; it
     * stays 1 unless setMaxCheckSize is called.
     */
    private int mMaxCheckSize = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        initViews(v);
        return v;
    }

    @Override
    protected void initViews(View view) {
        super.initViews(view);
        mBar.setVisibility(View.GONE);
        mListView.setDivider(null);
        mListView.setAdapter(mAdapter);
        mListView.setPullLoadEnable(false);
        mListView.setPullRefreshEnable(false);
        mListView.setDivider(new ColorDrawable(0xff888888));
        mListView.setDividerHeight(1);
        mListView.startOnRefresh();
        mListView.onRefreshFinish();
        // Rows appear only once this task reports back through mChooseImgListener.
        new ImageLoadTask(getActivity(), mChooseImgListener).execute();
    }

    /**
     * Read when a row is tapped, not when it is built, so a change applies from the next tap on.
     */
    public void setMaxCheckSize(int size) {
        mMaxCheckSize = size;
    }

    private ImageLoadTask.ChooseImgListener mChooseImgListener = new ImageLoadTask.ChooseImgListener() {

        @Override
        public void onReceive(List<ImageGroup> list) {
            // A null list means no folders came back, so the user gets a toast and the rows stay
            // as they were.
            if (list == null) {
                ToastUtil.showMessage("没有获取到图片");
            } else {
                mAdapter.putData(list);
                mListView.setPullLoadEnable(false);
                mListView.setPullRefreshEnable(false);
            }
        }
    };

    @Override
    protected View getItemView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getActivity()).inflate(
                    R.layout.item_choose_pic, null);
        }
        final ImageView image = ViewHolder.get(convertView, R.id.iv_image);
        final TextView name = ViewHolder.get(convertView, R.id.tv_name);
        ImageGroup bean = mAdapter.getItem(position);
        ImageLoader.getInstance().displayImage("file://" + bean.getFirstImgPath(), image,
                mImageOptions);
        name.setText(bean.getDirName());
        // The bean is kept on the row view under a resource id used as tag key, so the click reads
        // whichever group the recycled view shows at tap time.
        convertView.setTag(R.drawable.ic_launcher, bean);
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                ImageGroup b = (ImageGroup) arg0.getTag(R.drawable.ic_launcher);
                Bundle bundle = new Bundle();
                bundle.putSerializable(Constant.TAG, b);
                bundle.putInt("_flag", mMaxCheckSize);
                Intent intent = new Intent(getActivity(), ActChoosePicGrid.class);
                intent.putExtras(bundle);
                // Started through the activity, so the result goes to the activity's
                // onActivityResult with request code SELECT_GROUP rather than to this fragment.
                getActivity().startActivityForResult(intent, ActChoosePicList.SELECT_GROUP);
            }
        });
        return convertView;
    }

}
