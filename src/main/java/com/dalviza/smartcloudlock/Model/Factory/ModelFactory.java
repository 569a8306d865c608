/*
 * Converts cloud JSON payloads for a smart lock app into model objects, and turns key lists back
 * into the compact text the parsers read. Gateways come from a plain JSON array. Key lists arrive
 * as a single "dataString" in which records are joined by '+' and fields by ','; each key parser
 * has a matching serializer, and the two must agree on field order. Operation logs are mapped from
 * numeric command codes to display text: gateway logs use fixed Chinese strings, while Bluetooth
 * logs take their text from Android string resources through a Context. The members are static and
 * keep no shared state, so they can be called in any order.
 */
package com.dalviza.smartcloudlock.Model.Factory;

import android.content.Context;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dalviza.smartcloudlock.Model.BluetoothDeviceKey;
import com.dalviza.smartcloudlock.Model.BluetoothDeviceLog;
import com.dalviza.smartcloudlock.Model.Gateway;
import com.dalviza.smartcloudlock.Model.GatewayDeviceKey;
import com.dalviza.smartcloudlock.Model.GatewayDeviceLog;
import com.dalviza.smartcloudlock.Model.SubDevice;
import com.dalviza.smartcloudlock.Model.QualariaBluetoothKey;
import com.dalviza.smartcloudlock.Model.QualariaFingerprintKey;
import com.dalviza.smartcloudlock.Model.QualariaKey;
import com.dalviza.smartcloudlock.Model.QualariaPasswordKey;
import com.dalviza.smartcloudlock.Model.QualariaRficKEY;
import com.dalviza.smartcloudlock.Model.QualariaUndefineKey;
import com.dalviza.smartcloudlock.R;
import com.dalviza.smartcloudlock.Utils.QualariaUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 模型工厂类，用于生成模型
 */
public class ModelFactory {
    /**
     * 解析网关JSON，List<Gateway>
     * @param jsonArray 待解析JSONArray对象
     * @return 网关列表
     */
    public static List<Gateway> parseJSONArrayToGateWays(JSONArray jsonArray) {
        // Each array element becomes one Gateway, in array order; an empty array gives an empty
        // list.
        List<Gateway> gateways = new ArrayList<>();
        int gatewayNumber = jsonArray.size();
        for (int i = 0; i < gatewayNumber; i++) {
            Gateway gateway = new Gateway();
            // Every field is read by name from the same element i, fetched again for each field; a
            // key that is absent leaves that field as whatever getString returns for it.
            gateway.setUuid(jsonArray.getJSONObject(i).getString("uuid"));
            gateway.setDisplayName(jsonArray.getJSONObject(i).getString("displayName"));
            gateway.setThumbnail(jsonArray.getJSONObject(i).getString("thumbnail"));
            gateway.setMac(jsonArray.getJSONObject(i).getString("mac"));
            gateway.setSn(jsonArray.getJSONObject(i).getString("sn"));
            gateway.setModel(jsonArray.getJSONObject(i).getString("model"));
            gateway.setNickName(jsonArray.getJSONObject(i).getString("nickName"));
            // onlineState is a nested object, not a string; only its "value" member is kept, so
            // the nested object must be present for this line to succeed.
            gateway.setOnlineState(jsonArray.getJSONObject(i).getJSONObject("onlineState").getString("value"));
            gateways.add(gateway);
        }
        return gateways;
    }

