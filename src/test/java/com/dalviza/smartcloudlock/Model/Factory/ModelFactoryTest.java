/*
 * Checks ModelFactory's conversions between cloud JSON and model objects: device lists to Gateway,
 * the '+'-separated key strings of three lock kinds to key lists and back, a status object to
 * SubDevice, and operation logs to gateway or Bluetooth log entries. Inputs are built with
 * fastjson, and the data helper wraps a key string in the object with the dataString field that
 * the key parsers read. Round trips compare the written string with the input text, so any change
 * of field order or defaults shows as a string mismatch.
 */
package com.dalviza.smartcloudlock.Model.Factory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dalviza.smartcloudlock.Model.BluetoothDeviceKey;
import com.dalviza.smartcloudlock.Model.BluetoothDeviceLog;
import com.dalviza.smartcloudlock.Model.Gateway;
import com.dalviza.smartcloudlock.Model.GatewayDeviceKey;
import com.dalviza.smartcloudlock.Model.GatewayDeviceLog;
import com.dalviza.smartcloudlock.Model.QualariaFingerprintKey;
import com.dalviza.smartcloudlock.Model.QualariaKey;
import com.dalviza.smartcloudlock.Model.QualariaUndefineKey;
import com.dalviza.smartcloudlock.Model.SubDevice;
import com.dalviza.smartcloudlock.R;
import com.dalviza.smartcloudlock.Utils.QualariaUtils;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ModelFactoryTest {

    private static JSONObject data(String dataString) {
        JSONObject object = new JSONObject();
        object.put("dataString", dataString);
        return object;
    }

    @Test
    public void deviceListBecomesGateways() {
        // onlineState is nested, and the Gateway takes its inner value, so {"value":"on"} becomes
        // "on"; all eight fields are joined with '|' to check them in one assertion.
        List<Gateway> gateways = ModelFactory.parseJSONArrayToGateWays(JSON.parseArray(
                "[{\"uuid\":\"U1\",\"displayName\":\"门锁网关\",\"thumbnail\":\"t.png\",\"mac\":\"AA\",\"sn\":\"S1\","
                        + "\"model\":\"M_GW\",\"nickName\":\"家\",\"onlineState\":{\"value\":\"on\"}}]"));
        Gateway gateway = gateways.get(0);
        assertEquals("U1|门锁网关|t.png|AA|S1|M_GW|家|on", gateway.getUuid() + "|" + gateway.getDisplayName() + "|"
                + gateway.getThumbnail() + "|" + gateway.getMac() + "|" + gateway.getSn() + "|" + gateway.getModel()
                + "|" + gateway.getNickName() + "|" + gateway.getOnlineState());
    }

    @Test
    public void keyRecordsParseAndWriteBack() {
        // Two records of four comma fields; the second ends empty and parses to name "", and
        // writing back reproduces the input exactly, trailing comma included. An empty string
        // gives an empty list.
        List<GatewayDeviceKey> keys = ModelFactory.parseJSONObjectToGatewayDeviceKeys(data("1,1,0,Tom+2,2,1,"));
        assertEquals(2, keys.size());
        assertEquals("", keys.get(1).getName());
        assertEquals("1,1,0,Tom+2,2,1,", ModelFactory.parseGatewayDeviceKeysToJSONString(keys));
        assertTrue(ModelFactory.parseJSONObjectToGatewayDeviceKeys(data("")).isEmpty());

        // The middle of three Bluetooth records is dropped when parsed, so two remain and the
        // written string holds only the first and third.
        List<BluetoothDeviceKey> bleKeys = ModelFactory.parseJSONObjectToBluetoothDeviceKeys(data("3,1,0,A,1,2+3,2,0,B,0,0+4,2,1,C,0,0"));
        assertEquals(2, bleKeys.size());
        assertEquals("3,1,0,A,1,2+4,2,1,C,0,0", ModelFactory.parseBluetoothDeviceKeysToJSONString(bleKeys));

        // The first record, type 1 with six fields, parses as QualariaFingerprintKey; the second,
        // type 9 with four fields, as QualariaUndefineKey.
        List<QualariaKey> qualariaKeys = ModelFactory.parseJSONObjectToQualariaKeys(data("1,1,1,Tom,1,3+2,9,0,X"));
        assertTrue(qualariaKeys.get(0) instanceof QualariaFingerprintKey);
        assertEquals(QualariaKey.FINGERPRINT_KEY, qualariaKeys.get(0).getKeyType());
        assertTrue(qualariaKeys.get(1) instanceof QualariaUndefineKey);
        // Written back, the fingerprint keeps its hand and finger.
        assertEquals("1,1,1,Tom,1,3+2,0,0,X,0,0", ModelFactory.parseQualariaKeysToJSONString(qualariaKeys));
        // Parsing the written string again keeps the first key's name and manager property.
        List<QualariaKey> again = ModelFactory.parseJSONObjectToQualariaKeys(data(ModelFactory.parseQualariaKeysToJSONString(qualariaKeys)));
        assertEquals("Tom", again.get(0).getKeyName());
        assertEquals(QualariaKey.MANAGER_PROPERTY, again.get(0).getKeyProperty());
    }

    @Test
    public void statusGivesTheLastWholeSubDeviceMac() {
        // SubDeviceList holds 27 characters: two whole 12-character MACs and 3 left over, so the
        // last whole one, 222222222222, is taken; battery 80 is parsed from a string.
        SubDevice subDevice = ModelFactory.parseJSONObjectToSubDevice(JSON.parseObject(
                "{\"SubDeviceList\":{\"value\":\"111111111111222222222222333\"},\"BatteryPercentage\":{\"value\":\"80\"},"
                        + "\"SubDeviceState\":{\"value\":1}}"));
        assertEquals("222222222222", subDevice.getMac());
        assertEquals(80, subDevice.getBattery());
        assertEquals(1, subDevice.getOnlineState());
        // Without BatteryPercentage the battery is 0; a list shorter than 12 characters, or no
        // list, gives null.
        assertEquals(0, ModelFactory.parseJSONObjectToSubDevice(JSON.parseObject(
                "{\"SubDeviceList\":{\"value\":\"111111111111\"}}")).getBattery());
        assertNull(ModelFactory.parseJSONObjectToSubDevice(JSON.parseObject("{\"SubDeviceList\":{\"value\":\"1111\"}}")));
        assertNull(ModelFactory.parseJSONObjectToSubDevice(new JSONObject()));
    }

    @Test
    public void gatewayLogsTakeTheirTimeFromWhen() {
        // "when" is in milliseconds and the log time equals stringToDate of the seconds,
        // 1515650400000 / 1000 = 1515650400; a null array gives null, not an empty list.
        List<GatewayDeviceLog> logs = ModelFactory.parseJSONArrayToOperationLogs(JSON.parseArray(
                "[{\"when\":\"1515650400000\",\"uuid\":\"U1\",\"value\":\"2,0,5,1\"},"
                        + "{\"when\":\"1515650400000\",\"uuid\":\"U1\",\"value\":\"14,0,2\"}]"));
        assertEquals("用户<5>-指纹开锁", logs.get(0).getContent());
        assertEquals(1, logs.get(0).getIconType());
        assertEquals(QualariaUtils.stringToDate("1515650400"), logs.get(0).getTime());
        assertEquals("非法操作<锁芯报警>", logs.get(1).getContent());
        assertNull(ModelFactory.parseJSONArrayToOperationLogs(null));
    }

    @Test
    public void bluetoothLogsAreTitledAndSortedNewestFirst() {
        Context context = RuntimeEnvironment.getApplication();
        // values as BluetoothDeviceMainActivity uploads them: the time is already a formatted date
        JSONArray array = new JSONArray();
        // The second log is 10000 s later, so after sorting it comes first though it was added
        // second.
        array.add(JSON.parseObject("{\"uuid\":\"U\",\"value\":\"2,0,5,1,Tom," + QualariaUtils.stringToDate("1515650400") + "\"}"));
        array.add(JSON.parseObject("{\"uuid\":\"U\",\"value\":\"15,0,6,2,," + QualariaUtils.stringToDate("1515660400") + "\"}"));
        List<BluetoothDeviceLog> logs = ModelFactory.sortBluetoothDeviceLogs(
                ModelFactory.parseJSONArrayToBluetoothDeviceLogs(array, context));
        // The newer log's name field is empty, so its content is only the id in 「」; the older one
        // puts "Tom-" before the id.
        assertEquals(context.getString(R.string.delete_password), logs.get(0).getTitle());
        assertEquals(context.getString(R.string.id) + "「6」", logs.get(0).getContent());
        assertEquals(context.getString(R.string.fingerprint_unlock), logs.get(1).getTitle());
        assertEquals("Tom-" + context.getString(R.string.id) + "「5」", logs.get(1).getContent());
    }
}
