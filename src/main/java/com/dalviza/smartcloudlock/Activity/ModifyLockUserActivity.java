/*
 * Lets the user edit a lock user passed in the launching intent by showing a password fragment, a
 * time fragment, or both with radio buttons to switch between them. The save button calls the
 * modify method of whichever fragment is current. The result arrives later as a broadcast: the
 * receiver filters by the intent's uuid, reads the command code and result value, shows a toast
 * and closes the screen on success. currentFragment is the shared state that links the radio
 * buttons, the save button and the fragment transactions.
 */
package com.dalviza.smartcloudlock.Activity;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dalviza.smartcloudlock.Activity.BaseActivity.ActionBarActivity;
import com.dalviza.smartcloudlock.Fragment.ModifyLockUserPasswordFragment;
import com.dalviza.smartcloudlock.Fragment.ModifyLockUserTimeFragment;
import com.dalviza.smartcloudlock.Model.GatewayDeviceKey;
import com.dalviza.smartcloudlock.R;
import com.dalviza.smartcloudlock.Utils.ALinkRequestManager;
import com.dalviza.smartcloudlock.Utils.QualariaUtils;

/**
 * 修改门锁用户的密码或临时密码时间
 * */
public class ModifyLockUserActivity extends ActionBarActivity {
	private GatewayDeviceKey lockUser;
    private Fragment passwordFragment;
    private Fragment timeFragment;
	/**
	 * Whichever fragment is on screen. The save listener compares it by identity, and
	 * switchContent uses it as the fragment to hide.
	 */
	private Fragment currentFragment;
	private Button btn_modify;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_modifylockuser);
		// Read before initComponent, which branches on the lock user's type and user type to
		// choose the fragments.
		lockUser = (GatewayDeviceKey) getIntent().getSerializableExtra("lockUser");

		initComponent();
		super.onCreate(savedInstanceState);
		QualariaUtils.setTransparentStatusBar(this);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("open.callback.unify.deviceStatusChange");
		// Paired with unregisterReceiver in onDestroy.
		QualariaUtils.registerReceiver(this, receiver, intentFilter);
	}

	private View.OnClickListener modifyOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Identity comparison with the fragment objects created in initComponent decides which
			// modify call runs.
			if (currentFragment == passwordFragment){
				((ModifyLockUserPasswordFragment) passwordFragment).modifyLockUserPassword();
			}
			else if (currentFragment == timeFragment){
				((ModifyLockUserTimeFragment)timeFragment).modifyLockUserTime();
			}
		}
	};
	
	private void initComponent(){
		// Every fragment created gets the same arguments: the device uuid and sub-device MAC from
		// the launching intent, plus the lock user object.
		Bundle bundle = new Bundle();
		bundle.putString("uuid", getIntent().getStringExtra("uuid"));
		bundle.putString("subDeviceMac", getIntent().getStringExtra("subDeviceMac"));
		bundle.putSerializable("lockUser",lockUser);
		RadioGroup radioGroup = findViewById(R.id.modify_lock_user_activity_radioGroup);
		// Type 2 with user type 3 shows both fragments with the radio group. Type 2 alone shows
		// only the password fragment, and user type 3 alone only the time fragment; in those two
		// cases the radio group is hidden. Example: type 2 with user type 1 takes the second
		// branch.
		if(lockUser.getType() == 2 && lockUser.getUserType()==3){
			passwordFragment = new ModifyLockUserPasswordFragment();
			passwordFragment.setArguments(bundle);
			timeFragment = new ModifyLockUserTimeFragment();
			timeFragment.setArguments(bundle);
			setDefaultFragment(passwordFragment);
			RadioButton rb_password = findViewById(R.id.modify_lock_user_activity_rb_password);
			RadioButton rb_time = findViewById(R.id.modify_lock_user_activity_rb_time);
			// The radio listeners are attached only in this branch, because only here do both
			// fragments exist for switchContent.
			rb_password.setOnCheckedChangeListener(mOnCheckedChangeListener);
			rb_time.setOnCheckedChangeListener(mOnCheckedChangeListener);
		}
		else if(lockUser.getType() == 2){
			radioGroup.setVisibility(View.GONE);
			passwordFragment = new ModifyLockUserPasswordFragment();
			passwordFragment.setArguments(bundle);
			setDefaultFragment(passwordFragment);
		}else if(lockUser.getUserType() == 3) {
			radioGroup.setVisibility(View.GONE);
			timeFragment = new ModifyLockUserTimeFragment();
			timeFragment.setArguments(bundle);
			setDefaultFragment(timeFragment);
		}

		btn_modify =  findViewById(R.id.modify_lock_user_activity_button_save);
		btn_modify.setOnClickListener(modifyOnClickListener);
		FrameLayout frameLayout = findViewById(R.id.modify_lock_user_activity_fragment);
		// Tapping empty space in the fragment container hides the soft keyboard.
		frameLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				QualariaUtils.HideKeyboard(v);
			}
		});
	}

	/**
	 * Uses replace for the first fragment and records it as current; later switches go through
	 * switchContent, which hides and shows instead.
	 */
	private void setDefaultFragment(Fragment f) {
		FragmentManager fm = getFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.replace(R.id.modify_lock_user_activity_fragment, f);
		currentFragment = f;
		transaction.commit();
	}

	private CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// The listener fires for the button being unchecked and for the one being checked;
			// only the checked one acts, so each switch runs once.
			if (isChecked) {
				QualariaUtils.HideKeyboard(buttonView);
				switch (buttonView.getId()) {
					case R.id.modify_lock_user_activity_rb_password:
						switchContent(currentFragment, passwordFragment);
						break;
					case R.id.modify_lock_user_activity_rb_time:
						switchContent(currentFragment, timeFragment);
						break;
                    default:
                        break;
				}
			}
		}
	};

	/**
	 * Message what values reuse the two radio button ids, and either one disables the save button
	 * and starts the countdown.
	 */
	@SuppressLint("HandlerLeak")
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case R.id.modify_lock_user_activity_rb_password:
					btn_modify.setClickable(false);
					timer.start();
					break;
				case R.id.modify_lock_user_activity_rb_time:
					btn_modify.setClickable(false);
					timer.start();
					break;
                default:
                    break;
			}
		}
	};
	/**
	 * Runs for 5000 ms with a 10 ms tick, and the label shows whole seconds left: 4990 ms gives
	 * 4990 / 1000 = 4, so it reads 4s down to 0s. onFinish then restores the label, the blue
	 * background and clickability.
	 */
	private CountDownTimer timer = new CountDownTimer(5000, 10) {
		public void onTick(long millisUntilFinished) {
			btn_modify.setText(millisUntilFinished / 1000 + "s");
			btn_modify.setBackground(getResources().getDrawable(R.drawable.shape_gray_button));
		}

		public void onFinish() {
			btn_modify.setText("保存");
			btn_modify.setBackground(getResources().getDrawable(R.drawable.blue_button_bg));
			btn_modify.setClickable(true);
		}
	};

	@Override
	public void initData() {
		setActionBarTitle("修改密码设置");
	}

	public void	switchContent(Fragment from,Fragment to) {
		// Nothing happens when from and to are the same object. Otherwise the current fragment is
		// hidden, and the target is added on first use or shown if already added, so each fragment
		// keeps its state across switches.
		if (from != to) {
			currentFragment = to;
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			if (!to.isAdded()) { 
				transaction.hide(from).add(R.id.modify_lock_user_activity_fragment, to).commit(); 
			} else {
				transaction.hide(from).show(to).commit(); 
			}
		}
	}
	
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only pushes of this screen's device count; they may lack OpParams or CmdSDS.
            String message = intent.getExtras().getString("receiveMessage");
            // The push body is JSON whose params object holds the device uuid and a data object
            // with the command fields.
            JSONObject params = JSON.parseObject(message).getJSONObject("params");
            JSONObject json = params.getJSONObject("data");
            if (!getIntent().getStringExtra("uuid").equals(params.getString("uuid"))) {
                return;
            }

            // Missing fields fall back to an empty value and command code 0; since only the value
            // 0 counts as success, a push without OpParams is treated as failure.
            String opParamsValue = json.containsKey("OpParams") ? json.getJSONObject("OpParams").getString("value") : "";
            int cmdSDS = json.containsKey("CmdSDS") ? json.getJSONObject("CmdSDS").getInteger("value") : 0;
            // A result value of 0 shows the success toast and closes the screen; any other value
            // leaves the screen open so the user can save again.
            if (cmdSDS == ALinkRequestManager.CMDSDS_MODIFY_PASSWORD) {
                if (opParamsValue.equalsIgnoreCase("0")) {
                    Toast.makeText(ModifyLockUserActivity.this,"修改密码成功",Toast.LENGTH_SHORT)
                    .show();
                	finish();
                } else {
                    Toast.makeText(ModifyLockUserActivity.this,"修改密码失败",Toast.LENGTH_SHORT)
                            .show();
                }
            }
            // Same handling for the temporary password time change command.
            if (cmdSDS == ALinkRequestManager.CMDSDS_MODIFY_TEMP_LOCK_USER_TIME){
            	if(opParamsValue.equalsIgnoreCase("0")){
					Toast.makeText(ModifyLockUserActivity.this,"修改临时密码时间成功",Toast.LENGTH_SHORT)
							.show();
					finish();
				}else {
					Toast.makeText(ModifyLockUserActivity.this,"修改临时密码时间失败",Toast.LENGTH_SHORT)
							.show();
				}
			}
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the receiver registered in onCreate.
        unregisterReceiver(receiver);
    }
}
