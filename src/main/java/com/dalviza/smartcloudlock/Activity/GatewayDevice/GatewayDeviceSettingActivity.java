/*
 * Settings screen for one gateway passed in the intent, with two actions: showing a sharing QR
 * code, and removing the gateway after the user confirms. Sharing requests a qrKey from the
 * server, encodes it as a 550 by 550 QR bitmap and shows it in a popup that dims the window until
 * it is dismissed. Removal is a chain of three requests (clear data, rename, unbind), and each
 * starts only from the previous one's success. Any failure in the chain shows the same toast and
 * stops it. When the unbind succeeds, a deleteDeviceSuccess broadcast is sent and the screen
 * closes.
 */
package com.dalviza.smartcloudlock.Activity.GatewayDevice;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.aliyun.alink.sdk.net.anet.api.AError;
import com.aliyun.alink.sdk.net.anet.api.transitorynet.TransitoryRequest;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.journeyapps.barcodescanner.BarcodeEncoder;
import com.dalviza.smartcloudlock.Model.Gateway;
import com.dalviza.smartcloudlock.R;
import com.dalviza.smartcloudlock.Utils.ALinkRequestManager;
import com.dalviza.smartcloudlock.Utils.QualariaUtils;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

public class GatewayDeviceSettingActivity extends Activity implements View.OnClickListener {
    private Gateway gateway;
    /**
     * Kept so that a repeated share replaces the open popup, and so that dispatchTouchEvent can
     * tell whether a popup is showing.
     */
    private PopupWindow popupWindow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gatewaydevice_setting);

        QualariaUtils.setTransparentStatusBar(this);
        getDataFromLastActivity();
        initComponent();
    }

    // 从上一界面获取默认数据
    private void getDataFromLastActivity() {
        // The caller must pass a Serializable Gateway under "gateway"; without it, initComponent
        // throws on isManager.
        gateway = (Gateway) getIntent().getSerializableExtra("gateway");
    }

    private void initComponent() {
        LinearLayout returnLayout = findViewById(R.id.gatewayDeviceSettingActivity_returnLayout);
        LinearLayout shareLayout = findViewById(R.id.gatewayDeviceSettingActivity_shareLayout);
        RelativeLayout deleteLayout = findViewById(R.id.gatewayDeviceSettingActivity_deleteLayout);

        shareLayout.setOnClickListener(this);
        deleteLayout.setOnClickListener(this);

        // Only a manager gets a working return control; for any other user it is hidden.
        if (gateway.isManager()) {
            returnLayout.setOnClickListener(this);
        } else {
            returnLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.gatewayDeviceSettingActivity_returnLayout:
                finish();
                break;

            case R.id.gatewayDeviceSettingActivity_deleteLayout:
                showUnBindDialog();
                break;

            case R.id.gatewayDeviceSettingActivity_shareLayout:
                // The failure callback is empty, so a failed share request gives the user no
                // feedback.
                ALinkRequestManager.requestUserSaveQR(gateway.getUuid(), new ALinkRequestManager.RequestCallBack() {
                    @Override
                    public void onSuccess(Object object) {
                        // The success result is cast to JSONObject, and its qrKey string is what
                        // gets encoded.
                        JSONObject result = (JSONObject) object;
                        String qrKey = result.getString("qrKey");
                        Bitmap bitmap = encodeAsBitmap(qrKey);
                        showQRCodePopupWindow(bitmap);
                    }

                    @Override
                    public void onFailed(TransitoryRequest request, AError aError) {

                    }
                });
                break;
        }
    }

    private void requestUnBind() {
        // Runs only as the last step of the chain started from the confirm dialog.
        String requestName = "mtop.openalink.app.core.user.unbinddevice";
        HashMap<String, Object> requestParams = new HashMap<>();
        requestParams.put("uuid", gateway.getUuid());
        ALinkRequestManager.request(requestName, requestParams, new ALinkRequestManager.RequestCallBack() {
            @Override
            public void onSuccess(Object object) {
                Intent intent = new Intent();
                intent.setAction("deleteDeviceSuccess");
                // The broadcast carries no extras, so a receiver learns only that a device was
                // deleted, not which one.
                sendBroadcast(intent);
                finish();
            }

            @Override
            public void onFailed(TransitoryRequest request, AError aError) {
                Toast.makeText(GatewayDeviceSettingActivity.this, "删除设备失败", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void showUnBindDialog() {
        new AlertDialog.Builder(this)
                .setTitle("真的要删除设备吗?")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 解绑前先清除用户自定义的数据并重置设备名称
                        ALinkRequestManager.requestClearData(gateway.getUuid(), gateway.getModel(), null, gateway.getSn(), new ALinkRequestManager.RequestCallBack() {
                            @Override
                            public void onSuccess(Object object) {
                                // The name sent is gateway.getDisplayName() as it was passed in
                                // the intent.
                                ALinkRequestManager.requestRenameDevice(gateway.getUuid(), gateway.getModel(), gateway.getDisplayName(), new ALinkRequestManager.RequestCallBack() {
                                    @Override
                                    public void onSuccess(Object object) {
                                        requestUnBind();
                                    }

                                    @Override
                                    public void onFailed(TransitoryRequest request, AError aError) {
                                        Toast.makeText(GatewayDeviceSettingActivity.this, "删除设备失败", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }

                            @Override
                            public void onFailed(TransitoryRequest request, AError aError) {
                                Toast.makeText(GatewayDeviceSettingActivity.this, "删除设备失败", Toast.LENGTH_SHORT).show();
                            }
                        });


                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private void showQRCodePopupWindow(Bitmap qrcode) {
        // Dismissing an open popup fires its listener, which restores full brightness; the window
        // is darkened again at the end of this method.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }

        final View view = LayoutInflater.from(this).inflate(R.layout.popup_qrcode, null);
        ImageView iv_qrcode = view.findViewById(R.id.popup_qrcode_image);
        iv_qrcode.setImageBitmap(qrcode);

        // The final true makes the popup focusable, so it takes key input while shown.
        popupWindow = new PopupWindow(view, ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                QualariaUtils.darkenBackground(1f, GatewayDeviceSettingActivity.this);
            }
        });
        //设置触摸popupWindow外面时的相应
        popupWindow.setTouchable(true);
        // A background drawable together with outside-touchable lets a tap outside the popup
        // dismiss it, which triggers the brightness restore.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setOutsideTouchable(true);

        popupWindow.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);

        // Dims the window to 0.5 while the popup is open; the dismiss listener sets it back to 1.
        QualariaUtils.darkenBackground(0.5F, this);
    }

    private Bitmap encodeAsBitmap(String content) {
        Bitmap result = null;
        MultiFormatWriter writer = new MultiFormatWriter();
        try {
            try {
                // Reinterprets the UTF-8 bytes as ISO-8859-1, so each byte becomes one character
                // that ZXing's default encoding writes back as the same byte; an ASCII qrKey
                // passes through unchanged.
                content = new String(content.getBytes("UTF-8"), "ISO-8859-1");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // A WriterException or IllegalArgumentException leaves result null, and
            // showQRCodePopupWindow then shows an empty image.
            BitMatrix matrix = writer.encode(content, BarcodeFormat.QR_CODE, 550, 550);
            BarcodeEncoder encoder = new BarcodeEncoder();
            result = encoder.createBitmap(matrix);
        } catch (WriterException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
        }
        return result;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        //弹窗显示时屏蔽触摸事件
        if (popupWindow != null && popupWindow.isShowing()) {
            // While the popup is showing, touches sent to the activity's own window are dropped.
            return false;
        }
        return super.dispatchTouchEvent(ev);
    }
}
