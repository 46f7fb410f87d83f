package cn.sharesdk.tencent.weibo;

/**
 * Stand-in for ShareSDK's TencentWeibo platform (not the real library): its NAME, by which
 * ShareSDK.getPlatform finds the stand-in Platform.
 */
public class TencentWeibo {

    public static final String NAME = "TencentWeibo";
}
