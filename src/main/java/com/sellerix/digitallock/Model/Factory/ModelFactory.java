/*
 * Converts cloud JSON payloads into the app's gateway, key, sub-device and log model objects, and
 * turns key lists back into compact text. Key lists travel as a single "dataString" in which
 * records are joined by "+" and fields by ",". Each key parser has a writer below that emits the
 * same layout, so gateway and Bluetooth key lists can be read, edited and written back. The log
 * parsers turn the numeric codes in a comma-separated "value" into display text: fixed Chinese
 * labels for gateway logs and string resources from a Context for Bluetooth logs. All methods are
 * static and keep no state, so they can be called in any order.
 */
package com.sellerix.digitallock.Model.Factory;

import android.content.Context;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dalviza.smartcloudlock.Model.BluetoothDeviceKey;
import com.dalviza.smartcloudlock.Model.BluetoothDeviceLog;
import com.dalviza.smartcloudlock.Model.Gateway;
import com.dalviza.smartcloudlock.Model.GatewayDeviceKey;
import com.dalviza.smartcloudlock.Model.GatewayDeviceLog;
import com.dalviza.smartcloudlock.Model.SubDevice;
import com.sellerix.digitallock.Model.QualariaBluetoothKey;
import com.sellerix.digitallock.Model.QualariaFingerprintKey;
import com.sellerix.digitallock.Model.QualariaKey;
import com.sellerix.digitallock.Model.QualariaPasswordKey;
import com.sellerix.digitallock.Model.QualariaRficKEY;
import com.sellerix.digitallock.Model.QualariaUndefineKey;
import com.sellerix.digitallock.R;
import com.dalviza.smartcloudlock.Utils.QualariaUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Stateless holder of static converters; nothing here is instantiated or cached, and every method
 * builds fresh model objects on each call.
 */
public class ModelFactory {

    /**
     * Expects a non-null array whose elements each carry the string fields below plus an
     * "onlineState" object with a "value"; an empty array yields an empty list, and output order
     * matches input order.
     */
    public static List<Gateway> parseJSONArrayToGateWays(JSONArray jsonArray){
        List<Gateway> gateways = new ArrayList<>();
        int gatewayNumber = jsonArray.size();
        for (int i = 0; i < gatewayNumber; i++) {
            Gateway gateway = new Gateway();
            // Each field is read from the element again by index; with fastjson's getString, a
            // missing key simply leaves that model field null.
            gateway.setUuid(jsonArray.getJSONObject(i).getString("uuid"));
            gateway.setDisplayName(jsonArray.getJSONObject(i).getString("displayName"));
            gateway.setThumbnail(jsonArray.getJSONObject(i).getString("thumbnail"));
            gateway.setMac(jsonArray.getJSONObject(i).getString("mac"));
            gateway.setSn(jsonArray.getJSONObject(i).getString("sn"));
            gateway.setModel(jsonArray.getJSONObject(i).getString("model"));
            gateway.setNickName(jsonArray.getJSONObject(i).getString("nickName"));
            // Unlike the flat fields, online state is nested one level down, so an element without
            // an "onlineState" object fails here rather than yielding null.
            gateway.setOnlineState(jsonArray.getJSONObject(i).getJSONObject("onlineState").getString("value"));
            gateways.add(gateway);
        }
        return gateways;
    }

