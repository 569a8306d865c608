package com.qualaria.ynblelib.clj.data;

/**
 * Holds only DATA_WRITE_SINGLE, 0x01; no other write type is defined.
 */
public class BleWriteState {
    // write type  数据写入方式
    public static final int DATA_WRITE_SINGLE = 0x01;   // single package ； 单包
}
