/*
 * Lets the user pick a start and an end time for a lock user with a date picker, and sends the
 * range as timestamps through ALinkRequestManager. Tapping either select icon opens a picker bound
 * to its own text view, and the picker writes the chosen time back as text. Those text views are
 * the only place the chosen range is kept. The public modifyLockUserTime checks that both times
 * are set and that the start comes strictly first. It then posts to the host activity's handler
 * and sends the request. onAttach must already have taken that handler from a
 * ModifyLockUserActivity host.
 */
package com.sellerix.digitallock.Fragment;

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
import com.sellerix.digitallock.Activity.ModifyLockUserActivity;
import com.dalviza.smartcloudlock.Model.GatewayDeviceKey;
import com.sellerix.digitallock.R;
import com.sellerix.digitallock.Utils.ALinkRequestManager;
import com.dalviza.smartcloudlock.Utils.QualariaUtils;
import com.dalviza.smartcloudlock.widget.CustomDatePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ModifyLockUserTimeFragment extends Fragment {

    private String uuid;
    private String subDeviceMac;
    private GatewayDeviceKey lockUser;
    private TextView textView_startTime;
    private TextView textView_endTime;
    private Handler mHandler;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Same argument keys as the password tab. lockUser is only dereferenced when the request
        // is built.
        uuid = getArguments().getString("uuid");
        subDeviceMac = getArguments().getString("subDeviceMac");
        lockUser = (GatewayDeviceKey) getArguments().getSerializable("lockUser");
        final View view = inflater.inflate(R.layout.fragment_modifylockusertime,container,false);
        initComponent(view);
        return view;
    }

    /**
     * 时间选择监听器
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // One listener serves both icons. The view id decides which text view the picker
            // fills, and any other id does nothing.
            switch (v.getId()) {
                case R.id.modify_lock_user_startTime_select:

                    initDatePicker(textView_startTime);
                    break;
                case R.id.modify_lock_user_endTime_select:

                    initDatePicker(textView_endTime);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     *  初始化全部组件并添加监听器
     */
    private void initComponent(View view) {
        textView_startTime = view.findViewById(R.id.modify_lock_user_startTime_textView);
        textView_endTime = view.findViewById(R.id.modify_lock_user_endTime_textView);
        ImageView startTime_select = view.findViewById(R.id.modify_lock_user_startTime_select);
        ImageView endTime_select = view.findViewById(R.id.modify_lock_user_endTime_select);
        startTime_select.setOnClickListener(mOnClickListener);
        endTime_select.setOnClickListener(mOnClickListener);
    }

    /**
     * 初始化时间选择器，并加以设置
     */
    private void initDatePicker(final TextView textView){

        // The earliest time the picker allows is now, cut to the minute. The initial selection is
        // the field's current text, or now when the field is empty, so reopening the picker starts
        // from the last choice.
        String minTime = QualariaUtils.getCurrentTimeCutOffMinute();
        String maxTime = "2117-12-31 23:59";
        String CurrentTime = textView.getText().toString().equalsIgnoreCase("") ? QualariaUtils.getCurrentTimeCutOffMinute() : textView.getText().toString();

        // The result handler writes the picked string straight into the text view.
        // checkCalendarValid and Date2TimeStamp later parse that same text, so its format must
        // match the "yyyy-MM-dd HH:mm" pattern used there.
        CustomDatePicker customDatePicker = new CustomDatePicker(getActivity(), new CustomDatePicker.ResultHandler() {
            @Override
            public void handle(String time) {

                textView.setText(time);
            }
        }, minTime, maxTime, CurrentTime);

        customDatePicker.showSpecificTime(true);
        customDatePicker.setIsLoop(false);
        customDatePicker.show(minTime);
    }

    public void modifyLockUserTime(){
        if(checkCalendarValid()) {

            // The message's what is the time radio-button id, matching how the password tab
            // reports its own submission. mHandler must already be set by onAttach.
            Message msg = new Message();
            msg.what = R.id.modify_lock_user_activity_rb_time;
            mHandler.sendMessage(msg);

            // Both times are turned into timestamps from the displayed strings, which must match
            // the picker format. A failure is told with a toast.
            ALinkRequestManager.requestModifyTempLockUserTime(uuid, subDeviceMac, lockUser.getId(), QualariaUtils.Date2TimeStamp(textView_startTime.getText().toString()), QualariaUtils.Date2TimeStamp(textView_endTime.getText().toString()), new ALinkRequestManager.RequestCallBack() {
                @Override
                public void onSuccess(Object object) {
                }

                @Override
                public void onFailed(TransitoryRequest transitoryRequest, AError aError) {
                    Toast.makeText(getActivity(),"修改临时密码时间失败",Toast.LENGTH_SHORT).show();
                }

            }
            );
        }
    }

    /**
     * Empty fields are checked first, each with its own toast. Then both strings are parsed and
     * the range counts as valid only when the start is strictly before the end. For example, 10:00
     * to 10:00 is rejected. If parsing throws, isValid stays false and no toast is shown.
     */
    private boolean checkCalendarValid(){
        boolean isValid = false;
        if(textView_startTime.getText().toString().equalsIgnoreCase("")){
            Toast.makeText(getActivity(), "请输入开始时间", Toast.LENGTH_SHORT).show();
        }
        else if(textView_endTime.getText().toString().equalsIgnoreCase("")){
            Toast.makeText(getActivity(), "请输入结束时间", Toast.LENGTH_SHORT).show();
        }
        else {

            try {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
                Date startDate = format.parse(textView_startTime.getText().toString());
                Date endDate = format.parse(textView_endTime.getText().toString());

                if(startDate.before(endDate)){
                    isValid = true;
                }
                else {
                    Toast.makeText(getActivity(), "开始时间不能大于或等于结束时间", Toast.LENGTH_SHORT).show();
                }
            } catch (ParseException e) {
            }
        }
        return isValid;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast needs the host to be ModifyLockUserActivity.
        mHandler = ((ModifyLockUserActivity) context).mHandler;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // On newer platforms this overload is also reached through super.onAttach(context). The
        // check keeps the assignment from running twice.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
            mHandler = ((ModifyLockUserActivity) activity).mHandler;
        }
    }
}
