/*
 * Wraps a successful device link call as a Runnable so it can run later, often on another thread,
 * and pass the request and reply to onSuccess.
 */
package com.aliyun.alink.device.alink;

class DeviceLinkSuccessTask implements Runnable {

    final DeviceLinkBusiness  business;
    final DeviceLinkRequest  request;
    final DeviceLinkResponse response;

    DeviceLinkSuccessTask(DeviceLinkBusiness business, DeviceLinkRequest request, DeviceLinkResponse response) {
        this.business = business;
        this.request = request;
        this.response = response;
    }

    @Override
    public void run() {
        business.getListener().onSuccess(request, response);
    }
}
