/*
 * Shows one notice passed in the intent extras: its title, its creation date reformatted, and its
 * HTML body in a WebView. A null bean closes the screen; without that extra the views stay empty.
 */
package com.android.jacoustic.act;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.android.jacoustic.BaseActivity;
import com.android.jacoustic.R;
import com.android.jacoustic.bean.NoticeEntity;
import com.android.jacoustic.cookie.Constant;
import com.android.jacoustic.util.StringUtil;
import com.android.jacoustic.util.TimeToUtil;
import com.android.jacoustic.view.NavigationBar;
import com.android.jacoustic.view.ViewInject;

/**
 * 公告详情界面
 */
public class ActNoticeDetail extends BaseActivity implements View.OnClickListener{

    @ViewInject(id = R.id.nb_bar)
    private NavigationBar mBar;
    @ViewInject(id = R.id.tv_title)
    private TextView tvTitle;
    @ViewInject(id = R.id.tv_date)
    private TextView tvDate;
    @ViewInject(id = R.id.wv_content)
    private WebView wvContent;
    private NoticeEntity.NoticeBean noticeBean;
    /**
     * Pattern the notice's createDate string must match to be parsed into a timestamp in setViews.
     */
    private String timeFormat = "yyyy/MM/dd HH:mm:ss";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_notice_detail);
    }

    @Override
    protected void initViews() {
        super.initViews();
        mBar.setLeftClick(this);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.containsKey(Constant.OBJECT)){
            noticeBean = (NoticeEntity.NoticeBean) bundle.getSerializable(Constant.OBJECT);
            if(noticeBean != null){
                setViews();
            }else{
                finish();
            }
        }
    }


    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.layout_left){
            finish();
        }
    }

    private void setViews(){

        tvTitle.setText(noticeBean.getTitle());

        // The date string is parsed with timeFormat into a long, then turned back into display
        // text by StringUtil.timeStampToDate.
        tvDate.setText(StringUtil.timeStampToDate(TimeToUtil.covertToLong(noticeBean.getCreateDate(),timeFormat)));
        wvContent.getSettings().setDefaultTextEncodingName("UTF-8");
        wvContent.setBackgroundColor(Color.parseColor("#f0f0f0"));
        // With a null base URL the body is rendered from the string alone, using the UTF-8
        // encoding set just above.
        wvContent.loadDataWithBaseURL(null, noticeBean.getContent(), "text/html", "UTF-8", null);
    }
}
