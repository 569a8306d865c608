// Replacement for the Alink push-channel binding helper: tells the IoT cloud stand-in which push
// channel (device id + channel name) belongs to the signed-in account.
package com.aliyun.alink.business.helper;

import com.aliyun.alink.business.login.AlinkLoginBusiness;

import standin.cloud.IotCloud;

public class ChannelBindHelper {
    private static final ChannelBindHelper instance = new ChannelBindHelper();

    public static ChannelBindHelper getInstance() {
        return instance;
    }

    /** false: the channel is unbound from the account before a logout. */
    public void onLoginChanged(boolean login) {
        if (!login) {
            IotCloud.get().unbindChannel(AlinkLoginBusiness.getInstance().getSessionID());
        }
    }

    public void registerChannel(String deviceId, String channel, boolean bind) {
        if (bind) {
            IotCloud.get().bindChannel(AlinkLoginBusiness.getInstance().getSessionID(), deviceId, channel);
        }
    }
}
