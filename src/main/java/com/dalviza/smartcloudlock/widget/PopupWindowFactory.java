package com.dalviza.smartcloudlock.widget;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.dalviza.smartcloudlock.R;
import com.dalviza.smartcloudlock.Utils.QualariaUtils;

/**
 * Makes the app's popups and keeps the one that shows now, so any screen can close it with
 * dismissPopupWindow(). Showing a popup closes the one before. While a popup shows, the screen
 * behind it is dimmed; closing it brightens the screen again before the caller's own dismiss
 * listener (if any) runs.
 */
public class PopupWindowFactory {

    private static PopupWindowFactory instance;

    /**
     * The popup that shows now, or null. It is cleared by dismissPopupWindow or by the popup's own
     * dismiss listener.
     */
    private PopupWindow popupWindow;

    private PopupWindowFactory() {
    }

    public static synchronized PopupWindowFactory getInstance() {
        if (instance == null) {
            instance = new PopupWindowFactory();
        }
        return instance;
    }

    /** Closes the popup that shows now, if any. */
    public void dismissPopupWindow() {
        // Cleared first: the popup's dismiss listener may already show the next popup.
        PopupWindow current = popupWindow;
        popupWindow = null;
        // A popup that has already closed is not dismissed again.
        if (current != null && current.isShowing()) {
            current.dismiss();
        }
    }

    /** Title, text, a cancel button that closes the popup and a confirm button ("确定"). */
    public void showWarningPopupWindow(Activity activity, String title, String content, View.OnClickListener confirmListener) {
        showWarningPopupWindow(activity, title, content, activity.getString(R.string.widget_confirm), confirmListener);
    }

