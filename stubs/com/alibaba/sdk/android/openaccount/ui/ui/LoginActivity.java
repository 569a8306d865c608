// Sign-in stand-in: OpenAccount's login screen. Inflates the layout registered with
// LayoutMapping.put(LoginActivity.class, id), finds openaccount_login_id,
// openaccount_login_password and openaccount_login_button by name, checks the entry against the
// accounts the stand-in keeps, and on success sets the OpenAccount session and completes the
// Alink login (AlinkLoginBusiness), which runs the app's callback. A wrong or empty entry is refused.
package com.alibaba.sdk.android.openaccount.ui.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.alibaba.sdk.android.openaccount.OpenAccountSDK;
import com.alibaba.sdk.android.openaccount.OpenAccountService;
import com.alibaba.sdk.android.openaccount.model.OpenAccountSession;
import com.alibaba.sdk.android.openaccount.ui.LayoutMapping;
import com.aliyun.alink.business.login.AlinkLoginBusiness;

public class LoginActivity extends Activity {
    private EditText idText;
    private EditText passwordText;
    private boolean answered;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Integer layout = LayoutMapping.get(LoginActivity.class);
        if (layout == null) {
            answer(null, 10001, "no login layout");
            finish();
            return;
        }
        setContentView(layout);
        idText = findViewById(id("openaccount_login_id"));
        passwordText = findViewById(id("openaccount_login_password"));
        View button = findViewById(id("openaccount_login_button"));
        button.setOnClickListener(v -> submit());
    }

    private int id(String name) {
        return getResources().getIdentifier(name, "id", getPackageName());
    }

    private void submit() {
        String loginId = idText.getText().toString().trim();
        String password = passwordText.getText().toString();
        if (loginId.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, "请输入账号和密码", Toast.LENGTH_SHORT).show();
            return;
        }
        OpenAccountSession session = OpenAccountSDK.getService(OpenAccountService.class).login(loginId, password);
        if (session == null) {
            Toast.makeText(this, "账号或密码错误", Toast.LENGTH_SHORT).show();
            return;
        }
        answer(session, 0, null);
        finish();
    }

    @Override
    public void onBackPressed() {
        answer(null, 10003, "用户取消登录");
        super.onBackPressed();
    }

    private void answer(OpenAccountSession session, int code, String message) {
        if (!answered) {
            answered = true;
            AlinkLoginBusiness.getInstance().onOpenAccountResult(getApplicationContext(), session, code, message);
        }
    }
}
