/*
 * Shows and edits the keys of a gateway sub-device, which are kept as device private data in the
 * cloud. "KeysInfo" holds a page count, and "Keys1" up to "KeysN" hold the key pages, written in
 * chunks of 100. getKeysFromCloud reads the count and then requests every page at once, merging
 * the replies into one list. initData, pull to refresh and the "DeviceKeysSubmitToCloudFinish"
 * broadcast each reload that list and replace the adapter. A tap renames a key locally and writes
 * the whole list back through putKeyToCloud. A long press sends a delete request, and an item's
 * modify button opens ModifyLockUserActivity.
 */
package com.dalviza.smartcloudlock.Activity.GatewayDevice;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.aliyun.alink.sdk.net.anet.api.AError;
import com.aliyun.alink.sdk.net.anet.api.transitorynet.TransitoryRequest;
import com.dalviza.smartcloudlock.Activity.BaseActivity.ActionBarActivity;
import com.dalviza.smartcloudlock.Activity.ModifyLockUserActivity;
import com.dalviza.smartcloudlock.Adapter.DeviceKeyListAdapter;
import com.dalviza.smartcloudlock.Model.Factory.ModelFactory;
import com.dalviza.smartcloudlock.Model.GatewayDeviceKey;
import com.dalviza.smartcloudlock.R;
import com.dalviza.smartcloudlock.Utils.ALinkRequestManager;
import com.dalviza.smartcloudlock.Utils.QualariaUtils;
import com.dalviza.smartcloudlock.widget.UpdateListView;

import java.util.ArrayList;
import java.util.List;

public class GatewayDeviceKeyActivity extends ActionBarActivity {

    /**
     * Replaced by every reload; the rename dialog edits this list in place and writes all of it
     * back.
     */
    private List<GatewayDeviceKey> gatewayDeviceKeyList;
    private UpdateListView deviceKeysListView;
    private DeviceKeyListAdapter deviceKeyListAdapter;

    private String uuid;
    private String subDeviceMac;

    private boolean isRetrieving;
    private int wareHouseCount;
    private int wareHouseNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        isRetrieving = false;
        // The extras and the layout are set before super.onCreate, so they are in place before any
        // code that the base class runs from it; missing extras throw here.
        uuid = getIntent().getExtras().getString("uuid");
        subDeviceMac = getIntent().getExtras().getString("subDeviceMac");
        setContentView(R.layout.activity_devicekey);
        super.onCreate(savedInstanceState);

        QualariaUtils.setTransparentStatusBar(this);
        //keys数据提交云端成功的广播
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("DeviceKeysSubmitToCloudFinish");

