/*
 * Screen that lists, renames and deletes the keys of a gateway sub-device, with the key list kept
 * in the gateway's cloud private data. The private data holds "KeysInfo", the number of chunks,
 * and the entries "Keys1" to "KeysN", each holding up to 100 keys as JSON. getKeysFromCloud reads
 * the count and then requests all chunks in parallel, merging them into one list for a callback.
 * putKeyToCloud splits the list back into chunks and writes "KeysInfo" last. The first load, pull
 * to refresh and the "DeviceKeysSubmitToCloudFinish" broadcast all refetch and replace
 * gatewayDeviceKeyList and the adapter. A rename edits that list in place and writes the whole
 * list back.
 */
package com.sellerix.digitallock.Activity.GatewayDevice;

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
import com.sellerix.digitallock.Activity.ModifyLockUserActivity;
import com.sellerix.digitallock.Adapter.DeviceKeyListAdapter;
import com.sellerix.digitallock.Model.Factory.ModelFactory;
import com.dalviza.smartcloudlock.Model.GatewayDeviceKey;
import com.sellerix.digitallock.R;
import com.sellerix.digitallock.Utils.ALinkRequestManager;
import com.dalviza.smartcloudlock.Utils.QualariaUtils;
import com.dalviza.smartcloudlock.widget.UpdateListView;

import java.util.ArrayList;
import java.util.List;

public class GatewayDeviceKeyActivity extends ActionBarActivity{

    private String uuid;
    private int wareHouseCount;
    private int wareHouseNumber;
    private boolean isRetrieving;
    /**
     * Passed on to the modify screen and to delete requests; it is not used when reading or
     * writing the key chunks, which go by uuid only.
     */
    private String subDeviceMac;
    private UpdateListView deviceKeysListView;
    private DeviceKeyListAdapter deviceKeyListAdapter;
    /**
     * The list the adapter shows and the one a rename writes back. Each fetch replaces the list
     * object, so any older reference stops matching the screen.
     */
    private List<GatewayDeviceKey> gatewayDeviceKeyList;

