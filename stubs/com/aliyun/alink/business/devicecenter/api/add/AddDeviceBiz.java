// Wi-Fi provisioning stand-in (device side): startAddDevice runs the pre-check and asks for the
// Wi-Fi (onProvisionPrepare); toggleProvision hands SSID and password to a gateway of the chosen
// model that waits for provisioning in the IoT cloud stand-in (the one whose hotspot the phone
// joined through HotspotHelper.switchAP, if any). If the Wi-Fi is known and the
// password right, the gateway joins: the cloud registers it, binds it to the signed-in user and
// pushes open.deviceBindRelChange BIND; the listener gets onJoinedResult(true, uuid). A wrong
// password, an unknown Wi-Fi or no waiting gateway ends after the time-out in
// onProvisionedResult(false, PROVISION_TIMEOUT). Callbacks run on the main looper.
package com.aliyun.alink.business.devicecenter.api.add;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.aliyun.alink.business.devicecenter.api.hotspot.HotspotHelper;
import com.aliyun.alink.business.devicecenter.base.DCErrorCode;
import com.aliyun.alink.business.login.AlinkLoginBusiness;

import standin.cloud.IotCloud;

public class AddDeviceBiz {
    private static final AddDeviceBiz instance = new AddDeviceBiz();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private DeviceInfo device;
    private IAddDeviceListener listener;
    private int run;

    public static AddDeviceBiz getInstance() {
        return instance;
    }

    public void setDevice(DeviceInfo deviceInfo) {
        this.device = deviceInfo;
    }

    public void startAddDevice(Activity activity, IAddDeviceListener listener) {
        this.listener = listener;
        final int myRun = ++run;
        handler.post(() -> {
            if (myRun != run || this.listener == null) return;
            if (device == null || device.model == null) {
                this.listener.onPreCheck(false, new DCErrorCode(DCErrorCode.PARAMS_ERROR, "no device model"));
                this.listener.onProvisionedResult(false, new DCErrorCode(DCErrorCode.PARAMS_ERROR, "no device model"));
                return;
            }
            this.listener.onPreCheck(true, null);
            this.listener.onProvisionPrepare();
        });
    }

    /** Sends the Wi-Fi to the waiting gateway; timeout in seconds. */
    public void toggleProvision(final String ssid, final String password, int timeout) {
        final int myRun = run;
        final IAddDeviceListener l = listener;
        final DeviceInfo d = device;
        if (l == null) return;
        handler.post(() -> {
            if (myRun != run) return;
            l.onProvisioning();
            String mac = d.mac != null ? d.mac : HotspotHelper.getInstance().joinedMac(d.model);
            final String uuid = IotCloud.get().provisionGateway(d.model, mac, ssid, password,
                    AlinkLoginBusiness.getInstance().getSessionID());
            if (uuid == null) {
                handler.postDelayed(() -> {
                    if (myRun != run) return;
                    l.onProvisionedResult(false, new DCErrorCode(DCErrorCode.PROVISION_TIMEOUT, "provision timeout"));
                }, Math.max(timeout, 1) * 1000L);
                return;
            }
            l.onProvisionedResult(true, null);
            l.onJoining(DeviceInfo.JoinStep.EnrolleeProtocol_ACTVING);
            handler.post(() -> {
                if (myRun != run) return;
                l.onJoinedResult(true, uuid, null);
            });
        });
    }

    public void stopAddDevice() {
        run++;
        listener = null;
        handler.removeCallbacksAndMessages(null);
    }
}
