/*
 * Profile tab that shows the app version and either the signed-in user's name and phone or a
 * sign-in prompt. initComponent wires each visible row to onClick and calls updateUserInfo.
 * onResume calls updateUserInfo again, so the panel catches sign-ins or sign-outs made on other
 * screens. Device management and settings open only when signed in; otherwise a toast asks the
 * user to sign in.
 */
package com.sellerix.digitallock.Fragment;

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
import com.sellerix.digitallock.Activity.AboutActivity;
import com.sellerix.digitallock.Activity.DeviceActivity;
import com.dalviza.smartcloudlock.Activity.ServiceActivity;
import com.sellerix.digitallock.Activity.SettingActivity;
import com.sellerix.digitallock.R;
import com.sellerix.digitallock.Utils.OpenAccountManager;
import com.dalviza.smartcloudlock.Utils.VersionUtils;

import java.util.Map;

public class MineFragment extends Fragment implements View.OnClickListener  {
    private RelativeLayout loginLayout;
    private RelativeLayout notLoginLayout;
    private TextView userName;
    private TextView userPhone;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mine, container, false);

        initComponent(view);

        return view;
    }

    private void initComponent(View view){
        LinearLayout product_left = view.findViewById(R.id.product_left);
        // Hides the title bar's left-side element on this tab.
        product_left.setVisibility(View.GONE);

        TextView top_title = view.findViewById(R.id.top_title);
        top_title.setText(R.string.me);

        // 版本号
        TextView versionCode = view.findViewById(R.id.mineFragment_versionCode);
        versionCode.setText(VersionUtils.getVersionName(getActivity()));

        // 版本检测
        RelativeLayout checkUpdateLayout = view.findViewById(R.id.mineFragment_checkUpdate);
        checkUpdateLayout.setOnClickListener(this);

        // 登录 Layout
        loginLayout = view.findViewById(R.id.mineFragment_login);

        // 非登录Layout
        notLoginLayout = view.findViewById(R.id.mineFragment_notLogin);

        // 设备管理
        RelativeLayout deviceLayout = view.findViewById(R.id.mineFragment_device);

        // 关于我们
        RelativeLayout aboutLayout = view.findViewById(R.id.mineFragment_about);

        // 服务中心
        RelativeLayout serviceLayout = view.findViewById(R.id.mineFragment_service);

        // 设置
        RelativeLayout settingLayout = view.findViewById(R.id.mineFragment_setting);

        // 用户名
        userName = view.findViewById(R.id.mineFragment_userName);

        // 用户绑定的电话
        userPhone = view.findViewById(R.id.mineFragment_userPhone);

        // 立即登录
        Button loginNow = view.findViewById(R.id.mineFragment_loginNow);

        // 监听器
        deviceLayout.setOnClickListener(this);
        aboutLayout.setOnClickListener(this);
        serviceLayout.setOnClickListener(this);
        settingLayout.setOnClickListener(this);
        loginNow.setOnClickListener(this);

        // 隐藏aboutLayout和serviceLayout
        aboutLayout.setVisibility(View.GONE);
        serviceLayout.setVisibility(View.GONE);

        // 更新用户信息
        updateUserInfo();
    }

    /**
     * 更新用户信息
     */
    private void updateUserInfo(){
        // The sign-in state decides which of the two panels is shown. INVISIBLE keeps each panel's
        // space in the layout.
        if (AlinkLoginBusiness.getInstance().isLogin()) {
            loginLayout.setVisibility(View.VISIBLE);
            notLoginLayout.setVisibility(View.INVISIBLE);

            try{
                // Expects a nested map under "openaccount_other_info". If any piece is missing,
                // such as a null map or a missing mobile entry, the code throws into the catch.
                // The text views keep their old values while the signed-in panel stays visible.
                Map<String  , Object> other_info_params = (Map<String , Object>)OpenAccountManager.getAccountOtherInfo().get("openaccount_other_info");

                // With a displayName, both name and mobile are shown. For example, a map holding
                // only mobile shows the fixed placeholder name and that number.
                if (other_info_params.containsKey("displayName")){
                    String displayName = other_info_params.get("displayName").toString();
                    String mobile = other_info_params.get("mobile").toString();

                    userName.setText(displayName);
                    userPhone.setText(mobile);
                } else {
                    String mobile = other_info_params.get("mobile").toString();
                    userName.setText("未命名");
                    userPhone.setText(mobile);
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        } else {
            notLoginLayout.setVisibility(View.VISIBLE);
            loginLayout.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.mineFragment_checkUpdate:
                VersionUtils.checkUpdate(getActivity(), true);
                break;
            case R.id.mineFragment_device:
                if (AlinkLoginBusiness.getInstance().isLogin()) {
                    Intent intent = new Intent(getActivity(), DeviceActivity.class);
                    startActivity(intent);
                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.after_login), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.mineFragment_about:{
                Intent intent = new Intent(getActivity(), AboutActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.mineFragment_service:{
                Intent intent = new Intent(getActivity(), ServiceActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.mineFragment_setting:{
                if (AlinkLoginBusiness.getInstance().isLogin()) {
                    Intent intent = new Intent(getActivity(), SettingActivity.class);
                    startActivity(intent);
                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.after_login), Toast.LENGTH_SHORT).show();
                }
                break;
            }
            // Same sign-in flow as on the home screen. The panel refreshes on the next onResume,
            // not from this callback.
            case R.id.mineFragment_loginNow:
                LayoutMapping.put(LoginActivity.class, R.layout.ali_sdk_openaccount_login_bak);

                // 登录成功后重置图案密码剩余验证次数
                AlinkLoginBusiness.getInstance().login(getActivity(), new IAlinkLoginCallback() {
                    @Override
                    public void onSuccess() {
                        setReaminVerifyPatternPasswordTimes(5);
                    }

                    @Override
                    public void onFailure(int code, String message) {
                    }
                });
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the panel on every return to the tab, for example after signing in or out on
        // another screen.
        updateUserInfo();
    }

    /**
     * Uses the same preferences file and key as HomeFragment's copy, so both writers set one
     * shared counter.
     */
    private void setReaminVerifyPatternPasswordTimes(int times){
        SharedPreferences sp = getActivity().getSharedPreferences("PatternPasswordInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("ReaminVerifyPatternPasswordTimes", times);
        editor.commit();
    }
}
