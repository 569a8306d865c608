/*
 * Hosts the app's three-tab home screen and, through one broadcast receiver, keeps each gateway
 * device's key list in cloud private data in step with lock events. On creation it starts
 * NotificationService, shows the home fragment, and then either schedules a delayed login, logs
 * out when no pattern attempts remain, or opens pattern verification. Device status broadcasts
 * carry JSON whose CmdSDS and ChKey fields decide which op keys are gathered; getKeysFromCloud
 * reads the stored list, operationKeys applies the ops, and putKeyToCloud writes the result back,
 * in that order. Keys are split over entries Keys1..KeysN of at most 100 keys each, with N kept in
 * KeysInfo. Pattern attempt counts and the verify flag share the PatternPasswordInfo preferences.
 */
package com.sellerix.digitallock.Activity;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.sdk.android.openaccount.OpenAccountSDK;
import com.alibaba.sdk.android.openaccount.OpenAccountService;
import com.alibaba.sdk.android.openaccount.model.OpenAccountSession;
import com.alibaba.sdk.android.openaccount.ui.LayoutMapping;
import com.alibaba.sdk.android.openaccount.ui.ui.LoginActivity;
import com.aliyun.alink.business.login.AlinkLoginBusiness;
import com.aliyun.alink.business.login.IAlinkLoginCallback;
import com.aliyun.alink.sdk.net.anet.api.AError;
import com.aliyun.alink.sdk.net.anet.api.transitorynet.TransitoryRequest;
import com.ashokvarma.bottomnavigation.BadgeItem;
import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.ashokvarma.bottomnavigation.BottomNavigationItem;
import com.sellerix.digitallock.Fragment.HomeFragment;
import com.sellerix.digitallock.Fragment.MineFragment;
import com.sellerix.digitallock.Fragment.OldMessageFragment;
import com.sellerix.digitallock.Model.Factory.ModelFactory;
import com.dalviza.smartcloudlock.Model.GatewayDeviceKey;
import com.sellerix.digitallock.R;
import com.sellerix.digitallock.Service.NotificationService;
import com.sellerix.digitallock.Utils.ALinkRequestManager;
import com.dalviza.smartcloudlock.Utils.PatternHelper;
import com.dalviza.smartcloudlock.Utils.VersionUtils;
import com.dalviza.smartcloudlock.Utils.QualariaUtils;
import com.dalviza.smartcloudlock.Activity.PatternPasswordVerifyActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 主页，底部标签栏
 * */

public class MainActivity extends Activity {

    private boolean isRetrieving;

    private Fragment homeFragment;
    private Fragment messageFragment;
    private Fragment mineFragment;
    private Fragment shopFragment;

    /**
     * The fragment now visible in R.id.framelayout. switchContent compares against it to skip a
     * redundant transaction, so it must be updated on every tab change.
     */
    private Fragment currentFragment;

    /**
     * Unread messages counted since the message tab was last opened; opening that tab resets it to
     * 0 and refreshes the list only when it was above 0.
     */
    private int unReadCount = 0;

    /**
     * Badge on the message tab. It is hidden right after the bar is built and again whenever the
     * message tab is selected.
     */
    private BadgeItem messageBadgeItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        QualariaUtils.setTransparentStatusBar(this);
        isRetrieving = false;

        Intent intent = new Intent(this, NotificationService.class);
        startService(intent);

        // The home fragment must be added before the bar is built, because the bar's tab 0 handler
        // and switchContent expect currentFragment to be non-null.
        setDefaultFragment();
        setBottomNavigationBar();

        AlinkLoginBusiness alinkLoginBusiness = AlinkLoginBusiness.getInstance();

        OpenAccountSession openAccountSession = OpenAccountSDK.getService(OpenAccountService.class).getSession();

