/*
 * Carries one finished Mtop result (success flag, request and response) to the listener held by an
 * MTopFinishListenerWrapper. All four fields are fixed when the task is built, and the listener is
 * looked up only when the task runs.
 */
package com.aliyun.alink.linksdk;

import com.aliyun.alink.business.mtop.IMTopRequest;
import com.aliyun.alink.business.mtop.MTopResponse;

/**
 * 将结果分发给MTopFinishListenerWrapper的listener; 在ThreadTools选定的线程上运行
 */
class MTopDispatchTask implements Runnable {

    final MTopFinishListenerWrapper wrapper;
    final boolean success;
    final IMTopRequest request;
    final MTopResponse response;

    MTopDispatchTask(MTopFinishListenerWrapper wrapper, boolean success, IMTopRequest request, MTopResponse response) {
        this.wrapper = wrapper;
        this.success = success;
        this.request = request;
        this.response = response;
    }

    @Override
    public void run() {
        // The listener is read when the task runs, as the device-link tasks do.
        MTopCallbackListener listener = wrapper.listener;
        // If the wrapper's listener is null at run time, the result is dropped without notice.
        if (listener == null) {
            return;
        }
        if (success) {
            listener.onSuccess(request, response);
        } else {
            listener.onFailure(request, response);
        }
    }
}
