package com.qualaria.ynblelib.qualaria;

public class YnBleKeyOperation {

    /**
     * DELETE is zero, so an int left at its default reads as DELETE.
     */
    public static final int DELETE = 0;   //delete key
    public static final int ADD = 1;      //add key
}
