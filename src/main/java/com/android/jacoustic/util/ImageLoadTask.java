/*
 * Queries MediaStore for the DATA path of every external image, sorted by DATE_MODIFIED
 * descending. doInBackground walks the cursor and puts each path in a bucket keyed by its parent
 * folder's absolute path. A LinkedHashMap keeps the buckets in the order their first image
 * appeared, so the folders come out ordered by their newest image. onPostExecute then hands the
 * list to the listener on the UI thread.
 */
package com.android.jacoustic.util;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.MediaStore;

import com.android.jacoustic.bean.ChooseImageBean;
import com.android.jacoustic.bean.ImageGroup;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Finds the device's images (newest first) off the UI thread and groups them by the folder they
 * are in. The listener gets the groups, or null when the images can't be read.
 */
public class ImageLoadTask extends AsyncTask<Void, Void, List<ImageGroup>> {

    public interface ChooseImgListener {
        void onReceive(List<ImageGroup> list);
    }

    private final Context mContext;
    private final ChooseImgListener mListener;

    public ImageLoadTask(Context context, ChooseImgListener listener) {
        // The application context is kept rather than the caller's, so a long scan doesn't hold an
        // Activity.
        mContext = context.getApplicationContext();
        mListener = listener;
    }

    @Override
    protected List<ImageGroup> doInBackground(Void... params) {
        Cursor cursor = mContext.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Images.Media.DATA}, null, null,
                MediaStore.Images.Media.DATE_MODIFIED + " DESC");
        // A null cursor ends the scan with null, which differs from the empty list returned when
        // the cursor has no rows.
        if (cursor == null) {
            return null;
        }
        Map<String, ImageGroup> groups = new LinkedHashMap<String, ImageGroup>();
        try {
            while (cursor.moveToNext()) {
                String path = cursor.getString(0);
                if (path == null) {
                    continue;
                }
                File dir = new File(path).getParentFile();
                // A path with no parent falls into the "" group, whose DirName is also empty.
                String dirPath = dir == null ? "" : dir.getAbsolutePath();
                ImageGroup group = groups.get(dirPath);
                if (group == null) {
                    group = new ImageGroup();
                    group.setDirName(dir == null ? "" : dir.getName());
                    group.setFirstImgPath(path);
                    group.setImages(new ArrayList<ChooseImageBean>());
                    groups.put(dirPath, group);
                }
                ChooseImageBean bean = new ChooseImageBean();
                bean.setPath(path);
                group.getImages().add(bean);
            }
        } finally {
            // Closed in finally, so the cursor is freed even if reading a row throws.
            cursor.close();
        }
        return new ArrayList<ImageGroup>(groups.values());
    }

    @Override
    protected void onPostExecute(List<ImageGroup> result) {
        if (mListener != null) {
            mListener.onReceive(result);
        }
    }
}
