// Replacement for the Alink push/session dispatcher: hands pushes that arrive on the persistent
// connection to the listeners whose filter accepts the message's method, and session changes to
// the session listeners. Delivery happens on the main thread.
package com.aliyun.alink.sdk.net.anet.api.persistentnet;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class EventDispatcher {
    private static final EventDispatcher instance = new EventDispatcher();

    private final List<IOnPushListener> pushListeners = new ArrayList<>();
    private final List<INetSessionStateListener> sessionListeners = new ArrayList<>();
    private boolean sessionEffective;

    public static EventDispatcher getInstance() {
        return instance;
    }

    /** isApply: also tell the listener the current session state at once. */
    public synchronized void registerNetSessionStateListener(INetSessionStateListener listener, boolean isApply) {
        if (listener == null) {
            return;
        }
        sessionListeners.add(listener);
        if (isApply) {
            final boolean effective = sessionEffective;
            post(() -> {
                if (effective) {
                    listener.onSessionEffective();
                } else {
                    listener.onSessionInvalid();
                }
            });
        }
    }

    /** isApply is kept for the SDK's signature; every registered listener gets the pushes its filter accepts. */
    public synchronized void registerOnPushListener(IOnPushListener listener, boolean isApply) {
        if (listener != null && !pushListeners.contains(listener)) {
            pushListeners.add(listener);
        }
    }

    public synchronized void unregisterOnPushListener(IOnPushListener listener) {
        pushListeners.remove(listener);
    }

    /** Called by the persistent connection when a push arrives. */
    public void dispatchPush(final String message) {
        post(() -> {
            String method;
            try {
                JSONObject json = JSON.parseObject(message);
                method = json.getString("method");
            } catch (Exception e) {
                return;
            }
            List<IOnPushListener> copy;
            synchronized (EventDispatcher.this) {
                copy = new ArrayList<>(pushListeners);
            }
            for (IOnPushListener l : copy) {
                if (method != null && l.filter(method)) {
                    l.onCommand(message);
                }
            }
        });
    }

    /** Called by the persistent connection when its session state changes. */
    public void dispatchSessionState(final boolean effective) {
        List<INetSessionStateListener> copy;
        synchronized (this) {
            sessionEffective = effective;
            copy = new ArrayList<>(sessionListeners);
        }
        post(() -> {
            for (INetSessionStateListener l : copy) {
                if (effective) {
                    l.onSessionEffective();
                } else {
                    l.onSessionInvalid();
                }
            }
        });
    }

    /** Forgets every listener (a new process start). */
    public synchronized void clear() {
        pushListeners.clear();
        sessionListeners.clear();
        sessionEffective = false;
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