    /**
     * 解析设备开锁用户，List<GatewayDeviceKey>
     * @param jsonObject 待解析JSONObject对象
     * @return 设备列表
     */
    public static List<GatewayDeviceKey> parseJSONObjectToGatewayDeviceKeys(JSONObject jsonObject) {
        // Each '+'-separated record has the form id,type,userType with an optional fourth name
        // field; for example "1,1,0,Tom+2,2,1" yields two keys, the second with an empty name.
        List<GatewayDeviceKey> gatewayDeviceKeys = new ArrayList<>();
        String gatewayDeviceKeysArrayString = jsonObject.getString("dataString");
        // An empty dataString yields an empty list rather than a single bad record.
        if (!gatewayDeviceKeysArrayString.equalsIgnoreCase("")) {
            // String.split takes a regular expression, so the plus sign must be escaped; a bare
            // "+" is a dangling quantifier and split would throw PatternSyntaxException.
            String gatewayDeviceKeysString[] = gatewayDeviceKeysArrayString.split("\\+");
            for (String keyRecord : gatewayDeviceKeysString) {
                String[] gatewayDeviceKeyArray = keyRecord.split(",");
                // The first three fields must parse as integers, otherwise NumberFormatException
                // propagates to the caller and no list is returned.
                int id = Integer.parseInt(gatewayDeviceKeyArray[0]);
                int type = Integer.parseInt(gatewayDeviceKeyArray[1]);
                int userType = Integer.parseInt(gatewayDeviceKeyArray[2]);
                String name = "";
                // Java's split drops trailing empty strings, so a record written as "3,1,0,"
                // splits into three fields and the name stays "", the same as a record with no
                // name field at all.
                if (gatewayDeviceKeyArray.length == 4)
                    name = gatewayDeviceKeyArray[3];

                GatewayDeviceKey gatewayDeviceKey = new GatewayDeviceKey();
                gatewayDeviceKey.setId(id);
                gatewayDeviceKey.setType(type);
                gatewayDeviceKey.setUserType(userType);
                gatewayDeviceKey.setName(name);

                gatewayDeviceKeys.add(gatewayDeviceKey);
            }
        }
        return gatewayDeviceKeys;
    }

    /**
     * 解析设备的开锁用户，List<BluetoothDeviceKey>
     * @param jsonObject 待解析JSONObject对象
     * @return 设备用户列表
     */
    public static List<BluetoothDeviceKey> parseJSONObjectToBluetoothDeviceKeys(JSONObject jsonObject) {
        // Each '+'-separated record must carry six fields, id,type,userType,name,hand,finger, for
        // example "5,1,0,Ann,1,2"; a shorter record throws ArrayIndexOutOfBoundsException.
        List<BluetoothDeviceKey> bluetoothDeviceKeys = new ArrayList<>();
        String bluetoothDeviceKeysString = jsonObject.getString("dataString");
        if (!bluetoothDeviceKeysString.equalsIgnoreCase("")) {
            String bluetoothDeviceKeyArray[] = bluetoothDeviceKeysString.split("\\+");
            for (String keyRecord : bluetoothDeviceKeyArray) {
                String[] keyString = keyRecord.split(",");
                int id = Integer.parseInt(keyString[0]);
                int type = Integer.parseInt(keyString[1]);
                int userType = Integer.parseInt(keyString[2]);
                // An empty name inside the record, as in "5,1,0,,1,2", is kept as "" because split
                // only drops empty strings at the end.
                String name = keyString[3];
                int hand = Integer.parseInt(keyString[4]);
                int finger = Integer.parseInt(keyString[5]);

                BluetoothDeviceKey deviceKey = new BluetoothDeviceKey();
                deviceKey.setId(id);
                deviceKey.setType(type);
                deviceKey.setUserType(userType);
                deviceKey.setName(name);
                deviceKey.setHand(hand);
                deviceKey.setFinger(finger);
                //防止有重复的
                List<Integer> idArray = new ArrayList<>();
                for (int i = 0; i < bluetoothDeviceKeys.size(); i++) {
                    idArray.add(bluetoothDeviceKeys.get(i).getId());
                }
                if (!idArray.contains(id)) {
                    bluetoothDeviceKeys.add(deviceKey);
                }
            }
        }
        return bluetoothDeviceKeys;
    }

