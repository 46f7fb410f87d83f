package cn.sharesdk.sina.weibo;

/**
 * Stand-in for ShareSDK's SinaWeibo platform (not the real library): its NAME, by which
 * ShareSDK.getPlatform finds the stand-in Platform.
 */
public class SinaWeibo {

    public static final String NAME = "SinaWeibo";
}
