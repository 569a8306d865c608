/*
 * Describes one gateway from the device list as a Serializable bean, so a whole Gateway can be put
 * into an Intent extra and read back on the next screen. Every field is a plain string or a
 * boolean with a matching getter and setter. Nothing is checked or derived, so an unset field
 * reads as null or false.
 */
package com.dalviza.smartcloudlock.Model;

import java.io.Serializable;

/**
 * 网关设备数据模型（设备列表中的一台设备，经Intent传递）
 */
public class Gateway implements Serializable {
    private String uuid;
    /**
     * displayName and nickName are stored separately. This class never falls back from one to the
     * other.
     */
    private String displayName;
    private String thumbnail;
    private String mac;
    private String sn;
    private String model;
    private String nickName;
    /** 云端onlineState的value，"on"为在线 */
    private String onlineState;
    /** 当前用户是否为设备管理员 */
    private boolean manager;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    /**
     * Returns the raw text as stored. No online test is made here, so callers compare the value
     * themselves.
     */
    public String getOnlineState() {
        return onlineState;
    }

    public void setOnlineState(String onlineState) {
        this.onlineState = onlineState;
    }

    /**
     * Reads false until setManager(true) is called, so a Gateway built without it treats the user
     * as not the manager.
     */
    public boolean isManager() {
        return manager;
    }

    public void setManager(boolean manager) {
        this.manager = manager;
    }
}
