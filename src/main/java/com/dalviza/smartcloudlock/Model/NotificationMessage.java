/*
 * Holds one history message as four strings: when it arrived, the device's display name and
 * nickname, and the message text. Nothing is parsed or checked, so time stays exactly as given.
 */
package com.dalviza.smartcloudlock.Model;

/**
 * 历史消息数据模型
 */
public class NotificationMessage {
    private String time;
    private String displayName;
    /**
     * Kept beside displayName. Neither one replaces the other here.
     */
    private String nickName;
    private String msg;

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
