package net.tsz.afinal.http;

/**
 * Stand-in for afinal's HttpHandler (not the real library): the handle of one running request.
 * After stop() the request ends at its next read and reports nothing more.
 */
public class HttpHandler<T> {

    private volatile boolean mStopped;

    public void stop() {
        mStopped = true;
    }

    public boolean isStop() {
        return mStopped;
    }
}