        // The receiver stays registered until onDestroy unregisters it.
        QualariaUtils.registerReceiver(this, receiver, intentFilter);
    }

    @Override
    public void initData() {
        setActionBarTitle("钥匙管理");
        deviceKeysListView = findViewById(R.id.device_key_activity_device_key_listview);
        TextView text_tip = findViewById(R.id.text_tip);
        deviceKeysListView.setEmptyView(text_tip);

        //向服务器请求设备钥匙信息
        getKeysFromCloud(uuid, new GetKeysFromCloudCallback() {
            @Override
            public void finish(List<GatewayDeviceKey> gatewayDeviceKeys) {
                // The list is stored before the adapter is built, because the rename handler later
                // indexes into this same field.
                gatewayDeviceKeyList = gatewayDeviceKeys;
                deviceKeyListAdapter = new DeviceKeyListAdapter(GatewayDeviceKeyActivity.this, gatewayDeviceKeyList,onItemModifyClickListener);
                deviceKeysListView.setAdapter(deviceKeyListAdapter);
            }
        });


        //Listview 的item点击事件
        deviceKeysListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                final GatewayDeviceKey deviceKey = (GatewayDeviceKey)parent.getItemAtPosition(position);//获取选中项的数据
                final EditText et = new EditText(GatewayDeviceKeyActivity.this);
                et.setText(deviceKey.getName());
                et.setHint("最多输入5个字符");
                // The 5-character filter is added after setText, so a longer existing name stays
                // whole and the cursor can sit at its end; only new typing is limited.
                et.setSelection(deviceKey.getName().length());
                et.setFilters(new InputFilter[] { new InputFilter.LengthFilter(5) });

                new AlertDialog.Builder(GatewayDeviceKeyActivity.this).setTitle("修改钥匙名称").setView(et).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Writes to list index position-1, one less than the adapter position used
                        // for getItemAtPosition above; all spaces are removed from the new name.
                        gatewayDeviceKeyList.get(position-1).setName(et.getText().toString().replace(" ", ""));
                        deviceKeyListAdapter.notifyDataSetChanged();

                        // The list has already changed on screen, and the whole list is paged and
                        // uploaded again; the finish callback does nothing.
                        putKeyToCloud(gatewayDeviceKeyList,uuid,new PutKeysToCloudCallback() {
                            @Override
                            public void finish() {
                            }
                        });

                    }
                }).setNegativeButton("取消", null).show();
            }
        });

        //Listview 的item长按事件
        deviceKeysListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                final GatewayDeviceKey deviceKey = (GatewayDeviceKey) parent.getItemAtPosition(position);
                TextView textView_keyName = view.findViewById(R.id.device_key_list_key_name);


                new AlertDialog.Builder(GatewayDeviceKeyActivity.this).setTitle("要删除钥匙<" + textView_keyName.getText().toString() + ">").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {

                        // The delete goes out with the device uuid, the sub-device MAC and the
                        // key's id; the list shown is not changed here.
                        ALinkRequestManager.requestDeleteLockUser(uuid, subDeviceMac, deviceKey.getId(), deleteLockUserRequestCallBack);
                    }
                }).setNegativeButton("取消", null).show();
                // Returning true consumes the long press, so the item click dialog does not open
                // as well.
                return true;
            }
        });

        //ListView的刷新请求
        deviceKeysListView.setonRefreshListener(new UpdateListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // onRefreshComplete runs only from finish, which getKeysFromCloud calls for an
                // empty or zero count, a failed count request, all pages received, or the first
                // page failure.
                getKeysFromCloud(uuid, new GetKeysFromCloudCallback() {
                    @Override
                    public void finish(List<GatewayDeviceKey> gatewayDeviceKeys) {
                        gatewayDeviceKeyList = gatewayDeviceKeys;
                        deviceKeyListAdapter = new DeviceKeyListAdapter(GatewayDeviceKeyActivity.this, gatewayDeviceKeyList,onItemModifyClickListener);
                        deviceKeysListView.setAdapter(deviceKeyListAdapter);
                        deviceKeysListView.onRefreshComplete();
                    }
                });
            }
        });


    }

    //回调接口，目的是设定listview的item中修改按钮的回调
    private DeviceKeyListAdapter.onItemModifyClickListener onItemModifyClickListener = new DeviceKeyListAdapter.onItemModifyClickListener() {
        @Override
        public void onModify(GatewayDeviceKey lockUser) {
            Intent intent = new Intent(GatewayDeviceKeyActivity.this, ModifyLockUserActivity.class);
            intent.putExtra("lockUser", lockUser);
            intent.putExtra("uuid", uuid);
            intent.putExtra("subDeviceMac", subDeviceMac);
            startActivity(intent);
        }
    };



    @Override
    protected void onDestroy(){
        super.onDestroy();
        unregisterReceiver(receiver);
    }

    //接收器，动态注册
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Clears the shown list and sets an empty adapter at once, then replaces both when the
            // reload finishes.
            gatewayDeviceKeyList.clear();
            deviceKeyListAdapter = new DeviceKeyListAdapter(GatewayDeviceKeyActivity.this, gatewayDeviceKeyList,onItemModifyClickListener);
            deviceKeysListView.setAdapter(deviceKeyListAdapter);

            //重新获取数据重新显示
            getKeysFromCloud(uuid, new GetKeysFromCloudCallback() {
                @Override
                public void finish(List<GatewayDeviceKey> gatewayDeviceKeys) {
                    gatewayDeviceKeyList = gatewayDeviceKeys;
                    deviceKeyListAdapter = new DeviceKeyListAdapter(GatewayDeviceKeyActivity.this, gatewayDeviceKeyList,onItemModifyClickListener);
                    deviceKeysListView.setAdapter(deviceKeyListAdapter);
                }
            });
        }
    };

    //删除用户申请失败或成功
    private ALinkRequestManager.RequestCallBack deleteLockUserRequestCallBack = new ALinkRequestManager.RequestCallBack() {
        @Override
        public void onSuccess(Object object) {
        }

        @Override
        public void onFailed(TransitoryRequest transitoryRequest, AError aError) {

        }
    };


    //读Keys数据的回调接口
    private interface GetKeysFromCloudCallback{
        void finish(List<GatewayDeviceKey> gatewayDeviceKeys);
    }

    private interface PutKeysToCloudCallback {
        void finish();
    }

    //向云端读取所有钥匙信息
    public void getKeysFromCloud(final String uuid, final GetKeysFromCloudCallback getKeysFromCloudCallback){
        // This one list is filled by all the page callbacks and passed to the caller once they
        // have all answered.
        final List<GatewayDeviceKey> gatewayDeviceKeys = new ArrayList<>();
        ALinkRequestManager.requestRetrieveDevicePrivateData(uuid, "KeysInfo", new ALinkRequestManager.RequestCallBack(){

            @Override
            public void onSuccess(Object object) {
                JSONObject jsonObject = (JSONObject) object;
                String keysInfo = jsonObject.getString("dataString");

                // An empty string or 0 means no pages, so finish gets the empty list at once; any
                // other value must parse as an int.
                if (keysInfo.equalsIgnoreCase("") || (Integer.parseInt(keysInfo) == 0)) {
                    getKeysFromCloudCallback.finish(gatewayDeviceKeys);
                } else {
                    // A local variable that shadows the field of the same name; the field is not
                    // changed.
                    int wareHouseCount = Integer.parseInt(keysInfo);
                    // left counts the pages not yet answered; it is 0 once a failure has finished.
                    final int[] left = {wareHouseCount};
                    final ALinkRequestManager.RequestCallBack[] last = new ALinkRequestManager.RequestCallBack[1];

                    // All page requests are sent at once. Every page's reply goes to the callback
                    // of the last page ("Keys" + count; set in the loop's last round, before any
                    // reply comes), which finishes once, when all pages have answered.
                    for (int i=0; i<wareHouseCount; i++) {
                        final int currentWareHouse = i + 1;
                        // Pages other than the last only forward their replies, so keys are
                        // appended in the order the replies arrive, not in page order.
                        if (wareHouseCount != currentWareHouse) {
                            ALinkRequestManager.requestRetrieveDevicePrivateData(uuid, "Keys" + currentWareHouse, new ALinkRequestManager.RequestCallBack(){

                                @Override
                                public void onSuccess(Object object) {
                                    last[0].onSuccess(object);

                                }

                                @Override
                                public void onFailed(TransitoryRequest transitoryRequest, AError aError){
                                    last[0].onFailed(transitoryRequest, aError);
                                }

                            });
                        } else {
                            ALinkRequestManager.requestRetrieveDevicePrivateData(uuid, "Keys" + currentWareHouse, last[0] = new ALinkRequestManager.RequestCallBack(){

                                @Override
                                public void onSuccess(Object object) {
                                    JSONObject jsonObject = (JSONObject) object;
                                    // Each reply, from whichever page it came, is parsed and
                                    // appended to the shared list.
                                    gatewayDeviceKeys.addAll(ModelFactory.parseJSONObjectToGatewayDeviceKeys(jsonObject));
                                    // After a failure has set left to 0, a later success brings it
                                    // below 0 and never calls finish a second time.
                                    if (--left[0] == 0) {
                                        getKeysFromCloudCallback.finish(gatewayDeviceKeys);
                                    }
                                }

                                @Override
                                public void onFailed(TransitoryRequest transitoryRequest, AError aError){
                                    // A failure on any page finishes once with an empty list, so
                                    // no part of the keys is shown, or renamed and written back,
                                    // and a pull to refresh still completes.
                                    if (left[0] > 0) {
                                        left[0] = 0;
                                        getKeysFromCloudCallback.finish(new ArrayList<GatewayDeviceKey>());
                                    }
                                }

                            });
                        }
                    }
                }


            }

            @Override
            public void onFailed(TransitoryRequest transitoryRequest, AError aError){
                // If the count itself cannot be read, finish gets the still empty list, so the
                // caller, including refresh, completes.
                getKeysFromCloudCallback.finish(gatewayDeviceKeys);
            }

        });
    }


    //向云端提交所有钥匙信息
    private void putKeyToCloud(List<GatewayDeviceKey> gatewayDeviceKeys, final String uuid, final PutKeysToCloudCallback putKeysToCloudCallback) {
        int gatewayDeviceKeysSize = gatewayDeviceKeys.size();

        int wareHouseCount = gatewayDeviceKeysSize / 100;
        if (gatewayDeviceKeysSize % 100 != 0) {
            wareHouseCount++;
        }
        final int finalWareHouseCount = wareHouseCount;

        if (finalWareHouseCount != 0) {
            // Counts the pages not yet stored; only the last page's callback decrements it.
            final int[] left = {finalWareHouseCount};
            final ALinkRequestManager.RequestCallBack[] last = new ALinkRequestManager.RequestCallBack[1];
            for (int i=0; i<finalWareHouseCount; i++) {
                if (i+1 == finalWareHouseCount) {
                    // The last page runs from i*100 to the end, so it holds between 1 and 100
                    // keys. Each page is turned into a JSON string before its request is sent.
                    List<GatewayDeviceKey> gatewayDeviceKeyList = gatewayDeviceKeys.subList(i*100, gatewayDeviceKeys.size());
                    ALinkRequestManager.requestBackUpDevicePrivateData(uuid, "Keys" + finalWareHouseCount, ModelFactory.parseGatewayDeviceKeysToJSONString(gatewayDeviceKeyList), last[0] = new ALinkRequestManager.RequestCallBack(){

                        @Override
                        public void onSuccess(Object object) {
                            // Every page's reply comes here. "KeysInfo" is written only after all
                            // pages have been stored, so readers see the new count only once they
                            // are in place; after a failure it is not written and finish is not
                            // called. Leftover higher pages from a longer old list are not deleted.
                            if (--left[0] != 0) {
                                return;
                            }
                            // The stored count is the number of pages, not the number of keys.
                            ALinkRequestManager.requestBackUpDevicePrivateData(uuid, "KeysInfo", String.valueOf(finalWareHouseCount), new ALinkRequestManager.RequestCallBack(){
                                @Override
                                public void onSuccess(Object object) {
                                    putKeysToCloudCallback.finish();
                                }

                                @Override
                                public void onFailed(TransitoryRequest transitoryRequest, AError aError){

                                }
                            });
                        }

                        @Override
                        public void onFailed(TransitoryRequest transitoryRequest, AError aError){

                        }

                    });
                } else {
                    // Every page before the last holds exactly 100 keys; its success is counted by
                    // the last page's callback.
                    List<GatewayDeviceKey> gatewayDeviceKeyList = gatewayDeviceKeys.subList(i*100, (i+1) * 100);
                    ALinkRequestManager.requestBackUpDevicePrivateData(uuid, "Keys" + (i + 1), ModelFactory.parseGatewayDeviceKeysToJSONString(gatewayDeviceKeyList), new ALinkRequestManager.RequestCallBack(){

                        @Override
                        public void onSuccess(Object object) {
                            last[0].onSuccess(object);
                        }

                        @Override
                        public void onFailed(TransitoryRequest transitoryRequest, AError aError){

                        }

                    });
                }
            }
        } else {
            // With no keys, only "KeysInfo" is set to "0"; no page is written, and finish runs
            // after that one write succeeds.
            ALinkRequestManager.requestBackUpDevicePrivateData(uuid, "KeysInfo", "0", new ALinkRequestManager.RequestCallBack(){
                @Override
                public void onSuccess(Object object) {
                    putKeysToCloudCallback.finish();
                }

                @Override
                public void onFailed(TransitoryRequest transitoryRequest, AError aError){

                }
            });
        }

    }
}
