package cn.sharesdk.framework;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

/**
 * Stand-in for ShareSDK's Platform (not the real library): one sign-in and share platform, found
 * by its NAME through ShareSDK. No outside service is reached: signing in signs in a local account
 * of the platform (see PlatformDb), and a share is taken as done. Every answer comes through the
 * PlatformActionListener on the main thread.
 */
public class Platform {

    public static final int ACTION_AUTHORIZING = 1;
    public static final int ACTION_USER_INFOR = 8;
    public static final int ACTION_SHARE = 9;

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final String mName;
    private final PlatformDb mDb;
    private PlatformActionListener mListener;

    Platform(Context context, String name) {
        mName = name;
        mDb = new PlatformDb(context, name);
    }

    public String getName() {
        return mName;
    }

    public PlatformDb getDb() {
        return mDb;
    }

    /**
     * @return whether an account is signed in on this platform
     */
    public boolean isValid() {
        return mDb.getUserId() != null;
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        mListener = listener;
    }

    /**
     * Accepted; the stand-in has no platform client to sign in through.
     */
    public void SSOSetting(boolean disable) {
    }

    public void authorize() {
        signIn(ACTION_AUTHORIZING);
    }

    /**
     * Signs in the local account of this platform and answers with its user's details.
     */
    public void showUser(String account) {
        signIn(ACTION_USER_INFOR);
    }

    public void removeAccount() {
        mDb.removeAccount();
    }

    public void removeAccount(boolean removeCookie) {
        mDb.removeAccount();
    }

    public void share(ShareParams params) {
        HashMap<String, Object> res = new HashMap<String, Object>();
        res.put("title", params.getTitle());
        res.put("text", params.getText());
        complete(ACTION_SHARE, res);
    }

    private void signIn(int action) {
        mDb.signIn();
        HashMap<String, Object> res = new HashMap<String, Object>();
        res.put("id", mDb.getUserId());
        res.put("nickname", mDb.getUserName());
        complete(action, res);
    }

    private void complete(final int action, final HashMap<String, Object> res) {
        final PlatformActionListener listener = mListener;
        if (listener == null) {
            return;
        }
        MAIN.post(new Runnable() {
            public void run() {
                listener.onComplete(Platform.this, action, res);
            }
        });
    }

    public static class ShareParams {
        private String mTitle;
        private String mText;

        public void setTitle(String title) {
            mTitle = title;
        }

        public String getTitle() {
            return mTitle;
        }

        public void setText(String text) {
            mText = text;
        }

        public String getText() {
            return mText;
        }
    }
}
