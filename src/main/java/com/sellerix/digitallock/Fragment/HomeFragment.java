/*
 * Home screen that lists the user's bound lock devices and runs an ad banner. A connectivity
 * receiver, registered in onCreate, reloads the device list whenever the network becomes usable.
 * It also starts a two-step background fetch: a POST gets a token, then a GET with that token
 * returns image URLs, which mHandler passes to the banner on the main thread. onResume reloads the
 * list after 500 ms when signed in; otherwise it clears the list and shows the sign-in prompt.
 * Tapping an item opens one of two device screens, chosen by the gateway model.
 */
package com.sellerix.digitallock.Fragment;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.sdk.android.openaccount.ui.LayoutMapping;
import com.alibaba.sdk.android.openaccount.ui.ui.LoginActivity;
import com.aliyun.alink.business.login.AlinkLoginBusiness;
import com.aliyun.alink.business.login.IAlinkLoginCallback;
import com.aliyun.alink.sdk.net.anet.api.AError;
import com.aliyun.alink.sdk.net.anet.api.transitorynet.TransitoryRequest;
import com.bigkoo.convenientbanner.holder.Holder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.header.ClassicsHeader;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.sellerix.digitallock.Activity.BluetoothDevice.BluetoothDeviceMainActivity;
import com.sellerix.digitallock.Activity.DeviceListActivity;
import com.sellerix.digitallock.Activity.GatewayDevice.GatewayDeviceMainActivity;
import com.sellerix.digitallock.Activity.OncePasswordActivity;
import com.sellerix.digitallock.Adapter.BondedGatewayListViewAdapter;
import com.sellerix.digitallock.Model.Factory.ModelFactory;
import com.sellerix.digitallock.QualariaConstants;
import com.dalviza.smartcloudlock.Model.Gateway;
import com.sellerix.digitallock.R;
import com.sellerix.digitallock.Utils.ALinkRequestManager;
import com.zhouwei.mzbanner.MZBannerView;
import com.zhouwei.mzbanner.holder.MZHolderCreator;
import com.zhouwei.mzbanner.holder.MZViewHolder;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class HomeFragment extends Fragment implements View.OnClickListener {

    /**
     * Shows bound gateways. Its adapter is replaced on each non-empty load, and set to null when
     * signed out or when the loaded list is empty or null.
     */
    private ListView homeFragment_listView;
    /**
     * Pull-to-refresh container. Every branch of requestBondedDevice's callback, success or
     * failure, ends with finishRefresh, so the spinner always stops.
     */
    private RefreshLayout refreshLayout;
    // 已绑定的网关ListView适配器
    private BondedGatewayListViewAdapter bondedGatewayListViewAdapter;
    // 登录按钮
    private LinearLayout layout_loginNow;
    // 添加设备按钮
    private LinearLayout layout_addDeviceNow;

    /**
     * Ad carousel. It starts in onResume, pauses in onPause, and starts again after mHandler sets
     * its pages.
     */
    private MZBannerView mMZBanner;

    // "+"号添加设备图标
    private ImageView imageView_addDevice;

    /**
     * Listens only for connectivity changes. It is registered on the host activity in onCreate and
     * removed in onDestroy.
     */
    protected BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case ConnectivityManager.CONNECTIVITY_ACTION:
                    ConnectivityManager manager = (ConnectivityManager) context
                            .getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo activeNetworkInfo = manager.getActiveNetworkInfo();
                    // A null active network means no connection. The next branch needs a network
                    // that is both available and not a failover; a failover connection drops to
                    // the "network unavailable" toast.
                    if (activeNetworkInfo == null) {
                        // 无网络时提示
                        Toast.makeText(context, "当前无网络，请检查移动设备的网络连接", Toast.LENGTH_SHORT).show();

                    } else if (activeNetworkInfo != null && activeNetworkInfo.isAvailable()
                            && !activeNetworkInfo.isFailover()) {
                        // 如果有网络的操作
                        requestBondedDevice();

                        // 获取AD的token
                        String adToken_path = QualariaConstants.AD_TOKEN_PATH;
                        // Form-encoded body for the token POST, built from fixed constants; the
                        // values are concatenated without URL encoding.
                        String adToken_post = "username=" + QualariaConstants.AD_ACCOUNT + "&password=" + QualariaConstants.AD_PASSWORD;
                        // Runs on a background thread and, once done, chains into
                        // requestADImageURL, which in turn fills the banner.
                        requestADToken(adToken_path, adToken_post);
                    } else {
                        Toast.makeText(context, "当前网络不可用", Toast.LENGTH_SHORT).show();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);

        // 一次性密码入口
        ImageView oncePassword=view.findViewById(R.id.homeFragment_oncePassword);
        oncePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), OncePasswordActivity.class));
            }
        });

        // Btn - 立即登录
        Button btn_loginnow = view.findViewById(R.id.homeFragment_loginnow_btn);
        // The sign-in button and both add-device controls share this fragment's onClick, which
        // switches on the view id.
        btn_loginnow.setOnClickListener(this);

        // Btn - 立即添加设备
        Button btn_addDeviceNow = view.findViewById(R.id.homeFragment_addDeviceNow_btn);
        btn_addDeviceNow.setOnClickListener(this);

        //  添加设备大按钮
        LinearLayout layout_addDevice = view.findViewById(R.id.homeFragment_addDeviceLayout);
        layout_addDevice.setOnClickListener(this);

        // "+"
        imageView_addDevice = view.findViewById(R.id.imageView_addDevice);
        imageView_addDevice.setOnClickListener(this);

        // 绑定已添加设备ListView
        homeFragment_listView = view.findViewById(R.id.homeFragment_listView);

        // 刷新控件
        refreshLayout = view.findViewById(R.id.homeFragment_refreshLayout);

        // 设置刷新头的内容
        refreshLayout.setRefreshHeader(new ClassicsHeader(getActivity()));

        //设置刷新事件
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {

                //网络请求
                requestBondedDevice();
            }
        });

        // 已添加设备list - onItemClick
        homeFragment_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Items are the Gateway objects held by BondedGatewayListViewAdapter. A
                // case-insensitive match on the Bluetooth lock model string opens the Bluetooth
                // screen; every other model opens the gateway screen. getModel() must not return
                // null here.
                Gateway gateway = (Gateway) parent.getItemAtPosition(position);

                // 判断deviceType
                if (gateway.getModel().equalsIgnoreCase("QUALARIA_SECURITY_SMARTDOOR_ALOCK_BLUETOOTH")){
                    //如果是蓝牙设备
                    Intent intent = new Intent(getActivity(), BluetoothDeviceMainActivity.class);
                    // Passing the Gateway as an extra compiles only because Gateway is
                    // Serializable or Parcelable; the target screen reads it back under the key
                    // "gateway".
                    intent.putExtra("gateway", gateway);
                    startActivity(intent);
                }else {
                    //如果不是蓝牙设备
                    Intent intent = new Intent(getActivity(), GatewayDeviceMainActivity.class);
                    intent.putExtra("gateway", gateway);
                    startActivity(intent);
                }
            }
        });

        // 广告栏
        mMZBanner = view.findViewById(R.id.banner);

        // 登录Layout
        layout_loginNow = view.findViewById(R.id.homeFragment_loginnow);
        // 添加设备Layout
        layout_addDeviceNow = view.findViewById(R.id.homeFragment_addDeviceNow);

        return view;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The receiver is registered before super.onCreate. This relies on getActivity() already
        // being attached, which holds by the time a fragment's onCreate runs.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        getActivity().registerReceiver(broadcastReceiver, intentFilter);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters from the same activity used in onCreate; the pair keeps the receiver from
        // outliving the fragment.
        getActivity().unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.homeFragment_loginnow_btn:
                // Sets the layout the login SDK uses for its LoginActivity before opening it.
                // Every sign-in path in this class sets the same mapping.
                LayoutMapping.put(LoginActivity.class, R.layout.ali_sdk_openaccount_login_bak);

                // 登录成功后重置图案密码剩余验证次数
                AlinkLoginBusiness.getInstance().login(getActivity(), new IAlinkLoginCallback() {
                    @Override
                    public void onSuccess() {
                        // A successful sign-in resets the stored count of remaining
                        // pattern-password attempts to 5. A failed sign-in leaves the count
                        // unchanged.
                        setReaminVerifyPatternPasswordTimes(5);
                    }

                    @Override
                    public void onFailure(int code, String message) {
                    }
                });
                break;

            // The "+" icon and the large add-device area share one branch. When signed in they
            // open the device list; otherwise they run the same sign-in flow as the button above.
            case R.id.imageView_addDevice:
            case R.id.homeFragment_addDeviceLayout:
                // 判断是否登录
                if (AlinkLoginBusiness.getInstance().isLogin()) {
                    // 已登录
                    Intent intent = new Intent(getActivity(), DeviceListActivity.class);
                    startActivity(intent);
                } else {
                    // 未登录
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
                }
                break;

            case R.id.homeFragment_addDeviceNow_btn: {
                // This button skips the sign-in check. It only becomes visible after a
                // bonded-device request succeeds with an empty or null result.
                Intent intent = new Intent(getActivity(), DeviceListActivity.class);
                startActivity(intent);
                break;
            }

            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Resumes the carousel. Pages may still be missing if the ad fetch has not finished yet.
        mMZBanner.start();

        if (AlinkLoginBusiness.getInstance().isLogin()) {
            // Posts the list load to the main thread 500 ms later, so onResume returns first.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    requestBondedDevice();
                }
            }, 500);

            // Only the sign-in prompt is hidden here. The add-device prompt's visibility is left
            // to the result of requestBondedDevice.
            layout_loginNow.setVisibility(View.INVISIBLE);

        } else {
            // When signed out, the list is cleared, the sign-in prompt is shown and the add-device
            // prompt is hidden, so only one prompt appears.
            homeFragment_listView.setAdapter(null);
            layout_loginNow.setVisibility(View.VISIBLE);
            layout_addDeviceNow.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        mMZBanner.pause();
    }

    /**
     * 显示在ListView中的已绑定设备
     */
    private void requestBondedDevice() {
        // The callback receives a JSONArray of gateways or null. A non-empty array, e.g. 2
        // gateways, gives a new adapter with 2 rows and hides the add-device prompt. An empty
        // array or null clears the adapter and shows the prompt. A request failure leaves the list
        // as it was.
        ALinkRequestManager.requestBondedDevice(new ALinkRequestManager.RequestCallBack() {
            @Override
            public void onSuccess(Object object) {
                if (object != null) {
                    // Assumes the request manager returns a JSONArray; any other type throws a
                    // ClassCastException.
                    JSONArray bondedGatewayJSONArray = (JSONArray) object;
                    List<Gateway> bondedGateways = ModelFactory.parseJSONArrayToGateWays(bondedGatewayJSONArray);

                    if (bondedGateways.size() != 0) {
                        // A fresh adapter is built on every load instead of updating the existing
                        // one.
                        bondedGatewayListViewAdapter = new BondedGatewayListViewAdapter(getActivity(), bondedGateways);
                        homeFragment_listView.setAdapter(bondedGatewayListViewAdapter);
                        refreshLayout.finishRefresh();

                        // 添加设备入口隐藏
                        layout_addDeviceNow.setVisibility(View.INVISIBLE);
                    } else {
                        // 添加设备入口显示
                        layout_addDeviceNow.setVisibility(View.VISIBLE);
                        // 清空适配器
                        homeFragment_listView.setAdapter(null);
                        refreshLayout.finishRefresh();
                    }
                } else {
                    // 添加设备入口显示
                    layout_addDeviceNow.setVisibility(View.VISIBLE);

                    // 清空适配器
                    homeFragment_listView.setAdapter(null);
                    refreshLayout.finishRefresh();
                }
            }

            @Override
            public void onFailed(TransitoryRequest transitoryRequest, AError aError) {
                // Passing false ends the pull-to-refresh in its failed state; the list keeps its
                // previous content.
                refreshLayout.finishRefresh(false);
            }
        });
    }

    /**
     * 获取AD位图的URL
     */
    private void requestADImageURL(final String token) {
        // The network call runs off the main thread; its result reaches the UI only through
        // mHandler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<String> imageURLList = new ArrayList<>();

                try {
                    // The token is added as a query parameter without URL encoding.
                    URL url = new URL(QualariaConstants.AD_PATH + "?token=" + token);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("GET");
                    // Only the connect timeout (5000 ms) is set; reads use the connection's
                    // default timeout.
                    conn.setConnectTimeout(5 * 1000);

                    // Any status other than 200 leaves the list empty, and the banner still
                    // receives that empty list.
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK){
                        InputStream is = conn.getInputStream();
                        String content = readStream(is);
                        JSONObject jsonObject = JSON.parseObject(content);
                        // Expects the shape {"result":[{"ad_img":...}, ...]}. Each element's
                        // ad_img becomes one banner page, so three elements give three pages. If
                        // "result" is missing, jsonArray is null and the loop throws; the catch
                        // below handles it.
                        JSONArray jsonArray = (JSONArray) jsonObject.get("result");

                        for (int i = 0; i < jsonArray.size(); i++){
                            imageURLList.add(jsonArray.getJSONObject(i).getString("ad_img"));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Sent from finally, so the handler always gets a message. It holds whatever
                    // URLs were collected before any failure, which may be none.
                    Message msg = new Message();
                    Bundle data = new Bundle();
                    data.putStringArrayList("ImageURLList", imageURLList);
                    msg.setData(data);
                    mHandler.sendMessage(msg);
                }
            }
        }).start();
    }

    /**
     * Reads the whole stream in 1024-byte chunks and closes it. The bytes are decoded as GBK, so
     * the ad response must use that charset.
     */
    private String readStream(InputStream is) throws Exception{
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = -1;
        while ((len = is.read(buffer)) != -1){
            baos.write(buffer, 0, len);
        }
        is.close();

        return new String(baos.toByteArray(), "gbk");
    }

    // handler类接收数据
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // mHandler was created on the thread that built the fragment, the main thread.
            // handleMessage therefore runs there and can touch the banner view.
            ArrayList<String> imageURLList = msg.getData().getStringArrayList("ImageURLList");

            // 设置图片集合
            mMZBanner.setPages(imageURLList, new MZHolderCreator<BannerViewHolder>() {
                @Override
                public BannerViewHolder createViewHolder() {
                    return new BannerViewHolder();
                }
            });

            // 开始轮播
            mMZBanner.start();
        }
    };

    /**
     * 获取AD的token
     */
    private void requestADToken(final String path, final String post) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // If any step below fails, this initial value is what requestADImageURL receives.
                String token = "";

                try {
                    URL url = new URL(path);
                    HttpURLConnection httpURLConnection = (HttpURLConnection)url.openConnection();
                    httpURLConnection.setRequestMethod("POST");
                    // setDoOutput(true) is needed before writing a request body. getOutputStream
                    // below then opens the connection.
                    httpURLConnection.setDoOutput(true);
                    httpURLConnection.setDoInput(true);

                    PrintWriter printWriter = new PrintWriter(httpURLConnection.getOutputStream());
                    printWriter.write(post);
                    // The writer is flushed but not closed. Reading the input stream next
                    // completes the request and fetches the response.
                    printWriter.flush();

                    BufferedInputStream bis = new BufferedInputStream(httpURLConnection.getInputStream());
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    byte[] arr = new byte[1024];
                    int len;
                    while ((len = bis.read(arr)) != -1) {
                        bos.write(arr, 0, len);
                        bos.flush();
                    }
                    bos.close();

                    // The response is decoded as UTF-8 and must be a JSON object whose "result"
                    // field holds the token.
                    token = JSONObject.parseObject(bos.toString("utf-8")).getString("result");
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Called from finally, so the image request follows the token step whether or
                    // not that step succeeded.
                    requestADImageURL(token);
                }
            }
        }).start();
    }

    /**
     * Banner 的内部class
     */
    public static class BannerViewHolder implements MZViewHolder<String> {
        private ImageView mImageView;

        @Override
        public View createView(Context context) {
            // 创建图片视图
            mImageView = new ImageView(context);
            // FIT_XY stretches each ad to fill the page, ignoring its aspect ratio; the 10 px side
            // padding below separates neighbouring pages.
            mImageView.setScaleType(ImageView.ScaleType.FIT_XY);
            mImageView.setPadding(10, 0, 10, 0);

            return mImageView;
        }

        @Override
        public void onBind(Context context, int position, String data) {
            // 数据绑定
            mImageView.setImageResource(R.drawable.image_onloading);
            // The loading image is set right away, so a reused holder never shows the previous ad.
            // Glide then loads the URL with 20 px rounded corners, keeping the same placeholder
            // until the image arrives.
            RequestOptions requestOptions = RequestOptions.bitmapTransform(new RoundedCorners(20)).placeholder(R.drawable.image_onloading); //圆角半径20像素
            Glide.with(context).load(data).apply(requestOptions).into(mImageView);
        }
    }

    public class NetworkImageHolderView implements Holder<String> {
        private ImageView imageView;

        @Override
        public View createView(Context context) {
            imageView = new ImageView(context);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            return imageView;
        }

        @Override
        public void UpdateUI(Context context, int position, String data) {
            // 数据绑定
            imageView.setImageResource(R.drawable.image_onloading);
        }
    }

    /**
     * Writes to the private "PatternPasswordInfo" preferences. commit() writes synchronously; its
     * success result is ignored.
     */
    private void setReaminVerifyPatternPasswordTimes(int times){
        SharedPreferences sp = getActivity().getSharedPreferences("PatternPasswordInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("ReaminVerifyPatternPasswordTimes", times);
        editor.commit();
    }
}
