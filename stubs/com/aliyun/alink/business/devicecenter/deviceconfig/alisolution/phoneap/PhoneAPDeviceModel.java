// Wi-Fi provisioning stand-in: a gateway found in hotspot (phone-AP) mode.
package com.aliyun.alink.business.devicecenter.deviceconfig.alisolution.phoneap;

public class PhoneAPDeviceModel {
    public String model;
    public String mac;

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PhoneAPDeviceModel)) return false;
        PhoneAPDeviceModel other = (PhoneAPDeviceModel) o;
        return mac != null ? mac.equals(other.mac) : other.mac == null && model != null && model.equals(other.model);
    }

    @Override
    public int hashCode() {
        return mac != null ? mac.hashCode() : 0;
    }
}
