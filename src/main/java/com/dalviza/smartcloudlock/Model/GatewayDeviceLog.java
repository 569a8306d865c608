/*
 * Holds one gateway-lock log entry for a list row. Title, body and content are display text, and
 * iconType selects the row icon. The time is kept as formatted text, not as a number.
 */
package com.dalviza.smartcloudlock.Model;

/**
 * 网关门锁的操作日志数据模型
 */
public class GatewayDeviceLog {
    /**
     * Can be set here, but this class offers no getter for it. The same holds for cmd.
     */
    private String uuid;
    /** 日志命令，即value的第一个字段 */
    private String cmd;
    /** 显示用的时间"yyyy-MM-dd HH:mm:ss" */
    private String time;
    private String title;
    /**
     * body and content are separate texts, and each is returned unchanged.
     */
    private String body;
    private String content;
    /** 列表图标的种类 */
    private int iconType;

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setCmd(String cmd) {
        this.cmd = cmd;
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

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getIconType() {
        return iconType;
    }

    public void setIconType(int iconType) {
        this.iconType = iconType;
    }
}
