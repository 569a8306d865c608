// Replacement for the Alink SDK's send helper: the IOnCallListener form of ALinkBusinessEx.
package com.aliyun.alink.business.helper;

import com.aliyun.alink.business.alink.ALinkBusinessEx;
import com.aliyun.alink.business.mtop.IMTopRequest;
import com.aliyun.alink.business.mtop.MTopResponse;
import com.aliyun.alink.linksdk.MTopCallbackListener;
import com.aliyun.alink.sdk.net.anet.api.IOnCallListener;
import com.aliyun.alink.sdk.net.anet.api.transitorynet.TransitoryRequest;

public class AlinkSenderHelper {
    private static final AlinkSenderHelper instance = new AlinkSenderHelper();

    public static AlinkSenderHelper getInstance() {
        return instance;
    }

    public void asyncSend(final TransitoryRequest request, final IOnCallListener listener) {
        ALinkBusinessEx.send(request, new MTopCallbackListener() {
            @Override
            public boolean needUISafety() {
                return listener != null && listener.needUISafety();
            }

            @Override
            public void onSuccess(IMTopRequest r, MTopResponse response) {
                if (listener != null) {
                    listener.onSuccess(request, ALinkBusinessEx.toTransitoryResponse(response));
                }
            }

            @Override
            public void onFailure(IMTopRequest r, MTopResponse response) {
                if (listener != null) {
                    listener.onFailed(request, ALinkBusinessEx.toError(response));
                }
            }
        }, null);
    }
}