    /**
     * Opens the modify screen for one key, passing the key object, the gateway uuid and the
     * sub-device MAC as extras.
     */
    private DeviceKeyListAdapter.onItemModifyClickListener onItemModifyClickListener = new DeviceKeyListAdapter.onItemModifyClickListener() {
        @Override
        public void onModify(GatewayDeviceKey lockUser) {
            Intent intent = new Intent(GatewayDeviceKeyActivity.this,ModifyLockUserActivity.class);
            intent.putExtra("lockUser",lockUser);
            intent.putExtra("uuid",uuid);
            intent.putExtra("subDeviceMac",subDeviceMac);
            startActivity(intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        isRetrieving = false;
        Intent intent = getIntent();
        // uuid and subDeviceMac are read before setContentView and super.onCreate. initData passes
        // uuid to getKeysFromCloud, so it must already be set when initData runs.
        uuid = intent.getExtras().getString("uuid");
        subDeviceMac = intent.getExtras().getString("subDeviceMac");

        setContentView(R.layout.activity_devicekey);
        super.onCreate(savedInstanceState);
        QualariaUtils.setTransparentStatusBar(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("DeviceKeysSubmitToCloudFinish");
        // Each broadcast clears the screen and reloads the keys from the cloud; the receiver is
        // unregistered in onDestroy.
        QualariaUtils.registerReceiver(this, receiver, intentFilter);
    }

    @Override
    public void initData() {
        //标题栏加载
        setActionBarTitle("钥匙管理");

        //listview相关变量定义
        deviceKeysListView  = findViewById(R.id.device_key_activity_device_key_listview);
        TextView text_tip = findViewById(R.id.text_tip);
        deviceKeysListView.setEmptyView(text_tip);

        // Initial load. Until this callback runs, gatewayDeviceKeyList and deviceKeyListAdapter
        // are still null.
        getKeysFromCloud(uuid,new GetKeysFromCloudCallback() {
            @Override
            public void finish(List<GatewayDeviceKey> deviceKeys) {
                gatewayDeviceKeyList = deviceKeys;
                deviceKeyListAdapter = new DeviceKeyListAdapter(GatewayDeviceKeyActivity.this,gatewayDeviceKeyList, onItemModifyClickListener);
                deviceKeysListView.setAdapter(deviceKeyListAdapter);
            }
        });

        deviceKeysListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                final GatewayDeviceKey deviceKey = (GatewayDeviceKey)parent.getItemAtPosition(position);

                final EditText et = new EditText(GatewayDeviceKeyActivity.this);
                et.setText(deviceKey.getName());
                et.setHint("最多输入5个字符");
                // Places the cursor at the end of the current name. The LengthFilter below caps
                // typed input at 5 characters.
                et.setSelection(deviceKey.getName().length());
                et.setFilters(new InputFilter[]{new InputFilter.LengthFilter(5)});

                new AlertDialog.Builder(GatewayDeviceKeyActivity.this).setTitle("修改钥匙名称")
                        .setView(et)
                        .setPositiveButton("确定",new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Removes every space from the typed name and writes it to index
                                // position-1. For example, a tap at position 3 renames
                                // gatewayDeviceKeyList.get(2).
                                gatewayDeviceKeyList.get(position-1).setName(et.getText().toString().replace(" ",""));
                                // The whole list is written back, not only the renamed key. The
                                // empty finish means the screen is not reloaded here.
                                putKeyToCloud(gatewayDeviceKeyList, uuid, new PutKeysToCloudCallback() {
                                    @Override
                                    public void finish() {

                                    }
                                });
                            }
                        })
                        .setNegativeButton("取消",null)
                        .show();
            }
        });

        deviceKeysListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                final GatewayDeviceKey deviceKey = (GatewayDeviceKey)parent.getItemAtPosition(position);

                // The dialog title uses the name shown in the row's view, not the name from
                // deviceKey.
                TextView textView_keyName = view.findViewById(R.id.device_key_list_key_name);

                new AlertDialog.Builder(GatewayDeviceKeyActivity.this).setTitle("要删除钥匙<" + textView_keyName.getText().toString() + ">")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Deletes by the key's id. The outcome goes to
                                // deleteLockUserRequestCallBack, and nothing in this class changes
                                // the list here.
                                ALinkRequestManager.requestDeleteLockUser(uuid, subDeviceMac, deviceKey.getId(), deleteLockUserRequestCallBack);
                            }
                        })
                        .setNegativeButton("取消", null)
                        .show();
                // Returning true consumes the long press, so the rename dialog from the item click
                // does not open as well.
                return true;
            }
        });

        deviceKeysListView.setonRefreshListener(new UpdateListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getKeysFromCloud(uuid,new GetKeysFromCloudCallback() {
                    @Override
                    public void finish(List<GatewayDeviceKey> deviceKeys) {
                        gatewayDeviceKeyList = deviceKeys;
                        deviceKeyListAdapter = new DeviceKeyListAdapter(GatewayDeviceKeyActivity.this,gatewayDeviceKeyList,onItemModifyClickListener);
                        deviceKeysListView.setAdapter(deviceKeyListAdapter);
                        // getKeysFromCloud calls finish on every path, including failures, so the
                        // refresh indicator is always stopped.
                        deviceKeysListView.onRefreshComplete();
                    }
                });
            }
        });
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The list is cleared and an empty adapter is set first, so the old keys disappear
            // while the new fetch is running.
            gatewayDeviceKeyList.clear();
            deviceKeyListAdapter = new DeviceKeyListAdapter(GatewayDeviceKeyActivity.this,gatewayDeviceKeyList,onItemModifyClickListener);
            deviceKeysListView.setAdapter(deviceKeyListAdapter);

            getKeysFromCloud(uuid,new GetKeysFromCloudCallback() {
                @Override
                public void finish(List<GatewayDeviceKey> deviceKeys) {
                    gatewayDeviceKeyList = deviceKeys;
                    deviceKeyListAdapter = new DeviceKeyListAdapter(GatewayDeviceKeyActivity.this,gatewayDeviceKeyList,onItemModifyClickListener);
                    deviceKeysListView.setAdapter(deviceKeyListAdapter);
                }
            });
        }};

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }

    private interface GetKeysFromCloudCallback{
        void finish(List<GatewayDeviceKey> gatewayDeviceKeys);
    }

    /**
     * Result order: "KeysInfo" is read first, then each chunk is requested. If the count is empty
     * or 0, or if reading "KeysInfo" fails, finish gets an empty list. Otherwise finish gets all
     * keys or, if a chunk fails, an empty list.
     */
    public void getKeysFromCloud(String uuid,GetKeysFromCloudCallback getKeysFromCloudCallback){
        final List<GatewayDeviceKey> gatewayDeviceKeys = new ArrayList<>();

        ALinkRequestManager.requestRetrieveDevicePrivateData(uuid, "KeysInfo", new ALinkRequestManager.RequestCallBack() {
            @Override
            public void onSuccess(Object obj) {

                    String keys_info = ((JSONObject) obj).getString("dataString");
                    // "KeysInfo" holds the chunk count as decimal text. For example, "3" leads to
                    // requests for "Keys1", "Keys2" and "Keys3", while "" or "0" goes to the else
                    // branch.
                    if (!keys_info.equalsIgnoreCase("") && Integer.parseInt(keys_info) != 0) {
                        // This local variable, not the field of the same name, bounds the loop, so
                        // the field is never updated here.
                        int wareHouseCount = Integer.parseInt(keys_info);
                        // left counts the chunks not yet answered; it is 0 once a failure has
                        // finished.
                        final int[] left = {wareHouseCount};
                        final ALinkRequestManager.RequestCallBack[] last = new ALinkRequestManager.RequestCallBack[1];
                        for(int wareHouseNumber = 0;wareHouseNumber<wareHouseCount;wareHouseNumber++){
                            int currentWareHouse = wareHouseNumber + 1;
                            // The requests run in parallel. Every chunk's reply goes to the
                            // callback of the last chunk, "Keys<count>" (set in the loop's last
                            // round, before any reply comes), which calls finish once, when all
                            // chunks have answered.
                            if(wareHouseCount != currentWareHouse) {
                                ALinkRequestManager.requestRetrieveDevicePrivateData(uuid, "Keys". concat(String.valueOf(currentWareHouse)), new ALinkRequestManager.RequestCallBack() {
                                    @Override
                                    public void onSuccess(Object obj) {
                                        last[0].onSuccess(obj);
                                    }

                                    @Override
                                    public void onFailed(TransitoryRequest request, AError error) {
                                        last[0].onFailed(request, error);
                                    }
                                });
                            }else {
                                ALinkRequestManager.requestRetrieveDevicePrivateData(uuid, "Keys". concat(String.valueOf(currentWareHouse)), last[0] = new ALinkRequestManager.RequestCallBack() {
                                    @Override
                                    public void onSuccess(Object obj) {
                                        JSONObject jsonObject = (JSONObject)obj;
                                        // Keys are appended in the order the replies arrive, not
                                        // in chunk-number order, so positions in the merged list
                                        // may differ between loads.
                                        gatewayDeviceKeys.addAll(ModelFactory.parseJSONObjectToGatewayDeviceKeys(jsonObject));
                                        if (--left[0] == 0) {
                                            // Runs only when the last outstanding chunk answers.
                                            // For example, with 3 chunks, left goes 3, 2, 1, 0,
                                            // and finish runs on the third reply.
                                            getKeysFromCloudCallback.finish(gatewayDeviceKeys);
                                        }
                                    }

                                    @Override
                                    public void onFailed(TransitoryRequest request, AError error) {
                                        // A failure on any chunk finishes once with an empty
                                        // list, so no part of the keys is shown, or renamed and
                                        // written back, and a pull to refresh still completes.
                                        if (left[0] > 0) {
                                            left[0] = 0;
                                            getKeysFromCloudCallback.finish(new ArrayList<GatewayDeviceKey>());
                                        }
                                    }
                                });
                            }
                        }
                    }
                   else{
                        // Count is empty or 0, so finish receives the still-empty list and no
                        // chunk is requested.
                        getKeysFromCloudCallback.finish(gatewayDeviceKeys);
                    }
            }

            @Override
            public void onFailed(TransitoryRequest request, AError error) {
                // Failing to read "KeysInfo" also ends with an empty list rather than an error.
                getKeysFromCloudCallback.finish(gatewayDeviceKeys);

            }
        });

    }

    private interface PutKeysToCloudCallback{
        void finish();
    }

    /**
     * Writes gatewayDeviceKeyList as chunks named "Keys1" to "KeysN", then writes N to "KeysInfo"
     * and calls the callback. The chunk requests are sent in parallel.
     */
    private void putKeyToCloud(List<GatewayDeviceKey> gatewayDeviceKeyList,String uuid,PutKeysToCloudCallback putKeysToCloudCallback){
        String keyName = null;
        int keysNumber = gatewayDeviceKeyList.size();

        // keys are stored in chunks of 100, one private data entry per chunk
        final int finalWareHouseCount = (keysNumber / 100) + ((keysNumber % 100 == 0) ? 0 : 1);

        // Zero keys skip the chunk writes and go to the else branch, which only sets "KeysInfo" to
        // "0".
        if(finalWareHouseCount != 0){
            final int[] left = {finalWareHouseCount};
            final ALinkRequestManager.RequestCallBack[] last = new ALinkRequestManager.RequestCallBack[1];
            for(int i = 0;i < finalWareHouseCount;i++){
                // Every chunk's reply goes to the last chunk's callback, which writes "KeysInfo"
                // and calls the callback once all chunks are stored; after a failure neither
                // happens.
                if(((i+1))==finalWareHouseCount){
                    // The last chunk runs to the end of the list. With 250 keys it is indices 200
                    // to 249, stored as "Keys3".
                    List<GatewayDeviceKey> gatewayDeviceKeys = gatewayDeviceKeyList.subList((i) * 100 , gatewayDeviceKeyList.size());
                    String allKeys = ModelFactory.parseGatewayDeviceKeysToJSONString(gatewayDeviceKeys);
                    keyName = "Keys" + finalWareHouseCount;

                    ALinkRequestManager.requestBackUpDevicePrivateData(uuid, keyName, allKeys, last[0] = new ALinkRequestManager.RequestCallBack() {
                        @Override
                        public void onSuccess(Object obj) {
                            // Counts down once per stored chunk; only the final success goes on to
                            // write "KeysInfo".
                            if (--left[0] != 0) {
                                return;
                            }
                            String keysInfo = String.valueOf(finalWareHouseCount);
                            // "KeysInfo" is written only after every chunk succeeds, so it is
                            // never updated to a count whose chunks were not all written.
                            ALinkRequestManager.requestBackUpDevicePrivateData(uuid, "KeysInfo",keysInfo , new ALinkRequestManager.RequestCallBack() {
                                @Override
                                public void onSuccess(Object obj) {
                                    putKeysToCloudCallback.finish();
                                }
                                @Override
                                public void onFailed(TransitoryRequest request, AError error) {
                                }
                            });
                        }
                        @Override
                        public void onFailed(TransitoryRequest request, AError error) {
                        }
                    });

                }else{
                    // Full chunks of exactly 100 keys. For example, i = 1 covers indices 100 to
                    // 199 and is stored as "Keys2".
                    List<GatewayDeviceKey> gatewayDeviceKeys = gatewayDeviceKeyList.subList((i) * 100 , (i + 1) * 100);
                    String allKeys = ModelFactory.parseGatewayDeviceKeysToJSONString(gatewayDeviceKeys);
                    keyName = "Keys" + (i + 1);

                    ALinkRequestManager.requestBackUpDevicePrivateData(uuid, keyName, allKeys, new ALinkRequestManager.RequestCallBack() {
                        @Override
                        public void onSuccess(Object obj) {
                            last[0].onSuccess(obj);
                        }
                        @Override
                        public void onFailed(TransitoryRequest request, AError error) {
                        }
                    });
                }
            }
        } else {
            // With no keys, only the count is written, as "0", which getKeysFromCloud reads as an
            // empty list.
            ALinkRequestManager.requestBackUpDevicePrivateData(uuid, "KeysInfo", "0",new ALinkRequestManager.RequestCallBack() {
                public void onSuccess(Object obj) {
                    putKeysToCloudCallback.finish();
                }
                @Override
                public void onFailed(TransitoryRequest request, AError error) {
                }
            });
        }
    }

    /**
     * Both results are left empty, so a delete changes the screen only through a later refresh,
     * broadcast or reload.
     */
    private ALinkRequestManager.RequestCallBack deleteLockUserRequestCallBack = new ALinkRequestManager.RequestCallBack() {
        @Override
        public void onSuccess(Object obj) {

        }

        @Override
        public void onFailed(TransitoryRequest request, AError error) {

        }
    };

}
