/*
 * Shows a book's chapters as a list under a header with the chapter count, a download-all control
 * and an order toggle. Each row is bound in two steps: getItemView starts a RefreshThread that
 * looks up the chapter's download record in the database, then mHandler fills in the name, size,
 * time, lock colour and progress. Progress broadcasts from the download service reach mHandler as
 * a second message kind, which updates the first visible row tagged with that chapter id.
 * Downloads and playback first check login, price and purchase state, and downloads also respect
 * the wifi-only setting before a DownloadChapter is handed to DownloadService. setmBean must be
 * called before the view is created, because initViews reads the book's chapters.
 */
package com.android.jacoustic.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.jacoustic.R;
import com.android.jacoustic.SCSDBaseApplication;
import com.android.jacoustic.SCSDListFragment;
import com.android.jacoustic.act.ActLogin;
import com.android.jacoustic.act.ActPlay;
import com.android.jacoustic.adapter.ViewHolder;
import com.android.jacoustic.bean.BookBean;
import com.android.jacoustic.bean.ChapterBean;
import com.android.jacoustic.cookie.Constant;
import com.android.jacoustic.cookie.ShareCookie;
import com.android.jacoustic.db.DbHelper;
import com.android.jacoustic.db.DownloadChapter;
import com.android.jacoustic.service.DownloadService;
import com.android.jacoustic.url.HttpUrl;
import com.android.jacoustic.util.ApplicationUtil;
import com.android.jacoustic.util.FileUtil;
import com.android.jacoustic.util.ToastUtil;
import com.android.jacoustic.view.NavigationBar;
import com.android.jacoustic.view.ViewInject;
import com.android.support.httpclient.HttpCallBack;
import com.android.support.httpclient.HttpClientAsync;
import com.android.support.httpclient.HttpParams;
import com.j256.ormlite.dao.Dao;
import com.umeng.analytics.MobclickAgent;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 本书章节目录
 */
@SuppressLint("HandlerLeak")
public class FmBDChapterList extends SCSDListFragment<ChapterBean> implements OnClickListener {

    @ViewInject(id = R.id.nb_bar)
    private NavigationBar mBar;

    @ViewInject(id = R.id.layout_top)
    private LinearLayout mLlTop;

    /**
     * The three header views below are not injected; they are looked up in the inflated
     * top_chapter_list layout, so they are null until initViews runs.
     */
    private TextView mTvTotalChapterNum;

    private TextView mTvDownloadAll;

    private TextView mTvSort;

    /**
     * The book whose chapters, price, purchase flag, trial ids and column status drive every row,
     * click and download request in this fragment.
     */
    private BookBean mBean;

    public void setmBean(BookBean mBean) {
        this.mBean = mBean;
        // A reloaded book (e.g. bought meanwhile) rebinds the rows shown, so their lock follows it.
        mAdapter.notifyDataSetChanged();
    }

