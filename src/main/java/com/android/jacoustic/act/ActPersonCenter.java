/*
 * Personal center screen: shows the logged-in user's nickname and round avatar, and sends taps on
 * its entries to the matching screens. The user data is read from ShareCookie when the views are
 * built. The avatar uses image options replaced here with a circle displayer and a default head
 * picture. Consume records and my comments check login first and send logged-out users to
 * ActLogin; the other entries open their screens directly.
 */
package com.android.jacoustic.act;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.jacoustic.BaseActivity;
import com.android.jacoustic.R;
import com.android.jacoustic.bean.UserEntity;
import com.android.jacoustic.cookie.ShareCookie;
import com.android.jacoustic.view.CircleBitmapDisplayer;
import com.android.jacoustic.view.NavigationBar;
import com.android.jacoustic.view.ViewInject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

/**
 * 个人中心
 */
public class ActPersonCenter extends BaseActivity implements View.OnClickListener {

    @ViewInject(id = R.id.nb_bar)
    private NavigationBar mBar;
    @ViewInject(click = true, id = R.id.iv_head)
    private ImageView ivHead;
    @ViewInject(id = R.id.tv_name)
    private TextView tvName;
    @ViewInject(click = true, id = R.id.tv_consume_record)
    private TextView tvConsumeRecord;
    @ViewInject(click = true, id = R.id.tv_charge_record)
    private TextView tvChargeRecord;
    @ViewInject(click = true, id = R.id.tv_suggest)
    private TextView tvSuggest;
    @ViewInject(click = true, id = R.id.tv_notice)
    private TextView tvNotice;
    @ViewInject(click = true, id = R.id.tv_comment)
    private TextView tvComment;
    @ViewInject(click = true, id = R.id.tv_setting)
    private TextView tvSetting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_person_center);
    }

    @Override
    protected void initViews() {
        super.initViews();
        mBar.setLeftClick(this);

        // Overrides the options inherited from BaseActivity for this screen. The avatar is cropped
        // to a circle, and the default head shows while loading, for an empty URL and on failure.
        mImageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.default_head)        // 设置图片下载期间显示的图片
                .showImageForEmptyUri(R.drawable.default_head)    // 设置图片Uri为空或是错误的时候显示的图片
                .showImageOnFail(R.drawable.default_head)            // 设置图片加载或解码过程中发生错误显示的图片
                .cacheInMemory(true)                        // 设置下载的图片是否缓存在内存中
                .cacheOnDisk(true)                        // 设置下载的图片是否缓存在SD卡中
                .considerExifParams(true)                // 是否考虑JPEG图像EXIF参数（旋转，翻转）
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)// 设置图片以如何的编码方式显示
                .bitmapConfig(Bitmap.Config.RGB_565)    // 设置图片的解码类型
                .displayer(new CircleBitmapDisplayer())
                .build();

        // Name and avatar are set only here, from the user info stored in ShareCookie; no request
        // is made.
        UserEntity.UserBean userBean = ShareCookie.getUserInfo();
        tvName.setText(userBean.getNickName());

        ImageLoader.getInstance().displayImage(userBean.getHeadImg(), ivHead, mImageOptions);


    }

    @Override
    public void onClick(View view) {
        // Views are matched by identity against the injected fields, except the bar's left button,
        // which is matched by id and closes the screen.
        if (view == ivHead) {
            turnToActivity(ActPersonInfo.class, false);
        } else if (view == tvChargeRecord) {
            turnToActivity(ActChargeRecord.class, false);
        } else if (view == tvConsumeRecord) {
            // Logged-out users go to ActLogin instead of the consume record screen; the comment
            // entry below does the same.
            if (!ShareCookie.isLoginAuth()) {
                turnToActivity(ActLogin.class, false);
            } else {
                turnToActivity(ActResumeRecord.class, false);
            }
        } else if (view == tvSuggest) {
            turnToActivity(ActSuggestion.class, false);
        } else if (view == tvNotice) {
            turnToActivity(ActNotice.class, false);
        } else if (view == tvComment) {
            if (!ShareCookie.isLoginAuth()) {
                turnToActivity(ActLogin.class, false);
            } else {
                turnToActivity(ActMyComment.class, false);
            }
        } else if (view == tvSetting) {
            turnToActivity(ActSetting.class, false);
        } else if(view.getId() == R.id.layout_left){
            finish();
        }
    }
}
