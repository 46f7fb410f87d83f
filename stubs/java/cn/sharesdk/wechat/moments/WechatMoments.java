package cn.sharesdk.wechat.moments;

/**
 * Stand-in for ShareSDK's WechatMoments platform (not the real library): its NAME, by which
 * ShareSDK.getPlatform finds the stand-in Platform.
 */
public class WechatMoments {

    public static final String NAME = "WechatMoments";
}
