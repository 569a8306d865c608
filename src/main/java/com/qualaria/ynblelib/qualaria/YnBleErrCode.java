/*
 * One-byte status codes, with 0x00 for success. Values are distinct but not contiguous, with gaps
 * after 0x0d and after 0x19, so a switch over them needs a default branch for bytes not listed
 * here.
 */
package com.qualaria.ynblelib.qualaria;

public class YnBleErrCode {

    public static final byte EOK = 0x00;         //操作成功
    public static final byte EWAITING = 0x01;    //等待用户操作
    public static final byte EILLEGAL = 0x02;    //非法包
    public static final byte ECONTINUE = 0x03;    //继续
    public static final byte EEXIST = 0x04;    //已存在
    public static final byte EFULL = 0x05;    //已满
    public static final byte ETIMEOUT = 0x06;   //超时退出
    public static final byte EBADQUALITY = 0x07;   //指纹图像质量较差
    public static final byte EFAIL = 0x08;   //操作失败
    public static final byte EINVAL = 0x09;   //非法操作（如密钥有效期不合理）
    public static final byte EIDENTIFY = 0x0a;   //身份识别操作出错
    public static final byte EEMPTY = 0x0b;   //已为空
    public static final byte ENOTEXIST = 0x0c;    //被操作对象不存在
    public static final byte EDELONLYADMIN = 0x0d;   //禁止删除唯一管理员
    /**
     * From here on the codes name which store is full or which credential already exists,
     * narrowing EFULL and EEXIST.
     */
    public static final byte EADMINFULL = 0x14;  //管理员已满
    public static final byte EFPFULL = 0x15;    //指纹ID已满
    public static final byte EPWDFULL = 0x16;   //密码ID已满
    public static final byte ERFICFULL = 0x17;  //RFIC ID已满
    public static final byte EREMOTEFULL = 0x18; //遥控器ID已满
    public static final byte EBLEFULL = 0x19; //蓝牙ID已满
    public static final byte EFPEXIST = 0x1e; //指纹已经存在
    public static final byte EPWDEXIST = 0x1f; //密码已经存在
    public static final byte ERFICEXIST = 0x20; //RFIC已经存在
}
