/*
 * Feeds MtopResponse objects straight into MTopFinishListenerWrapper.onFinished and records what
 * reaches the MTopCallbackListener: success or failure, the business code, the response and the
 * calling thread. finish builds a request context carrying a user context, calls the wrapper and
 * then idles the main looper, because a listener asking for UI safety is answered there. The cases
 * show business code 1000 delivered as success, transport and system errors mapped to 101 to 105,
 * listeners without UI safety answered on another thread, and a null event dropped.
 */
package com.aliyun.alink.linksdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.aliyun.alink.business.mtop.IMTopRequest;
import com.aliyun.alink.business.mtop.MTopResponse;
import com.aliyun.alink.sdk.net.anet.api.transitorynet.TransitoryRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import mtopsdk.mtop.common.MtopFinishEvent;
import mtopsdk.mtop.domain.MtopResponse;

@RunWith(RobolectricTestRunner.class)
public class MTopFinishListenerWrapperTest {

    /**
     * The ui flag is what needUISafety returns, and it decides between main-thread and worker
     * delivery.
     */
    static class Recorder implements MTopCallbackListener {
        final boolean ui;
        final List<String> results = new ArrayList<>();
        final CountDownLatch done = new CountDownLatch(1);
        MTopResponse last;
        Thread thread;

        Recorder(boolean ui) { this.ui = ui; }

        public boolean needUISafety() { return ui; }

        public void onSuccess(IMTopRequest request, MTopResponse response) { record("ok", response); }

        public void onFailure(IMTopRequest request, MTopResponse response) { record("fail", response); }

        private void record(String kind, MTopResponse response) {
            last = response;
            thread = Thread.currentThread();
            // Records the kind and the business code, for example "ok 1000", or "fail null" when
            // the response has no data.
            results.add(kind + " " + (response.data == null ? null : response.data.code));
            done.countDown();
        }
    }

    private static Recorder finish(MtopResponse raw, Object userContext) {
        Recorder recorder = new Recorder(true);
        MTopRequestContext context = new MTopRequestContext();
        context.request = new TransitoryRequest();
        context.userContext = userContext;
        new MTopFinishListenerWrapper(recorder).onFinished(new MtopFinishEvent(raw), context);
        // Needed because this recorder asks for UI safety, so its result is posted to the main
        // looper.
        shadowOf(Looper.getMainLooper()).idle();
        return recorder;
    }

    private static MtopResponse reply(String retCode, String body, int http) {
        // Builds a response for one fixed API; retCode selects the mtop outcome, body is UTF-8
        // JSON or null, and http is the status code.
        return new MtopResponse("mtop.openalink.app.core.device.getdetail", "1.0", retCode, "msg",
                body == null ? null : body.getBytes(StandardCharsets.UTF_8), http);
    }

    @Test
    public void code1000IsDeliveredAsSuccessWithDataAndContext() {
        Object userContext = new Object();
        // The business code sits in the body's data.code, and data.data becomes the JSON object
        // passed on.
        Recorder r = finish(reply(MtopResponse.SUCCESS, "{\"data\":{\"code\":\"1000\",\"data\":{\"managerFlag\":0}}}", 200), userContext);

        assertEquals("[ok 1000]", r.results.toString());
        assertEquals(0, ((JSONObject) r.last.data.data).getIntValue("managerFlag"));
        // The same userContext instance comes back as reqContext.
        assertSame(userContext, r.last.reqContext);
        assertEquals("mtop.openalink.app.core.device.getdetail", r.last.getApi());
        assertSame(Looper.getMainLooper().getThread(), r.thread);
    }

    @Test
    public void failuresAreMappedToCodes101To105OrTheBusinessCode() {
        // A valid body with a non-1000 code fails with that code, here 4001.
        assertEquals("[fail 4001]", finish(reply(MtopResponse.SUCCESS, "{\"data\":{\"code\":\"4001\",\"msg\":\"参数错误\"}}", 200), null).results.toString());
        // An unparseable body and a null response both give 101.
        assertEquals("[fail 101]", finish(reply(MtopResponse.SUCCESS, "not json", 200), null).results.toString());
        assertEquals("[fail 101]", finish(null, null).results.toString());
        // A signature error gives 102.
        assertEquals("[fail 102]", finish(reply(MtopResponse.ILLEGAL_SIGN, null, 200), null).results.toString());
        Recorder noNet = finish(reply(MtopResponse.NO_NETWORK, null, 200), null);
        assertEquals("[fail 103]", noNet.results.toString());
        // No network and network error both give 103, with a fixed message and no data.
        assertEquals("网络连接已经断开", noNet.last.data.msg);
        assertNull(noNet.last.data.data);
        assertEquals("[fail 103]", finish(reply(MtopResponse.NETWORK_ERROR, null, 200), null).results.toString());
        // An expired session gives 104.
        assertEquals("[fail 104]", finish(reply(MtopResponse.SESSION_EXPIRED, null, 200), null).results.toString());
        // Flow limiting, here with HTTP 419, and an unknown API both fall under 105.
        assertEquals("[fail 105]", finish(reply("FAIL_SYS_FLOWLIMIT", null, 419), null).results.toString());
        assertEquals("[fail 105]", finish(reply("FAIL_SYS_API_NOT_FOUNDED", null, 200), null).results.toString());
    }

    @Test
    public void withoutUiSafetyTheResultComesOnAWorkerThreadAndANullEventIsDropped() throws Exception {
        Recorder worker = new Recorder(false);
        new MTopFinishListenerWrapper(worker).onFinished(new MtopFinishEvent(reply(MtopResponse.SUCCESS,
                "{\"data\":{\"code\":\"1000\"}}", 200)), null);
        // Nothing is idled here; the latch wait alone shows the callback runs off the main looper.
        assertTrue(worker.done.await(5, TimeUnit.SECONDS));
        assertNotEquals(Looper.getMainLooper().getThread(), worker.thread);

        Recorder none = new Recorder(true);
        new MTopFinishListenerWrapper(none).onFinished(null, null);
        shadowOf(Looper.getMainLooper()).idle();
        // A null event is ignored: even after idling, no callback ran.
        assertTrue(none.results.isEmpty());
    }
}
