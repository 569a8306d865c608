/*
 * Tests the gateway settings screen's share and delete actions. Sharing shows a QR code in a
 * popup; the test decodes its bitmap with ZXing and checks that the cloud maps the decoded key
 * back to this gateway's uuid. Deleting is tried three times: with the network off, with only the
 * unbind request failing, and then succeeding. Each try checks the toast and whether the screen
 * closes. The successful try also checks that the binding, private data and nickname are cleared
 * and that the main device screen closes too. setUp seeds the one gateway, with the lock attached,
 * that both tests use.
 */
package com.dalviza.smartcloudlock.Activity.GatewayDevice;

import static com.dalviza.smartcloudlock.GatewayRig.LOCK_MAC;
import static com.dalviza.smartcloudlock.GatewayRig.click;
import static com.dalviza.smartcloudlock.GatewayRig.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.dalviza.smartcloudlock.GatewayRig;
import com.dalviza.smartcloudlock.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.cloud.IotCloud;

@RunWith(RobolectricTestRunner.class)
public class GatewayDeviceSettingActivityTest {
    private IotCloud cloud;
    private IotCloud.Device d;

    @Before
    public void setUp() {
        cloud = GatewayRig.start();
        d = GatewayRig.gateway(cloud, LOCK_MAC);
    }

    @After
    public void tearDown() {
        GatewayRig.stop();
    }

    /**
     * Opens the given screen for the seeded gateway and idles so its first cloud reads finish.
     */
    private Activity open(Class<? extends Activity> screen) {
        Activity a = Robolectric.buildActivity(screen, GatewayRig.open(screen, d)).setup().get();
        idle();
        return a;
    }

    @Test
    public void sharingShowsAQrCodeOfTheCloudsShareKey() throws Exception {
        Activity a = open(GatewayDeviceSettingActivity.class);
        click(a, R.id.gatewayDeviceSettingActivity_shareLayout);
        ImageView image = GatewayRig.popup().getContentView().findViewById(R.id.popup_qrcode_image);
        // The bitmap's pixels are copied into an int array in row order, which is the form
        // RGBLuminanceSource reads.
        Bitmap qr = ((BitmapDrawable) image.getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        String key = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
        assertEquals(d.uuid, cloud.qrDevice(key));
    }

    @Test
    public void deletingClearsTheDataUnbindsAndClosesTheDeviceScreens() {
        // KeysInfo and a nickname are set beforehand so the successful delete can be seen clearing
        // them.
        cloud.setPrivateData(d.uuid, "KeysInfo", "1");
        d.nickName = "前门";
        // The main device screen is opened too, so the delete can be checked to close it as well.
        Activity main = open(GatewayDeviceMainActivity.class);
        Activity a = open(GatewayDeviceSettingActivity.class);
        // Without the network the device stays, and the user is told.
        cloud.setNetworkAvailable(false);
        click(a, R.id.gatewayDeviceSettingActivity_deleteLayout);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("删除设备失败", GatewayRig.toast());
        assertFalse(a.isFinishing());
        cloud.setNetworkAvailable(true);
        // The unbinding itself fails after the data is cleared: told as well.
        cloud.slowReply("app.core.user.unbinddevice", null, -1);
        // The toast count taken before the tap makes sure this failure shows exactly one toast.
        int shown = ShadowToast.shownToastCount();
        click(a, R.id.gatewayDeviceSettingActivity_deleteLayout);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(shown + 1, ShadowToast.shownToastCount());
        assertEquals("删除设备失败", GatewayRig.toast());
        assertFalse(a.isFinishing());
        cloud.slowReply("app.core.user.unbinddevice", null, 0);

        click(a, R.id.gatewayDeviceSettingActivity_deleteLayout);
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("真的要删除设备吗?", Shadows.shadowOf(confirm).getTitle().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(d.users.contains("10001"));
        assertTrue(d.privateData.isEmpty());
        // After the delete the nickname is back to the device's displayName.
        assertEquals(d.displayName, d.nickName);
        assertTrue(a.isFinishing());
        assertTrue(main.isFinishing());
    }
}
