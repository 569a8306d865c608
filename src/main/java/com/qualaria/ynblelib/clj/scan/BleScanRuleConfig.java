package com.qualaria.ynblelib.clj.scan;

import java.util.UUID;

/**
 * What a scan looks for: devices advertising one of the service UUIDs and/or the device with one
 * MAC, and how long it runs (milliseconds; 0 or less = until cancelled).
 */
public class BleScanRuleConfig {

    private UUID[] mServiceUuids;
    private String mDeviceMac;
    /**
     * Ten seconds unless set otherwise, the same default as the builder's, so a config created
     * directly scans as long as a default built one.
     */
    private long mScanTimeOut = 10000;

    public UUID[] getServiceUuids() {
        return mServiceUuids;
    }

    public String getDeviceMac() {
        return mDeviceMac;
    }

    public long getScanTimeOut() {
        return mScanTimeOut;
    }

    public static class Builder {

        private UUID[] mServiceUuids;
        private String mDeviceMac;
        private long mTimeOut = 10000;

        public Builder setServiceUuids(UUID[] uuids) {
            this.mServiceUuids = uuids;
            return this;
        }

        public Builder setDeviceMac(String mac) {
            this.mDeviceMac = mac;
            return this;
        }

        public Builder setScanTimeOut(long timeOut) {
            this.mTimeOut = timeOut;
            return this;
        }

        /**
         * The fields are copied by reference, so the UUID array is shared with the builder's
         * caller and later changes to that array show in the config.
         */
        public BleScanRuleConfig build() {
            BleScanRuleConfig config = new BleScanRuleConfig();
            config.mServiceUuids = mServiceUuids;
            config.mDeviceMac = mDeviceMac;
            config.mScanTimeOut = mTimeOut;
            return config;
        }
    }
}
