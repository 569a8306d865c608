// Stand-in for the IoT cloud: a plain in-process stand-in for the server that the app and the
// Alink device code talk to, and that commands the gateways and their door locks. It keeps the
// state (accounts and sessions, products, devices with their status attributes, bindings,
// private data, logs, lock keys, pending key changes, messages, QR keys, Wi-Fi networks and
// gateways waiting for provisioning), answers every mtop method the app sends
// (handleMtop), the device-service calls of the persistent connection (handleDeviceRequest:
// registerDevice, loginDevice, getAlinkTime, postDeviceData, logoutDevice), and pushes device
// events to the app and to the logged-in Alink device through EventDispatcher.
// Public API for tests and the launcher run: reset, seed*, bind, attachLock, device, status,
// privateData, logs, messages, push*, lockEvent, setNetworkAvailable, setServerTimeOffset,
// expireDeviceSession, slowReply, requests, pushes (see the README).
package standin.cloud;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.aliyun.alink.sdk.net.anet.api.persistentnet.EventDispatcher;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class IotCloud {
    public static final String PREFIX = "mtop.openalink.";
    public static final String GATEWAY_MODEL = "QUALARIA_SECURITY_GATEWAY_SMART_GATEWAY02";
    public static final String BLUETOOTH_MODEL = "QUALARIA_SECURITY_SMARTDOOR_ALOCK_BLUETOOTH";
    public static final String GATEWAY_PRODUCT_KEY = "gwProductKey01";
    public static final String GATEWAY_PRODUCT_SECRET = "gwProductSecret01";
    public static final String BLUETOOTH_PRODUCT_KEY = "bleProductKey01";
    public static final String BLUETOOTH_PRODUCT_SECRET = "bleProductSecret01";
    public static final String DEFAULT_WIFI_SSID = "HomeWiFi";
    public static final String DEFAULT_WIFI_PASSWORD = "12345678";

    /** Business codes in data.code. */
    public static final String CODE_OK = "1000";
    public static final String CODE_PARAM = "4001";
    public static final String CODE_NOT_FOUND = "4002";
    public static final String CODE_NO_PERMISSION = "4003";
    public static final String CODE_QR_INVALID = "4004";
    /** Device-service errors: code 4103 with these sub codes (3001/3071 are the ones the device code recovers from). */
    public static final int DEVICE_ERROR = 4103;
    public static final int SUB_SESSION_EXPIRED = 3001;
    public static final int SUB_SIGN = 3002;
    public static final int SUB_UNKNOWN_KEY = 3003;
    public static final int SUB_PARAMS = 3004;
    public static final int SUB_TIME = 3071;
    public static final int NETWORK_ERROR = 4100;
    public static final long MAX_CLOCK_SKEW_SECONDS = 300;

    public static class Account {
        public String userId;
        public String auid;
        public String loginId;
        public String password;
        public String displayName;
        public String mobile;
        /** Sign-in token of the current OpenAccount session, if any. */
        public String token;
    }

    public static class Product {
        public String model;
        public String deviceName;
        public String icon;
        public String productKey;
        public String productSecret;
        public boolean gateway;
    }

    public static class LockKey {
        public int id;
        public int type;
        public int userType;
        public String password;
        public String beginTime;
        public String endTime;
    }

    public static class Device {
        public String uuid;
        public String model;
        public String mac;
        public String sn;
        public String displayName;
        public String nickName;
        public String thumbnail;
        public boolean gateway;
        /** Alink device session (loginDevice). */
        public boolean loggedIn;
        /** Status attributes name -> {value, when}. */
        public final LinkedHashMap<String, JSONObject> status = new LinkedHashMap<>();
        public final Map<String, String> privateData = new HashMap<>();
        /** Operation log entries {uuid, value, when}. */
        public final List<JSONObject> logs = new ArrayList<>();
        /** Key changes the app has not merged yet {uuid, value, when}; cleared by CmdSDS 25. */
        public final List<JSONObject> opKeys = new ArrayList<>();
        /** Bound user ids; the first one is the manager. */
        public final List<String> users = new ArrayList<>();
        /** The gateway's door lock (sub-device) MAC, or null. */
        public String lockMac;
        /** A lock is near the gateway and pairs on CmdSDS 11. */
        public boolean lockInRange = true;
        public boolean locked = true;
        public final TreeMap<Integer, LockKey> keys = new TreeMap<>();

        public String attr(String name) {
            JSONObject a = status.get(name);
            return a == null ? null : a.getString("value");
        }
    }

    public static class MtopReply {
        public String retCode;
        public String retMsg;
        public String body;
        public int httpCode = 200;
    }

    public static class DeviceReply {
        public boolean ok;
        public String body;
        public int code;
        public int subCode;
        public String msg;
    }

    public static class Result {
        public boolean ok;
        public String value;
        public int code;
        public String msg;
    }

    private static final IotCloud INSTANCE = new IotCloud();

    public static IotCloud get() {
        return INSTANCE;
    }

    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, String> openAccountTokens = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, String> iotTokens = new HashMap<>();
    private final Map<String, String> channels = new HashMap<>();
    private final Map<String, Product> products = new LinkedHashMap<>();
    private final Map<String, String[]> deviceCredentials = new HashMap<>();
    private final Map<String, Device> devices = new LinkedHashMap<>();
    private final Map<String, String> qrKeys = new HashMap<>();
    private final Map<String, List<JSONObject>> messages = new HashMap<>();
    private final Map<String, String> wifi = new HashMap<>();
    private final List<String[]> waitingGateways = new ArrayList<>();
    private final List<String[]> hotspotGateways = new ArrayList<>();
    private final List<String> requests = new ArrayList<>();
    private final List<String> pushes = new ArrayList<>();
    private final Map<String, Long> lateReplies = new HashMap<>();
    private boolean networkAvailable = true;
    private long serverTimeOffset;
    private String appUserId;
    private int nextUser = 10001;
    private int nextId = 1;

    private IotCloud() {
        seed();
    }

    // ------------------------------------------------------------------ test / launcher API

    /** Forgets everything, drops the SDK's push and session listeners (a fresh app start), and seeds the defaults again. */
    public synchronized void reset() {
        seed();
        EventDispatcher.getInstance().clear();
    }

    /** Default accounts, products, Wi-Fi and waiting gateways. */
    private void seed() {
        accounts.clear();
        openAccountTokens.clear();
        sessions.clear();
        iotTokens.clear();
        channels.clear();
        products.clear();
        deviceCredentials.clear();
        devices.clear();
        qrKeys.clear();
        messages.clear();
        wifi.clear();
        waitingGateways.clear();
        hotspotGateways.clear();
        requests.clear();
        pushes.clear();
        lateReplies.clear();
        networkAvailable = true;
        serverTimeOffset = 0;
        appUserId = null;
        nextUser = 10001;
        nextId = 1;

        seedAccount("13800000000", "123456", "测试用户", "13800000000");
        seedAccount("13900000000", "654321", null, "13900000000");
        seedProduct(GATEWAY_MODEL, "智能网关", GATEWAY_PRODUCT_KEY, GATEWAY_PRODUCT_SECRET, true);
        seedProduct(BLUETOOTH_MODEL, "蓝牙门锁", BLUETOOTH_PRODUCT_KEY, BLUETOOTH_PRODUCT_SECRET, false);
        seedProduct("QUALARIA_SECURITY_GATEWAY_ALOCK_GATEWAY", "网关(旧款)", null, null, true);
        addWifi(DEFAULT_WIFI_SSID, DEFAULT_WIFI_PASSWORD);
        addWaitingGateway(GATEWAY_MODEL, "A0B1C2D3E4F5");
        addHotspotGateway(GATEWAY_MODEL, "A0B1C2D3E4F6");
    }

    public synchronized Account seedAccount(String loginId, String password, String displayName, String mobile) {
        Account a = new Account();
        a.userId = String.valueOf(nextUser++);
        a.auid = "au" + a.userId;
        a.loginId = loginId;
        a.password = password;
        a.displayName = displayName;
        a.mobile = mobile;
        accounts.put(loginId, a);
        return a;
    }

    public synchronized Account account(String loginId) {
        return accounts.get(loginId);
    }

    public synchronized Product seedProduct(String model, String deviceName, String productKey, String productSecret, boolean gateway) {
        Product p = new Product();
        p.model = model;
        p.deviceName = deviceName;
        p.productKey = productKey;
        p.productSecret = productSecret;
        p.gateway = gateway;
        products.put(model, p);
        return p;
    }

    /** Device id + secret for the "1.0.1" (HMAC-MD5) device sign-in. */
    public synchronized void seedDeviceCredentials(String deviceId, String deviceSecret, String model) {
        deviceCredentials.put(deviceId, new String[]{deviceSecret, model});
    }

    /** A registered device of a known model; gateways start online with no lock. */
    public synchronized Device seedDevice(String model, String mac, String sn, String displayName) {
        Product p = products.get(model);
        Device d = new Device();
        d.uuid = newUuid();
        d.model = model;
        d.mac = mac;
        d.sn = sn;
        d.displayName = displayName != null ? displayName : (p != null ? p.deviceName : model);
        d.gateway = p != null && p.gateway;
        put(d, "onlineState", "on");
        if (d.gateway) {
            put(d, "SubDeviceList", "");
            put(d, "BatteryStatus", "0");
            put(d, "ChKey", "0");
        }
        devices.put(d.uuid, d);
        return d;
    }

    public synchronized Device device(String uuid) {
        return devices.get(uuid);
    }

    public synchronized List<Device> devices() {
        return new ArrayList<>(devices.values());
    }

    /** Binds a user to a device; the first user bound is the manager. */
    public synchronized void bind(String uuid, String userId) {
        Device d = devices.get(uuid);
        if (d != null && !d.users.contains(userId)) {
            d.users.add(userId);
        }
    }

    /** Pairs a door lock with a gateway at once (no push): admin password key 1 = "12345678". */
    public synchronized void attachLock(String uuid, String lockMac) {
        Device d = devices.get(uuid);
        d.lockMac = lockMac;
        d.locked = true;
        put(d, "SubDeviceList", lockMac);
        put(d, "SubDeviceState", "1");
        put(d, "BatteryPercentage", "100");
        LockKey admin = new LockKey();
        admin.id = 1;
        admin.type = 2;
        admin.userType = 2;
        admin.password = "12345678";
        d.keys.put(1, admin);
    }

    /** A share of the device: the QR key that app.core.user.scanqr takes (what saveqr hands out). */
    public synchronized String saveQr(String uuid) {
        String key = "qr" + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        qrKeys.put(key, uuid);
        return key;
    }

    /** The device a QR key shares, or null. */
    public synchronized String qrDevice(String qrKey) {
        return qrKeys.get(qrKey);
    }

    public synchronized JSONObject status(String uuid) {
        Device d = devices.get(uuid);
        return d == null ? null : statusJson(d);
    }

    public synchronized String privateData(String uuid, String key) {
        Device d = devices.get(uuid);
        return d == null ? null : d.privateData.get(key);
    }

    public synchronized void setPrivateData(String uuid, String key, String value) {
        devices.get(uuid).privateData.put(key, value);
    }

    public synchronized List<JSONObject> logs(String uuid) {
        return new ArrayList<>(devices.get(uuid).logs);
    }

    public synchronized List<JSONObject> messages(String userId) {
        List<JSONObject> l = messages.get(userId);
        return l == null ? new ArrayList<JSONObject>() : new ArrayList<>(l);
    }

    public synchronized void addMessage(String userId, String uuid, String msg) {
        Device d = devices.get(uuid);
        JSONObject m = new JSONObject(true);
        m.put("time", String.valueOf(now()));
        m.put("displayName", d == null ? "" : d.displayName);
        m.put("nickName", d == null ? null : d.nickName);
        m.put("msg", msg);
        List<JSONObject> l = messages.get(userId);
        if (l == null) {
            l = new ArrayList<>();
            messages.put(userId, l);
        }
        l.add(0, m);
    }

    /** Pushes open.callback.unify.deviceStatusChange for a device: its status plus the given event attributes. */
    public synchronized void pushDeviceStatus(String uuid, Map<String, String> event) {
        Device d = devices.get(uuid);
        JSONObject data = statusJson(d);
        long when = now();
        for (Map.Entry<String, String> e : event.entrySet()) {
            data.put(e.getKey(), attr(e.getValue(), when));
        }
        // Every status report names a command (1 = status report), a result and the battery state,
        // as the app's receivers read them from any status push.
        if (!event.containsKey("CmdSDS")) data.put("CmdSDS", attr("1", when));
        if (!data.containsKey("OpParams")) data.put("OpParams", attr("0", when));
        if (!data.containsKey("BatteryStatus")) data.put("BatteryStatus", attr("0", when));
        JSONObject params = new JSONObject(true);
        params.put("uuid", uuid);
        params.put("data", data);
        pushToApp(d, "open.callback.unify.deviceStatusChange", params);
    }

    /** Pushes open.deviceBindRelChange (relation BIND or UNBIND) for a device. */
    public synchronized void pushBindChange(String uuid, String userId, String relation) {
        JSONObject params = new JSONObject(true);
        params.put("uuid", uuid);
        params.put("userId", userId);
        params.put("relation", relation);
        pushToApp(devices.get(uuid), "open.deviceBindRelChange", params);
    }

    /** Someone opens the gateway's lock at the door with a key (way 1 fingerprint, 2 password, 3 card ...). */
    public synchronized void lockEvent(String uuid, int keyId, int way) {
        Device d = devices.get(uuid);
        LockKey k = d.keys.get(keyId);
        d.locked = false;
        addLog(d, "2,0," + keyId + "," + way);
        Map<String, String> ev = new LinkedHashMap<>();
        ev.put("CmdSDS", "2");
        ev.put("OpParams", "0");
        ev.put("UserId", String.valueOf(keyId));
        ev.put("UserType", k == null ? String.valueOf(way) : String.valueOf(k.type));
        ev.put("UserRole", k == null ? "1" : String.valueOf(k.userType));
        ev.put("Way", String.valueOf(way));
        record(d, "用户<" + keyId + ">回家啦");
        pushDeviceStatus(uuid, ev);
    }

    /** Pushes a raw message to the Alink device channel (e.g. setDeviceStatus). */
    public synchronized void pushToDevice(String uuid, String method, JSONObject params) {
        Device d = devices.get(uuid);
        if (d == null || !d.loggedIn) {
            return;
        }
        JSONObject msg = new JSONObject(true);
        msg.put("id", nextId++);
        msg.put("method", method);
        msg.put("params", params);
        String text = msg.toJSONString();
        pushes.add(text);
        EventDispatcher.getInstance().dispatchPush(text);
    }

    public synchronized void setNetworkAvailable(boolean available) {
        networkAvailable = available;
        EventDispatcher.getInstance().dispatchSessionState(available);
    }

    /** The reply to method (e.g. app.core.device.privatedata.retrieve) for dataKey comes millis late, or fails when millis < 0. */
    public synchronized void slowReply(String method, String dataKey, long millis) {
        lateReplies.put(PREFIX + method + " " + dataKey, millis);
    }

    /** How many milliseconds late the reply to this mtop call comes (see slowReply). */
    public synchronized long replyDelay(String method, Map<String, Object> params) {
        Long millis = params == null ? null : lateReplies.get(method + " " + params.get("dataKey"));
        return millis == null || millis < 0 ? 0 : millis;
    }

    public synchronized boolean isNetworkAvailable() {
        return networkAvailable;
    }

    /** The cloud's clock runs this many seconds ahead of the phone. */
    public synchronized void setServerTimeOffset(long seconds) {
        serverTimeOffset = seconds;
    }

    /** The device's Alink session ends on the cloud side (as after a cloud restart). */
    public synchronized void expireDeviceSession(String uuid) {
        Device d = devices.get(uuid);
        if (d != null) {
            d.loggedIn = false;
        }
    }

    public synchronized void addWifi(String ssid, String password) {
        wifi.put(ssid, password);
    }

    public synchronized void addWaitingGateway(String model, String mac) {
        waitingGateways.add(new String[]{model, mac});
    }

    public synchronized void addHotspotGateway(String model, String mac) {
        hotspotGateways.add(new String[]{model, mac});
    }

    public synchronized List<String[]> hotspotGateways() {
        return new ArrayList<>(hotspotGateways);
    }

    /** Methods received so far (mtop names and device-service methods). */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    /** Pushes sent so far (JSON text). */
    public synchronized List<String> pushes() {
        return new ArrayList<>(pushes);
    }

    public synchronized String iotTokenUser(String token) {
        return iotTokens.get(token);
    }

    public synchronized String channelOf(String userId) {
        return channels.get(userId);
    }

    // ------------------------------------------------------------------ sign-in side

    public synchronized Account openAccountLogin(String loginId, String password) {
        Account a = loginId == null ? null : accounts.get(loginId);
        if (a == null || password == null || password.isEmpty() || !password.equals(a.password)) {
            return null;
        }
        if (a.token != null) {
            openAccountTokens.remove(a.token);
        }
        a.token = "oa" + UUID.randomUUID().toString().replace("-", "");
        openAccountTokens.put(a.token, a.userId);
        return a;
    }

    public synchronized boolean isOpenAccountTokenValid(String token) {
        return token != null && openAccountTokens.containsKey(token);
    }

    public synchronized void openAccountLogout(String token) {
        if (token != null) {
            openAccountTokens.remove(token);
        }
    }

    public synchronized boolean changePassword(String loginId, String newPassword) {
        Account a = accounts.get(loginId);
        if (a == null || newPassword == null || newPassword.isEmpty()) {
            return false;
        }
        a.password = newPassword;
        return true;
    }

    /** Alink login with an OpenAccount token: a new Alink session id. */
    public synchronized Result alinkLogin(String openAccountToken) {
        Result r = new Result();
        if (!networkAvailable) {
            r.code = 103;
            r.msg = "网络连接已经断开";
            return r;
        }
        String userId = openAccountToken == null ? null : openAccountTokens.get(openAccountToken);
        if (userId == null) {
            r.code = 104;
            r.msg = "session invalid";
            return r;
        }
        String sid = "sid" + UUID.randomUUID().toString().replace("-", "");
        sessions.put(sid, userId);
        appUserId = userId;
        r.ok = true;
        r.value = sid;
        return r;
    }

    public synchronized Result alinkLogout(String sid) {
        Result r = new Result();
        if (!networkAvailable) {
            r.code = 103;
            r.msg = "网络连接已经断开";
            return r;
        }
        if (sid != null) {
            String userId = sessions.remove(sid);
            if (userId != null && userId.equals(appUserId)) {
                appUserId = null;
            }
        }
        r.ok = true;
        return r;
    }

    public synchronized boolean isSessionValid(String sid) {
        return sid != null && sessions.containsKey(sid);
    }

    public synchronized void bindChannel(String sid, String deviceId, String channel) {
        String userId = sid == null ? null : sessions.get(sid);
        if (userId != null) {
            channels.put(userId, channel + ":" + deviceId);
        }
    }

    public synchronized void unbindChannel(String sid) {
        String userId = sid == null ? null : sessions.get(sid);
        if (userId != null) {
            channels.remove(userId);
        }
    }

    // ------------------------------------------------------------------ provisioning side

    /**
     * A gateway gets the Wi-Fi. It joins when the Wi-Fi is known, the password right and a gateway
     * of the model waits (mac null: any); the cloud then registers it, binds it to the session's
     * user and pushes BIND. Returns the new uuid, or null when the gateway could not join.
     */
    public synchronized String provisionGateway(String model, String mac, String ssid, String password, String sid) {
        requests.add("provision");
        String userId = sid == null ? null : sessions.get(sid);
        if (!networkAvailable || userId == null || ssid == null || password == null
                || !password.equals(wifi.get(ssid))) {
            return null;
        }
        String[] found = null;
        for (List<String[]> list : java.util.Arrays.asList(waitingGateways, hotspotGateways)) {
            for (String[] g : list) {
                if (g[0].equals(model) && (mac == null || g[1].equals(mac))) {
                    found = g;
                    list.remove(g);
                    break;
                }
            }
            if (found != null) break;
        }
        if (found == null) {
            return null;
        }
        Device d = seedDevice(found[0], found[1], "SN" + found[1], null);
        d.users.add(userId);
        pushBindChange(d.uuid, userId, "BIND");
        return d.uuid;
    }

    // ------------------------------------------------------------------ mtop (app) side

    public synchronized MtopReply handleMtop(String method, Map<String, Object> params, String sid) {
        requests.add(String.valueOf(method));
        if (!networkAvailable) {
            return apiFail(mtopsdk.mtop.domain.MtopResponse.NO_NETWORK, "网络不可用");
        }
        if (method == null || !method.startsWith(PREFIX)) {
            return apiFail("FAIL_SYS_API_NOT_FOUNDED", "API不存在");
        }
        Map<String, Object> p = params == null ? new HashMap<String, Object>() : params;
        Long late = lateReplies.get(method + " " + p.get("dataKey"));
        if (late != null && late < 0) {
            return fail(CODE_PARAM, "请求失败");
        }
        String m = method.substring(PREFIX.length());
        if (m.equals("app.product.list")) {
            return ok(productList());
        }
        if (m.equals("auth.user.login")) {
            return iotTokenLogin(p);
        }
        String userId = sid == null ? null : sessions.get(sid);
        if (userId == null) {
            return apiFail(mtopsdk.mtop.domain.MtopResponse.SESSION_EXPIRED, "会话已失效");
        }
        try {
            switch (m) {
                case "auth.user.logout":
                    iotTokens.values().removeAll(Collections.singleton(userId));
                    return ok(null);
                case "app.core.devices.getbyuser":
                    return devicesOf(userId);
                case "message.history.list":
                    return messageHistory(userId, p);
                case "app.core.device.register.byuser":
                    return registerByUser(p);
                case "app.core.user.scanqr":
                    return scanQr(userId, p);
                default:
                    break;
            }
            String uuid = str(p, "uuid");
            if (m.equals("dc.dynamicdata.get")) {
                JSONObject q = JSON.parseObject(str(p, "queryMap"));
                if (q == null) return fail(CODE_PARAM, "queryMap为空");
                uuid = q.getString("uuid");
            }
            if (uuid == null || uuid.isEmpty()) {
                return fail(CODE_PARAM, "uuid为空");
            }
            Device d = devices.get(uuid);
            if (d == null) {
                return fail(CODE_NOT_FOUND, "设备不存在");
            }
            if (m.equals("app.core.user.binddevice")) {
                return bindDevice(userId, d);
            }
            if (!d.users.contains(userId)) {
                return fail(CODE_NO_PERMISSION, "用户未绑定该设备");
            }
            switch (m) {
                case "app.core.device.getdetail":
                    return ok(detail(userId, d));
                case "app.core.device.get.status":
                    return ok(statusJson(d));
                case "app.core.device.set.status":
                    return setStatus(d, str(p, "setParams"));
                case "app.core.device.privatedata.retrieve": {
                    String key = str(p, "dataKey");
                    if (key == null || key.isEmpty()) return fail(CODE_PARAM, "dataKey为空");
                    JSONObject o = new JSONObject(true);
                    o.put("dataKey", key);
                    String v = d.privateData.get(key);
                    o.put("dataString", v == null ? "" : v);
                    return ok(o);
                }
                case "app.core.device.privatedata.backup": {
                    String key = str(p, "dataKey");
                    String v = str(p, "dataString");
                    if (key == null || key.isEmpty() || v == null) return fail(CODE_PARAM, "dataKey或dataString为空");
                    d.privateData.put(key, v);
                    return ok(null);
                }
                case "app.core.device.update.info": {
                    String nick = str(p, "nickName");
                    if (nick == null || !d.model.equals(str(p, "model"))) return fail(CODE_PARAM, "参数错误");
                    d.nickName = nick;
                    return ok(null);
                }
                case "app.core.user.unbinddevice":
                    d.users.remove(userId);
                    pushBindChange(d.uuid, userId, "UNBIND");
                    return ok(null);
                case "uc.unbind.by.manager": {
                    if (!userId.equals(d.users.get(0))) return fail(CODE_NO_PERMISSION, "不是管理员");
                    String dest = userIdOfAuid(str(p, "destAuid"));
                    if (dest == null || !d.users.contains(dest) || dest.equals(userId)) return fail(CODE_PARAM, "destAuid错误");
                    d.users.remove(dest);
                    return ok(null);
                }
                case "app.core.user.saveqr": {
                    JSONObject o = new JSONObject(true);
                    o.put("qrKey", saveQr(d.uuid));
                    return ok(o);
                }
                case "dc.dynamicdata.get":
                    return dynamicData(d, JSON.parseObject(str(p, "queryMap")));
                case "app.device.data.post":
                    return dataPost(d, str(p, "deviceData"));
                case "app.device.data.clear": {
                    if (!d.model.equals(str(p, "model"))) return fail(CODE_PARAM, "model错误");
                    d.privateData.clear();
                    d.logs.clear();
                    d.opKeys.clear();
                    return ok(null);
                }
                default:
                    return apiFail("FAIL_SYS_API_NOT_FOUNDED", "API不存在");
            }
        } catch (RuntimeException e) {
            return fail(CODE_PARAM, "参数错误: " + e.getMessage());
        }
    }

    private MtopReply iotTokenLogin(Map<String, Object> p) {
        String biz = str(p, "bizToken");
        String userId = str(p, "userId");
        String owner = biz == null ? null : sessions.get(biz);
        if (owner == null || !owner.equals(userId) || str(p, "clientId") == null || str(p, "type") == null) {
            return fail(CODE_PARAM, "bizToken无效");
        }
        String token = "iot" + UUID.randomUUID().toString().replace("-", "");
        iotTokens.put(token, userId);
        JSONObject o = new JSONObject(true);
        o.put("token", token);
        return ok(o);
    }

    private JSONArray productList() {
        JSONArray a = new JSONArray();
        for (Product p : products.values()) {
            JSONObject o = new JSONObject(true);
            o.put("model", p.model);
            o.put("deviceName", p.deviceName);
            o.put("icon", p.icon);
            a.add(o);
        }
        return a;
    }

    private MtopReply devicesOf(String userId) {
        JSONArray a = new JSONArray();
        for (Device d : devices.values()) {
            if (d.users.contains(userId)) {
                JSONObject o = new JSONObject(true);
                o.put("uuid", d.uuid);
                o.put("displayName", d.displayName);
                o.put("thumbnail", d.thumbnail);
                o.put("mac", d.mac);
                o.put("sn", d.sn);
                o.put("model", d.model);
                o.put("nickName", d.nickName);
                o.put("onlineState", d.status.get("onlineState"));
                a.add(o);
            }
        }
        return ok(a);
    }

    private JSONObject detail(String userId, Device d) {
        JSONObject o = new JSONObject(true);
        o.put("uuid", d.uuid);
        o.put("model", d.model);
        o.put("displayName", d.displayName);
        o.put("nickName", d.nickName);
        o.put("mac", d.mac);
        o.put("sn", d.sn);
        o.put("managerFlag", userId.equals(d.users.get(0)) ? 0 : 1);
        JSONArray rel = new JSONArray();
        for (String uid : d.users) {
            JSONObject r = new JSONObject(true);
            r.put("uid", uid);
            Account a = accountOf(uid);
            r.put("auid", a == null ? null : a.auid);
            r.put("displayName", a == null ? null : a.displayName);
            rel.add(r);
        }
        o.put("relAccounts", rel);
        return o;
    }

    private MtopReply messageHistory(String userId, Map<String, Object> p) {
        int limit = intParam(p, "limit", 20);
        int offset = intParam(p, "offset", 0);
        List<JSONObject> all = messages(userId);
        if (offset >= all.size() || limit <= 0) {
            return ok(null);
        }
        JSONArray a = new JSONArray();
        a.addAll(all.subList(offset, Math.min(all.size(), offset + limit)));
        return ok(a);
    }

    private MtopReply registerByUser(Map<String, Object> p) {
        String model = str(p, "model");
        String mac = str(p, "mac");
        if (model == null || !products.containsKey(model) || mac == null || mac.isEmpty()) {
            return fail(CODE_PARAM, "model或mac错误");
        }
        Device d = findDevice(model, mac, null);
        if (d == null) {
            d = seedDevice(model, mac, null, null);
        }
        JSONObject o = new JSONObject(true);
        o.put("uuid", d.uuid);
        return ok(o);
    }

    private MtopReply bindDevice(String userId, Device d) {
        if (!d.users.contains(userId)) {
            d.users.add(userId);
            pushBindChange(d.uuid, userId, "BIND");
        }
        return ok(null);
    }

    private MtopReply scanQr(String userId, Map<String, Object> p) {
        String uuid = qrKeys.get(str(p, "qrKey"));
        Device d = uuid == null ? null : devices.get(uuid);
        if (d == null) {
            return fail(CODE_QR_INVALID, "二维码无效");
        }
        JSONObject o = new JSONObject(true);
        o.put("uuid", d.uuid);
        bindDevice(userId, d);
        return ok(o);
    }

    private MtopReply dynamicData(Device d, JSONObject q) {
        String param = q.getString("param");
        List<JSONObject> source;
        if ("Log".equals(param)) {
            source = d.logs;
        } else if ("Keys".equals(param)) {
            source = d.opKeys;
        } else {
            return fail(CODE_PARAM, "param错误");
        }
        long start = parseTime(q.getString("startTime"));
        long end = parseTime(q.getString("endTime"));
        int begin = q.getIntValue("begin");
        int count = q.getIntValue("end");
        if (start < 0 || end < 0 || begin < 0 || count <= 0) {
            return fail(CODE_PARAM, "查询参数错误");
        }
        List<JSONObject> hits = new ArrayList<>();
        for (int i = source.size() - 1; i >= 0; i--) {
            JSONObject e = source.get(i);
            long when = whenMillis(e.getString("when"));
            if (when >= start && when <= end + 999) {
                hits.add(e);
            }
        }
        if (begin >= hits.size()) {
            return ok(null);
        }
        JSONArray a = new JSONArray();
        a.addAll(hits.subList(begin, Math.min(hits.size(), begin + count)));
        return ok(a);
    }

    private MtopReply dataPost(Device d, String deviceData) {
        JSONArray a = JSON.parseArray(deviceData);
        if (a == null) {
            return fail(CODE_PARAM, "deviceData为空");
        }
        for (int i = 0; i < a.size(); i++) {
            JSONObject item = a.getJSONObject(i);
            for (String key : item.keySet()) {
                JSONObject v = item.getJSONObject(key);
                if (v == null || v.getString("value") == null) {
                    return fail(CODE_PARAM, "deviceData格式错误");
                }
                String when = v.getString("when") == null ? String.valueOf(now()) : v.getString("when");
                if (key.equals("Log")) {
                    JSONObject e = new JSONObject(true);
                    e.put("uuid", d.uuid);
                    e.put("value", v.getString("value"));
                    e.put("when", when);
                    d.logs.add(e);
                } else {
                    d.status.put(key, attrWhen(v.getString("value"), when));
                }
            }
        }
        return ok(null);
    }

    /** set.status: attribute writes, or a CmdSDS command that the gateway carries out on its lock. */
    private MtopReply setStatus(Device d, String setParams) {
        JSONObject sp = JSON.parseObject(setParams);
        if (sp == null || sp.isEmpty()) {
            return fail(CODE_PARAM, "setParams为空");
        }
        if (!sp.containsKey("CmdSDS")) {
            for (String key : sp.keySet()) {
                JSONObject v = sp.getJSONObject(key);
                if (v == null || v.getString("value") == null) return fail(CODE_PARAM, key + "格式错误");
            }
            for (String key : sp.keySet()) {
                put(d, key, sp.getJSONObject(key).getString("value"));
            }
            if (d.loggedIn) {
                // A device running on the Alink device SDK gets the command on its channel.
                JSONObject params = new JSONObject(true);
                params.put("uuid", d.uuid);
                params.put("params", sp);
                pushToDevice(d.uuid, "setDeviceStatus", params);
            }
            return ok(null);
        }
        if (!d.gateway) {
            return fail(CODE_PARAM, "设备不支持该命令");
        }
        int cmd = Integer.parseInt(sp.getJSONObject("CmdSDS").getString("value").trim());
        Map<String, String> ev = new LinkedHashMap<>();
        ev.put("CmdSDS", String.valueOf(cmd));
        if (cmd == 11) {
            if (d.lockMac == null && d.lockInRange) {
                String mac = ("5C" + d.uuid.replaceAll("[^0-9A-Fa-f]", "") + "0000000000").substring(0, 12).toUpperCase(Locale.ROOT);
                attachLock(d.uuid, mac);
                d.opKeys.add(opKey(d, "1,1,2,2"));
                put(d, "ChKey", "1");
                ev.put("CmdSDS", "26");
                ev.put("OpParams", "0");
                pushLater(d, ev);
            }
            return ok(null);
        }
        JSONObject macObj = sp.getJSONObject("SubDeviceMac");
        String mac = macObj == null ? null : macObj.getString("value");
        if (mac == null || d.lockMac == null || !mac.trim().equalsIgnoreCase(d.lockMac)) {
            return fail(CODE_PARAM, "SubDeviceMac错误");
        }
        JSONObject op = sp.getJSONObject("OpParams");
        Object opValue = op == null ? null : op.get("value");
        switch (cmd) {
            case 2:
                d.locked = false;
                addLog(d, "2,0,0,7");
                record(d, "APP远程开锁成功");
                ev.put("OpParams", "0");
                ev.put("UserId", "0");
                ev.put("UserType", "0");
                ev.put("UserRole", "0");
                ev.put("Way", "7");
                break;
            case 3:
                d.locked = true;
                addLog(d, "3,0,0,7");
                record(d, "您关闭了门锁");
                ev.put("OpParams", "0");
                break;
            case 9: {
                if (opValue == null) return fail(CODE_PARAM, "OpParams为空");
                int id = Integer.parseInt(String.valueOf(opValue).trim());
                LockKey k = d.keys.remove(id);
                if (k == null) {
                    ev.put("OpParams", "1");
                } else {
                    addLog(d, "15," + id + "," + k.type);
                    d.opKeys.add(opKey(d, "2," + id));
                    put(d, "ChKey", "1");
                    ev.put("OpParams", "0");
                }
                break;
            }
            case 19: {
                JSONObject o = opValue instanceof JSONObject ? (JSONObject) opValue : null;
                if (o == null || o.getString("Key") == null || o.getString("BeginTime") == null || o.getString("EndTime") == null) {
                    return fail(CODE_PARAM, "OpParams错误");
                }
                String key = o.getString("Key");
                if (key.length() < 6 || key.length() > 12 || !key.matches("[0-9]+") || !before(o.getString("BeginTime"), o.getString("EndTime"))) {
                    ev.put("OpParams", "1");
                    break;
                }
                int id = 2;
                while (d.keys.containsKey(id)) id++;
                LockKey k = new LockKey();
                k.id = id;
                k.type = 2;
                k.userType = 3;
                k.password = key;
                k.beginTime = o.getString("BeginTime");
                k.endTime = o.getString("EndTime");
                d.keys.put(id, k);
                addLog(d, "8," + id + ",2");
                d.opKeys.add(opKey(d, "1," + id + ",2,3"));
                put(d, "ChKey", "1");
                ev.put("OpParams", "0");
                break;
            }
            case 20: {
                JSONObject o = opValue instanceof JSONObject ? (JSONObject) opValue : null;
                if (o == null || o.getString("KeyId") == null) return fail(CODE_PARAM, "OpParams错误");
                LockKey k = d.keys.get(Integer.parseInt(o.getString("KeyId").trim()));
                if (k == null || k.userType != 3 || !before(o.getString("BeginTime"), o.getString("EndTime"))) {
                    ev.put("OpParams", "1");
                } else {
                    k.beginTime = o.getString("BeginTime");
                    k.endTime = o.getString("EndTime");
                    ev.put("OpParams", "0");
                }
                break;
            }
            case 22: {
                JSONObject o = opValue instanceof JSONObject ? (JSONObject) opValue : null;
                if (o == null || o.getString("KeyId") == null || o.getString("Src") == null || o.getString("New") == null) {
                    return fail(CODE_PARAM, "OpParams错误");
                }
                LockKey k = d.keys.get(Integer.parseInt(o.getString("KeyId").trim()));
                String newPassword = o.getString("New");
                if (k == null || k.type != 2 || !o.getString("Src").equals(k.password) || newPassword.length() < 6) {
                    ev.put("OpParams", "1");
                } else {
                    k.password = newPassword;
                    ev.put("OpParams", "0");
                }
                break;
            }
            case 25:
                d.opKeys.clear();
                put(d, "ChKey", "0");
                ev.put("OpParams", "0");
                break;
            default:
                return fail(CODE_PARAM, "不支持的CmdSDS: " + cmd);
        }
        put(d, "CmdSDS", ev.get("CmdSDS"));
        pushLater(d, ev);
        return ok(null);
    }

    // ------------------------------------------------------------------ device (persistent connection) side

    public synchronized DeviceReply handleDeviceRequest(String service, String body) {
        if (!networkAvailable) {
            return deviceFail(NETWORK_ERROR, 0, "network unavailable");
        }
        JSONObject req;
        try {
            req = JSON.parseObject(body);
        } catch (Exception e) {
            req = null;
        }
        if (!"devService".equals(service) || req == null) {
            return deviceFail(DEVICE_ERROR, SUB_PARAMS, "bad request");
        }
        String method = req.getString("method");
        requests.add(String.valueOf(method));
        JSONObject system = req.getJSONObject("system");
        JSONObject request = req.getJSONObject("request");
        if (system == null || request == null || method == null) {
            return deviceFail(DEVICE_ERROR, SUB_PARAMS, "bad request");
        }
        String key = system.getString("key");
        String secret = null;
        String keyModel = null;
        for (Product p : products.values()) {
            if (p.productKey != null && p.productKey.equals(key)) {
                secret = p.productSecret;
                keyModel = p.model;
            }
        }
        if (secret == null && key != null && deviceCredentials.containsKey(key)) {
            secret = deviceCredentials.get(key)[0];
            keyModel = deviceCredentials.get(key)[1];
        }
        if (secret == null) {
            return deviceFail(DEVICE_ERROR, SUB_UNKNOWN_KEY, "unknown key");
        }
        String time = system.getString("time");
        if (!expectedSign(request, time, system.getString("alink"), secret).equals(system.getString("sign"))) {
            return deviceFail(DEVICE_ERROR, SUB_SIGN, "illegal sign");
        }
        long serverSeconds = now() / 1000;
        if (!"getAlinkTime".equals(method)) {
            long t;
            try {
                t = Long.parseLong(time);
            } catch (Exception e) {
                t = Long.MIN_VALUE / 2;
            }
            if (Math.abs(t - serverSeconds) > MAX_CLOCK_SKEW_SECONDS) {
                return deviceFail(DEVICE_ERROR, SUB_TIME, "time out of sync");
            }
        }
        Object paramsObj = req.get("params");
        JSONObject params = paramsObj instanceof JSONObject ? (JSONObject) paramsObj : new JSONObject();
        String uuid = request.getString("uuid");
        Device d = uuid == null || uuid.isEmpty() ? null : devices.get(uuid);
        JSONObject data = new JSONObject(true);
        switch (method) {
            case "getAlinkTime":
                data.put("time", String.valueOf(serverSeconds));
                break;
            case "registerDevice": {
                String model = params.getString("model");
                String mac = params.getString("mac");
                String sn = params.getString("sn");
                if (model == null || !model.equals(keyModel) || ((mac == null || mac.isEmpty()) && (sn == null || sn.isEmpty()))) {
                    return deviceFail(DEVICE_ERROR, SUB_PARAMS, "register params error");
                }
                Device found = findDevice(model, mac, sn);
                if (found == null) {
                    found = seedDevice(model, mac, sn, params.getString("name"));
                    put(found, "onlineState", "off");
                }
                data.put("uuid", found.uuid);
                break;
            }
            case "loginDevice":
                if (d == null || !d.model.equals(keyModel)) {
                    return deviceFail(DEVICE_ERROR, SUB_PARAMS, "unknown device");
                }
                d.loggedIn = true;
                put(d, "onlineState", "on");
                break;
            case "logoutDevice":
                if (d != null) {
                    d.loggedIn = false;
                    put(d, "onlineState", "off");
                }
                break;
            case "postDeviceData": {
                if (d == null || !d.loggedIn) {
                    return deviceFail(DEVICE_ERROR, SUB_SESSION_EXPIRED, "session expired");
                }
                Map<String, String> ev = new LinkedHashMap<>();
                for (String k : params.keySet()) {
                    JSONObject v = params.getJSONObject(k);
                    if (v == null || v.getString("value") == null) {
                        return deviceFail(DEVICE_ERROR, SUB_PARAMS, "bad data");
                    }
                    put(d, k, v.getString("value"));
                    ev.put(k, v.getString("value"));
                }
                pushLater(d, ev);
                break;
            }
            default:
                if (d == null || !d.loggedIn) {
                    return deviceFail(DEVICE_ERROR, SUB_SESSION_EXPIRED, "session expired");
                }
                return deviceFail(DEVICE_ERROR, SUB_PARAMS, "unknown method " + method);
        }
        JSONObject result = new JSONObject(true);
        result.put("code", CODE_OK);
        result.put("msg", "success");
        result.put("data", data);
        JSONObject reply = new JSONObject(true);
        reply.put("id", req.getString("id"));
        reply.put("result", result);
        DeviceReply r = new DeviceReply();
        r.ok = true;
        r.body = reply.toJSONString();
        return r;
    }

    /** The server's copy of the device sign rule: "k:v," for the sorted request keys, "time:" + time, then MD5 with the secret ("1.0") or HMAC-MD5 ("1.0.1"). */
    static String expectedSign(JSONObject request, String time, String version, String secret) {
        List<String> keys = new ArrayList<>(request.keySet());
        Collections.sort(keys);
        StringBuilder sb = new StringBuilder();
        for (String k : keys) {
            Object v = request.get(k);
            sb.append(k).append(':').append(v == null ? "" : v.toString()).append(',');
        }
        sb.append("time:").append(time);
        try {
            byte[] digest;
            if ("1.0.1".equals(version)) {
                Mac mac = Mac.getInstance("HmacMD5");
                mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacMD5"));
                digest = mac.doFinal(sb.toString().getBytes(StandardCharsets.UTF_8));
            } else {
                sb.append(",secret:").append(secret);
                digest = MessageDigest.getInstance("MD5").digest(sb.toString().getBytes(StandardCharsets.UTF_8));
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            return "";
        }
    }

    // ------------------------------------------------------------------ helpers

    private long now() {
        return System.currentTimeMillis() + serverTimeOffset * 1000;
    }

    private String newUuid() {
        return UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ROOT);
    }

    private static JSONObject attr(String value, long when) {
        return attrWhen(value, String.valueOf(when));
    }

    private static JSONObject attrWhen(String value, String when) {
        JSONObject a = new JSONObject(true);
        a.put("value", value);
        a.put("when", when);
        return a;
    }

    private void put(Device d, String name, String value) {
        d.status.put(name, attr(value, now()));
    }

    private JSONObject statusJson(Device d) {
        JSONObject o = new JSONObject(true);
        for (Map.Entry<String, JSONObject> e : d.status.entrySet()) {
            o.put(e.getKey(), attrWhen(e.getValue().getString("value"), e.getValue().getString("when")));
        }
        // A Bluetooth lock's capability is kept as private data by the app; its status shows it.
        if (!o.containsKey("Capability") && d.privateData.containsKey("Capability")) {
            o.put("Capability", attr(d.privateData.get("Capability"), now()));
        }
        return o;
    }

    private void addLog(Device d, String value) {
        JSONObject e = new JSONObject(true);
        e.put("uuid", d.uuid);
        e.put("value", value);
        e.put("when", String.valueOf(now()));
        d.logs.add(e);
    }

    private JSONObject opKey(Device d, String value) {
        JSONObject e = new JSONObject(true);
        e.put("uuid", d.uuid);
        e.put("value", value);
        e.put("when", String.valueOf(now()));
        return e;
    }

    private void record(Device d, String msg) {
        for (String u : d.users) {
            addMessage(u, d.uuid, msg);
        }
    }

    /** The gateway reports after the cloud answered the command. */
    private void pushLater(final Device d, final Map<String, String> ev) {
        new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> pushDeviceStatus(d.uuid, ev));
    }

    private void pushToApp(Device d, String method, JSONObject params) {
        if (d == null) {
            return;
        }
        JSONObject msg = new JSONObject(true);
        msg.put("id", nextId++);
        msg.put("method", method);
        msg.put("params", params);
        String text = msg.toJSONString();
        pushes.add(text);
        boolean toApp = appUserId != null && sessions.containsValue(appUserId) && d.users.contains(appUserId);
        if (toApp || d.loggedIn) {
            EventDispatcher.getInstance().dispatchPush(text);
        }
    }

    private Device findDevice(String model, String mac, String sn) {
        for (Device d : devices.values()) {
            if (d.model.equals(model) && ((mac != null && !mac.isEmpty() && mac.equalsIgnoreCase(d.mac))
                    || (sn != null && !sn.isEmpty() && sn.equals(d.sn)))) {
                return d;
            }
        }
        return null;
    }

    private Account accountOf(String userId) {
        for (Account a : accounts.values()) {
            if (a.userId.equals(userId)) return a;
        }
        return null;
    }

    private String userIdOfAuid(String auid) {
        for (Account a : accounts.values()) {
            if (a.auid.equals(auid)) return a.userId;
        }
        return null;
    }

    private static String str(Map<String, Object> p, String key) {
        Object v = p.get(key);
        return v == null ? null : String.valueOf(v);
    }

    private static int intParam(Map<String, Object> p, String key, int def) {
        Object v = p.get(key);
        if (v == null) return def;
        return Integer.parseInt(String.valueOf(v).trim());
    }

    private static long parseTime(String text) {
        if (text == null) return -1;
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).parse(text).getTime();
        } catch (Exception e) {
            return -1;
        }
    }

    /** "when" in milliseconds; values below 10^11 are taken as seconds (what a lock reports). */
    private static long whenMillis(String when) {
        try {
            long v = Long.parseLong(when.trim());
            return v < 100000000000L ? v * 1000 : v;
        } catch (Exception e) {
            return 0;
        }
    }

    private static boolean before(String begin, String end) {
        try {
            return Long.parseLong(begin.trim()) < Long.parseLong(end.trim());
        } catch (Exception e) {
            return false;
        }
    }

    private static MtopReply ok(Object data) {
        JSONObject inner = new JSONObject(true);
        inner.put("code", CODE_OK);
        inner.put("msg", "success");
        inner.put("data", data);
        return body(inner);
    }

    private static MtopReply fail(String code, String msg) {
        JSONObject inner = new JSONObject(true);
        inner.put("code", code);
        inner.put("msg", msg);
        inner.put("description", msg);
        inner.put("data", null);
        return body(inner);
    }

    private static MtopReply body(JSONObject inner) {
        JSONObject outer = new JSONObject(true);
        outer.put("data", inner);
        MtopReply r = new MtopReply();
        r.retCode = mtopsdk.mtop.domain.MtopResponse.SUCCESS;
        r.retMsg = "调用成功";
        r.body = JSON.toJSONString(outer, com.alibaba.fastjson.serializer.SerializerFeature.WriteMapNullValue);
        return r;
    }

    private static MtopReply apiFail(String retCode, String retMsg) {
        MtopReply r = new MtopReply();
        r.retCode = retCode;
        r.retMsg = retMsg;
        return r;
    }

    private static DeviceReply deviceFail(int code, int subCode, String msg) {
        DeviceReply r = new DeviceReply();
        r.code = code;
        r.subCode = subCode;
        r.msg = msg;
        return r;
    }
}
