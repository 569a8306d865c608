/*
 * Shows the "me" tab: the app version, entries for devices, settings and update checks, and a
 * header for the logged-in or logged-out state. updateUserInfo runs when the view is built and
 * again in each onResume, so coming back from the login screen refreshes the header. The device
 * and settings entries require login and otherwise show a toast. Login uses the same SDK layout
 * mapping as HomeFragment and resets the same pattern-password counter.
 */
package com.dalviza.smartcloudlock.Fragment;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.sdk.android.openaccount.ui.LayoutMapping;
import com.alibaba.sdk.android.openaccount.ui.ui.LoginActivity;
import com.aliyun.alink.business.login.AlinkLoginBusiness;
import com.aliyun.alink.business.login.IAlinkLoginCallback;
import com.dalviza.smartcloudlock.Activity.AboutActivity;
import com.dalviza.smartcloudlock.Activity.DeviceActivity;
import com.dalviza.smartcloudlock.Activity.ServiceActivity;
import com.dalviza.smartcloudlock.Activity.SettingActivity;
import com.dalviza.smartcloudlock.R;
import com.dalviza.smartcloudlock.Utils.OpenAccountManager;
import com.dalviza.smartcloudlock.Utils.VersionUtils;

import java.util.Map;

public class MineFragment extends Fragment implements View.OnClickListener {
    /**
     * Filled from the account's extra info only while logged in.
     */
    private TextView userName;
    private TextView userPhone;

