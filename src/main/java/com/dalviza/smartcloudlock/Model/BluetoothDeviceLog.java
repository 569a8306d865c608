/*
 * Holds one operation-log entry of a Bluetooth lock in plain fields. The log type and key type
 * stay raw ints and time stays display text, so anything that sorts entries must first convert the
 * text to a timestamp.
 */
package com.dalviza.smartcloudlock.Model;

/**
 * 蓝牙锁的操作日志数据模型
 */
public class BluetoothDeviceLog {
    private String uuid;
    /** 日志类型：2 开门，8 添加钥匙，13 钥匙冻结，14 非法操作，15 删除钥匙 */
    private int logType;
    /**
     * Kept as the raw number it was set with. Nothing in this class interprets it.
     */
    private int keyType;
    /** 显示用的时间"yyyy-MM-dd HH:mm:ss"，排序时由QualariaUtils.dateToStamp换算 */
    private String time;
    /**
     * Title and content hold finished text. Nothing here derives them from logType or keyType.
     */
    private String title;
    private String content;

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public int getLogType() {
        return logType;
    }

    public void setLogType(int logType) {
        this.logType = logType;
    }

    public int getKeyType() {
        return keyType;
    }

    public void setKeyType(int keyType) {
        this.keyType = keyType;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
