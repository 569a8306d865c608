package com.dalviza.smartcloudlock.Utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.dalviza.smartcloudlock.R;

/**
 * Shows one loading dialog at a time (a spinner and a message) over an activity. Showing a new
 * one closes the one before; dismissLoadingDialog closes it from anywhere.
 */
public class DialogManager {

    /** Told when the back key is pressed while the loading dialog shows. */
    public interface OnBackKeyDown {
        void onClick();
    }

    /**
     * One shared instance, so only one loading dialog exists in the process.
     */
    private static DialogManager instance;

    private Dialog loadingDialog;

    private DialogManager() {
    }

    public static synchronized DialogManager getInstance() {
        if (instance == null) {
            instance = new DialogManager();
        }
        return instance;
    }

    /**
     * @param cancelable             whether the back key closes the dialog
     * @param canceledOnTouchOutside whether a touch outside it closes the dialog
     */
    public void showLoadingDialog(Activity activity, String message, boolean cancelable, boolean canceledOnTouchOutside) {
        showLoadingDialog(activity, message, cancelable, canceledOnTouchOutside, null);
    }

    /**
     * onBackKeyDown may be null. Then the back key only cancels, and only when cancelable is true.
     */
    public void showLoadingDialog(Activity activity, String message, boolean cancelable, boolean canceledOnTouchOutside, final OnBackKeyDown onBackKeyDown) {
        // Closing the previous dialog first keeps at most one on screen.
        dismissLoadingDialog();

        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_loading, null);
        ((TextView) view.findViewById(R.id.dialog_loading_message)).setText(message);

        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                // Repeat count 0 means holding back calls the listener once. It is called even
                // when the dialog is not cancelable.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN
                        && event.getRepeatCount() == 0 && onBackKeyDown != null) {
                    onBackKeyDown.onClick();
                }
                // Not consumed: a cancelable dialog still closes on back.
                return false;
            }
        });
        loadingDialog = dialog;
        dialog.show();
    }

    public void dismissLoadingDialog() {
        // The field is cleared before dismissing, so a second call, or one from a dismiss
        // callback, finds nothing to close.
        Dialog dialog = loadingDialog;
        loadingDialog = null;
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