    /**
     * Reads "dataString" records of three or four fields (id,type,userType[,name]); the string
     * must be present, and an empty string returns an empty list instead of being split.
     */
    public static List<GatewayDeviceKey> parseJSONObjectToGatewayDeviceKeys(JSONObject jsonObject){
        List<GatewayDeviceKey> gatewayDeviceKeys = new ArrayList<>();
        String  gatewayDeviceKeysArrayString = jsonObject.getString("dataString");
        // Without this guard, "" would split into one empty record and parseInt("") would throw.
        if (!gatewayDeviceKeysArrayString.equalsIgnoreCase("")){//如果value有值
            // The "+" must be escaped because split takes a regex; for example, "1,1,0,Tom+2,2,1,"
            // gives the two records "1,1,0,Tom" and "2,2,1,".
            String gatewayDeviceKeysString[] =  gatewayDeviceKeysArrayString.split("\\+");
            for (String s : gatewayDeviceKeysString) {
                // String.split drops trailing empty fields, so a record written with an empty
                // name, such as "2,2,1,", comes back as only three parts.
                String gatewayDeviceKeyArray[] = s.split(",");
                int id = Integer.parseInt(gatewayDeviceKeyArray[0]);
                int type =Integer.parseInt(gatewayDeviceKeyArray[1]);
                int userType = Integer.parseInt(gatewayDeviceKeyArray[2]);
                String name = "";
                // The name is taken only when exactly four parts exist, so the three-part case
                // above gets name "", and a record with five or more parts also keeps "".
                if (gatewayDeviceKeyArray.length == 4){
                    name = gatewayDeviceKeyArray[3];
                }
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
     * Each record must have six fields (id,type,userType,name,hand,finger); there is no length
     * check, so a shorter record throws out of the whole parse.
     */
    public static List<BluetoothDeviceKey> parseJSONObjectToBluetoothDeviceKeys(JSONObject jsonObject){
        List<BluetoothDeviceKey> bluetoothDeviceKeys = new ArrayList<>();
        String bluetoothDeviceKeysString = jsonObject.getString("dataString");
        if (!bluetoothDeviceKeysString.equalsIgnoreCase("")){
            String[] bluetoothDeviceKeyArray = bluetoothDeviceKeysString.split("\\+");
            for (String keyRecord : bluetoothDeviceKeyArray) {
                // Interior empty fields survive split, so an empty name in "3,1,0,,1,2" still
                // leaves hand and finger at indexes 4 and 5.
                String[] keyString = keyRecord.split(",");
                int id = Integer.parseInt(keyString[0]);
                int type = Integer.parseInt(keyString[1]);
                int userType = Integer.parseInt(keyString[2]);
                // A name that contains "," or "+" would shift or split the record, so names must
                // be free of both separators.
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
                // skip keys whose id is already in the list
                List<Integer> idArray = new ArrayList<>();
                // The id list is rebuilt from the keys kept so far, which makes the first record
                // with a given id win; for "4,...+4,..." only the first key 4 survives.
                for (int i = 0; i < bluetoothDeviceKeys.size(); i++){
                    idArray.add(bluetoothDeviceKeys.get(i).getId());
                }
                if (!idArray.contains(id)){
                    bluetoothDeviceKeys.add(deviceKey);
                }
            }
        }
        return bluetoothDeviceKeys;
    }

    /**
     * Needs at least four fields per record; fingerprint keys (type 1) also need hand and finger
     * at indexes 4 and 5. Unknown type codes become QualariaUndefineKey, so no record is dropped.
     */
    public static List<QualariaKey> parseJSONObjectToQualariaKeys(JSONObject jsonObject){
        // A null "dataString" is not tolerated here either; the empty-string check below is the
        // only guard on the value.
        List<QualariaKey> qualariaKeys = new ArrayList<>();
        String qualariaKeysString = jsonObject.getString("dataString");
        if (!qualariaKeysString.equalsIgnoreCase("")){
            String[] qualariaKeyStringArray = qualariaKeysString.split("\\+");
            for (String s : qualariaKeyStringArray) {
                // The index, type, property and name fields are read before the switch, so every
                // record needs at least four parts whatever its type.
                String[] qualariaKeyArray = s.split(",");
                int keyIndex = Integer.parseInt(qualariaKeyArray[0]);
                int keyType = Integer.parseInt(qualariaKeyArray[1]);
                int keyProperty = Integer.parseInt(qualariaKeyArray[2]);
                String keyName = qualariaKeyArray[3];
                QualariaKey qualariaKey;
                // Only the fingerprint branch reads indexes 4 and 5; every other branch ignores
                // any extra fields in the record.
                switch (keyType){
                    case QualariaKey.FINGERPRINT_KEY:
                        int hand = Integer.parseInt(qualariaKeyArray[4]);
                        int finger = Integer.parseInt(qualariaKeyArray[5]);
                        qualariaKey = new QualariaFingerprintKey();
                        qualariaKey.setKeyIndex(keyIndex);
                        qualariaKey.setKeyProperty(keyProperty);
                        qualariaKey.setKeyName(keyName);
                        ((QualariaFingerprintKey)qualariaKey).setHand(hand);
                        ((QualariaFingerprintKey)qualariaKey).setFinger(finger);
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
                        // This branch keeps records with unknown type codes as generic keys, so
                        // the list length always equals the record count.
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
     * Writes the layout that parseJSONObjectToGatewayDeviceKeys reads, with "+" placed only
     * between records, so an empty list gives "". For example, keys (1,1,0,"Tom") and (2,2,1,"")
     * give "1,1,0,Tom+2,2,1,".
     */
    public static String parseGatewayDeviceKeysToJSONString(List<GatewayDeviceKey> gatewayDeviceKeys){
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < gatewayDeviceKeys.size(); i++){
            if (i != 0){
                stringBuilder.append("+");
            }
            stringBuilder.append(""+gatewayDeviceKeys.get(i).getId()+"").append(",");
            stringBuilder.append(""+gatewayDeviceKeys.get(i).getType()+"").append(",");
            stringBuilder.append(""+gatewayDeviceKeys.get(i).getUserType()+"").append(",");
            // A name is always written after the third comma even when empty, which is why the
            // reader accepts a three-part record.
            stringBuilder.append(gatewayDeviceKeys.get(i).getName());
        }
        return stringBuilder.toString();
    }

    /**
     * Emits six fields per record in the order parseJSONObjectToBluetoothDeviceKeys reads them, so
     * a parsed list written back parses to the same keys, provided no name contains "," or "+".
     */
    public static String parseBluetoothDeviceKeysToJSONString(List<BluetoothDeviceKey> bluetoothDeviceKey){
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < bluetoothDeviceKey.size(); i++){
            if (i != 0){
                stringBuilder.append("+");
            }
            stringBuilder.append(""+bluetoothDeviceKey.get(i).getId()+"").append(",");
            stringBuilder.append(""+bluetoothDeviceKey.get(i).getType()+"").append(",");
            stringBuilder.append(""+bluetoothDeviceKey.get(i).getUserType()).append(",");
            // Unlike the numeric fields, a null name goes through StringBuilder.append and is
            // written as the text "null".
            stringBuilder.append(bluetoothDeviceKey.get(i).getName()).append(",");
            stringBuilder.append(""+bluetoothDeviceKey.get(i).getHand()+"").append(",");
            stringBuilder.append(""+bluetoothDeviceKey.get(i).getFinger()+"");
        }
        return stringBuilder.toString();
    }

    /**
     * Writes keyIndex,keyType,keyProperty,keyName,hand,finger, e.g. "5,1,0,Tom,1,2"; only a
     * fingerprint key read from the cloud has a hand and finger, every other key writes "0,0".
     */
    public static String parseQualariaKeysToJSONString(List<QualariaKey> qualariaKeys){
        // Records are joined with "+" exactly as in the other writers; an empty list gives "".
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0;i < qualariaKeys.size(); i++){
            if (i != 0){
                stringBuilder.append("+");
            }
            stringBuilder.append(""+qualariaKeys.get(i).getKeyIndex()+"").append(",");
            stringBuilder.append(""+qualariaKeys.get(i).getKeyType()+"").append(",");
            stringBuilder.append(""+qualariaKeys.get(i).getKeyProperty()+"").append(",");
            // The concatenation with "" turns a null name into the text "null" rather than
            // throwing.
            stringBuilder.append(""+qualariaKeys.get(i).getKeyName()+"").append(",");
            // The instanceof check picks the key's actual class, so a fingerprint key made in code
            // rather than parsed is also written with its own hand and finger.
            if (qualariaKeys.get(i) instanceof QualariaFingerprintKey){
                stringBuilder.append(((QualariaFingerprintKey)qualariaKeys.get(i)).getHand()).append(",");
                stringBuilder.append(((QualariaFingerprintKey)qualariaKeys.get(i)).getFinger());
            }else {
                stringBuilder.append("0,0");
            }
        }
        return stringBuilder.toString();
    }

    /**
     * Returns null when the "SubDeviceList" object or its value cannot be read, or when the value
     * is shorter than twelve characters; otherwise it returns one SubDevice built from the last
     * entry.
     */
    public static SubDevice parseJSONObjectToSubDevice(JSONObject jsonObject){

        SubDevice subDevice = null;
        String subDeviceListValue;
        try {
            // Any failure while reading, including a missing "SubDeviceList" object, is caught and
            // turned into a null result rather than thrown to the caller.
            subDeviceListValue = jsonObject.getJSONObject("SubDeviceList").getString("value");
        }catch (Exception e){
            return subDevice;
        }
        // the list is a run of 12-character MAC addresses; the last one is used
        int subDeviceNumber = subDeviceListValue.length()/12;
        if (subDeviceNumber != 0){
            subDevice = new SubDevice();
            // With 2 entries this takes substring(12, 24), the second twelve-character block.
            String subDeviceListLastDeviceValue = subDeviceListValue.substring((subDeviceNumber - 1)*12,subDeviceNumber*12);
            subDevice.setMac(subDeviceListLastDeviceValue);
            String battery = "0";
            try {
                // Battery stays "0" if "BatteryPercentage" is absent, but a present value that is
                // not an integer makes parseInt throw below.
                battery = jsonObject.getJSONObject("BatteryPercentage").getString("value");
            }catch (Exception e){}
            subDevice.setBattery(Integer.parseInt(battery));
            // fastjson's getJSONObject returns null for a missing key, so the null check leaves
            // online state unset instead of failing.
            JSONObject subDeviceState = jsonObject.getJSONObject("SubDeviceState");
            if (subDeviceState!=null){
                subDevice.setOnlineState(subDeviceState.getInteger("value"));
            }
        }
        return subDevice;
    }

    /**
     * A null array returns null, not an empty list, so callers must check for null. Each element
     * needs "when", "uuid" and a comma-separated "value" whose first field is the command code.
     */
    public static List<GatewayDeviceLog> parseJSONArrayToOperationLogs(JSONArray jsonArray){
        List<GatewayDeviceLog> operationLogs = null;
        if (jsonArray != null){
            operationLogs = new ArrayList<>();
            for (int i = 0; i < jsonArray.size(); i++){
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                // The log time comes from the element's "when" field, not from inside "value" as
                // in the Bluetooth log parser.
                String timestamp = jsonObject.getString("when");
                String uuid = jsonObject.getString("uuid");
                String value = jsonObject.getString("value");
                // Each branch below splits "value" again and reads the index it needs; the code
                // has no length checks, so a record too short for its command throws.
                String cmd = value.split(",")[0];
                String content = "";
                String title = "";
                String body = "";
                int iconType = 0;
                // Title, body and content start empty and iconType starts at 0, so an unmatched
                // command or sub-code still produces a log entry, just with blank text.
                switch (cmd){
                    case "2":
                        // For command "2", index 2 is the user and index 3 the unlock method, so
                        // "2,x,5,1" yields a fingerprint-style entry for user 5 with iconType 1.
                        String user = value.split(",")[2];
                        String way = value.split(",")[3];
                        // Methods 0 and 8 set only content and keep title, body and iconType at
                        // their defaults.
                        switch (way){
                            case "0":
                                content = "未知方式开锁";
                                break;
                            case "1":
                                content = "用户<" + user + ">-指纹开锁";
                                title = "钥匙<"+user+">";
                                body = "指纹开锁";
                                iconType = 1;
                                break;
                            case "2":
                                content = "用户<" + user + ">-密码开锁";
                                title = "钥匙<"+user+">";
                                body = "密码开锁";
                                iconType = 2;
                                break;
                            case "3":
                                content = "用户<" + user + ">-卡开锁";
                                title = "钥匙<"+user+">";
                                body = "卡开锁";
                                iconType = 3;
                                break;
                            case "4":
                                content = "用户<" + user + ">-钥匙开锁";
                                title = "钥匙<"+user+">";
                                body = "钥匙开锁";
                                // Methods 4, 5 and 6 fill title and body, but iconType stays 0.
                                break;
                            case "5":
                                content = "用户<" + user + ">-遥控开锁";
                                title = "钥匙<"+user+">";
                                body = "遥控开锁";
                                break;
                            case "6":
                                content = "用户<" + user + ">-蓝牙开锁";
                                title = "钥匙<"+user+">";
                                body = "蓝牙开锁";
                                break;
                            case "7":
                                content = "APP远程开锁";
                                title = "手机用户";
                                body = "App开锁";
                                iconType = 7;
                                break;
                            case "8":
                                content = "门内开锁";
                                break;
                            default:
                                break;
                        }
                        break;
                        // Command "3" reads no fields beyond the code, so a one-field value such
                        // as "3" is enough.
                        case "3":
                            title = "手机用户";
                            body = "App关锁";
                            iconType = 7;
                            content = "远程关锁";
                        break;
                        case "13":
                            iconType = 8;
                            title = "门锁冻结";
                            // The variable declared under case "2" is in scope across the whole
                            // switch body, so this case assigns it afresh; for this command the
                            // method sits at index 2, not 3.
                            way = value.split(",")[2];
                            switch (way){
                                case "0":
                                    body = "未知方式冻结";
                                    content = "门锁冻结<未知方式冻结>";
                                    break;
                                case "1":
                                    body = "指纹开锁";
                                    content = "门锁冻结<指纹开锁>";
                                    break;
                                case "2":
                                    body = "密码开锁";
                                    content = "门锁冻结<密码开锁>";
                                    break;
                                case "3":
                                    body = "感应卡开锁";
                                    content = "门锁冻结<卡开锁>";
                                    break;
                                case "4":
                                    body = "钥匙开锁";
                                    content = "门锁冻结<钥匙开锁>";
                                    break;
                                case "5":
                                    body = "遥控开锁";
                                    content = "门锁冻结<遥控开锁>";
                                    break;
                                case "6":
                                    body = "蓝牙开锁";
                                    content = "门锁冻结<蓝牙开锁>";
                                    break;
                                case "7":
                                    body = "App远程开锁";
                                    content = "门锁冻结<APP远程开锁>";
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case "14":
                            iconType = 8;
                            title = "非法操作";
                            way = value.split(",")[2];
                            switch (way){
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
                                default:
                                    break;
                            }
                            break;
                        // Add-key entries read the key id at index 1 and its type at index 2; for
                        // example, "8,12,2" gives a title containing 12 and the password body.
                        case "8":
                            String keyId = value.split(",")[1];
                            iconType = 9;
                            title = "增加钥匙<"+keyId+">";
                            String keyType = value.split(",")[2];
                            switch (keyType){
                                case "0":
                                    body = "未知类型";
                                    content  = "增加-未知类型<"+keyId+">";
                                    break;
                                case "1":
                                    body = "指纹";
                                    content  = "增加-指纹<"+keyId+">";
                                    break;
                                case "2":
                                    body = "密码";
                                    content  = "增加-密码<"+keyId+">";
                                    break;
                                case "3":
                                    body = "卡";
                                    content  = "增加-卡<"+keyId+">";
                                    break;
                                case "4":
                                    body = "钥匙";
                                    content  = "增加-钥匙<"+keyId+">";
                                    break;
                                case "5":
                                    body = "遥控";
                                    content  = "增加-遥控<"+keyId+">";
                                    break;
                                case "6":
                                    body = "蓝牙";
                                    content  = "增加-蓝牙<"+keyId+">";
                                    break;
                                default:
                                    break;
                            }
                            break;
                        // This case reuses keyId and keyType, which were declared under case "8"
                        // in the shared switch scope.
                        case "15":
                            keyId = value.split(",")[1];
                            iconType = 9;
                            title = "删除钥匙<"+keyId+">";
                            keyType = value.split(",")[2];
                            switch (keyType){
                                case "0":
                                    body = "未知类型";
                                    content = "删除-未知类型<"+keyId+">";
                                    break;
                                case "1":
                                    body = "指纹";
                                    content = "删除-指纹<"+keyId+">";
                                    break;
                                case "2":
                                    body = "密码";
                                    content = "删除-密码<"+keyId+">";
                                    break;
                                case "3":
                                    body = "卡";
                                    content = "删除-卡<"+keyId+">";
                                    break;
                                case "4":
                                    body = "钥匙";
                                    content = "删除-钥匙<"+keyId+">";
                                    break;
                                case "5":
                                    body = "遥控";
                                    content = "删除-遥控<"+keyId+">";
                                    break;
                                case "6":
                                    body = "蓝牙";
                                    content = "删除-蓝牙<"+keyId+">";
                                    break;
                                default:
                                    break;
                            }
                            break;
                        // Only title and content are set here; body stays empty for this command.
                        case "24":
                            iconType = 9;
                            String userType = value.split(",")[2];
                            switch (userType){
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
                                default:
                                    break;
                            }
                            break;
                        // Command "33" needs no fields beyond the code and always gets iconType 9.
                        case "33":
                            iconType = 9;
                            title = "电池电量不足";
                            content = "电池电量不足";
                            break;
                        // Unknown commands fall through with empty text and iconType 0, but the
                        // raw code is still stored below.
                        default:
                            break;
                }
                GatewayDeviceLog operationLog = new GatewayDeviceLog();
                operationLog.setCmd(cmd);
                // The "when" string is passed unchanged to QualariaUtils.stringToDate; its
                // accepted format is decided there.
                operationLog.setTime(QualariaUtils.stringToDate(timestamp));
                operationLog.setUuid(uuid);
                operationLog.setContent(content);
                operationLog.setTitle(title);
                operationLog.setBody(body);
                operationLog.setIconType(iconType);
                operationLogs.add(operationLog);
            }
        }
        // Entries keep the array's order; sorting is left to the caller.
        return operationLogs;
    }

    /**
     * Like the gateway log parser, this returns null for a null array. Each "value" must have at
     * least six fields: log type, an unused field, key id, key type, key name and timestamp. The
     * Context is used only to look up string resources.
     */
    public static List<BluetoothDeviceLog> parseJSONArrayToBluetoothDeviceLogs(JSONArray jsonArray, Context context){
        List<BluetoothDeviceLog> operationLogs = null;
        if (jsonArray != null){
            operationLogs = new ArrayList<>();
            for (int i = 0; i < jsonArray.size(); i++){
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String uuid = jsonObject.getString("uuid");

                // There is no length check, so a value with fewer than six fields throws
                // ArrayIndexOutOfBoundsException; a non-numeric field at index 0 or 3 makes
                // parseInt throw.
                String[] params = jsonObject.getString("value").split(",");
                int logType = Integer.parseInt(params[0]);
                // Index 1 is never read.
                String keyId = params[2];
                int keyType = Integer.parseInt(params[3]);
                String keyName = params[4];
                // The timestamp comes from inside "value", not from a separate JSON field.
                String timestamp = params[5];
                String title = "";
                StringBuilder content = new StringBuilder();

                switch (logType){
                    case 2:
                        // Content is built as name, "-", then the id label with the key id in 「」;
                        // for example, name "Tom" and id 3 give "Tom-" followed by the id resource
                        // and "「3」".
                        if (keyName!=null && !keyName.equalsIgnoreCase("")) {
                            content.append(keyName + "-");
                        }
                        // Key type 9 leaves the id out of unlock content, so such an entry shows
                        // only the name part, or nothing if the name is empty.
                        if (keyId != null && keyType != 9){
                            content.append(context.getResources().getString(R.string.id) + "「" + keyId + "」");
                        }
                        // Key type maps to the resource used: 1 fingerprint, 2 password, 3
                        // proximity card, 4 key, 5 remote, 6 Bluetooth, 8 face, and 9 temporary
                        // password for unlock only; any other code gets the generic text.
                        switch (keyType){
                            case 1:
                                title = context.getResources().getString(R.string.fingerprint_unlock);
                                break;
                            case 2:
                                title = context.getResources().getString(R.string.password_unlock);
                                break;
                            case 3:
                                title = context.getResources().getString(R.string.proximity_card_unlock);
                                break;
                            case 6:
                                title = context.getResources().getString(R.string.bluetooth_unlock);
                                break;
                            case 4:
                                title = context.getResources().getString(R.string.key_unlock);
                                break;
                            case 9:
                                title = context.getResources().getString(R.string.temp_password_unlock);
                                break;
                            case 8:
                                title = context.getResources().getString(R.string.face_unlock);
                                break;
                            case 5:
                                title = context.getResources().getString(R.string.remote_unlock);
                                break;
                            default:
                                title = context.getResources().getString(R.string.unlock);
                                break;
                        }
                        break;
                    // The add and delete branches always append the id, including for key type 9,
                    // which then falls to the generic title.
                    case 8:
                        if (keyName!=null && !keyName.equalsIgnoreCase("")) {
                            content.append(keyName + "-");
                        }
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
                            case 6:
                                title = context.getResources().getString(R.string.add_bluetooth);
                                break;
                            case 4:
                                title = context.getResources().getString(R.string.add_key);
                                break;
                            case 8:
                                title = context.getResources().getString(R.string.add_face);
                                break;
                            case 5:
                                title = context.getResources().getString(R.string.add_remote);
                                break;
                            default:
                                title = context.getResources().getString(R.string.add);
                                break;
                        }
                        break;
                    case 15:
                        if (keyName!=null && !keyName.equalsIgnoreCase("")) {
                            content.append(keyName + "-");
                        }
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
                            case 6:
                                title = context.getResources().getString(R.string.delete_bluetooth);
                                break;
                            case 4:
                                title = context.getResources().getString(R.string.delete_key);
                                break;
                            case 8:
                                title = context.getResources().getString(R.string.delete_face);
                                break;
                            case 5:
                                title = context.getResources().getString(R.string.delete_remote);
                                break;
                            default:
                                title = context.getResources().getString(R.string.delete);
                                break;
                        }
                        break;
                    // Freeze entries have no name or id content; only the title depends on key
                    // type.
                    case 13:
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
                            case 6:
                                title = context.getResources().getString(R.string.bluetooth_freeze);
                                break;
                            case 4:
                                title = context.getResources().getString(R.string.key_freeze);
                                break;
                            case 8:
                                title = context.getResources().getString(R.string.face_freeze);
                                break;
                            case 5:
                                title = context.getResources().getString(R.string.remote_freeze);
                                break;
                            // Unlike the other defaults, an unknown key type writes the generic
                            // freeze text into content and leaves the title empty.
                            default:
                                content.append(context.getResources().getString(R.string.freeze));
                                break;
                        }
                        break;
                    // Alarm entries choose between just two titles: key type 4 gets the key-detect
                    // alarm and every other type gets the anti-theft alarm.
                    case 14:
                        if (keyType == 4){
                            title = context.getResources().getString(R.string.alarm_key_detect);
                        }else {
                            title = context.getResources().getString(R.string.alarm_anti_thief);
                        }
                        break;
                }
                // Log types outside 2, 8, 13, 14 and 15 still become entries, with empty title and
                // content.
                BluetoothDeviceLog operationLog = new BluetoothDeviceLog();
                operationLog.setLogType(logType);
                operationLog.setTime(QualariaUtils.stringToDate(timestamp));
                operationLog.setUuid(uuid);
                operationLog.setContent(content.toString());
                operationLog.setKeyType(keyType);
                operationLog.setTitle(title);
                operationLogs.add(operationLog);
            }
        }
        // Entries keep input order; sortBluetoothDeviceLogs below reorders them.
        return operationLogs;
    }

    /**
     * Sorts the given list in place and returns that same list, so the caller's list is reordered
     * too; a list with zero or one entry is returned untouched.
     */
    public static List<BluetoothDeviceLog> sortBluetoothDeviceLogs(List<BluetoothDeviceLog> bluetoothDeviceLogs){
        if (bluetoothDeviceLogs.size() > 1){
            // newest first
            Collections.sort(bluetoothDeviceLogs, new Comparator<BluetoothDeviceLog>() {
                @Override
                public int compare(BluetoothDeviceLog o1, BluetoothDeviceLog o2) {
                    // The default of 0 means equal times, or a time that fails to convert, count
                    // as a tie, and Collections.sort is stable, so tied entries keep their
                    // previous relative order.
                    int i = 0;
                    try {
                        // Returning 1 when o1 is earlier moves later times to the front; for times
                        // 100 and 200, the 200 entry comes first.
                        if (QualariaUtils.dateToStamp(o1.getTime()) < QualariaUtils.dateToStamp(o2.getTime())){i = 1;}
                        else if (QualariaUtils.dateToStamp(o1.getTime()) > QualariaUtils.dateToStamp(o2.getTime())){i = -1;}
                    } catch (ParseException e) {
                        // A conversion failure is only printed, and the comparison reports a tie
                        // instead of aborting the sort.
                        e.printStackTrace();
                    }
                    return i;
                }
            });
        }
        // The returned reference is the argument itself, not a copy.
        return bluetoothDeviceLogs;
    }
}
