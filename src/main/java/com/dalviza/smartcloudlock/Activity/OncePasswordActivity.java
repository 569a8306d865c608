/*
 * Computes a one-time password on the device from an administrator password and a random code
 * typed by the user. One text watcher is attached to both fields, so every edit re-checks both. It
 * shows each field's clear button only when that field has text, and enables the open-door button
 * only while both lengths are in range. Clicking that button hashes the administrator password
 * into an integer key, hashes the random code with that key, and shows the result.
 */
package com.dalviza.smartcloudlock.Activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dalviza.smartcloudlock.Activity.BaseActivity.ActionBarActivity;
import com.dalviza.smartcloudlock.R;
import com.dalviza.smartcloudlock.Utils.QualariaHash;
import com.dalviza.smartcloudlock.Utils.QualariaUtils;

/**
 * 一次性密码
 * */
public class OncePasswordActivity extends ActionBarActivity {
	Button clear_admin_password,clear_random_password;
	EditText administratorPassword;
	EditText randomPassword;
	TextView oncePassword;
	Button openDoor;
	/**
	 * One instance is reused for both hash steps of every click.
	 */
	private QualariaHash qualariaHash;  
    @Override  
    protected void onCreate(Bundle savedInstanceState) {  
        setContentView(R.layout.activity_oncepassword);  
        super.onCreate(savedInstanceState);  
        // 沉浸式状态栏  
        QualariaUtils.setTransparentStatusBar(this);  
          
        // One watcher instance can serve both fields because its checks read both fields directly
        // instead of the edited text passed in.
        EditChangedListener editChangedListener = new EditChangedListener();  
        administratorPassword = findViewById(R.id.administrator_password);  
        administratorPassword.addTextChangedListener(editChangedListener);  
        randomPassword = findViewById(R.id.random_password);  
        randomPassword.addTextChangedListener(editChangedListener);  
        openDoor = findViewById(R.id.open_door);  
        oncePassword = findViewById(R.id.once_password);  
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
        setActionBarTitle("一次性密码");  
    }  
      
      
    private class EditChangedListener implements TextWatcher {  
  
        @Override  
        public void beforeTextChanged(CharSequence s, int start, int count,  
                                      int after) {  
        }  
  
        @Override  
        public void onTextChanged(CharSequence s, int start, int before,  
                                  int count) {  
        }  
  
        @Override  
        public void afterTextChanged(Editable s) {  
            // Each clear button follows its own field: hidden when the field is empty, visible
            // otherwise.
            if(administratorPassword.getText().toString().equalsIgnoreCase("")){  
            	clear_admin_password.setVisibility(View.GONE);  
            }else {  
            	clear_admin_password.setVisibility(View.VISIBLE);  
    		}  
            if(randomPassword.getText().toString().equalsIgnoreCase("")){  
            	clear_random_password.setVisibility(View.GONE);  
            }else {  
            	clear_random_password.setVisibility(View.VISIBLE);  
    		}  
            // 输入长度满足要求时才允许生成一次性密码  
            if(randomPassword.getText().toString().length() >= 4  
                    && administratorPassword.getText().toString().length() >= 6  
                    && administratorPassword.getText().toString().length() <= 12 ){  
            	// Example: a 6-character administrator password with a 4-digit random code enables
            	// the button, while a 13-character password or a 3-digit code disables it again.
            	openDoor.setEnabled(true);
            	openDoor.setBackgroundColor(getResources().getColor(R.color.open_door_enabled));  
            }else{  
            	openDoor.setEnabled(false);  
            	openDoor.setBackgroundColor(getResources().getColor(R.color.open_door_disenabled));  
                  
            }  
        }  
    }  
      
    private class OpenDoorOnClickListener implements View.OnClickListener {  
  
        @Override  
        public void onClick(View v) {  
            String pwdStr = administratorPassword.getText().toString();  
            String rndStr = randomPassword.getText().toString();  
              
            // 由管理员密码生成初始密钥，再结合随机码生成一次性密码  
            byte[] result = qualariaHash.OTP_GENERATE(pwdStr.getBytes(), pwdStr.length(), 4, 0);  
            // The first-stage result bytes become the integer seed for the second stage, so the
            // output depends on both inputs.
            int initial_key = qualariaHash.bytesToInt(result);  
            // The length arguments are String lengths, that is character counts, while the arrays
            // come from getBytes with the platform default charset.
            result = qualariaHash.OTP_GENERATE(rndStr.getBytes(), rndStr.length(), 8, initial_key);  
            // The result bytes are decoded with the default charset for display.
            oncePassword.setText(new String(result)); 
            // Hides the soft keyboard after each generation.
            QualariaUtils.HideKeyboard(v);
        }  
    }  
	
}
