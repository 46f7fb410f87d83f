/*
 * Downloads chapter files in the background and keeps each chapter's progress in the database.
 * Callers start it with an intent whose Constant.TAG extra is DOWNLOAD_START plus a
 * DownloadChapter under Constant.OBJECT, or DOWNLOAD_STOP plus the URL under "_flag". Each running
 * download's FinalHttp handler is kept in mDownloadMap by URL, which is how a stop finds it.
 * Progress callbacks broadcast DOWNLOAD_ACTION with the percent and the chapter id, and update the
 * database row that matches the URL.
 */
package com.android.jacoustic.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.android.jacoustic.cookie.Constant;
import com.android.jacoustic.db.DbHelper;
import com.android.jacoustic.db.DownloadChapter;
import com.j256.ormlite.dao.Dao;

import java.io.File;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.HttpHandler;

@SuppressLint("NewApi")
public class DownloadService extends Service {

    public static final String DOWNLOAD_ACTION = "com.download.info";
    public static final String DOWNLOAD_PERCENT = "d_percent";
    public static final int DOWNLOAD_START = 1001;
    public static final int DOWNLOAD_STOP = 1002;
    /**
     * Keyed by download URL; an entry leaves the map on stop or once progress reaches 100.
     */
    private HashMap<String, HttpHandler> mDownloadMap = new HashMap<String, HttpHandler>();
    private FinalHttp mFinalHttp;
    private DbHelper mDbHelper = null;

    @Override
    public void onCreate() {
        super.onCreate();
        mFinalHttp = new FinalHttp();
        // Both helpers are set here, before any start command can use them.
        mDbHelper = DbHelper.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new MyBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int type = -1;
        // A null intent or one without the TAG extra leaves type at -1 and hits the default
        // branch.
        if (intent != null && intent.hasExtra(Constant.TAG))
            type = intent.getIntExtra(Constant.TAG, -1);
        switch (type) {
        case DOWNLOAD_START:
            // The chapter must arrive as a Serializable under Constant.OBJECT; without it the
            // start command does nothing.
            if (intent.hasExtra(Constant.OBJECT)) {
                DownloadChapter download = (DownloadChapter) intent.getSerializableExtra(Constant.OBJECT);
                downloadStart(download);
            }
            break;
        case DOWNLOAD_STOP:
            if (intent.hasExtra("_flag")) {
                String url = intent.getStringExtra("_flag");
                downloadStop(url);
            }
            break;

        default:
            break;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    public class MyBinder extends Binder {
        public DownloadService getService() {
            return DownloadService.this;
        }
    }

    private void downloadStart(DownloadChapter download) {
        download.setDownloading(true);
        HttpHandler<File> handler = mFinalHttp.download(download.getUrl(), download.getPath(), true,
                new MyAjaxCallBack(download));
        // Starting a URL already in the map replaces the stored handler with the new one.
        mDownloadMap.put(download.getUrl(), handler);
        // Creates a row only if no row has this URL; otherwise it copies the percent and the state.
        changeDb(download, true);
    }

    private void downloadStop(String url) {
        // An unknown URL does nothing, not even a database change.
        if (mDownloadMap.containsKey(url)) {
            HttpHandler handler = mDownloadMap.get(url);
            handler.stop();;
            mDownloadMap.remove(url);
            // Only the downloading flag is cleared; the stored percent stays as it was.
            stopDb(url);
        }
    }

    private void stopDb(String url) {
        try {
            Dao<DownloadChapter, Integer> daoDownload = mDbHelper.getDownloadDao();
            // Rows are matched by the "url" column and only the first match is changed.
            List<DownloadChapter> list = daoDownload.queryForEq("url", url);
            if (list != null && list.size() > 0) {
                DownloadChapter download = list.get(0);
                download.setDownloading(false);
                daoDownload.update(download);
            }
        } catch (SQLException e) {
            // Database errors are printed and swallowed, so callers never see them.
            e.printStackTrace();
        }
    }

    /**
     * @param isCreate
     *            如果数据库不存在该章节，是否创建新记录
     */
    private void changeDb(DownloadChapter chapter, boolean isCreate) {
        // downloadStart passes true and onLoading passes false, so progress updates only touch a
        // row that already exists.
        try {
            Dao<DownloadChapter, Integer> daoDownload = mDbHelper.getDownloadDao();
            List<DownloadChapter> list = daoDownload.queryForEq("url", chapter.getUrl());
            if (list != null && list.size() > 0) {
                DownloadChapter download = list.get(0);
                download.setPercent(chapter.getPercent());
                download.setDownloading(chapter.isDownloading());
                daoDownload.update(download);
            } else {
                if (isCreate)
                    daoDownload.create(chapter);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    class MyAjaxCallBack extends AjaxCallBack<File> {
        private DownloadChapter chapter;

        public MyAjaxCallBack(DownloadChapter chapter) {
            this.chapter = chapter;
        }

        @Override
        public void onLoading(long count, long current) {
            // For current 512 and count 2048 this gives 0.25 * 100 = 25; the cast truncates, so
            // 99.9 becomes 99.
            int percent = (int) ((double) current / (double) count * 100);
            Intent intent = new Intent(DOWNLOAD_ACTION);
            intent.putExtra(DOWNLOAD_PERCENT, percent);
            // The broadcast names the chapter by chapter id, while the map and the database use
            // its URL.
            intent.putExtra("_flag", chapter.getChapterId());
            sendBroadcast(intent);
            chapter.setPercent(percent);
            // The database is written on every progress callback, not only at the end.
            changeDb(chapter, false);
            Log.d("Dream", "---2/" + current);
            // Once at 100 the handler is dropped, so a later stop for this URL finds nothing and
            // leaves the row alone.
            if (percent == 100) {
                mDownloadMap.remove(chapter.getUrl());
            }
            super.onLoading(count, current);
        }

        @Override
        public void onSuccess(File t) {
            super.onSuccess(t);
        }
    }
}
