package cn.sharesdk.wechat.friends;

import android.graphics.Bitmap;

import cn.sharesdk.framework.Platform;

/**
 * Stand-in for ShareSDK's Wechat platform (not the real library): its NAME, by which
 * ShareSDK.getPlatform finds the stand-in Platform, and its share parameters.
 */
public class Wechat {

    public static final String NAME = "Wechat";

    public static class ShareParams extends Platform.ShareParams {
        public Bitmap imageData;

        /**
         * Accepted; the stand-in shares the title and text whatever the type.
         */
        public void setShareType(int shareType) {
        }
    }
}
