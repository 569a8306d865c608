// Sign-in stand-in: OpenAccount's UI service. showResetPassword shows a reset dialog (new
// password twice); a valid entry changes the password that the sign-in stand-in keeps.
package com.alibaba.sdk.android.openaccount.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.alibaba.sdk.android.openaccount.OpenAccountSDK;
import com.alibaba.sdk.android.openaccount.OpenAccountService;
import com.alibaba.sdk.android.openaccount.callback.LoginCallback;
import com.alibaba.sdk.android.openaccount.model.OpenAccountSession;

import standin.cloud.IotCloud;

public class OpenAccountUIService {
    public void showResetPassword(final Activity activity, final LoginCallback callback) {
        final OpenAccountSession session = OpenAccountSDK.getService(OpenAccountService.class).getSession();
        if (session == null) {
            if (callback != null) callback.onFailure(-1, "account not login");
            return;
        }
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText first = new EditText(activity);
        first.setHint("新密码");
        first.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        final EditText second = new EditText(activity);
        second.setHint("确认新密码");
        second.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        layout.addView(first);
        layout.addView(second);
        new AlertDialog.Builder(activity)
                .setTitle("重置密码")
                .setView(layout)
                .setPositiveButton("确定", (d, w) -> {
                    String p1 = first.getText().toString();
                    String p2 = second.getText().toString();
                    if (p1.length() < 6 || !p1.equals(p2)) {
                        Toast.makeText(activity, "密码不一致或少于6位", Toast.LENGTH_SHORT).show();
                        if (callback != null) callback.onFailure(-2, "invalid password");
                        return;
                    }
                    IotCloud.get().changePassword(session.getLoginId(), p1);
                    Toast.makeText(activity, "密码已重置", Toast.LENGTH_SHORT).show();
                    if (callback != null) callback.onSuccess(session);
                })
                .setNegativeButton("取消", (d, w) -> {
                    if (callback != null) callback.onFailure(-3, "cancel");
                })
                .show();
    }
}