    /** As above, with the confirm button's text given. */
    public void showWarningPopupWindow(Activity activity, String title, String content, String confirmText, View.OnClickListener confirmListener) {
        View view = LayoutInflater.from(activity).inflate(R.layout.popup_warning, null);
        ((TextView) view.findViewById(R.id.popup_warning_title)).setText(title);
        ((TextView) view.findViewById(R.id.popup_warning_content)).setText(content);
        Button confirm = view.findViewById(R.id.popup_warning_confirm);
        confirm.setText(confirmText);
        // The confirm button does not close the popup itself; the caller closes it with
        // dismissPopupWindow.
        confirm.setOnClickListener(confirmListener);

        // The returned popup lets cancel close exactly this one, even after popupWindow points
        // elsewhere.
        final PopupWindow popup = show(activity, view, true, null);
        view.findViewById(R.id.popup_warning_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
            }
        });
    }

    /** Title, text and one button; the button runs the listener and closes the popup. */
    public void showOneButtonWarningPopupwindow(Activity activity, String title, String content, final View.OnClickListener listener) {
        View view = LayoutInflater.from(activity).inflate(R.layout.popup_one_button_warning, null);
        ((TextView) view.findViewById(R.id.popup_one_button_warning_title)).setText(title);
        ((TextView) view.findViewById(R.id.popup_one_button_warning_content)).setText(content);

        final PopupWindow popup = show(activity, view, true, null);
        view.findViewById(R.id.popup_one_button_warning_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The listener runs before the popup closes.
                    listener.onClick(v);
                }
                // Only this popup: the listener may have shown the next one.
                popup.dismiss();
            }
        });
    }

    /**
     * A name field filled with the lock's name; each edit goes to the caller's TextWatcher, the
     * confirm button runs the caller's listener (which saves and closes), cancel closes.
     */
    public void showBluetoothDeviceModifyLockNamePopupwindow(Activity activity, String name, TextWatcher textWatcher, View.OnClickListener confirmListener) {
        View view = LayoutInflater.from(activity).inflate(R.layout.popup_modify_lock_name, null);
        EditText editText = view.findViewById(R.id.popup_modify_lock_name_edit);
        editText.setText(name);
        if (name != null) {
            // Puts the cursor after the name.
            editText.setSelection(name.length());
        }
        editText.addTextChangedListener(textWatcher);
        // As with the warning popup, confirm does not close the popup here.
        view.findViewById(R.id.popup_modify_lock_name_confirm).setOnClickListener(confirmListener);

        final PopupWindow popup = show(activity, view, true, null);
        // ADJUST_RESIZE lets the popup shrink to stay above the soft keyboard.
        popup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        view.findViewById(R.id.popup_modify_lock_name_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
            }
        });
    }

    /** Shows the temporary password with a copy button; onDismissListener runs when it closes. */
    public void showTempPasswordPopupWindow(Activity activity, String tempPassword, View.OnClickListener copyListener, PopupWindow.OnDismissListener onDismissListener) {
        View view = LayoutInflater.from(activity).inflate(R.layout.popup_temp_password, null);
        ((TextView) view.findViewById(R.id.popup_temp_password_text)).setText(tempPassword);
        view.findViewById(R.id.popup_temp_password_copy).setOnClickListener(copyListener);
        // A touch outside or the back key closes it, and onDismissListener runs in those cases
        // too.
        show(activity, view, true, onDismissListener);
    }

    /**
     * The add-sub-device popup with three pages, switched by setViewPagerToTargetItem: 0 waiting
     * (cancel button), 1 success (done button), 2 failure (reconnect button). It opens on page 0
     * and a touch outside does not close it.
     */
    public void showGatewayDeviceAddSubDevicePopupWindow(Activity activity, View.OnClickListener loadingCancelListener, View.OnClickListener successDoneListener, View.OnClickListener failReconnectListener) {
        View view = LayoutInflater.from(activity).inflate(R.layout.popup_gateway_add_subdevice, null);
        view.findViewById(R.id.popup_add_subdevice_cancel).setOnClickListener(loadingCancelListener);
        view.findViewById(R.id.popup_add_subdevice_done).setOnClickListener(successDoneListener);
        view.findViewById(R.id.popup_add_subdevice_reconnect).setOnClickListener(failReconnectListener);
        show(activity, view, false, null);
    }

    /**
     * Turns the add-sub-device popup to the given page. May be called from any thread; the switch
     * runs on the UI thread, and does nothing when that popup no longer shows.
     */
    public void setViewPagerToTargetItem(Activity activity, final int item) {
        // popupWindow is read when the task runs, not when it is posted. A popup shown in between
        // is the one looked at, and one without the flipper is left alone.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (popupWindow == null || !popupWindow.isShowing()) {
                    return;
                }
                ViewFlipper pages = popupWindow.getContentView().findViewById(R.id.popup_add_subdevice_pages);
                if (pages != null) {
                    // ViewAnimator wraps indexes, so an item past the last page shows page 0 and a
                    // negative one shows the last page.
                    pages.setDisplayedChild(item);
                }
            }
        });
    }

    private PopupWindow show(final Activity activity, View view, boolean outsideTouchable, final PopupWindow.OnDismissListener onDismissListener) {
        // Closing the previous popup runs its dismiss listener, which brightens the window. It is
        // dimmed again below, after this popup shows.
        dismissPopupWindow();
        // 80 % of the screen width: a 1080 px screen gives 864 px.
        int width = (int) (activity.getResources().getDisplayMetrics().widthPixels * 0.8f);
        // Focusable, so the back key closes it and the name field can take input.
        final PopupWindow popup = new PopupWindow(view, width, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // On older Android releases a PopupWindow without a background does not close on an
        // outside touch or the back key. A transparent one keeps the layout's own look.
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setOutsideTouchable(outsideTouchable);
        if (!outsideTouchable) {
            // A focusable popup takes every touch; those outside it are swallowed here so they do
            // not close it.
            popup.setTouchInterceptor(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // The coordinate tests also catch outside touches that arrive as ordinary
                    // events, not as ACTION_OUTSIDE.
                    return event.getAction() == MotionEvent.ACTION_OUTSIDE
                            || event.getX() < 0 || event.getY() < 0
                            || event.getX() >= v.getWidth() || event.getY() >= v.getHeight();
                }
            });
        }
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // The field is cleared only while it still points at this popup, so a popup shown
                // meanwhile is not forgotten.
                if (popupWindow == popup) {
                    popupWindow = null;
                }
                // The window is brightened before the caller's listener runs, so a popup shown
                // from that listener dims it again.
                QualariaUtils.darkenBackground(1f, activity);
                if (onDismissListener != null) {
                    onDismissListener.onDismiss();
                }
            }
        });
        // Set before showing, so a popup opened from a listener during showing closes this one.
        popupWindow = popup;
        popup.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        QualariaUtils.darkenBackground(0.5f, activity);
        return popup;
    }
}