    /**
     * 解析设备的开锁用户，List<QualariaKey>
     * @param jsonObject 待解析JSONObject对象
     * @return 设备用户列表
     */
    public static List<QualariaKey> parseJSONObjectToQualariaKeys(JSONObject jsonObject) {
        // Each '+'-separated record needs at least index,type,property,name; the type field
        // selects which QualariaKey subclass is built.
        List<QualariaKey> qualariaKeys = new ArrayList<>();
        String qualariaKeysString = jsonObject.getString("dataString");
        if (!qualariaKeysString.equalsIgnoreCase("")){
            String[] qualariaKeyStringArray = qualariaKeysString.split("\\+");
            for (String s : qualariaKeyStringArray) {
                String[] qualariaKeyArray = s.split(",");
                int keyIndex = Integer.parseInt(qualariaKeyArray[0]);
                int keyType = Integer.parseInt(qualariaKeyArray[1]);
                int keyProperty = Integer.parseInt(qualariaKeyArray[2]);
                // The name at index 3 is read for every type, so a record with only three fields
                // throws ArrayIndexOutOfBoundsException.
                String keyName = qualariaKeyArray[3];
                QualariaKey qualariaKey = null;
                // The type is not passed through a setter here; the serializer later reads it back
                // with getKeyType() from the object this switch creates, so the chosen subclass
                // decides what is written out.
                switch (keyType) {
                    // Only fingerprint records read fields 4 and 5; other types ignore any extra
                    // fields, so the trailing zeros the serializer writes for them are dropped
                    // when read back.
                    case QualariaKey.FINGERPRINT_KEY:
                        int hand = Integer.parseInt(qualariaKeyArray[4]);
                        int finger = Integer.parseInt(qualariaKeyArray[5]);
                        qualariaKey = new QualariaFingerprintKey();
                        qualariaKey.setKeyIndex(keyIndex);
                        qualariaKey.setKeyProperty(keyProperty);
                        qualariaKey.setKeyName(keyName);
                        ((QualariaFingerprintKey) qualariaKey).setHand(hand);
                        ((QualariaFingerprintKey) qualariaKey).setFinger(finger);
                        break;
                    case QualariaKey.PASSWORD_KEY:
                        qualariaKey = new QualariaPasswordKey();
                        qualariaKey.setKeyIndex(keyIndex);
                        qualariaKey.setKeyProperty(keyProperty);
                        qualariaKey.setKeyName(keyName);
                        break;
                    case QualariaKey.RFIC_KEY:
                        qualariaKey = new QualariaRficKEY();
                        qualariaKey.setKeyIndex(keyIndex);
                        qualariaKey.setKeyProperty(keyProperty);
                        qualariaKey.setKeyName(keyName);
                        break;
                    case QualariaKey.BLUETOOTH_KEY:
                        qualariaKey = new QualariaBluetoothKey();
                        qualariaKey.setKeyIndex(keyIndex);
                        qualariaKey.setKeyProperty(keyProperty);
                        qualariaKey.setKeyName(keyName);
                        break;
                    // A type matching none of the constants still produces a key, as a
                    // QualariaUndefineKey, so the result always has one entry per record.
                    default:
                        qualariaKey = new QualariaUndefineKey();
                        qualariaKey.setKeyIndex(keyIndex);
                        qualariaKey.setKeyProperty(keyProperty);
                        qualariaKey.setKeyName(keyName);
                        break;
                }
                qualariaKeys.add(qualariaKey);
            }
        }
        return qualariaKeys;
    }