    /**
     * The two header layouts are swapped with INVISIBLE rather than GONE, so each keeps its space
     * in the layout.
     */
    private RelativeLayout loginLayout;
    private RelativeLayout notLoginLayout;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mine, container, false);

        // 初始化组件(参数是Inflater加载Layout对象)
        initComponent(view);

        return view;
    }

    /**
     * 初始化组件
     *
     * @param view Inflater加载Layout对象
     */
    private void initComponent(View view) {
        // 设置产品管理栏隐藏
        LinearLayout product_left = view.findViewById(R.id.product_left);
        product_left.setVisibility(View.GONE);
        // 设置界面标题栏
        TextView title = view.findViewById(R.id.top_title);
        title.setText(R.string.me);
        // 获得软件当前版本并显示栏目里
        TextView versionCode = view.findViewById(R.id.mineFragment_versionCode);
        // The version name comes from VersionUtils, so the row shows the installed build each time
        // the view is created.
        versionCode.setText(VersionUtils.getVersionName(getActivity()));
        // 获取检查更新的按钮，并设置监听
        RelativeLayout checkUpdateLayout = view.findViewById(R.id.mineFragment_checkUpdate);
        checkUpdateLayout.setOnClickListener(this);
        // 获取已登录和未登录的布局
        loginLayout = view.findViewById(R.id.mineFragment_login);
        notLoginLayout = view.findViewById(R.id.mineFragment_notLogin);
        // 获取 我的设备、关于、服务、设置按钮，并设置监听
        RelativeLayout deviceLayout = view.findViewById(R.id.mineFragment_device);
        RelativeLayout aboutLayout = view.findViewById(R.id.mineFragment_about);
        RelativeLayout serviceLayout = view.findViewById(R.id.mineFragment_service);
        RelativeLayout settingLayout = view.findViewById(R.id.mineFragment_setting);
        // 获取用户昵称和手机号码的控件
        userName = view.findViewById(R.id.mineFragment_userName);
        userPhone = view.findViewById(R.id.mineFragment_userPhone);
        // 获取立即登录按钮，并设置监听
        Button loginNow = view.findViewById(R.id.mineFragment_loginNow);
        // 设置监听
        deviceLayout.setOnClickListener(this);
        aboutLayout.setOnClickListener(this);
        serviceLayout.setOnClickListener(this);
        settingLayout.setOnClickListener(this);
        loginNow.setOnClickListener(this);
        // 隐藏关于页面和服务页面
        aboutLayout.setVisibility(View.GONE);
        serviceLayout.setVisibility(View.GONE);
        // 更新用户信息
        updateUserInfo();
    }

    /**
     * 更新用户信息
     */
    private void updateUserInfo() {
        // 如果登录了，则显示用户昵称和用户手机号码
        if (AlinkLoginBusiness.getInstance().isLogin()) {
            loginLayout.setVisibility(View.VISIBLE);
            notLoginLayout.setVisibility(View.INVISIBLE);

            Map<String, Object> other_info_params = null;
            try {
                // Expects the account info map to hold a nested map under
                // "openaccount_other_info". With "displayName" present, both name and mobile are
                // shown; without it, the name shows "未命名". If "mobile" is missing, toString on
                // null throws, and the catch leaves both TextViews with their earlier text. A null
                // nested map fails at containsKey in the same way.
                other_info_params = (Map<String, Object>) OpenAccountManager.getAccountOtherInfo().get("openaccount_other_info");
                if (other_info_params.containsKey("displayName")) {
                    // 获取用户昵称
                    String displayName = other_info_params.get("displayName").toString();
                    // 获取用户手机号码
                    String mobile = other_info_params.get("mobile").toString();
                    // 显示用户昵称和手机号码
                    userName.setText(displayName);
                    userPhone.setText(mobile);
                } else {
                    // 获取用户手机号码
                    String mobile = other_info_params.get("mobile").toString();
                    // 显示用户手机号码，用户昵称显示未命名
                    userName.setText("未命名");
                    userPhone.setText(mobile);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            notLoginLayout.setVisibility(View.VISIBLE);
            loginLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 按钮点击监听事件
     *
     * @param view view
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.mineFragment_about: // 关于
                Intent intent = new Intent(getActivity(), AboutActivity.class);
                startActivity(intent);
                break;
            case R.id.mineFragment_checkUpdate: // 更新检查
                VersionUtils.checkUpdate(getActivity(), true);
                break;
            case R.id.mineFragment_device: // 我的设备
                // The device and settings entries share this check and show the same "log in
                // first" toast when logged out.
                if (AlinkLoginBusiness.getInstance().isLogin()) {
                    Intent deviceIntent = new Intent(getActivity(), DeviceActivity.class);
                    startActivity(deviceIntent);
                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.after_login), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.mineFragment_loginNow: // 立即登录
                // Same layout mapping and login call as HomeFragment. A failure is ignored, and
                // onResume re-reads the login state afterwards.
                LayoutMapping.put(LoginActivity.class, R.layout.ali_sdk_openaccount_login_bak);
                AlinkLoginBusiness.getInstance().login(getActivity(), new IAlinkLoginCallback() {
                    @Override
                    public void onSuccess() {
                        // 登录成功后将手势密码验证剩余次数重置为5次
                        setReaminVerifyPatternPasswordTimes(5);
                    }

                    @Override
                    public void onFailure(int code, String message) {
                    }
                });
                break;
            case R.id.mineFragment_service: // 服务
                Intent serviceIntent = new Intent(getActivity(), ServiceActivity.class);
                startActivity(serviceIntent);
                break;
            case R.id.mineFragment_setting: // 设置
                if (AlinkLoginBusiness.getInstance().isLogin()) {
                    Intent settingIntent = new Intent(getActivity(), SettingActivity.class);
                    startActivity(settingIntent);
                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.after_login), Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    public void onResume() {
        // Re-evaluating here picks up a login or logout made on another screen while this tab was
        // paused.
        super.onResume();
        // 更新用户信息
        updateUserInfo();
    }

    /**
     * Same file and key as HomeFragment's copy, so both tabs reset one shared counter to the given
     * value; commit blocks until it is written.
     */
    private void setReaminVerifyPatternPasswordTimes(int times) {
        SharedPreferences sp = getActivity().getSharedPreferences("PatternPasswordInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("ReaminVerifyPatternPasswordTimes", times);
        editor.commit();
    }

}
