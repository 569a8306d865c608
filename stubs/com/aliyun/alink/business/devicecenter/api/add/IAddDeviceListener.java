// Wi-Fi provisioning stand-in: the add-device progress listener.
package com.aliyun.alink.business.devicecenter.api.add;

import com.aliyun.alink.business.devicecenter.base.DCErrorCode;

public interface IAddDeviceListener {
    void onPreCheck(boolean isSupportSoftAP, DCErrorCode errorCode);

    void onProvisionPrepare();

    void onProvisioning();

    void onProvisionedResult(boolean isSuccess, DCErrorCode error);

    void onJoining(DeviceInfo.JoinStep step);

    void onJoinedResult(boolean isSuccess, String iotId, DCErrorCode error);
}
