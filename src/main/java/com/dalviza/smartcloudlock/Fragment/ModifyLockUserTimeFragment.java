/*
 * Lets the user change the valid time window of a temporary lock user. Two icons each open a
 * CustomDatePicker that writes the chosen time into the start or end TextView. modifyLockUserTime
 * validates both texts, converts them with QualariaUtils.Date2TimeStamp and sends them through
 * ALinkRequestManager.requestModifyTempLockUserTime. The target device and user come from the
 * fragment arguments read in onCreateView, and the Handler comes from the host
 * ModifyLockUserActivity in onAttach. modifyLockUserTime is public and needs both the view and the
 * Handler in place before it is called.
 */
package com.dalviza.smartcloudlock.Fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.aliyun.alink.sdk.net.anet.api.AError;
import com.aliyun.alink.sdk.net.anet.api.transitorynet.TransitoryRequest;
import com.dalviza.smartcloudlock.Activity.ModifyLockUserActivity;
import com.dalviza.smartcloudlock.Model.GatewayDeviceKey;
import com.dalviza.smartcloudlock.R;
import com.dalviza.smartcloudlock.Utils.ALinkRequestManager;
import com.dalviza.smartcloudlock.Utils.QualariaUtils;
import com.dalviza.smartcloudlock.widget.CustomDatePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ModifyLockUserTimeFragment extends Fragment{

    private String uuid;
    private String subDeviceMac;
    private GatewayDeviceKey lockUser;
    /**
     * These hold the picked times as text, and checkCalendarValid expects the "yyyy-MM-dd HH:mm"
     * pattern when it parses them.
     */
    private TextView textView_startTime,textView_endTime;
    /**
     * The host activity sets this in onAttach; it stays null before attachment.
     */
    private Handler mHandler;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater,  ViewGroup container,  Bundle savedInstanceState) {
        uuid = getArguments().getString("uuid");
        subDeviceMac = getArguments().getString("subDeviceMac");
        lockUser = (GatewayDeviceKey)getArguments().getSerializable("lockUser");
        View view = inflater.inflate(R.layout.fragment_modifylockusertime, container, false);
        initComponent(view);
        return view;
    }

    /**
     * The listener is created with the fragment, so it exists before initComponent attaches it. It
     * switches on the clicked icon's id to choose which TextView the picker fills.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.modify_lock_user_endTime_select:
                    initDatePicker(textView_endTime);
                    break;
                case R.id.modify_lock_user_startTime_select:
                    initDatePicker(textView_startTime);
                    break;
                default:
                    break;
            }
        }
    };

    private void initComponent(View view){
        textView_startTime = view.findViewById(R.id.modify_lock_user_startTime_textView);
        textView_endTime = view.findViewById(R.id.modify_lock_user_endTime_textView);
        ImageView startTimeSelect = view.findViewById(R.id.modify_lock_user_startTime_select);
        ImageView endTimeSelect = view.findViewById(R.id.modify_lock_user_endTime_select);
        startTimeSelect.setOnClickListener(mOnClickListener);
        endTimeSelect.setOnClickListener(mOnClickListener);
    }

    //初始化日期选择器对话框
    private void initDatePicker( final TextView textView) {
        // The current time, cut to minutes, is passed both as the picker's begin argument and to
        // show().
        String beginTime = QualariaUtils.getCurrentTimeCutOffMinute(); // 开始日期
        // A fixed constant text is passed as the picker's end argument.
        String endTime = "2117-12-31 23:59"; // 结束时间
        String selectedTime;
        // An empty TextView opens the picker at the current time. Otherwise it opens at the text
        // already there, so reopening the picker shows the earlier choice.
        if (textView.getText().toString().equalsIgnoreCase("")) {
            selectedTime = QualariaUtils.getCurrentTimeCutOffMinute();
        } else {
            selectedTime = textView.getText().toString();
        }
        CustomDatePicker customDatePicker = new CustomDatePicker(getActivity(), new CustomDatePicker.ResultHandler() {
            @Override
            public void handle(String time) {
                // The picker's result string is written as it is, so its format decides whether
                // checkCalendarValid can parse it later.
                textView.setText(time);
            }
        }, beginTime, endTime, selectedTime);
        customDatePicker.showSpecificTime(true); // 显示时和分
        customDatePicker.setIsLoop(false); // 不允许循环滚动
        customDatePicker.show(beginTime);
    }

    public void modifyLockUserTime(){
        // Invalid input shows a toast and stops here, so neither the Handler message nor the
        // request is sent.
        if(checkCalendarValid()) {
            Message message  = new Message();
            message.what = R.id.modify_lock_user_activity_rb_time;//表示time请求正在进行
            // The message is sent before the network call, so the activity is told even if the
            // request later fails.
            mHandler.sendMessage(message);

            // Both texts are converted by QualariaUtils.Date2TimeStamp at the moment of sending,
            // and lockUser.getId() names the user.
            ALinkRequestManager.requestModifyTempLockUserTime(uuid, subDeviceMac, lockUser.getId(),QualariaUtils.Date2TimeStamp(textView_startTime.getText().toString()),QualariaUtils.Date2TimeStamp(textView_endTime.getText().toString()),new ALinkRequestManager.RequestCallBack() {
                @Override
                public void onSuccess(Object object) {

                }

                @Override
                public void onFailed(TransitoryRequest request, AError error) {
                    Toast.makeText(getActivity(),"修改临时密码时间失败",Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    //检查用户输入是否合法
    private boolean checkCalendarValid(){
        boolean result = false;
        // An empty start or end text is reported before any parsing is tried.
        if(textView_startTime.getText().toString().equalsIgnoreCase("")){
            Toast.makeText(getActivity(),"请输入开始时间",Toast.LENGTH_SHORT).show();
        }else if(textView_endTime.getText().toString().equalsIgnoreCase("")){
            Toast.makeText(getActivity(),"请输入结束时间",Toast.LENGTH_SHORT).show();
        }else{
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm",Locale.CHINA);
            try {
                Date startDate = df.parse(textView_startTime.getText().toString()) ;
                Date endDate = df.parse(textView_endTime.getText().toString()) ;
                // The start must be strictly earlier than the end. A start of 10:00 with an end of
                // 10:00 on the same day is rejected, and so is 11:00 to 10:00.
                if(!startDate.before(endDate)){
                    Toast.makeText(getActivity(),"开始时间不能大于或等于结束时间",Toast.LENGTH_SHORT).show();
                }else{
                    result = true;
                }
            } catch (ParseException e) {}
        }
        return result;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // This throws ClassCastException unless the host is a ModifyLockUserActivity. On API 23
        // and later, super.onAttach(context) also calls the Activity overload below.
        mHandler = ((ModifyLockUserActivity)context).mHandler;
    }

    //在api<23以下使用
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The assignment happens only on platforms older than API 23, where the framework calls
        // just this overload.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
            mHandler = ((ModifyLockUserActivity)activity).mHandler;
        }
    }



}
