package net.tsz.afinal;

import android.os.Handler;
import android.os.Looper;

import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.HttpHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Stand-in for afinal's FinalHttp (not the real library): only download(), a real HTTP download
 * (HttpURLConnection) into a file on a worker thread, its callbacks posted to the main thread.
 */
public class FinalHttp {

    /**
     * Least time between two progress reports; the last one always comes.
     */
    private static final long PROGRESS_INTERVAL = 500;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * Fetches url into the file target. With isResume a file already there is continued from its
     * length (a Range request); a server that sends the whole body again gets it written anew.
     */
    public HttpHandler<File> download(final String url, final String target, final boolean isResume,
            final AjaxCallBack<File> callBack) {
        final HttpHandler<File> handler = new HttpHandler<File>();
        post(handler, new Runnable() {
            public void run() {
                callBack.onStart();
            }
        });
        new Thread("FinalHttp download") {
            @Override
            public void run() {
                try {
                    final File file = fetch(url, new File(target), isResume, handler, callBack);
                    if (file != null) {
                        post(handler, new Runnable() {
                            public void run() {
                                callBack.onSuccess(file);
                            }
                        });
                    }
                } catch (final StatusException e) {
                    post(handler, new Runnable() {
                        public void run() {
                            callBack.onFailure(e, e.status, e.getMessage());
                        }
                    });
                } catch (final IOException e) {
                    post(handler, new Runnable() {
                        public void run() {
                            callBack.onFailure(e, 0, e.getMessage());
                        }
                    });
                }
            }
        }.start();
        return handler;
    }

    /**
     * @return the file when it is complete, null when the handler was stopped
     */
    private File fetch(String url, File file, boolean isResume, HttpHandler<File> handler,
            AjaxCallBack<File> callBack) throws IOException {
        long start = isResume && file.exists() ? file.length() : 0;
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            if (start > 0) {
                conn.setRequestProperty("Range", "bytes=" + start + "-");
            }
            int status = conn.getResponseCode();
            if (status == 416 && start > 0) {
                // Nothing is left to fetch: the file is already whole.
                progress(handler, callBack, start, start);
                return file;
            }
            if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_PARTIAL) {
                throw new StatusException(status, status + " " + conn.getResponseMessage());
            }
            if (status == HttpURLConnection.HTTP_OK) {
                start = 0;
            }
            long length = conn.getContentLengthLong();
            long count = length < 0 ? -1 : start + length;
            File dir = file.getParentFile();
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }
            long current = start;
            long lastReport = 0;
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(file, start > 0);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    if (handler.isStop()) {
                        return null;
                    }
                    out.write(buffer, 0, read);
                    current += read;
                    long now = System.currentTimeMillis();
                    if (count > 0 && current < count && now - lastReport >= PROGRESS_INTERVAL) {
                        lastReport = now;
                        progress(handler, callBack, count, current);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (handler.isStop()) {
                return null;
            }
            progress(handler, callBack, count < 0 ? current : count, current);
            return file;
        } finally {
            conn.disconnect();
        }
    }

    private void progress(HttpHandler<File> handler, final AjaxCallBack<File> callBack,
            final long count, final long current) {
        post(handler, new Runnable() {
            public void run() {
                callBack.onLoading(count, current);
            }
        });
    }

    /**
     * Runs the callback on the main thread unless the handler has been stopped by then.
     */
    private void post(final HttpHandler<File> handler, final Runnable callback) {
        mMainHandler.post(new Runnable() {
            public void run() {
                if (!handler.isStop()) {
                    callback.run();
                }
            }
        });
    }

    private static class StatusException extends IOException {
        final int status;

        StatusException(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
