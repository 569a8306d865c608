// Replacement for the Alink business SDK's request sender: sends a TransitoryRequest to the IoT
// cloud stand-in (standin.cloud.IotCloud) as an mtop call with the Alink session, and runs the
// reply through the project's MTopFinishListenerWrapper, so that only data.code "1000" reaches
// onSuccess and every other code reaches onFailed as an AError. Replies come on the main thread,
// as late as the stand-in's slowReply says.
package com.aliyun.alink.business.alink;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.aliyun.alink.business.login.AlinkLoginBusiness;
import com.aliyun.alink.business.mtop.IMTopRequest;
import com.aliyun.alink.business.mtop.MTopResponse;
import com.aliyun.alink.linksdk.MTopCallbackListener;
import com.aliyun.alink.linksdk.MTopFinishListenerWrapper;
import com.aliyun.alink.linksdk.MTopRequestContext;
import com.aliyun.alink.sdk.net.anet.api.AError;
import com.aliyun.alink.sdk.net.anet.api.transitorynet.TransitoryRequest;
import com.aliyun.alink.sdk.net.anet.api.transitorynet.TransitoryResponse;

import java.nio.charset.StandardCharsets;

import mtopsdk.mtop.common.MtopFinishEvent;
import mtopsdk.mtop.domain.MtopResponse;
import standin.cloud.IotCloud;

public class ALinkBusinessEx {

    public interface IListener {
        void onSuccess(TransitoryRequest request, TransitoryResponse response);

        void onFailed(TransitoryRequest request, AError error);
    }

    public void request(final TransitoryRequest request, final IListener listener) {
        send(request, new MTopCallbackListener() {
            @Override
            public boolean needUISafety() {
                return true;
            }

            @Override
            public void onSuccess(IMTopRequest r, MTopResponse response) {
                if (listener != null) {
                    listener.onSuccess(request, toTransitoryResponse(response));
                }
            }

            @Override
            public void onFailure(IMTopRequest r, MTopResponse response) {
                if (listener != null) {
                    listener.onFailed(request, toError(response));
                }
            }
        }, null);
    }

    /** Sends one mtop call; the reply goes through MTopFinishListenerWrapper to the listener. */
    public static void send(final TransitoryRequest request, MTopCallbackListener listener, final Object userContext) {
        final MTopFinishListenerWrapper wrapper = new MTopFinishListenerWrapper(listener);
        final String sid = AlinkLoginBusiness.getInstance().getSessionID();
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            IotCloud.MtopReply reply = IotCloud.get().handleMtop(request.getMethod(), request.getParams(), sid);
            MtopResponse raw = new MtopResponse(request.getMethod(), "1.0", reply.retCode, reply.retMsg,
                    reply.body == null ? null : reply.body.getBytes(StandardCharsets.UTF_8), reply.httpCode);
            MTopRequestContext context = new MTopRequestContext();
            context.request = request;
            context.userContext = userContext;
            wrapper.onFinished(new MtopFinishEvent(raw), context);
        }, IotCloud.get().replyDelay(request.getMethod(), request.getParams()));
    }

    public static TransitoryResponse toTransitoryResponse(MTopResponse response) {
        Object inner = response.data == null ? null : response.data.data;
        return new TransitoryResponse(response, inner == null ? null : JSON.toJSONString(inner));
    }

    public static AError toError(MTopResponse response) {
        AError error = new AError();
        if (response.data != null) {
            try {
                error.setCode(Integer.parseInt(response.data.code));
            } catch (Exception e) {
                error.setCode(-1);
            }
            error.setMsg(response.data.msg);
            error.setSubMsg(response.data.description);
        }
        return error;
    }
}
