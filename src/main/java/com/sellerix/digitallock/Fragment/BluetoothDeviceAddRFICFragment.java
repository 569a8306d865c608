/*
 * Runs a card-enrollment screen that takes a name and an optional forced-manager flag and reacts
 * to enrollment broadcasts. A waiting result prompts the user to present the card at the lock. A
 * success is forwarded as an "AddRFIC" broadcast carrying the typed name, failures open an alert
 * dialog, and "SaveRFICSuccess" finishes the activity. As in the password screen, the receiver is
 * meant to be registered only while the fragment is started and not hidden, with the work split
 * between onStart/onStop and onHiddenChanged.
 */
package com.sellerix.digitallock.Fragment;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.qualaria.ynblelib.clj.data.BleDevice;
import com.sellerix.digitallock.R;
import com.dalviza.smartcloudlock.Utils.DialogManager;
import com.dalviza.smartcloudlock.Utils.QualariaUtils;

public class BluetoothDeviceAddRFICFragment extends Fragment implements View.OnClickListener {
    /**
     * Read from the "IsForceManager" argument and defaults to false; when true, the manager
     * checkbox is checked and disabled.
     */
    private boolean isForceManager;
    private EditText et_name;
    private CheckBox cb_manager;
    private Button btn_save;
    private BleDevice bleDevice;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bluetoothdeivce_add_rfic, container, false);
        // Arguments must be read first because initComponent uses isForceManager. getArguments()
        // is used without a null check, so an arguments Bundle is required.
        getDataFromActivity();
        initComponent(view);
        return view;
    }

    private void getDataFromActivity() {
        bleDevice = getArguments().getParcelable("BleDevice");
        isForceManager = getArguments().getBoolean("IsForceManager", false);
    }

    private void initComponent(View view) {
        et_name = view.findViewById(R.id.bluetoothDeviceAddRFICFragment_nameEditText);
        cb_manager = view.findViewById(R.id.bluetoothDeviceAddRFICFragment_managerCheckbox);
        btn_save = view.findViewById(R.id.bluetoothDeviceAddRFICFragment_saveButton);
        RelativeLayout spaceLayout = view.findViewById(R.id.bluetoothDeviceAddRFICFragment_spaceArea);

        if(isForceManager) {
            cb_manager.setChecked(true);
            cb_manager.setEnabled(false);
        }

        spaceLayout.setOnClickListener(this);
        btn_save.setOnClickListener(this);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hiding unregisters the receiver. Showing re-registers it with the same six card actions
        // that onStart uses.
        if(hidden)
            getActivity().unregisterReceiver(broadcastReceiver);
        else {
            IntentFilter broadcastFilter = new IntentFilter();
            broadcastFilter.addAction("EnrollUser.EOK");
            broadcastFilter.addAction("EnrollUser.EWAITING");
            broadcastFilter.addAction("EnrollUser.EADMINFULL");
            broadcastFilter.addAction("EnrollUser.ERFICFULL");
            broadcastFilter.addAction("EnrollUser.ERFICEXIST");
            broadcastFilter.addAction("SaveRFICSuccess");

            QualariaUtils.registerReceiver(getActivity(), broadcastReceiver, broadcastFilter);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        IntentFilter broadcastFilter = new IntentFilter();
        broadcastFilter.addAction("EnrollUser.EOK");
        broadcastFilter.addAction("EnrollUser.EWAITING");
        broadcastFilter.addAction("EnrollUser.EADMINFULL");
        broadcastFilter.addAction("EnrollUser.ERFICFULL");
        broadcastFilter.addAction("EnrollUser.ERFICEXIST");
        broadcastFilter.addAction("SaveRFICSuccess");

        // A hidden fragment registers when it is shown (onHiddenChanged), as onStop leaves it alone.
        if(!isHidden())
            QualariaUtils.registerReceiver(getActivity(), broadcastReceiver, broadcastFilter);
    }

    @Override
    public void onStop() {
        super.onStop();
        // A hidden fragment has nothing registered at this point, so only a visible one
        // unregisters.
        if(!isHidden())
            getActivity().unregisterReceiver(broadcastReceiver);
    }

    protected BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "EnrollUser.EOK":
                    // The received intent is reused, so its extras go along with the name. Its
                    // action becomes "AddRFIC", which is outside this filter, so the resent intent
                    // is not handled here again.
                    intent.putExtra("Name", et_name.getText().toString());
                    intent.setAction("AddRFIC");
                    getActivity().sendBroadcast(intent);

                    // The current loading dialog is replaced by a "saving card" dialog, which
                    // stays until "SaveRFICSuccess" or a failure dismisses it.
                    DialogManager.getInstance().dismissLoadingDialog();
                    DialogManager.getInstance().showLoadingDialog(getActivity(), "正在保存感应卡", true, false);
                    break;
                case "EnrollUser.EWAITING":
                    // The prompt is shown without first dismissing anything. Its back-key callback
                    // only writes a log line and sends nothing.
                    DialogManager.getInstance().showLoadingDialog(getActivity(), "请在锁上录入感应卡", true, false, new DialogManager.OnBackKeyDown() {
                        @Override
                        public void onClick() {
                            Log.e("!!!", "cancel");
                        }
                    });
                    break;
                case "EnrollUser.EADMINFULL":
                    // Each failure dismisses the loading dialog first and then opens an alert
                    // instead of a toast, so the message stays on screen until it is closed.
                    DialogManager.getInstance().dismissLoadingDialog();
                    showErrorDialog("管理员已满");
                    break;
                case "EnrollUser.ERFICFULL":
                    DialogManager.getInstance().dismissLoadingDialog();
                    showErrorDialog("感应卡已满");
                    break;
                case "EnrollUser.ERFICEXIST":
                    DialogManager.getInstance().dismissLoadingDialog();
                    showErrorDialog("感应卡已存在");
                    break;
                case "SaveRFICSuccess":
                    DialogManager.getInstance().dismissLoadingDialog();
                    Toast.makeText(getActivity(), "保存感应卡成功", Toast.LENGTH_SHORT).show();
                    // Success ends the host activity, closing the whole screen.
                    getActivity().finish();
                    break;
            }
        }
    };

    @Override
    public void onClick(View view) {
        // Both the save button and the blank area only hide the keyboard. Save is never disabled
        // in this fragment, so no result handler needs to re-enable it.
        switch (view.getId()) {
            case R.id.bluetoothDeviceAddRFICFragment_saveButton:
                QualariaUtils.HideKeyboard(view);
                break;
            case R.id.bluetoothDeviceAddRFICFragment_spaceArea:
                QualariaUtils.HideKeyboard(view);
                break;
        }
    }

    private void showErrorDialog(String errorInformation) {
        // The message becomes the dialog title with no body text. Because the OK button has a null
        // listener, tapping it simply closes the dialog.
        new AlertDialog.Builder(getActivity())
                .setTitle(errorInformation)
                .setPositiveButton("确定", null)
                .create()
                .show();
    }
}
