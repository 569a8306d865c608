/*
 * Two scan states, each with an int code read through getCode: -1 for idle and 1 for scanning.
 */
package com.qualaria.ynblelib.clj.data;

public enum  BleScanState {
    STATE_IDLE(-1),
    STATE_SCANNING(1);
    private int code;

    BleScanState(int code){
        this.code = code;
    }
    public int getCode(){
        return code;
    }
}
