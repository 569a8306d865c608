/*
 * Wraps a failed device link call as a Runnable so it can run later, often on another thread, and
 * pass the request and error to the business listener's onFailed.
 */
package com.aliyun.alink.device.alink;

import com.aliyun.alink.sdk.net.anet.api.AError;

class DeviceLinkFailureTask implements Runnable {

    final DeviceLinkBusiness  business;
    final DeviceLinkRequest  request;
    final AError error;

    DeviceLinkFailureTask(DeviceLinkBusiness business, DeviceLinkRequest request, AError error) {
        this.business = business;
        this.request = request;
        this.error = error;
    }

    @Override
    public void run() {
        business.getListener().onFailed(request, error);
    }
}
