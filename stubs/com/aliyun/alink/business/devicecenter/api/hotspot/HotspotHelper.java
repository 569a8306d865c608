// Wi-Fi provisioning stand-in (hotspot way): discoveryDevices reports the gateways that the IoT
// cloud stand-in has in hotspot mode; switchAP connects the phone to one gateway's hotspot and
// hands onSucc its DeviceInfo (onFail when it is no longer in hotspot mode). The gateway joins
// only when AddDeviceBiz then provisions it over that hotspot. Callbacks run on the main looper.
package com.aliyun.alink.business.devicecenter.api.hotspot;

import android.os.Handler;
import android.os.Looper;

import com.aliyun.alink.business.devicecenter.api.add.DeviceInfo;
import com.aliyun.alink.business.devicecenter.deviceconfig.alisolution.phoneap.AlinkPhoneAPProvision;
import com.aliyun.alink.business.devicecenter.deviceconfig.alisolution.phoneap.PhoneAPDeviceModel;

import java.util.List;

import standin.cloud.IotCloud;

public class HotspotHelper {
    private static final HotspotHelper instance = new HotspotHelper();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AlinkPhoneAPProvision.IDiscoveryListener discoveryListener;
    private String[] joined; // the cloud's entry {model, mac} of the gateway whose hotspot the phone is on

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
            joined = null;
            for (String[] g : IotCloud.get().hotspotGateways()) {
                if (g[0].equals(device.model) && g[1].equals(device.mac)) joined = g;
            }
            if (listener == null) return;
            if (joined == null) {
                listener.onFail("switch ap failed");
            } else {
                DeviceInfo info = new DeviceInfo();
                info.model = device.model;
                info.mac = device.mac;
                listener.onSucc(info);
            }
        });
    }

    /** The MAC of the gateway of this model whose hotspot the phone is on, or null. */
    public String joinedMac(String model) {
        for (String[] g : IotCloud.get().hotspotGateways()) {
            if (g == joined && g[0].equals(model)) return g[1];
        }
        return null;
    }
}
