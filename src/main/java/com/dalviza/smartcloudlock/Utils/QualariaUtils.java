/*
 * Static helpers shared by the app: converting between timestamps and date text in the seconds and
 * minutes formats, converting between byte arrays and hex text, computing a two-byte frame
 * checksum, and a few Android checks for the window, keyboard, broadcast receivers and process
 * state. Each date method builds its own SimpleDateFormat with Locale.CHINA on every call, so no
 * formatter is shared between threads. The helpers do not call one another and keep no state.
 * PopupWindowFactory calls darkenBackground with 0.5f when a popup shows and with 1f when it
 * closes.
 */
package com.dalviza.smartcloudlock.Utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 工具类：时间格式转换、十六进制转换、校验和、状态栏与键盘等
 */
public class QualariaUtils {
    /** 显示与查询用的时间格式 */
    private static final String DATE_FORMAT_SECOND = "yyyy-MM-dd HH:mm:ss";
    /** 时间选择器用的时间格式 */
    private static final String DATE_FORMAT_MINUTE = "yyyy-MM-dd HH:mm";
    /** 超过这个数值的时间戳按毫秒计算，否则按秒计算（秒级时间戳到公元5138年才会超过） */
    private static final long MILLISECOND_STAMP_MIN = 100000000000L;

    /**
     * 时间戳转换成显示用的日期"yyyy-MM-dd HH:mm:ss"。
     * 蓝牙锁的时间戳以秒计，云端的"when"以毫秒计，按数值大小区分；
     * 已经是日期格式的文本（如蓝牙锁日志value中保存的时间）按原样规整后返回。
     * @param time 时间戳文本或日期文本
     * @return 日期文本，无法识别时返回原文本
     */
    public static String stringToDate(String time) {
        // Null input gives null back rather than an exception.
        if (time == null) {
            return null;
        }
        // Spaces are trimmed before both the digit test and the parse, but text that cannot be
        // read is returned untrimmed.
        String trimmed = time.trim();
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT_SECOND, Locale.CHINA);
        if (trimmed.matches("\\d+")) {
            long stamp = Long.parseLong(trimmed);
            // Worked example: "1700000000" is below 100000000000, so it is read as seconds and
            // becomes 1700000000000 ms; "1700000000000" is above the bound and is used as it
            // stands.
            if (stamp < MILLISECOND_STAMP_MIN) {
                stamp = stamp * 1000;
            }
            // The format has no zone set, so the result is in the device's default time zone.
            return format.format(new Date(stamp));
        }
        try {
            // Parsing and then formatting again normalises the text. The parser is lenient by
            // default, so single-digit fields come back padded to two digits, out-of-range fields
            // roll over, and text after the seconds is dropped.
            return format.format(format.parse(trimmed));
        } catch (ParseException e) {
            return time;
        }
    }

    /**
     * 显示用的日期"yyyy-MM-dd HH:mm:ss"转换成毫秒时间戳
     * @param time 日期文本
     * @return 毫秒时间戳
     * @throws ParseException 日期格式不对
     */
    public static long dateToStamp(String time) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT_SECOND, Locale.CHINA);
        // The text is read in the default time zone, and text after a valid date prefix is
        // ignored.
        return format.parse(time).getTime();
    }

    /**
     * 时间选择器的日期"yyyy-MM-dd HH:mm"转换成秒级时间戳（锁端的时间单位）
     * @param time 日期文本
     * @return 秒级时间戳文本，格式不对时返回""
     */
    public static String Date2TimeStamp(String time) {
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT_MINUTE, Locale.CHINA);
        try {
            // Integer division by 1000 turns milliseconds into whole seconds; with minute
            // precision, the result is always a multiple of 60.
            return String.valueOf(format.parse(time).getTime() / 1000);
        } catch (ParseException e) {
            e.printStackTrace();
            // Callers must treat an empty result as a failed parse.
            return "";
        }
    }

    /**
     * 当前时间，精确到分钟"yyyy-MM-dd HH:mm"
     */
    public static String getCurrentTimeCutOffMinute() {
        return new SimpleDateFormat(DATE_FORMAT_MINUTE, Locale.CHINA).format(new Date());
    }

    /**
     * 当前时间，精确到秒"yyyy-MM-dd HH:mm:ss"
     */
    public static String getCurrentTimeCutOffSecond() {
        return new SimpleDateFormat(DATE_FORMAT_SECOND, Locale.CHINA).format(new Date());
    }

    /**
     * 一个月前的当前时间"yyyy-MM-dd HH:mm:ss"
     */
    public static String getLastMonthCurrentTime() {
        Calendar calendar = Calendar.getInstance();
        // Calendar clamps the day, so stepping back from day 31 into a 30-day month gives day 30.
        calendar.add(Calendar.MONTH, -1);
        return new SimpleDateFormat(DATE_FORMAT_SECOND, Locale.CHINA).format(calendar.getTime());
    }

    /**
     * 字节数组转换成小写的十六进制文本，每个字节两位，无分隔符
     * @return 十六进制文本，数组为空时返回null
     */
    public static String bytesToHexString(byte[] src) {
        if (src == null || src.length <= 0) {
            return null;
        }
        StringBuilder stringBuilder = new StringBuilder();
        for (byte b : src) {
            // Masking with 0xFF turns the signed byte into 0-255, so -1 becomes "ff" rather than
            // "ffffffff".
            String hex = Integer.toHexString(b & 0xFF);
            // Values below 16 give a single hex digit, so a '0' is added in front to keep two
            // characters per byte: 0x0A becomes "0a".
            if (hex.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hex);
        }
        return stringBuilder.toString();
    }

    /**
     * 十六进制文本（大小写均可）转换成字节数组，奇数位时最后半个字节舍去
     * @return 字节数组，文本为空时返回null
     */
    public static byte[] hexStringToBytes(String hexString) {
        if (hexString == null || hexString.equals("")) {
            return null;
        }
        hexString = hexString.toUpperCase(Locale.ROOT);
        // Integer division drops an odd last character: "ABC" gives one byte, 0xAB.
        int length = hexString.length() / 2;
        byte[] d = new byte[length];
        for (int i = 0; i < length; i++) {
            int high = Character.digit(hexString.charAt(i * 2), 16);
            int low = Character.digit(hexString.charAt(i * 2 + 1), 16);
            // The high nibble is shifted into place: "7F" gives 7<<4 | 15 = 127, and "FF" gives
            // 255, which the cast stores as -1.
            d[i] = (byte) ((high << 4) | low);
        }
        return d;
    }

    /**
     * 计算帧的校验和：所有字节无符号相加，取低16位，低字节在前
     * @return 两个字节的校验和
     */
    public static byte[] getSum(byte[] datas) {
        int sum = 0;
        for (byte data : datas) {
            // The mask adds each byte unsigned: 0x80 adds 128, not -128.
            sum += data & 0xff;
        }
        // Example: bytes 0xFF, 0xFF, 0x03 sum to 513 = 0x0201, which gives {0x01, 0x02}. Bits
        // above the low 16 are dropped.
        return new byte[]{(byte) (sum & 0xff), (byte) (sum >> 8 & 0xff)};
    }

    /**
     * 应用是否在后台（没有处于前台的进程）
     */
    public static boolean isBackground(Application application) {
        ActivityManager activityManager = (ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        // With no process list available, the app is treated as being in the background.
        if (appProcesses == null) {
            return true;
        }
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            // Only the process named exactly as the package matches, so other processes of the app
            // are not checked.
            if (appProcess.processName.equals(application.getPackageName())) {
                // Only IMPORTANCE_FOREGROUND counts as foreground; a visible but lower-importance
                // process reports background.
                return appProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return true;
    }

    /**
     * 注册只收本应用广播的接收器：API 33起不导出；更早的系统上要求发送方持有本应用的签名级权限
     * （清单中声明的 包名.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION），系统广播照常送达
     */
    public static void registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        // RECEIVER_NOT_EXPORTED exists only from API 33, hence the version split.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            // Only senders holding this permission can deliver to the receiver. The null handler
            // makes onReceive run on the main thread.
            context.registerReceiver(receiver, filter, context.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    /**
     * 沉浸式状态栏：状态栏透明，内容延伸到状态栏下
     */
    public static void setTransparentStatusBar(Activity activity) {
        Window window = activity.getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The translucent flag is cleared because, while set, it overrides the status bar
            // colour set below.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            // setStatusBarColor only takes effect while the window draws the system bar
            // backgrounds.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    /**
     * 隐藏软键盘
     * @param view 当前界面上的任一控件
     */
    public static void HideKeyboard(View view) {
        // Any attached view works, since only its context and window token are used.
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * 改变窗口背景的透明度，弹出窗口时变暗（0.5f），关闭时恢复（1f）
     */
    public static void darkenBackground(float alpha, Activity activity) {
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.alpha = alpha;
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // Changes made to lp do not reach the window until setAttributes is called.
        activity.getWindow().setAttributes(lp);
    }
}