    private DbHelper mDbHelper;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        initViews(view);
        return view;
    }

    @Override
    protected void initViews(View view) {
        super.initViews(view);

        // Kept for RefreshThread, which queries the download table through it off the UI thread.
        mDbHelper = DbHelper.getInstance(getActivity());

        View v = LayoutInflater.from(getActivity()).inflate(R.layout.top_chapter_list, null);
        mTvTotalChapterNum = (TextView) v.findViewById(R.id.tv_totalChapterNum);
        mTvDownloadAll = (TextView) v.findViewById(R.id.tv_downloadAll);
        mTvSort = (TextView) v.findViewById(R.id.tv_sort);
        mTvDownloadAll.setOnClickListener(this);
        mTvSort.setOnClickListener(this);
        mLlTop.addView(v);
        mLlTop.setVisibility(View.VISIBLE);
        // The count shown always follows the book's full chapter list, whatever the current sort
        // order.
        mTvTotalChapterNum.setText("共" + mBean.getChapters().size() + "章节");
        mBar.setVisibility(View.GONE);

        // Rows start in the book's own order; the sort toggle later swaps in a reversed copy
        // without touching mBean's list.
        mAdapter.putData(mBean.getChapters());
        mListView.startOnRefresh();
        mListView.onRefreshFinish();
        mListView.setDivider(null);
        // The whole chapter list is already in mBean, so pull-to-load and pull-to-refresh are both
        // turned off.
        mListView.setPullLoadEnable(false);
        mListView.setPullRefreshEnable(false);
    }

    @Override
    public void onClick(View v) {
        if (v == mTvDownloadAll) {
            // Downloading all chapters needs a login; without one the user is sent to the login
            // screen and nothing is queued.
            if (!ShareCookie.isLoginAuth()) {
                turnToActivity(ActLogin.class, false);
                return;
            }
            // 没有购买时提示
            if (Double.parseDouble(mBean.getPrice()) != 0
                    && !TextUtils.equals(mBean.getIsBuyed(), "1")) {
                ToastUtil.showMessage("您还未购买此书籍");
            } else {
                // 检测是否设置仅wifi下载
                if (getActivity() != null) {
                    if (ShareCookie.isOnlyWifi()
                            && !ApplicationUtil.isWiFiActive(getActivity())) {
                        ToastUtil.showMessage("当前设置为仅wifi下载");
                        return;
                    }
                    //下载列表
                    for (int i = 0; i < mAdapter.getCount(); i++) {
                        ChapterBean b = mAdapter.getItem(i);
                        if (!b.isDownloaded()) {
                            b.setDownloaded(true);
                            DownloadChapter dc = new DownloadChapter();
                            dc.setBookName(mBean.getBookName());
                            dc.setBookActor(mBean.getReader());
                            dc.setBookId(mBean.getID());
                            dc.setImg(mBean.getCover());
                            dc.setChapterId(b.getID());
                            dc.setDuring(b.getVideoTime());
                            dc.setName(b.getChapterName());
                            dc.setSize(b.getVideoSize());
                            dc.setUrl(b.getVideoName());
                            dc.setPath(FileUtil.getDownloadPath(getActivity(),
                                    mBean.getID(), b.getID()));
                            Intent intent = new Intent(getActivity(),
                                    DownloadService.class);
                            intent.putExtra(Constant.TAG, DownloadService.DOWNLOAD_START);// 开始下载
                            intent.putExtra(Constant.OBJECT, dc);
                            getActivity().startService(intent);
                        }
                    }
                }

                // The server count is bumped once per tap, however many chapters were queued, even
                // when none were.
                addBookDownloadCount();
            }
        } else if (v == mTvSort) {
            List<ChapterBean> list = new ArrayList<ChapterBean>();
            // The label names the order on screen. If it reads "升序", the rows are replaced by the
            // book's list reversed and the label becomes "降序"; otherwise the original order comes
            // back. mHandler's numbering relies on mBean's list keeping its order.
            if (TextUtils.equals("升序", mTvSort.getText().toString().trim())) {
                for (int i = mBean.getChapters().size() - 1; i >= 0; i--) {
                    list.add(mBean.getChapters().get(i));
                }

                mTvSort.setText("降序");
            } else {
                list.addAll(mBean.getChapters());
                mTvSort.setText("升序");
            }

            // Clearing first makes putData replace the rows rather than append to them.
            mAdapter.clearAdapter();
            mAdapter.putData(list);
        }
    }

    @Override
    protected View getItemView(final int position, View convertView, ViewGroup parent) {
        // Binding is split in two. RefreshThread looks up the download row off the UI thread, then
        // mHandler fills in the row, if it still shows this position. No thread starts once the
        // fragment is detached.
        if (convertView == null) {
            convertView = LayoutInflater.from(getActivity()).inflate(
                    R.layout.item_chapter_list, null);
        }
        // The position tag lets mHandler notice recycling: a late lookup for position 3 is dropped
        // if the view now shows position 7.
        convertView.setTag(R.layout.item_chapter_list, position);

        if (isAdded())
            new RefreshThread(convertView, position).start();

        return convertView;
    }

    /**
     * Message 0 binds a row from a RefreshThread result (obj is the view, arg1 the position, data
     * the optional DownloadChapter). Message 1 applies a progress update (obj is the chapter id,
     * arg1 the percent). Both are ignored once the fragment has no activity.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            if (getActivity() != null) {
                if (msg.what == 0) {
                    View convertView = (View) msg.obj;
                    final int position = msg.arg1;
                    if (!Integer.valueOf(position).equals(convertView.getTag(R.layout.item_chapter_list))) {
                        return; // the row was recycled for another position meanwhile
                    }
                    DownloadChapter downloadChapter = null;
                    if (msg.getData() != null) {
                        downloadChapter = (DownloadChapter) msg
                                .getData().getSerializable(Constant.OBJECT);
                    }
                    TextView name = ViewHolder.get(convertView,
                            R.id.tv_chapterName);
                    TextView size = ViewHolder.get(convertView,
                            R.id.tv_size);
                    TextView time = ViewHolder.get(convertView,
                            R.id.tv_time);
                    ImageView state = ViewHolder.get(convertView,
                            R.id.iv_state);
                    View vPercent = ViewHolder.get(convertView, R.id.v_percent);
                    TextView tvPercent = ViewHolder.get(convertView, R.id.tv_percent);

                    // The position is an index into the rows as displayed, so in reversed order it
                    // is not the chapter's index in mBean.
                    final ChapterBean bean = mAdapter.getItem(position);

                    String prefix = "第" + (position + 1) + "集   ";

                    // Keeps each chapter's book number when reversed: with 20 chapters, position 0
                    // shows "第20集" and position 19 shows "第1集".
                    if (TextUtils.equals("降序", mTvSort.getText().toString().trim())) {
                        prefix = "第" + (mAdapter.getCount() - position) + "集   ";
                    }

                    boolean canListen = true;  //默认可听
                    boolean isTest = false; //默认不是试听章节

                    //试听章节时
                    if (mBean.getAuditionIDS() != null && mBean.getAuditionIDS().size() > 0) {
                        // Every trial id is compared, so the chapter counts as a trial if any id
                        // equals its own.
                        for (String id : mBean.getAuditionIDS()) {
                            if (bean.getID().equals(id)) {
                                isTest = true;
                            }
                        }
                    }

                    double price = Double.parseDouble(mBean.getPrice());

                    //不可听条件：未购买 & 收费 & 不是试听章节
                    if (!TextUtils.equals(mBean.getIsBuyed(), "1") && price > 0 && !isTest) {
                        canListen = false;
                    }

                    // A "limitBorrow" column status keeps the name black even when the chapter is
                    // locked; getColumnBookStatus must not return null here.
                    if (canListen || mBean.getColumnBookStatus().equals("limitBorrow")) {
                        name.setTextColor(Color.BLACK);
                    } else {
                        name.setTextColor(Color.GRAY);
                    }

                    size.setText(bean.getVideoSize());
                    time.setText(bean.getVideoTime());
                    SpannableStringBuilder ssb = new SpannableStringBuilder(prefix + bean.getChapterName());
                    ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(getResources().getColor(R.color.gray_dark));
                    //Spannable.SPAN_EXCLUSIVE_INCLUSIVE  前边插入时样式不改变，后边插入时样式延伸
                    ssb.setSpan(foregroundColorSpan, 0, prefix.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                    name.setText(ssb);

                    // This first state comes from the in-memory flag; the database record checked
                    // below overrides both the flag and the icon.
                    if (bean.isDownloaded()) {
                        state.setSelected(true);
                    } else {
                        state.setSelected(false);
                    }

                    state.setTag(bean);
                    // Copied into a final local so the row click listener can read this row's lock
                    // state.
                    final boolean can = canListen;
                    state.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A selected icon means the chapter is already queued or downloaded,
                            // so a tap on it does nothing.
                            if (!v.isSelected()) {
                                if (!ShareCookie.isLoginAuth()) {
                                    turnToActivity(ActLogin.class, false);
                                    return;
                                }
                                // 没有购买时提示
                                if (Double.parseDouble(mBean.getPrice()) != 0
                                        && !TextUtils.equals(mBean.getIsBuyed(),
                                        "1")) {
                                    ToastUtil.showMessage("您还未购买此书籍");
                                    return;
                                }
                                // 检测是否设置仅wifi下载
                                if (getActivity() != null
                                        && ShareCookie.isOnlyWifi()
                                        && !ApplicationUtil
                                        .isWiFiActive(getActivity())) {
                                    ToastUtil.showMessage("当前设置为仅wifi下载");
                                    return;
                                }
                                // The flag is set before the service is started, so a rebind
                                // before the record exists can show it selected only until
                                // RefreshThread finds no row.
                                bean.setDownloaded(true);
                                DownloadChapter dc = new DownloadChapter();
                                dc.setBookName(mBean.getBookName());
                                dc.setBookActor(mBean.getReader());
                                dc.setBookId(mBean.getID());
                                dc.setChapterId(bean.getID());
                                dc.setDuring(bean.getVideoTime());
                                dc.setName(bean.getChapterName());
                                dc.setSize(bean.getVideoSize());
                                dc.setUrl(bean.getVideoName());
                                dc.setImg(mBean.getCover());
                                // Without an activity, no path is built and no service is started,
                                // but the chapter stays flagged.
                                if (getActivity() != null) {
                                    dc.setPath(FileUtil.getDownloadPath(
                                            getActivity(),
                                            mBean.getID(),
                                            bean.getID()));
                                    Intent intent = new Intent(
                                            getActivity(),
                                            DownloadService.class);
                                    intent.putExtra(Constant.TAG,
                                            DownloadService.DOWNLOAD_START);// 开始下载
                                    intent.putExtra(Constant.OBJECT,
                                            dc);
                                    getActivity().startService(intent);

                                    // Unlike download-all, the server count is bumped only when a
                                    // request was actually sent.
                                    addBookDownloadCount();
                                }
                            }
                        }
                    });

                    // The chapter id tag is what progress messages (what 1) match against when
                    // they search the visible rows.
                    convertView.setTag(R.drawable.ic_launcher,
                            bean.getID());
                    convertView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (ShareCookie.isLoginAuth()) {
                                // 没有购买时提示
                                if (!can && !mBean.getColumnBookStatus().equals("limitBorrow")) {
                                    ToastUtil.showMessage("您还未购买此书籍");
                                } else {
                                    Bundle bundle = new Bundle();

                                    // "_flag" tells the player the book is paid, unbought and not
                                    // "limitBorrow"; it then plays the trial list, so the
                                    // chapter's index there is sent. Otherwise p is the row's
                                    // index in the book's list (counted from the end when the
                                    // rows are reversed).
                                    boolean test = !(TextUtils.equals(mBean.getIsBuyed(), "1")) && price > 0 && !mBean.getColumnBookStatus().equals("limitBorrow");
                                    // Example: with 10 rows in descending order, the row at
                                    // position 2 is index 7 in the book's list.
                                    int p = TextUtils.equals("降序", mTvSort.getText().toString().trim()) ? mAdapter.getCount() - 1 - position : position;
                                    // The loop runs only when test is true; if no trial chapter
                                    // has this id, p keeps the row-based index.
                                    for (int i = 0; test && i < mBean.getmTestChapters().size(); i++) {

                                        String normalId = bean.getID();
                                        String testId = mBean.getmTestChapters().get(i).getID();

                                        if (normalId.equals(testId)) {
                                            p = i;
                                        }
                                    }

                                    bundle.putInt(Constant.TAG, p);
                                    bundle.putBoolean("_flag", test);
                                    bundle.putSerializable(Constant.OBJECT, mBean);
                                    HashMap<String, String> map = new HashMap<String, String>();
                                    map.put("bookname", mBean.getBookName());
                                    map.put("bookAuthor", mBean.getBookAuthor());

                                    // Sends an analytics "Play" event carrying the book name and
                                    // author before opening the player.
                                    MobclickAgent.onEvent(getActivity(), "Play", map);
                                    turnToActivity(ActPlay.class, bundle, false);
                                }
                            } else {
                                turnToActivity(ActLogin.class, false);
                            }
                        }
                    });

                    // A record exists for this chapter's url. The bar width is the app width
                    // scaled by the percent: with mWidth 1080 and 37, (int)(1080 × 0.37) gives
                    // 399. At 100 the bar is full width and the number is hidden.
                    if (downloadChapter != null) {
                        bean.setDownloaded(true);
                        state.setSelected(true);
                        vPercent.setVisibility(View.VISIBLE);
                        tvPercent.setVisibility(View.VISIBLE);
                        if (downloadChapter.getPercent() == 100) {
                            tvPercent.setVisibility(View.GONE);
                            vPercent.getLayoutParams().width = SCSDBaseApplication.mWidth;
                        } else {
                            tvPercent.setText(downloadChapter.getPercent() + "");
                            vPercent.getLayoutParams().width = (int) (SCSDBaseApplication.mWidth * (downloadChapter
                                    .getPercent() / 100.0));
                        }
                    } else {
                        // With no record, the in-memory flag is cleared, so on each bind the flag
                        // follows the database.
                        bean.setDownloaded(false);
                        state.setSelected(false);
                        vPercent.setVisibility(View.GONE);
                        tvPercent.setVisibility(View.GONE);
                    }
                } else if (msg.what == 1) {
                    String cid = (String) msg.obj;
                    int percent = msg.arg1;
                    // Only the children on screen are searched; rows scrolled off are not updated
                    // here and show the database state when next bound.
                    int size = mListView.getChildCount();
                    for (int i = 0; i < size; i++) {
                        View convertView = mListView.getChildAt(i);
                        if (TextUtils.equals(
                                (String) convertView
                                        .getTag(R.drawable.ic_launcher),
                                cid)) {
                            View vPercent = ViewHolder.get(convertView,
                                    R.id.v_percent);
                            TextView tvPercent = ViewHolder.get(convertView,
                                    R.id.tv_percent);
                            ImageView state = ViewHolder.get(convertView,
                                    R.id.iv_state);
                            state.setSelected(true);

                            if (percent == 100) {
                                tvPercent.setVisibility(View.GONE);
                                vPercent.setVisibility(View.VISIBLE);
                                vPercent.getLayoutParams().width = SCSDBaseApplication.mWidth;
                            } else {
                                tvPercent.setText(percent + "");
                                tvPercent.setVisibility(View.VISIBLE);
                                vPercent.setVisibility(View.VISIBLE);
                                vPercent.getLayoutParams().width = (int) (SCSDBaseApplication.mWidth * (percent / 100.0));
                            }
                            // Only the first row with a matching id is updated.
                            break;
                        }
                    }
                }
            }
        }
    };


    /**
     * Does one database lookup per bound row: it finds DownloadChapter records whose url equals
     * the chapter's video name, then sends the first one, if any, to mHandler as message 0. A new
     * thread starts on every getItemView call.
     */
    class RefreshThread extends Thread {
        private View convertView;
        private int position;

        public RefreshThread(View convertView, int position) {
            this.convertView = convertView;
            this.position = position;
        }

        @Override
        public void run() {
            super.run();
            // The adapter is read on this background thread, at the position captured when the row
            // was bound.
            ChapterBean bean = mAdapter.getItem(position);
            android.os.Message message = new android.os.Message();
            message.what = 0;
            message.arg1 = position;
            message.obj = convertView;
            try {
                Dao<DownloadChapter, Integer> dao = mDbHelper
                        .getDownloadDao();
                List<DownloadChapter> list = dao
                        .queryForEq("url", bean.getVideoName());
                // Only the first matching record is used; further records with the same url are
                // ignored.
                if (list != null && list.size() > 0) {
                    final DownloadChapter b = list.get(0);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable(Constant.OBJECT, b);
                    message.setData(bundle);
                }
            } catch (SQLException e) {
            }
            if (isAdded())
                mHandler.sendMessage(message);
        }
    }

    /**
     * Posts the book id to services/addBookDownload.aspx. All three callbacks are empty, so
     * neither success nor failure changes anything on screen.
     */
    private void addBookDownloadCount() {
        HttpClientAsync client = HttpClientAsync.getInstance();
        HttpParams params = new HttpParams();
        params.put("BookId", mBean.getID());
        client.post(HttpUrl.getUrl("services/addBookDownload.aspx"),
                params, new HttpCallBack() {
                    @Override
                    public void onHttpSuccess(Object obj) {
                    }

                    @Override
                    public void onHttpStarted() {
                    }

                    @Override
                    public void onHttpFailure(Exception e, String message) {
                    }
                });
    }

    /**
     * Turns "com.download.info" broadcasts into message 1 for mHandler. The chapter id travels in
     * the "_flag" extra and the progress in "d_percent".
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (TextUtils.equals(intent.getAction(), "com.download.info")) {
                final String chapterId = intent
                        .getStringExtra("_flag");
                // A broadcast without "d_percent" counts as 0 percent.
                final int percent = intent.getIntExtra("d_percent", 0);

                android.os.Message message = new android.os.Message();
                message.what = 1;
                message.arg1 = percent;
                message.obj = chapterId;
                Log.i("quting", "getting broadcast");
                if (isAdded())
                    mHandler.sendMessage(message);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered in onCreate and unregistered in onDestroy, so progress keeps arriving for the
        // fragment's whole life, across view recreation.
        IntentFilter filter = new IntentFilter("com.download.info");
        getActivity().registerReceiver(mBroadcastReceiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(mBroadcastReceiver);
    }

}
