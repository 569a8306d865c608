/*
 * Lets the user enter an administrator password and a random code, and enables the open-door
 * button only when both have acceptable lengths. Pressing the button derives a one-time password
 * and shows it on screen. One text watcher serves both fields and rechecks both on every edit: it
 * shows or hides each clear button and sets the button's enabled state and colour. The click
 * handler chains two QualariaHash.OTP_GENERATE calls, and the first call's output, converted by
 * bytesToInt, seeds the second.
 */
package com.sellerix.digitallock.Activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dalviza.smartcloudlock.Activity.BaseActivity.ActionBarActivity;
import com.sellerix.digitallock.R;
import com.dalviza.smartcloudlock.Utils.QualariaHash;
import com.dalviza.smartcloudlock.Utils.QualariaUtils;

public class OncePasswordActivity extends ActionBarActivity {

    Button clear_admin_password;
    Button clear_random_password;
    EditText randomPassword, administratorPassword;
    TextView oncePassword;
    Button openDoor;



    /**
     * Created at the end of onCreate, and read only inside the click handler, which runs after
     * creation has finished.
     */
    private QualariaHash qualariaHash;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        setContentView(R.layout.activity_oncepassword);
        super.onCreate(savedInstanceState);
        QualariaUtils.setTransparentStatusBar(this);
        // One instance is shared by both fields because afterTextChanged reads both fields
        // directly instead of the Editable it receives, so an edit to either field refreshes all
        // three controls.
        EditChangedListener editChangedListener = new EditChangedListener();

        administratorPassword = findViewById(R.id.administrator_password);
        administratorPassword.addTextChangedListener(editChangedListener);
        randomPassword = findViewById(R.id.random_password);
        randomPassword.addTextChangedListener(editChangedListener);
        openDoor = findViewById(R.id.open_door);
        oncePassword = findViewById(R.id.once_password);

        /*
        设置打开
         */

        openDoor.setOnClickListener(new OpenDoorOnClickListener());


        clear_admin_password = findViewById(R.id.clear_admin_password);
        clear_admin_password.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                administratorPassword.setText("");
            }
        });

        clear_random_password = findViewById(R.id.clear_random_password);
        clear_random_password.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                randomPassword.setText("");
            }
        });

        qualariaHash = new QualariaHash();

    }

    @Override
    public void initData() {
        setActionBarTitle("一次性密码");//设置Title
    }

    /**
     * 监听输入框打字
     */
    private class EditChangedListener implements TextWatcher {


        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if(administratorPassword.getText().toString().equalsIgnoreCase("")){
                clear_admin_password.setVisibility(View.GONE);
            }else{
                clear_admin_password.setVisibility(View.VISIBLE);
            }

            if(randomPassword.getText().toString().equalsIgnoreCase("")){
                clear_random_password.setVisibility(View.GONE);
            }else{
                clear_random_password.setVisibility(View.VISIBLE);
            }

            // Example: a 4-character random code with a 5-character admin password leaves the
            // button disabled, and an admin password of 6 to 12 characters enables it. An admin
            // password of 13 or more characters, or a random code under 4 characters, keeps it
            // disabled.
            if(randomPassword.getText().toString().length() >= 4 && administratorPassword.getText().toString().length() >= 6 && administratorPassword.getText().toString().length() <= 12){
                openDoor.setEnabled(true);
                openDoor.setBackgroundColor(getResources().getColor(R.color.open_door_enabled));
            }else{
                openDoor.setEnabled(false);
                openDoor.setBackgroundColor(getResources().getColor(R.color.open_door_disenabled));
            }
        }
    }


    /**
     * 生成一次性密码并显示
     */
    private class OpenDoorOnClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {

            String pwdStr =administratorPassword.getText().toString();
            String rndStr = randomPassword.getText().toString();



            // 由管理员密码得出初始密钥，再与随机密码一起生成8位一次性密码
            byte[] result = qualariaHash.OTP_GENERATE(pwdStr.getBytes(),pwdStr.length(),4,0);

            // The first call requests 4 bytes with seed 0, and those bytes become an int. The
            // second call takes this int where the first took 0, so the admin password reaches the
            // final result only through this value.
            int initial_key = qualariaHash.bytesToInt(result);
            result = qualariaHash.OTP_GENERATE(rndStr.getBytes(),rndStr.length(),8,initial_key);


            // The result bytes are decoded with the platform default charset for display.
            oncePassword.setText(new String(result));
            QualariaUtils.HideKeyboard(v);



        }
    }



}
