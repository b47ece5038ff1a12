package com.bririvan.sdk.common.config;

/**
 * A subclass must be created, but nothing has to be overridden; every check defaults to allowed,
 * so override each one that should be denied.
 */
public abstract class PermissionConfig {

    // 是否可以获取存储信息，例如读取sd卡等
    public boolean isCanUseStorage() {
        return true;
    }

    // 是否可以获取设备状态，例如imei等
    public boolean isCanGetPhoneState() {
        return true;
    }

    // 是否可以获取应用列表
    public boolean isCanGetAppList() {
        return true;
    }

    // 是否可以获取地理位置
    public boolean isCanGetLocation() {
        return true;
    }

    // 是否可以获取androidId
    public boolean isCanGetAndroidId() {
        return true;
    }

    // 是否可以获取oaid
    public boolean isCanGetOAID() {
        return true;
    }

    // 是否允许使用个性化广告
    public boolean isUsePersonalRecommend() {
        return true;
    }

    // 获取IMEI
    public String getImei() {
        // The identifier getters return an empty string rather than null by default.
        return "";
    }

    // 获取AndroidID
    public String getAndroidId() {
        return "";
    }

    // 获取OAID
    public String getOAID() {
        return "";
    }

}