        // Login handling runs only when an account session exists. With no session, none of the
        // three branches below runs.
        if (openAccountSession != null) {
            if (!alinkLoginBusiness.isLogin()) {
                // Runs the login after a 2000 ms delay on the Timer's own background thread, not
                // on the main thread. The layout swap is done first, so the login screen opens
                // with the alternate layout.
                Timer timer = new Timer();
                TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
                        LayoutMapping.put(LoginActivity.class, R.layout.ali_sdk_openaccount_login_bak);
                        alinkLoginBusiness.login(MainActivity.this, new IAlinkLoginCallback() {
                            @Override
                            public void onSuccess() {
                                // A successful login restores the full budget of 5 pattern
                                // attempts, the same default that
                                // getReaminVerifyPatternPasswordTimes returns when nothing is
                                // stored.
                                setReaminVerifyPatternPasswordTimes(5);

                            }

                            @Override
                            public void onFailure(int code, String message) {
                            }
                        });
                    }
                };
                timer.schedule(task, 2000);
            } else {
                // When the attempt count has dropped to 0 or below, the user is logged out instead
                // of being asked for the pattern again.
                if (getReaminVerifyPatternPasswordTimes() <= 0) {
                    alinkLoginBusiness.logout(this, null);
                } else {
                    PatternHelper patternHelper = new PatternHelper(this);
                    // Verification is requested only when a pattern is stored and the
                    // IsVerifyPatternPassword flag is true. The extra tells the verify screen not
                    // to continue into settings afterwards.
                    if (patternHelper.getFromStorage() != null) {
                        if (getIsVerifyPatternPassword() == true) {
                            Intent verifyIntent = new Intent(this, PatternPasswordVerifyActivity.class);
                            verifyIntent.putExtra("IsGotoSetting", false);
                            startActivity(verifyIntent);
                        }
                    }
                }
            }
        }
        VersionUtils.checkUpdate(this, false);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("open.callback.unify.deviceStatusChange");
        intentFilter.addAction("android.intent.action.login.success");
        intentFilter.addAction("VerifyPatternPasswordGiveUp");
        intentFilter.addAction("VerifyPatternPasswordFail");
        // Four actions share one receiver: login success, device status change, and the two
        // outcomes of pattern verification.
        QualariaUtils.registerReceiver(this, receiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }

    /**
     * Sorts broadcasts by action. Status-change messages are parsed as JSON of the form
     * params.data, where each field is an object whose "value" holds the reading. params.uuid
     * identifies the gateway, and it keys every cloud read and write below.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase("android.intent.action.login.success")) {
                // Calls the home fragment's onResume directly, so it reloads after a login.
                homeFragment.onResume();
            } else if (intent.getAction().equalsIgnoreCase("open.callback.unify.deviceStatusChange")) {
                // Collects op key strings "type,id,a,b" for operationKeys. It is captured by the
                // cloud callbacks below and filled both here and, when ChKey is "1", from the
                // cloud.
                List<String> opKeyArray = new ArrayList<>();
                String message = intent.getExtras().getString("receiveMessage");
                JSONObject jsonObject = JSON.parseObject(message);
                JSONObject params = jsonObject.getJSONObject("params");
                JSONObject data = params.getJSONObject("data");
                // onlineState and its value are read before the SubDeviceList check, so a message
                // without data.onlineState throws here even if it would otherwise be ignored.
                String onlineState = data.getJSONObject("onlineState").getString("value");
                final String uuid = params.getString("uuid");
                // Only messages that name a sub device are processed; any other status change is
                // ignored.
                if (data.containsKey("SubDeviceList")) {
                    final String subDeviceMac = data.getJSONObject("SubDeviceList").getString("value");
                    if (onlineState.equalsIgnoreCase("on")) {
                        // A missing CmdSDS becomes 0, which matches no case below, so nothing is
                        // done beyond the ChKey handling.
                        int cmdSDS = data.containsKey("CmdSDS") ? data.getJSONObject("CmdSDS").getInteger("value") : 0;
                        switch (cmdSDS) {
                            case ALinkRequestManager.CMDSDS_UNLOCK:
                                JSONObject userIDJSONObject = data.getJSONObject("UserId");
                                JSONObject userTypeJSONObject = data.getJSONObject("UserType");
                                JSONObject userRoleJSONObject = data.getJSONObject("UserRole");
                                if (userIDJSONObject != null && userTypeJSONObject != null && userRoleJSONObject != null) {
                                    String userID = userIDJSONObject.getString("value");
                                    // User id "0" adds no op key. Otherwise, for example, UserId
                                    // 12, UserType 3 and UserRole 2 give "1,12,3,2", which
                                    // operationKeys adds as key id 12 with type 3 and userType 2.
                                    if (!userID.equalsIgnoreCase("0")) {
                                        String userType = userTypeJSONObject.getString("value");
                                        String userRole = userRoleJSONObject.getString("value");
                                        String opKey = "1," + userID + "," + userType + "," + userRole;
                                        opKeyArray.add(opKey);
                                    }
                                }
                                break;
                            case ALinkRequestManager.CMDSDS_SUB_DEVICE_LOGOUT:
                                // The sub device has logged out, so every stored key warehouse for
                                // this gateway is emptied and the count is reset.
                                requestCleanKey(uuid);
                                break;
                            case ALinkRequestManager.CMDSDS_ADD_SUB_DEVICE:
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("AddSubDeviceFinish");
                                sendBroadcast(broadcastIntent);
                                break;
                        }
                    }
                    // ChKey "1" means pending op keys must be pulled from the cloud and merged
                    // before the stored list is rewritten. Otherwise only the unlock op key
                    // collected above, if any, is merged.
                    JSONObject chKeyJSONObject = data.getJSONObject("ChKey");
                    if (chKeyJSONObject != null) {
                        String chKey = chKeyJSONObject.getString("value");
                        if (chKey.equalsIgnoreCase("1")) {
                            ALinkRequestManager.requestRetrieveDevicePrivateData(uuid, "LastTimeOfUpdateKeys", new ALinkRequestManager.RequestCallBack() {
                                @Override
                                public void onSuccess(Object object) {
                                    JSONObject jsonObject = (JSONObject) object;
                                    String startTime;
                                    // An empty LastTimeOfUpdateKeys, meaning no earlier merge was
                                    // recorded, starts the op key window one month back from now.
                                    // A stored value is used as the start as-is.
                                    if (jsonObject.getString("dataString").equalsIgnoreCase("")) {
                                        startTime = QualariaUtils.getLastMonthCurrentTime();
                                    } else {
                                        startTime = jsonObject.getString("dataString");
                                    }
                                    ALinkRequestManager.requestOpKeys(uuid, startTime,
                                            QualariaUtils.getCurrentTimeCutOffSecond(), 0, 200, new ALinkRequestManager.RequestCallBack() {
                                                @Override
                                                public void onSuccess(Object object) {
                                                    JSONArray jsonArray = (JSONArray) object;
                                                    if (jsonArray != null) {
                                                        for (int i = 0; i < jsonArray.size(); i++) {
                                                            opKeyArray.add(jsonArray.getJSONObject(i).getString("value"));
                                                        }
                                                        // Reverses the whole list, so cloud op keys are
                                                        // applied in the opposite order to how they arrived,
                                                        // and the unlock op key added from this message
                                                        // moves from first to last.
                                                        Collections.reverse(opKeyArray);
                                                    }
                                                    getKeysFromCloud(uuid, new GetKeysFromCloudCallback() {
                                                        @Override
                                                        public void finish(List<GatewayDeviceKey> gatewayDeviceKeys) {
                                                            // operationKeys changes gatewayDeviceKeys in place
                                                            // and returns that same list.
                                                            final List<GatewayDeviceKey> newGatewayDeviceKeys = operationKeys(gatewayDeviceKeys, opKeyArray);
                                                            putKeyToCloud(newGatewayDeviceKeys, uuid, new PutKeysToCloudCallback() {
                                                                @Override
                                                                public void finish() {
                                                                    // Only after the merged list and KeysInfo are stored
                                                                    // does this clear the device's op keys. That also
                                                                    // records the merge time and sends
                                                                    // DeviceKeysSubmitToCloudFinish.
                                                                    requestCleanOpKey(uuid, subDeviceMac);
                                                                }
                                                            });
                                                        }
                                                    });
                                                }

                                                @Override
                                                public void onFailed(TransitoryRequest transitoryRequest, AError aError) {

                                                }
                                            });
                                }

                                @Override
                                public void onFailed(TransitoryRequest transitoryRequest, AError aError) {

                                }
                            });
                        } else {
                            // Without a ChKey pull, the stored list is rewritten only when this
                            // message produced an unlock op key. LastTimeOfUpdateKeys is left
                            // unchanged on this path.
                            if (opKeyArray.size() != 0) {
                                getKeysFromCloud(uuid, new GetKeysFromCloudCallback() {
                                    @Override
                                    public void finish(List<GatewayDeviceKey> gatewayDeviceKeys) {
                                        final List<GatewayDeviceKey> newGatewayDeviceKeys = operationKeys(gatewayDeviceKeys, opKeyArray);
                                        putKeyToCloud(newGatewayDeviceKeys, uuid, new PutKeysToCloudCallback() {
                                            @Override
                                            public void finish() {
                                                Intent intent = new Intent();
                                                intent.setAction("DeviceKeysSubmitToCloudFinish");
                                                sendBroadcast(intent);
                                            }
                                        });
                                    }
                                });
                            }
                        }
                    } else {
                        if (opKeyArray.size() != 0) {
                            getKeysFromCloud(uuid, new GetKeysFromCloudCallback() {
                                @Override
                                public void finish(List<GatewayDeviceKey> gatewayDeviceKeys) {
                                    final List<GatewayDeviceKey> newGatewayDeviceKeys = operationKeys(gatewayDeviceKeys, opKeyArray);
                                    putKeyToCloud(newGatewayDeviceKeys, uuid, new PutKeysToCloudCallback() {
                                        @Override
                                        public void finish() {
                                            Intent intent = new Intent();
                                            intent.setAction("DeviceKeysSubmitToCloudFinish");
                                            sendBroadcast(intent);
                                        }
                                    });
                                }
                            });
                        }
                    }
                }
            } else if (intent.getAction().equalsIgnoreCase("VerifyPatternPasswordGiveUp")) {
                // Giving up on pattern verification closes this activity.
                finish();
            } else if (intent.getAction().equalsIgnoreCase("VerifyPatternPasswordFail")) {
                // A failed pattern check logs out. Only after logout succeeds are the stored
                // pattern and the verify flag cleared and a fresh login started, which on success
                // restores 5 attempts.
                AlinkLoginBusiness.getInstance().logout(MainActivity.this, new IAlinkLoginCallback() {
                    @Override
                    public void onSuccess() {
                        new PatternHelper(MainActivity.this).saveToStorage(null);
                        SharedPreferences sp = getSharedPreferences("PatternPasswordInfo", MainActivity.MODE_PRIVATE);
                        sp.edit().putBoolean("IsVerifyPatternPassword", false).apply();
                        LayoutMapping.put(LoginActivity.class, R.layout.ali_sdk_openaccount_login_bak);
                        AlinkLoginBusiness.getInstance().login(MainActivity.this, new IAlinkLoginCallback() {
                            @Override
                            public void onSuccess() {
                                setReaminVerifyPatternPasswordTimes(5);

                            }

                            @Override
                            public void onFailure(int code, String message) {
                            }
                        });
                    }

                    @Override
                    public void onFailure(int errorCode, String errorMessage) {

                    }
                });


            }
        }
    };

    /**
     * Uses replace for the first fragment. After this, homeFragment is added, so switchContent
     * later brings it back with show instead of add.
     */
    private void setDefaultFragment() {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        homeFragment = new HomeFragment();
        transaction.replace(R.id.framelayout, homeFragment);
        transaction.commit();
        currentFragment = homeFragment;
    }

    private void setBottomNavigationBar() {
        BottomNavigationBar bottomNavigationBar = findViewById(R.id.bottom_navigation_bar);
        bottomNavigationBar
                .setMode(BottomNavigationBar.MODE_FIXED);
        bottomNavigationBar
                .setBackgroundStyle(BottomNavigationBar.BACKGROUND_STYLE_STATIC);
        bottomNavigationBar.setBarBackgroundColor(android.R.color.white);
        bottomNavigationBar.setInActiveColor(R.color.bottomNavigationBarInActive);
        bottomNavigationBar.setActiveColor(R.color.bottomNavigationBarActive);
        messageBadgeItem = new BadgeItem()
                .setBorderWidth(4)
                .setAnimationDuration(200)
                .setBackgroundColorResource(R.color.badgeItem);
        bottomNavigationBar
                .addItem(new BottomNavigationItem(R.drawable.home_select, R.string.home)
                        .setInactiveIconResource(R.drawable.home_unselect))
                .addItem(new BottomNavigationItem(R.drawable.message_select, R.string.message)
                        .setInactiveIconResource(R.drawable.message_unselect).setBadgeItem(messageBadgeItem))
                .addItem(new BottomNavigationItem(R.drawable.mine_select, R.string.me)
                        .setInactiveIconResource(R.drawable.mine_unselect))
                .initialise(); // 所有的设置需在调用该方法前完成
        messageBadgeItem.hide();

        // Fragments are created lazily on first selection and then kept, so switching tabs hides
        // and shows them without recreating them or losing their state.
        bottomNavigationBar.setTabSelectedListener(new BottomNavigationBar.OnTabSelectedListener() {
            @Override
            public void onTabSelected(int position) {
                switch (position) {
                    case 0:
                        if (homeFragment == null) {
                            homeFragment = new HomeFragment();
                        }
                        // The selection is ignored when the home fragment is already showing,
                        // because switchContent compares it with currentFragment.
                        switchContent(currentFragment, homeFragment);
                        currentFragment = homeFragment;
                        break;
                    case 1:
                        if (messageFragment == null) {
                            messageFragment = new OldMessageFragment();
                        } else {
                            // A freshly created message fragment builds its own list. An existing
                            // one is refreshed only when unread messages arrived while it was
                            // hidden.
                            if (unReadCount > 0) {
                                ((OldMessageFragment)messageFragment).refreshMessageListView();
                            }
                        }
                        unReadCount = 0;
                        messageBadgeItem.hide();
                        switchContent(currentFragment, messageFragment);
                        currentFragment = messageFragment;
                        break;
                    case 2:
                        if (mineFragment == null) {
                            mineFragment = new MineFragment();
                        }
                        switchContent(currentFragment, mineFragment);
                        currentFragment = mineFragment;
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onTabUnselected(int position) {

            }

            @Override
            public void onTabReselected(int position) {

            }
        });
    }

    /**
     * Does nothing when the target is already current. A fragment not yet added is added on top of
     * the hidden one; an added one is only shown again. currentFragment is set here before the
     * transaction, and callers set it again with the same value.
     */
    public void switchContent(Fragment from, Fragment to) {
        if (currentFragment != to) {
            currentFragment = to;
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            if (!to.isAdded()) { // 先判断是否被add过
                transaction.hide(from).add(R.id.framelayout, to).commit(); // 隐藏当前的fragment，add下一个到Activity中
            } else {
                transaction.hide(from).show(to).commit(); // 隐藏当前的fragment，显示下一个
            }
        }
    }

    /**
     * Sends a set.status request with the sub device MAC and CmdSDS value 25. Only on success does
     * it back up the current time as LastTimeOfUpdateKeys, which becomes the start of the next op
     * key window, and then announce DeviceKeysSubmitToCloudFinish. Any failure stops the chain
     * silently.
     */
    private void requestCleanOpKey(final String uuid, String subDeviceMac) {
        String method = "mtop.openalink.app.core.device.set.status";
        HashMap<String, Object> params = new HashMap<>();
        // JSON.toJSONString quotes and escapes the MAC, so it lands in the setParams text as a
        // valid JSON string literal.
        params.put("setParams", "{\"SubDeviceMac\":{\"value\": " + JSON.toJSONString(subDeviceMac) + "},\"CmdSDS\": {\"value\": \"25\"}}");
        params.put("uuid", uuid);
        ALinkRequestManager.request(method, params, new ALinkRequestManager.RequestCallBack() {
            @Override
            public void onSuccess(Object object) {
                ALinkRequestManager.requestBackUpDevicePrivateData(uuid, "LastTimeOfUpdateKeys", QualariaUtils.getCurrentTimeCutOffSecond(), new ALinkRequestManager.RequestCallBack() {
                    @Override
                    public void onSuccess(Object object) {
                        Intent intent = new Intent();
                        intent.setAction("DeviceKeysSubmitToCloudFinish");
                        sendBroadcast(intent);
                    }

                    @Override
                    public void onFailed(TransitoryRequest transitoryRequest, AError aError) {

                    }
                });
            }

            @Override
            public void onFailed(TransitoryRequest transitoryRequest, AError aError) {

            }
        });
    }

    /**
     * Reads the warehouse count from KeysInfo, blanks each Keys1..KeysN entry, and then stores "0"
     * as the count. The blanking writes and the count write are sent without waiting for one
     * another, and their results are ignored.
     */
    private void requestCleanKey(final String uuid) {
        String method = "mtop.openalink.app.core.device.privatedata.retrieve";
        HashMap<String, Object> params = new HashMap<>();
        params.put("uuid", uuid);
        params.put("dataKey", "KeysInfo");
        ALinkRequestManager.request(method, params, new ALinkRequestManager.RequestCallBack() {
            @Override
            public void onSuccess(Object object) {
                String keysInfo = ((JSONObject) object).getString("dataString");
                // An empty KeysInfo counts as 0 warehouses, so nothing is blanked and only the
                // count is written. Non-numeric text makes Integer.parseInt throw.
                int keyWareHouses = keysInfo.equalsIgnoreCase("") ? 0 : Integer.parseInt(keysInfo);
                for (int i = 0; i < keyWareHouses; i++) {
                    final int keyWareHouseNumber = i + 1;
                    String method = "mtop.openalink.app.core.device.privatedata.backup";
                    HashMap<String, Object> params = new HashMap<>();
                    params.put("uuid", uuid);
                    params.put("dataKey", "Keys" + keyWareHouseNumber);
                    params.put("dataString", "");
                    ALinkRequestManager.request(method, params, new ALinkRequestManager.RequestCallBack() {
                        @Override
                        public void onSuccess(Object object) {

                        }

                        @Override
                        public void onFailed(TransitoryRequest transitoryRequest, AError aError) {

                        }
                    });
                }
                String method = "mtop.openalink.app.core.device.privatedata.backup";
                HashMap<String, Object> params = new HashMap<>();
                params.put("uuid", uuid);
                params.put("dataKey", "KeysInfo");
                params.put("dataString", "0");
                ALinkRequestManager.request(method, params, new ALinkRequestManager.RequestCallBack() {
                    @Override
                    public void onSuccess(Object object) {

                    }

                    @Override
                    public void onFailed(TransitoryRequest transitoryRequest, AError aError) {

                    }
                });
            }

            @Override
            public void onFailed(TransitoryRequest transitoryRequest, AError aError) {

            }
        });
    }

    /**
     * Applies each op key, in list order, to the given list, which is changed and returned. Field
     * 0 selects the op and field 1 is an id. "1" adds a key with id field 1, type field 2 and
     * userType field 3 unless that id is already present. "2" removes every key with that id. "3"
     * removes every key of type field 2 whose userType is not 2. Any other op is skipped.
     */
    private List<GatewayDeviceKey> operationKeys(List<GatewayDeviceKey> gatewayDeviceKeys, List<String> opKeyArray) {
        for (int i = 0; i < opKeyArray.size(); i++) {
            String[] perOpKey = opKeyArray.get(i).split(",");
            String opType = perOpKey[0];
            String id = perOpKey[1];
            switch (opType) {
                case "1":
                    List<String> idArray = new ArrayList<String>();
                    for (GatewayDeviceKey gatewayDeviceKey : gatewayDeviceKeys) {
                        idArray.add(String.valueOf(gatewayDeviceKey.getId()));
                    }
                    // The id is looked up as text against String.valueOf of each stored id, so
                    // adding an id that is already present leaves the list unchanged.
                    if (!idArray.contains(id)) {
                        String type = perOpKey[2];
                        String userType = perOpKey[3];
                        GatewayDeviceKey gatewayDeviceKey = new GatewayDeviceKey();
                        gatewayDeviceKey.setId(Integer.parseInt(id));
                        gatewayDeviceKey.setType(Integer.parseInt(type));
                        gatewayDeviceKey.setUserType(Integer.parseInt(userType));
                        gatewayDeviceKey.setName("");
                        gatewayDeviceKeys.add(gatewayDeviceKey);
                    }
                    break;
                case "2":
                    for (Iterator<GatewayDeviceKey> iterator = gatewayDeviceKeys.iterator(); iterator.hasNext();) {
                        GatewayDeviceKey gatewayDeviceKey = iterator.next();
                        if (gatewayDeviceKey.getId() == Integer.parseInt(id)) {
                            iterator.remove();
                        }
                    }
                    break;
                case "3":
                    String type = perOpKey[2];
                    for (Iterator<GatewayDeviceKey> iterator = gatewayDeviceKeys.iterator(); iterator.hasNext();) {
                        GatewayDeviceKey gatewayDeviceKey = iterator.next();
                        // Keys with userType 2 always survive a type-wide removal. For example, op
                        // "3,0,1" on keys {id 5, type 1, userType 1} and {id 6, type 1, userType
                        // 2} keeps only id 6. Field 1 must still be present even though it is
                        // unused.
                        if (gatewayDeviceKey.getUserType() != 2 && gatewayDeviceKey.getType() == Integer.parseInt(type)) {
                            iterator.remove();
                        }
                    }
                    break;
            }
        }
        return gatewayDeviceKeys;
    }

    /**
     * Gathers every stored key for the gateway and hands the list to the callback exactly once. An
     * empty or "0" KeysInfo finishes at once with an empty list. A failed KeysInfo read never
     * finishes.
     */
    public void getKeysFromCloud(final String uuid, final GetKeysFromCloudCallback getKeysFromCloudCallback) {
        final List<GatewayDeviceKey> gatewayDeviceKeys = new ArrayList<>();
        ALinkRequestManager.requestRetrieveDevicePrivateData(uuid, "KeysInfo", new ALinkRequestManager.RequestCallBack() {
            @Override
            public void onSuccess(Object object) {
                String keysInfo = ((JSONObject) object).getString("dataString");
                if (!keysInfo.equalsIgnoreCase("") && Integer.parseInt(keysInfo) != 0) {
                    int wareHouseCount = Integer.parseInt(keysInfo);
                    // Every warehouse's reply goes to the last one's callback (set in the loop's
                    // last round, before any reply comes), which finishes once all have answered.
                    // After a failure it never finishes, so a partial list is never written back.
                    final int[] left = {wareHouseCount};
                    final ALinkRequestManager.RequestCallBack[] last = new ALinkRequestManager.RequestCallBack[1];
                    for (int i = 0; i < wareHouseCount; i++) {
                        final int currentWareHouse = i + 1;
                        if (wareHouseCount != currentWareHouse) {
                            ALinkRequestManager.requestRetrieveDevicePrivateData(uuid, "Keys" + currentWareHouse, new ALinkRequestManager.RequestCallBack() {
                                @Override
                                public void onSuccess(Object object) {
                                    last[0].onSuccess(object);
                                }

                                @Override
                                public void onFailed(TransitoryRequest transitoryRequest, AError aError) {

                                }
                            });
                        } else {
                            ALinkRequestManager.requestRetrieveDevicePrivateData(uuid, "Keys" + currentWareHouse, last[0] = new ALinkRequestManager.RequestCallBack() {
                                @Override
                                public void onSuccess(Object object) {
                                    JSONObject jsonObject = (JSONObject) object;
                                    // Each warehouse reply is parsed and appended here, so the
                                    // merged list follows reply order, not warehouse number order.
                                    gatewayDeviceKeys.addAll(ModelFactory.parseJSONObjectToGatewayDeviceKeys(jsonObject));
                                    if (--left[0] == 0) {
                                        getKeysFromCloudCallback.finish(gatewayDeviceKeys);
                                    }
                                }

                                @Override
                                public void onFailed(TransitoryRequest transitoryRequest, AError aError) {

                                }
                            });
                        }
                    }
                } else {
                    getKeysFromCloudCallback.finish(gatewayDeviceKeys);
                }
            }

            @Override
            public void onFailed(TransitoryRequest transitoryRequest, AError aError) {

            }
        });
    }

    /**
     * Splits the list into warehouses of 100 keys and stores them as Keys1..KeysN, then writes N
     * to KeysInfo before finishing. For example, 250 keys give 250 / 100 = 2 plus 1 for the
     * remainder of 50, so Keys1 holds 0..99, Keys2 holds 100..199, Keys3 holds 200..249, and
     * KeysInfo becomes "3".
     */
    private void putKeyToCloud(final List<GatewayDeviceKey> gatewayDeviceKeys, final String uuid,
                               final PutKeysToCloudCallback putKeysToCloudCallback) {
        int gatewayDeviceKeysSize = gatewayDeviceKeys.size();
        int wareHouseCount = gatewayDeviceKeysSize / 100;
        if (gatewayDeviceKeysSize % 100 != 0) {
            wareHouseCount++;
        }
        final int finalWareHouseCount = wareHouseCount;
        if (finalWareHouseCount != 0) {
            // Every warehouse's reply goes to the last one's callback, which writes KeysInfo once
            // all are stored; after a failure nothing finishes.
            final int[] left = {finalWareHouseCount};
            final ALinkRequestManager.RequestCallBack[] last = new ALinkRequestManager.RequestCallBack[1];
            for (int i = 0; i < finalWareHouseCount; i++) {
                if (i + 1 == finalWareHouseCount) {
                    // The last warehouse takes everything from i * 100 to the end, so it holds
                    // between 1 and 100 keys. subList returns views of gatewayDeviceKeys, so the
                    // list must not change structurally before these views are serialized.
                    final List<GatewayDeviceKey> gatewayDeviceKeyList = gatewayDeviceKeys.subList(i * 100, gatewayDeviceKeys.size());
                    ALinkRequestManager.requestBackUpDevicePrivateData(uuid, "Keys" + finalWareHouseCount, ModelFactory.parseGatewayDeviceKeysToJSONString(gatewayDeviceKeyList), last[0] = new ALinkRequestManager.RequestCallBack() {
                        @Override
                        public void onSuccess(Object object) {
                            if (--left[0] != 0) {
                                return;
                            }
                            ALinkRequestManager.requestBackUpDevicePrivateData(uuid, "KeysInfo", String.valueOf(finalWareHouseCount), new ALinkRequestManager.RequestCallBack() {
                                @Override
                                public void onSuccess(Object object) {
                                    putKeysToCloudCallback.finish();
                                }

                                @Override
                                public void onFailed(TransitoryRequest transitoryRequest, AError aError) {

                                }
                            });
                        }

                        @Override
                        public void onFailed(TransitoryRequest transitoryRequest, AError aError) {

                        }
                    });
                } else {
                    List<GatewayDeviceKey> gatewayDeviceKeyList = gatewayDeviceKeys.subList(i * 100, (i + 1) * 100);
                    ALinkRequestManager.requestBackUpDevicePrivateData(uuid, "Keys" + (i + 1), ModelFactory.parseGatewayDeviceKeysToJSONString(gatewayDeviceKeyList), new ALinkRequestManager.RequestCallBack() {
                        @Override
                        public void onSuccess(Object object) {
                            last[0].onSuccess(object);
                        }

                        @Override
                        public void onFailed(TransitoryRequest transitoryRequest, AError aError) {

                        }
                    });
                }
            }
        } else {
            // An empty list stores no warehouses and only sets KeysInfo to "0", which later makes
            // getKeysFromCloud return an empty list at once.
            ALinkRequestManager.requestBackUpDevicePrivateData(uuid, "KeysInfo", "0", new ALinkRequestManager.RequestCallBack() {
                @Override
                public void onSuccess(Object object) {
                    putKeysToCloudCallback.finish();
                }

                @Override
                public void onFailed(TransitoryRequest transitoryRequest, AError aError) {

                }
            });
        }
    }

    /**
     * Receives the full merged key list once every warehouse has been read.
     */
    private interface GetKeysFromCloudCallback {
        void finish(List<GatewayDeviceKey> gatewayDeviceKeys);
    }

    /**
     * Signalled once the warehouses and KeysInfo have been stored.
     */
    private interface PutKeysToCloudCallback {
        void finish();
    }

    private boolean getIsVerifyPatternPassword() {
        SharedPreferences sp = getSharedPreferences("PatternPasswordInfo", MODE_PRIVATE);
        // Defaults to false, so pattern verification on launch stays off until the flag has been
        // stored as true.
        return sp.getBoolean("IsVerifyPatternPassword", false);
    }

    private int getReaminVerifyPatternPasswordTimes() {
        SharedPreferences sp = getSharedPreferences("PatternPasswordInfo", MODE_PRIVATE);
        // Defaults to 5 when nothing is stored. onCreate logs out once this reaches 0 or below.
        return sp.getInt("ReaminVerifyPatternPasswordTimes", 5);
    }

    private void setReaminVerifyPatternPasswordTimes(int times) {
        SharedPreferences sp = getSharedPreferences("PatternPasswordInfo", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("ReaminVerifyPatternPasswordTimes", times);
        // commit writes synchronously, unlike the apply used when the verify flag is cleared. It
        // runs from login success callbacks.
        editor.commit();
    }
}
