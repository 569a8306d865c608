// Wi-Fi provisioning stand-in: hotspot discovery listener holder.
package com.aliyun.alink.business.devicecenter.deviceconfig.alisolution.phoneap;

public class AlinkPhoneAPProvision {
    public interface IDiscoveryListener {
        void onFound(PhoneAPDeviceModel model);
    }
}
