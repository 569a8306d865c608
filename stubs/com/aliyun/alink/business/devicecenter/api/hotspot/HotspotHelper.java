// Wi-Fi provisioning stand-in (hotspot way): discoveryDevices reports the gateways that the IoT
// cloud stand-in has in hotspot mode; switchAP hands one of them the Wi-Fi; when the Wi-Fi is
// right the gateway joins (the cloud binds it and pushes BIND) and onSucc gets its DeviceInfo,
// otherwise onFail. Callbacks run on the main looper.
package com.aliyun.alink.business.devicecenter.api.hotspot;

import android.os.Handler;
import android.os.Looper;

import com.aliyun.alink.business.devicecenter.api.add.DeviceInfo;
import com.aliyun.alink.business.devicecenter.deviceconfig.alisolution.phoneap.AlinkPhoneAPProvision;
import com.aliyun.alink.business.devicecenter.deviceconfig.alisolution.phoneap.PhoneAPDeviceModel;
import com.aliyun.alink.business.login.AlinkLoginBusiness;

import java.util.List;

import standin.cloud.IotCloud;

public class HotspotHelper {
    private static final HotspotHelper instance = new HotspotHelper();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AlinkPhoneAPProvision.IDiscoveryListener discoveryListener;

    public interface ISwitchApResultListenr {
        void onSucc(DeviceInfo deviceInfo);

        void onFail(String errMsg);
    }

    public static HotspotHelper getInstance() {
        return instance;
    }

    public void discoveryDevices(AlinkPhoneAPProvision.IDiscoveryListener listener) {
        discoveryListener = listener;
        handler.post(() -> {
            if (discoveryListener != listener) return;
            List<String[]> found = IotCloud.get().hotspotGateways();
            for (String[] g : found) {
                PhoneAPDeviceModel m = new PhoneAPDeviceModel();
                m.model = g[0];
                m.mac = g[1];
                listener.onFound(m);
            }
        });
    }

    public void stopDiscovery() {
        discoveryListener = null;
    }

    public void switchAP(final PhoneAPDeviceModel device, final String ssid, final String password, final ISwitchApResultListenr listener) {
        handler.post(() -> {
            String uuid = IotCloud.get().provisionGateway(device.model, device.mac, ssid, password,
                    AlinkLoginBusiness.getInstance().getSessionID());
            if (listener == null) return;
            if (uuid == null) {
                listener.onFail("switch ap failed");
            } else {
                DeviceInfo info = new DeviceInfo();
                info.model = device.model;
                info.mac = device.mac;
                listener.onSucc(info);
            }
        });
    }
}