    /**
     * 生成设备开锁用户的JSON字符串
     * @param gatewayDeviceKeys 设备开锁用户列表
     * @return 设备开锁用户的JSON字符串
     */
    public static String parseGatewayDeviceKeysToJSONString(List<GatewayDeviceKey> gatewayDeviceKeys) {
        // Builds the inverse of parseJSONObjectToGatewayDeviceKeys, putting '+' only between
        // records; keys (1,1,0,"Tom") and (2,2,1,"") become "1,1,0,Tom+2,2,1,", and the trailing
        // comma parses back to an empty name. An empty list gives "".
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < gatewayDeviceKeys.size(); i++) {
            if (i != 0)
                stringBuilder.append("+");
            // Concatenating with "" turns the int into its decimal text before it is appended.
            stringBuilder.append("" + gatewayDeviceKeys.get(i).getId()).append(",");
            stringBuilder.append("" + gatewayDeviceKeys.get(i).getType()).append(",");
            stringBuilder.append("" + gatewayDeviceKeys.get(i).getUserType()).append(",");
            // The name is appended as is, with no escaping, so the record layout depends on names
            // containing no ',' or '+'.
            stringBuilder.append(gatewayDeviceKeys.get(i).getName());
        }
        return stringBuilder.toString();
    }

    /**
     * 生成设备开锁用户的JSON字符串
     * @param bluetoothDeviceKeys 设备开锁用户列表
     * @return 设备开锁用户的JSON字符串
     */
    public static String parseBluetoothDeviceKeysToJSONString(List<BluetoothDeviceKey> bluetoothDeviceKeys) {
        // Writes id,type,userType,name,hand,finger in the same positions that
        // parseJSONObjectToBluetoothDeviceKeys reads at indexes 0 to 5, so both methods must
        // change together.
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < bluetoothDeviceKeys.size(); i++) {
            if (i != 0)
                stringBuilder.append("+");
            stringBuilder.append("" + bluetoothDeviceKeys.get(i).getId()).append(",");
            stringBuilder.append("" + bluetoothDeviceKeys.get(i).getType()).append(",");
            stringBuilder.append("" + bluetoothDeviceKeys.get(i).getUserType()).append(",");
            stringBuilder.append(bluetoothDeviceKeys.get(i).getName()).append(",");
            stringBuilder.append("" + bluetoothDeviceKeys.get(i).getHand()).append(",");
            stringBuilder.append("" + bluetoothDeviceKeys.get(i).getFinger());
        }
        return stringBuilder.toString();
    }

    /**
     * 生成设备开锁用户的JSON字符串
     * @param qualariaKeys 设备开锁用户列表
     * @return 设备开锁用户的JSON字符串
     */
    public static String parseQualariaKeysToJSONString(List<QualariaKey> qualariaKeys) {
        // Each record is "index,type,property,name,hand,finger"; only a fingerprint key read from
        // the cloud has a hand and finger, every other key writes ",0,0".
        StringBuilder stringBuilder = new StringBuilder();
        // Records are joined by '+' with none before the first, matching the split in
        // parseJSONObjectToQualariaKeys.
        for (int i = 0; i < qualariaKeys.size(); i++) {
            if (i != 0) {
                stringBuilder.append("+");
            }
            // The type comes from getKeyType() on the subclass instance, which is how the parser's
            // choice of subclass survives a round trip.
            stringBuilder.append("" + qualariaKeys.get(i).getKeyIndex()).append(",");
            stringBuilder.append("" + qualariaKeys.get(i).getKeyType()).append(",");
            stringBuilder.append("" + qualariaKeys.get(i).getKeyProperty()).append(",");
            stringBuilder.append(qualariaKeys.get(i).getKeyName());
            // The instanceof test decides between writing the real hand and finger values and
            // writing placeholder zeros.
            if (qualariaKeys.get(i) instanceof QualariaFingerprintKey) {
                stringBuilder.append("," + ((QualariaFingerprintKey) qualariaKeys.get(i)).getHand());
                stringBuilder.append("," + ((QualariaFingerprintKey) qualariaKeys.get(i)).getFinger());
            } else {
                stringBuilder.append(",0,0");
            }
        }
        return stringBuilder.toString();
    }

    /**
     * 解析SubDevice
     * @param jsonObject 待判断的jsonobject
     * @return 判断后的SubDevice对象
     */
    public static SubDevice parseJSONObjectToSubDevice(JSONObject jsonObject) {
        // Any exception while reading SubDeviceList.value, such as the object being absent, makes
        // the method return null instead of a partial SubDevice.
        String subDeviceListValue = null;
        try {
            subDeviceListValue = jsonObject.getJSONObject("SubDeviceList").getString("value");
        } catch (Exception e) {
            return null;
        }
        SubDevice subDevice = null;
        // The value is read as back-to-back 12-character MAC entries; integer division counts the
        // complete ones, so a 30-character value gives 2 entries, substring(12, 24) picks the
        // second, and the last 6 characters are ignored.
        int subDeviceNumber = subDeviceListValue.length() / 12;
        // A value shorter than 12 characters counts as zero entries, so the method returns null as
        // it does when the property is missing.
        if (subDeviceNumber == 0) { //有属性，但属性值为空
            subDevice = null;
        } else { //有属性，正常状态
            subDevice = new SubDevice();
            // Only the last complete entry is used; earlier MACs in the list are discarded.
            String subDeviceListLastDeviceValue = subDeviceListValue.substring((subDeviceNumber - 1) * 12, subDeviceNumber * 12);
            subDevice.setMac(subDeviceListLastDeviceValue);
            // The "0" default covers a missing BatteryPercentage object, but a value that is
            // present must be numeric, because parseInt below sits outside the try.
            String battery = "0";
            try {
                JSONObject batteryPercentage = jsonObject.getJSONObject("BatteryPercentage");
                battery = batteryPercentage.getString("value");
            } catch (Exception e) {
                battery = "0";
            }
            subDevice.setBattery(Integer.parseInt(battery));
            // SubDeviceState is optional; when it is absent the online state is left at whatever a
            // new SubDevice holds.
            JSONObject subDeviceState = jsonObject.getJSONObject("SubDeviceState");
            if (subDeviceState != null)
                subDevice.setOnlineState(subDeviceState.getInteger("value"));
        }
        return subDevice;
    }

    /**
     * 根据DeviceLocks/Logs生成OperateionLogs
     *
     * @param jsonArray DeviceLocks/Logs
     * @return OperateionLogs
     */
    public static List<GatewayDeviceLog> parseJSONArrayToOperationLogs(JSONArray jsonArray) {
        // A null array returns null rather than an empty list, so callers must check for null.
        List<GatewayDeviceLog> operationLogs = null;
        if (jsonArray != null) {
            operationLogs = new ArrayList<>();
            for (int i = 0; i < jsonArray.size(); i++) {
                // Each element supplies "when" for the time, "uuid", and a comma-separated "value"
                // whose field 0 is the command code.
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String timestamp = jsonObject.getString("when");
                String uuid = jsonObject.getString("uuid");
                String value = jsonObject.getString("value");
                // The code is matched as text, so "2" and "02" are different commands here.
                String cmd = value.split(",")[0];

                String content = "";
                String title = "";
                String body = "";
                // iconType stays 0 for any case that does not set it; the cases below set 1, 2 or
                // 3 for fingerprint, password and card unlocks, 7 for app actions, 8 for freezes
                // and illegal operations, and 9 for key management and low battery.
                int iconType = 0;
                switch (cmd) {
                    // Field 2 is the user and field 3 the unlock method; "2,x,5,1" gives user "5",
                    // method "1", iconType 1 and content "用户<5>-指纹开锁".
                    case "2":     //开锁，需分类
                        String user = value.split(",")[2];
                        String way = value.split(",")[3];
                        switch (way) {
                            // Methods 0 and 8 set only content, leaving title and body empty;
                            // methods 4 to 6 fill the texts but keep iconType 0; an unlisted
                            // method leaves every text empty.
                            case "0":
                                content = "未知方式开锁";
                                break;
                            case "1":
                                iconType = 1;
                                content = "用户<" + user + ">-指纹开锁";
                                title = "钥匙<" + user + ">";
                                body = "指纹开锁";
                                break;
                            case "2":
                                iconType = 2;
                                content = "用户<" + user + ">-密码开锁";
                                title = "钥匙<" + user + ">";
                                body = "密码开锁";
                                break;
                            case "3":
                                iconType = 3;
                                content = "用户<" + user + ">-卡开锁";
                                title = "钥匙<" + user + ">";
                                body = "卡开锁";
                                break;
                            case "4":
                                content = "用户<" + user + ">-钥匙开锁";
                                title = "钥匙<" + user + ">";
                                body = "钥匙开锁";
                                break;
                            case "5":
                                content = "用户<" + user + ">-遥控开锁";
                                title = "钥匙<" + user + ">";
                                body = "遥控开锁";
                                break;
                            case "6":
                                content = "用户<" + user + ">-蓝牙开锁";
                                title = "钥匙<" + user + ">";
                                body = "蓝牙开锁";
                                break;
                            case "7":
                                iconType = 7;
                                content = "APP远程开锁";
                                title = "手机用户";
                                body = "App开锁";
                                break;
                            case "8":
                                content = "门内开锁";
                                break;
                        }
                        break;
                    // The close command reads no extra fields, so even a one-field value works
                    // here.
                    case "3":     //关锁
                        iconType = 7;
                        content = "远程关锁";
                        title = "手机用户";
                        body = "App关锁";
                        break;
                    // Field 2 is the method that triggered the freeze; the title is always set,
                    // while an unlisted value leaves content and body empty.
                    case "13":   //门锁冻结
                        iconType = 8;
                        title = "门锁冻结";
                        String freeze = value.split(",")[2];
                        switch (freeze) {
                            case "0":
                                content = "门锁冻结<未知方式冻结>";
                                body = "未知方式冻结";
                                break;
                            case "1":
                                content = "门锁冻结<指纹开锁>";
                                body = "指纹开锁";
                                break;
                            case "2":
                                content = "门锁冻结<密码开锁>";
                                body = "密码开锁";
                                break;
                            case "3":
                                content = "门锁冻结<卡开锁>";
                                body = "感应卡开锁";
                                break;
                            case "4":
                                content = "门锁冻结<钥匙开锁>";
                                body = "钥匙开锁";
                                break;
                            case "5":
                                content = "门锁冻结<遥控开锁>";
                                body = "遥控开锁";
                                break;
                            case "6":
                                content = "门锁冻结<蓝牙开锁>";
                                body = "蓝牙开锁";
                                break;
                            case "7":
                                content = "门锁冻结<APP远程开锁>";
                                body = "App远程开锁";
                                break;
                        }
                        break;
                    // Field 2 selects the kind of key cleared; this case sets title and content
                    // but never body.
                    case "24":   //清空非管理员用户
                        iconType = 9;
                        String clean = value.split(",")[2];
                        switch (clean) {
                            case "0":
                                title = "清空非管理员未知类型";
                                content = "清空非管理员未知类型";
                                break;
                            case "1":
                                title = "清空非管理员指纹";
                                content = "清空非管理员指纹";
                                break;
                            case "2":
                                title = "清空非管理员密码";
                                content = "清空非管理员密码";
                                break;
                            case "3":
                                title = "清空非管理员卡";
                                content = "清空非管理员卡";
                                break;
                            case "4":
                                title = "清空非管理员钥匙";
                                content = "清空非管理员钥匙";
                                break;
                            case "5":
                                title = "清空非管理员遥控";
                                content = "清空非管理员遥控";
                                break;
                            case "6":
                                title = "清空非管理员蓝牙";
                                content = "清空非管理员蓝牙";
                                break;
                        }
                        break;
                    // Field 1 is the key id and field 2 its kind; "8,3,2" gives title "增加钥匙<3>",
                    // body "密码" and content "增加-密码<3>".
                    case "8":    //添加用户，需分类
                        iconType = 9;
                        String addId = value.split(",")[1];
                        title = "增加钥匙<" + addId + ">";
                        String addType = value.split(",")[2];
                        switch (addType) {
                            case "0":
                                body = "未知类型";
                                content = "增加-未知类型<" + addId + ">";
                                break;
                            case "1":
                                body = "指纹";
                                content = "增加-指纹<" + addId + ">";
                                break;
                            case "2":
                                body = "密码";
                                content = "增加-密码<" + addId + ">";
                                break;
                            case "3":
                                body = "卡";
                                content = "增加-卡<" + addId + ">";
                                break;
                            case "4":
                                body = "钥匙";
                                content = "增加-钥匙<" + addId + ">";
                                break;
                            case "5":
                                body = "遥控";
                                content = "增加-遥控<" + addId + ">";
                                break;
                            case "6":
                                body = "蓝牙";
                                content = "增加-蓝牙<" + addId + ">";
                                break;

                        }
                        break;
                    // Same field layout as adding a key; an unlisted kind still sets the title but
                    // leaves body and content empty.
                    case "15":     //删除用户，需分类
                        String deleteId = value.split(",")[1];
                        iconType = 9;
                        title = "删除钥匙<" + deleteId + ">";
                        String deleteType = value.split(",")[2];
                        switch (deleteType) {
                            case "0":
                                body = "未知类型";
                                content = "删除-未知类型<" + deleteId + ">";
                                break;
                            case "1":
                                body = "指纹";
                                content = "删除-指纹<" + deleteId + ">";
                                break;
                            case "2":
                                body = "密码";
                                content = "删除-密码<" + deleteId + ">";
                                break;
                            case "3":
                                body = "卡";
                                content = "删除-卡<" + deleteId + ">";
                                break;
                            case "4":
                                body = "钥匙";
                                content = "删除-钥匙<" + deleteId + ">";
                                break;
                            case "5":
                                body = "遥控";
                                content = "删除-遥控<" + deleteId + ">";
                                break;
                            case "6":
                                body = "蓝牙";
                                content = "删除-蓝牙<" + deleteId + ">";
                                break;
                        }
                        break;
                    // Field 2 gives the alarm reason; title and iconType are set before the
                    // switch, so an unlisted reason still shows "非法操作".
                    case "14":    //非法操作
                        iconType = 8;
                        title = "非法操作";
                        String detect = value.split(",")[2];
                        switch (detect) {
                            case "0":
                                body = "门锁被拆";
                                content = "非法操作<门锁被拆>";
                                break;
                            case "1":
                                body = "未知原因开门";
                                content = "非法操作<未知原因开门>";
                                break;
                            case "2":
                                body = "锁芯报警";
                                content = "非法操作<锁芯报警>";
                                break;
                            case "3":
                                body = "其它报警";
                                content = "非法操作<其它报警>";
                                break;
                        }
                        break;
                    // As the last case it needs no break; any code not listed above falls through
                    // the switch with all texts empty and iconType 0, and the log is still added.
                    case "33" : //电池电量不足
                        iconType = 9;
                         title = "电池电量不足";
                         content = "电池电量不足";
                }
                GatewayDeviceLog operationLog = new GatewayDeviceLog();
                operationLog.setCmd(cmd);
                // The "when" string is handed to QualariaUtils.stringToDate, and its result
                // becomes the log time.
                operationLog.setTime(QualariaUtils.stringToDate(timestamp));
                operationLog.setUuid(uuid);
                operationLog.setContent(content);
                operationLog.setTitle(title);
                operationLog.setBody(body);
                operationLog.setIconType(iconType);

                operationLogs.add(operationLog);
            }
        }

        return operationLogs;
    }

    /**
     * 根据DeviceLocks/Logs生成OperateionLogs
     * @param jsonArray DeviceLocks/Logs
     * @return OperateionLogs
     */
    public static List<BluetoothDeviceLog> parseJSONArrayToBluetoothDeviceLogs(JSONArray jsonArray, Context context) {
        // A null array returns null; otherwise every element yields one log, including log types
        // the switch does not know.
        List<BluetoothDeviceLog> operationLogs = null;
        if (jsonArray != null) {
            operationLogs = new ArrayList<>();
            for (int i = 0; i < jsonArray.size(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String uuid = jsonObject.getString("uuid");

                // The value needs at least six comma-separated fields: log type, an unused field
                // 1, key id, key type, key name and timestamp. For example "2,0,3,1,Ann,t" is a
                // fingerprint unlock by key 3 named Ann; the time comes from field 5, not from a
                // separate field.
                String[] params = jsonObject.getString("value").split(",");
                int logType = Integer.parseInt(params[0]);
                String keyId = params[2];
                int keyType = Integer.parseInt(params[3]);
                String keyName = params[4];
                String timestamp = params[5];

                String title = "";
                StringBuilder content = new StringBuilder();
                // Texts come from the app's string resources through the Context, so titles follow
                // the device language.
                switch (logType) {
                    case 2://开门
                        // Content is built as an optional "name-" prefix followed by the localized
                        // id label and the id in corner brackets; for name Ann and id 3 it reads
                        // "Ann-" plus the label plus "「3」".
                        if (keyName != null && !keyName.equalsIgnoreCase(""))
                            content.append(keyName + "-");
                        // Key type 9 omits the id part and keeps only the name, if there is one.
                        if (keyId != null && keyType!=9) {
                            content.append(context.getResources().getString(R.string.id) + "「" + keyId + "」");
                        }
                        // Types 1 to 6, 8 and 9 have their own titles; any other type, 7 for
                        // example, gets the generic unlock title.
                        switch (keyType) {
                            case 1:
                                title = context.getResources().getString(R.string.fingerprint_unlock);
                                break;
                            case 2:
                                title = context.getResources().getString(R.string.password_unlock);
                                break;
                            case 3:
                                title = context.getResources().getString(R.string.proximity_card_unlock);
                                break;
                            case 4:
                                title = context.getResources().getString(R.string.key_unlock);
                                break;
                            case 5:
                                title = context.getResources().getString(R.string.remote_unlock);
                                break;
                            case 6:
                                title = context.getResources().getString(R.string.bluetooth_unlock);
                                break;
                            case 8:
                                title = context.getResources().getString(R.string.face_unlock);
                                break;
                            case 9:
                                title = context.getResources().getString(R.string.temp_password_unlock);
                                break;
                            default:
                                title = context.getResources().getString(R.string.unlock);
                                break;
                        }
                        break;
                    // Unlike an unlock, adding a key always appends the id; type 9 has no entry
                    // here and falls to the generic add title.
                    case 8://添加钥匙
                        if (keyName != null && !keyName.equalsIgnoreCase(""))
                            content.append(keyName + "-");
                        content.append(context.getResources().getString(R.string.id) + "「" + keyId + "」");
                        switch (keyType){
                            case 1:
                                title = context.getResources().getString(R.string.add_fingerprint);
                                break;
                            case 2:
                                title = context.getResources().getString(R.string.add_password);
                                break;
                            case 3:
                                title = context.getResources().getString(R.string.add_proximity_card);
                                break;
                            case 4:
                                title = context.getResources().getString(R.string.add_key);
                                break;
                            case 5:
                                title = context.getResources().getString(R.string.add_remote);
                                break;
                            case 6:
                                title = context.getResources().getString(R.string.add_bluetooth);
                                break;
                            case 8:
                                title = context.getResources().getString(R.string.add_face);
                                break;
                            default:
                                title = context.getResources().getString(R.string.add);
                                break;
                        }
                        break;
                    case 13://钥匙冻结
                        // For the listed types only the title is set and content stays empty; the
                        // default case does the reverse, writing the freeze text into content and
                        // leaving the title empty.
                        switch (keyType){
                            case 1:
                                title = context.getResources().getString(R.string.fingerprint_freeze);
                                break;
                            case 2:
                                title = context.getResources().getString(R.string.password_freeze);
                                break;
                            case 3:
                                title = context.getResources().getString(R.string.proximity_card_freeze);
                                break;
                            case 4:
                                title = context.getResources().getString(R.string.key_freeze);
                                break;
                            case 5:
                                title = context.getResources().getString(R.string.remote_freeze);
                                break;
                            case 6:
                                title = context.getResources().getString(R.string.bluetooth_freeze);
                                break;
                            case 8:
                                title = context.getResources().getString(R.string.face_freeze);
                                break;
                            default:
                                content.append(context.getResources().getString(R.string.freeze));
                                break;
                        }
                        break;
                    case 14://非法操作
                        // Key type 4 selects the key-detection alarm title; every other type gets
                        // the anti-theft title, and content stays empty.
                        if (keyType == 4){
                            title = context.getResources().getString(R.string.alarm_key_detect);
                        }else{
                            title = context.getResources().getString(R.string.alarm_anti_thief);
                        }
                        break;
                    case 15://删除钥匙
                        // Deleting a key builds content exactly as adding one does, with the id
                        // always present.
                        if (keyName != null && !keyName.equalsIgnoreCase(""))
                            content.append(keyName + "-");
                        content.append(context.getResources().getString(R.string.id) + "「" + keyId + "」");
                        switch (keyType){
                            case 1:
                                title = context.getResources().getString(R.string.delete_fingerprint);
                                break;
                            case 2:
                                title = context.getResources().getString(R.string.delete_password);
                                break;
                            case 3:
                                title = context.getResources().getString(R.string.delete_proximity_card);
                                break;
                            case 4:
                                title = context.getResources().getString(R.string.delete_key);
                                break;
                            case 5:
                                title = context.getResources().getString(R.string.delete_remote);
                                break;
                            case 6:
                                title = context.getResources().getString(R.string.delete_bluetooth);
                                break;
                            case 8:
                                title = context.getResources().getString(R.string.delete_face);
                                break;
                            default:
                                title = context.getResources().getString(R.string.delete);
                                break;
                        }
                        break;
                    // Unknown log types keep an empty title and content but are still added to the
                    // list.
                    default:
                        break;
                }
                BluetoothDeviceLog operationLog = new BluetoothDeviceLog();
                operationLog.setLogType(logType);
                // The timestamp from field 5 is converted with QualariaUtils.stringToDate before
                // it is stored.
                operationLog.setTime(QualariaUtils.stringToDate(timestamp));
                operationLog.setUuid(uuid);
                operationLog.setContent(content.toString());
                operationLog.setKeyType(keyType);
                operationLog.setTitle(title);

                operationLogs.add(operationLog);
            }
        }
        return operationLogs;
    }

    /**
     * Sorts the given list in place, newest first, and returns the same list; lists with fewer
     * than two logs are returned untouched.
     */
    public static List<BluetoothDeviceLog> sortBluetoothDeviceLogs(List<BluetoothDeviceLog> bluetoothDeviceLogs) {
        if (bluetoothDeviceLogs.size() > 1) {
            // Collections.sort is stable, so logs with equal times keep their original order.
            Collections.sort(bluetoothDeviceLogs, new Comparator<BluetoothDeviceLog>() {
                @Override
                public int compare(BluetoothDeviceLog o1, BluetoothDeviceLog o2) {
                    // i stays 0 if dateToStamp throws for either log, so a time that cannot be
                    // converted makes the pair compare as equal.
                    int i=0;
                    try {
                        // 按时间倒序，时间相同返回0
                        i = (QualariaUtils.dateToStamp(o1.getTime()) < QualariaUtils.dateToStamp(o2.getTime()))
                                ? 1
                                : (QualariaUtils.dateToStamp(o1.getTime()) > QualariaUtils.dateToStamp(o2.getTime()))
                                ? -1 : 0;
                    } catch (ParseException e) {
                        // The exception is only printed; sorting carries on with the pair treated
                        // as equal.
                        e.printStackTrace();
                    }
                    // Returning 1 when o1 is earlier puts o1 after o2; with stamps 100 and 200 the
                    // result is 1, so the log at 200 comes first. Explicit comparisons avoid the
                    // overflow a subtraction of two long stamps cast to int could cause.
                    return i;
                }
            });
        }
        return bluetoothDeviceLogs;
    }
}
