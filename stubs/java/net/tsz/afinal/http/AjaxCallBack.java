package net.tsz.afinal.http;

/**
 * Stand-in for afinal's AjaxCallBack (not the real library): what a FinalHttp download reports,
 * always on the main thread. Each method does nothing unless overridden.
 */
public abstract class AjaxCallBack<T> {

    public void onStart() {
    }

    /**
     * @param count   the whole length in bytes, or -1 while it is not known
     * @param current the bytes in the file so far, a resumed part included
     */
    public void onLoading(long count, long current) {
    }

    public void onSuccess(T t) {
    }

    /**
     * @param errorNo the HTTP status that refused the request, or 0 when none came
     */
    public void onFailure(Throwable t, int errorNo, String strMsg) {
    }
}
