package cn.sharesdk.tencent.qq;

/**
 * Stand-in for ShareSDK's QQ platform (not the real library): its NAME, by which
 * ShareSDK.getPlatform finds the stand-in Platform.
 */
public class QQ {

    public static final String NAME = "QQ";
}
