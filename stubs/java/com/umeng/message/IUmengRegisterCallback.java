package com.umeng.message;

/**
 * Stand-in for Umeng push's register callback (not the real library): told the device token once
 * PushAgent.enable has registered, on the main thread.
 */
public interface IUmengRegisterCallback {

    void onRegistered(String deviceToken);
}
