/*
 * Settings screen for a gateway passed as the Serializable "gateway" extra. Share asks
 * ALinkRequestManager for a QR key and shows it as a 550x550 QR bitmap in a popup, dimming the
 * window behind it. While the popup is showing, dispatchTouchEvent keeps touches from the
 * activity's views. Delete asks for confirmation and then chains clear data, rename and unbind.
 * Each step runs only after the previous one succeeds, and failures do nothing. A successful
 * unbind broadcasts deleteDeviceSuccess and closes the screen.
 */
package com.sellerix.digitallock.Activity.GatewayDevice;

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
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.alibaba.fastjson.JSONObject;
import com.aliyun.alink.sdk.net.anet.api.AError;
import com.aliyun.alink.sdk.net.anet.api.transitorynet.TransitoryRequest;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.journeyapps.barcodescanner.BarcodeEncoder;
import com.dalviza.smartcloudlock.Model.Gateway;
import com.sellerix.digitallock.R;
import com.sellerix.digitallock.Utils.ALinkRequestManager;
import com.dalviza.smartcloudlock.Utils.QualariaUtils;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

public class GatewayDeviceSettingActivity extends Activity implements View.OnClickListener {

	private Gateway gateway;
	private PopupWindow popupWindow;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gatewaydevice_setting);
		QualariaUtils.setTransparentStatusBar(GatewayDeviceSettingActivity.this);
		getDataFromLastActivity();
		initComponent();
	}

	/**
	 * 获取传递数据
	 */
	private void getDataFromLastActivity() {
		Intent intent = getIntent();
		// Every later step depends on this gateway, so the extra must be present or initComponent
		// fails.
		gateway = (Gateway)intent.getSerializableExtra("gateway");
	}

	private void initComponent() {
		LinearLayout returnLayout = findViewById(R.id.gatewayDeviceSettingActivity_returnLayout);
		LinearLayout shareLayout = findViewById(R.id.gatewayDeviceSettingActivity_shareLayout);
		RelativeLayout deleteLayout = findViewById(R.id.gatewayDeviceSettingActivity_deleteLayout);

		shareLayout.setOnClickListener(this);
		deleteLayout.setOnClickListener(this);
		// Only a manager gets the return action. For other users the return layout is hidden,
		// while share and delete stay available.
		if (gateway.isManager()) {
			returnLayout.setOnClickListener(this);
		} else {
			returnLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.gatewayDeviceSettingActivity_deleteLayout:
				showUnBindDialog();
				break;
			case R.id.gatewayDeviceSettingActivity_returnLayout:
				finish();
				break;

			case R.id.gatewayDeviceSettingActivity_shareLayout:
				ALinkRequestManager.requestUserSaveQR(gateway.getUuid(), new ALinkRequestManager.RequestCallBack() {
					@Override
					public void onSuccess(Object object) {
						JSONObject result = (JSONObject) object;
						String qrKey = result.getString("qrKey");
						// encodeAsBitmap returns null on bad input, in which case the popup shows
						// an empty image view.
						Bitmap qrCode = encodeAsBitmap(qrKey);
						showQRCodePopupWindow(qrCode);
					}
					@Override
					public void onFailed(TransitoryRequest request, AError error) {

					}
				});
				break;

			default:
				break;
		}

	}

	private void requestUnBind() {
		String method = "mtop.openalink.app.core.user.unbinddevice";
		HashMap<String, Object> params = new HashMap<>();
		params.put("uuid", gateway.getUuid());
		ALinkRequestManager.request(method, params, new ALinkRequestManager.RequestCallBack() {
			@Override
			public void onSuccess(Object object) {
				Intent intent = new Intent();
				intent.setAction("deleteDeviceSuccess");
				// Listeners for deleteDeviceSuccess learn that the device is gone, and then this
				// screen closes.
				sendBroadcast(intent);
				finish();
			}
			@Override
			public void onFailed(TransitoryRequest request, AError error) {

			}
		});
	}

	private void showUnBindDialog() {
		new AlertDialog.Builder(GatewayDeviceSettingActivity.this)
				.setTitle("真的要删除设备吗?")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ALinkRequestManager.requestClearData(gateway.getUuid(), gateway.getModel(), null, gateway.getSn(), new ALinkRequestManager.RequestCallBack() {
							@Override
							public void onSuccess(Object object) {
								// Runs only after clearing succeeds and passes the gateway's
								// current display name. Only its success leads to requestUnBind.
								ALinkRequestManager.requestRenameDevice(gateway.getUuid(), gateway.getModel(), gateway.getDisplayName(), new ALinkRequestManager.RequestCallBack() {
									@Override
									public void onSuccess(Object object) {
										requestUnBind();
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
					}
				})
				.setNegativeButton("取消",null)
				.show();
	}

	private void showQRCodePopupWindow(Bitmap qrBitmap) {
		// Any popup still open is dismissed first, so repeated shares never stack two popups.
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
		}

		View menuView = LayoutInflater.from(this).inflate(R.layout.popup_qrcode, null);
		ImageView iv_qrcode = menuView.findViewById(R.id.popup_qrcode_image);
		iv_qrcode.setImageBitmap(qrBitmap);
		final View parentView = getWindow().getDecorView();
		// A focusable popup takes key events such as back for itself.
		popupWindow = new PopupWindow(menuView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				QualariaUtils.darkenBackground(1.0f, GatewayDeviceSettingActivity.this);
			}
		});
		popupWindow.setTouchable(true);
		// A background drawable is what lets an outside touch dismiss the popup.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setOutsideTouchable(true);
		popupWindow.showAtLocation(parentView, Gravity.CENTER, 0, 0);
		// The window is dimmed to half after showing, and the dismiss listener restores it to 1.0.
		QualariaUtils.darkenBackground(0.5f, GatewayDeviceSettingActivity.this);
	}

	private Bitmap encodeAsBitmap(String content) {
		Bitmap bitmap = null;
		BitMatrix result = null;
		MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
		try {
			// 最好使用UTF-8
			try {
				// ZXing's default byte mode is ISO-8859-1, so the UTF-8 bytes are turned into one
				// Latin-1 char each and come out unchanged in the code. For example, "é" becomes
				// two chars.
				content = new String(content.getBytes("UTF-8"), "ISO-8859-1");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// A WriterException leaves bitmap null and falls through to return it. An
			// IllegalArgumentException returns null directly.
			result = multiFormatWriter.encode(content, BarcodeFormat.QR_CODE, 550, 550);
			BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
			bitmap = barcodeEncoder.createBitmap(result);
		} catch (WriterException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException iae) {
			return null;
		}
		return bitmap;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Returning false stops touches from reaching the activity's views while the QR popup, a
		// separate window, stays touchable.
		if (popupWindow != null && popupWindow.isShowing()) {
			return false;
		}
		return super.dispatchTouchEvent(ev);
	}
}
