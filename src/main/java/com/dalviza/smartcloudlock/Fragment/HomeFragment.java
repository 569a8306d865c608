/*
 * Builds the home tab: a pull-to-refresh list of the account's bound devices, a login prompt, an
 * add-device prompt and an advertising banner. Bound devices are fetched through
 * ALinkRequestManager from three triggers: pull-to-refresh, a delayed post in onResume when logged
 * in, and each connectivity change to a usable network. Each result decides whether the list or
 * the add-device prompt is shown. The connectivity receiver, registered in onCreate and
 * unregistered in onDestroy, also starts a two-step chain on worker threads: a POST for a token,
 * then a GET for image URLs, whose list reaches the banner through mHandler. Tapping a row opens
 * the Bluetooth lock screen or the gateway screen, depending on the device model.
 */
package com.dalviza.smartcloudlock.Fragment;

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
import com.dalviza.smartcloudlock.Activity.BluetoothDevice.BluetoothDeviceMainActivity;
import com.dalviza.smartcloudlock.Activity.DeviceListActivity;
import com.dalviza.smartcloudlock.Activity.GatewayDevice.GatewayDeviceMainActivity;
import com.dalviza.smartcloudlock.Activity.OncePasswordActivity;
import com.dalviza.smartcloudlock.Adapter.BondedGatewayListViewAdapter;
import com.dalviza.smartcloudlock.Model.Factory.ModelFactory;
import com.dalviza.smartcloudlock.Model.Gateway;
import com.dalviza.smartcloudlock.QualariaConstants;
import com.dalviza.smartcloudlock.R;
import com.dalviza.smartcloudlock.Utils.ALinkRequestManager;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.header.ClassicsHeader;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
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

/**
 * 首页界面
 */
public class HomeFragment extends Fragment implements View.OnClickListener {
    private ImageView imageView_addDevice;
    /**
     * Shown when onResume finds the user logged out, and hidden when it finds them logged in.
     */
    private LinearLayout layout_loginNow;
    /**
     * Shown only when the bound-device request returns null or no gateways. It is hidden when
     * devices arrive, or when onResume finds the user logged out.
     */
    private LinearLayout layout_addDeviceNow;
    private ListView homeFragment_listView;
    /**
     * Every outcome of requestBondedDevice calls finishRefresh on this, so the header stops
     * spinning whether the request succeeds, returns nothing or fails.
     */
    private RefreshLayout refreshLayout;

    private MZBannerView mMZBanner;
    /**
     * Replaced by a new adapter on each non-empty result rather than updated in place.
     */
    private BondedGatewayListViewAdapter bondedGatewayListViewAdapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);

        // 一次性密码页面入口
        ImageView oncePassword = view.findViewById(R.id.homeFragment_oncePassword);
        oncePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), OncePasswordActivity.class));
            }
        });

        // 立即登录按钮
        Button btn_loginnow = view.findViewById(R.id.homeFragment_loginnow_btn);
        btn_loginnow.setOnClickListener(this);

        // 立即添加设备按钮
        Button btn_addDeviceNow = view.findViewById(R.id.homeFragment_addDeviceNow_btn);
        btn_addDeviceNow.setOnClickListener(this);

        // 添加设备图标按钮
        LinearLayout layout_addDevice = view.findViewById(R.id.homeFragment_addDeviceLayout);
        layout_addDevice.setOnClickListener(this);
        imageView_addDevice = view.findViewById(R.id.imageView_addDevice);
        imageView_addDevice.setOnClickListener(this);

        // 绑定的设备列表
        homeFragment_listView = view.findViewById(R.id.homeFragment_listView);

        // 获取刷新布局
        refreshLayout = view.findViewById(R.id.homeFragment_refreshLayout);
        // 设置下拉刷新头视图
        refreshLayout.setRefreshHeader(new ClassicsHeader(getActivity()));
        // Pulling down reruns the same request that onResume and the connectivity receiver use.
        // The header keeps spinning until that request's callback calls finishRefresh.
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                // 重新加载已绑定的设备列表
                requestBondedDevice();
            }
        });

        // 绑定ListView的Item点击事件，进入相应的设备管理界面
        homeFragment_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 获取选中条目信息
                Gateway gateway = (Gateway) parent.getItemAtPosition(position);
                // The model string is matched ignoring case. Only the Bluetooth lock model goes to
                // BluetoothDeviceMainActivity; every other model, including an unrecognised one,
                // opens the gateway screen. Both screens receive the whole Gateway under the
                // "gateway" extra, which putExtra accepts only for a Serializable or Parcelable
                // type.
                if (gateway.getModel().equalsIgnoreCase("QUALARIA_SECURITY_SMARTDOOR_ALOCK_BLUETOOTH")) {
                    // 跳转到蓝牙锁管理界面
                    Intent intent = new Intent(getActivity(), BluetoothDeviceMainActivity.class);
                    intent.putExtra("gateway", gateway);
                    startActivity(intent);
                } else {
                    // 跳转到网关设备管理界面
                    Intent intent = new Intent(getActivity(), GatewayDeviceMainActivity.class);
                    intent.putExtra("gateway", gateway);
                    startActivity(intent);
                }
            }
        });

        // 初始化轮播图
        mMZBanner = view.findViewById(R.id.banner);

        layout_loginNow = view.findViewById(R.id.homeFragment_loginnow);
        layout_addDeviceNow = view.findViewById(R.id.homeFragment_addDeviceNow);

        return view;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // 注册网络变化监听广播
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // The receiver field is initialised when the fragment is constructed, so it already exists
        // at this call. It is registered on the host activity, which is why onDestroy unregisters
        // it through getActivity() again.
        getActivity().registerReceiver(broadcastReceiver, intentFilter);

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // 注销广播接收者
        getActivity().unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // 如果已经登录阿里云账号，则跳转提示“请选择添加设备类型”的设备列表界面
            // 未登录则跳转到登录界面，去登录
            case R.id.imageView_addDevice:
            case R.id.homeFragment_addDeviceLayout:
                // This path checks login before opening the device list. The add-device-now button
                // below opens the list without a check.
                if (AlinkLoginBusiness.getInstance().isLogin()) {
                    Intent intent = new Intent(getActivity(), DeviceListActivity.class);
                    startActivity(intent);
                } else {
                    // Maps the SDK's LoginActivity to the app's own layout before login starts.
                    // The same mapping is set before every login call in this class and in
                    // MineFragment.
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
                }
                break;

            // 跳转到“请选择添加设备类型”的设备列表界面
            case R.id.homeFragment_addDeviceNow_btn:
                Intent intent = new Intent(getActivity(), DeviceListActivity.class);
                startActivity(intent);
                break;

            // 登录按钮
            case R.id.homeFragment_loginnow_btn:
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
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // 开始轮播
        mMZBanner.start();

        // 如果是在登录状态
        if (AlinkLoginBusiness.getInstance().isLogin()) {
            // 延迟500毫秒再去加载设备列表数据
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    requestBondedDevice();
                }
            }, 500);
            // 隐藏“立即登录”按钮的布局层
            layout_loginNow.setVisibility(View.INVISIBLE);
        } else {
            // Clearing the adapter on logout removes any rows left from a previous session. The
            // add-device prompt is hidden so that only the login prompt shows.
            homeFragment_listView.setAdapter(null); // 将设备列表清空
            // 显示“立即登录”按钮的布局层
            layout_loginNow.setVisibility(View.VISIBLE);
            layout_addDeviceNow.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 请求获取绑定的设备列表
     */
    private void requestBondedDevice() {
        // The success value is cast to a JSONArray. There are three outcomes: a non-null array
        // that parses to at least one Gateway shows the list and hides the prompt, while an array
        // with no gateways and a null value both clear the list and show the prompt. For example,
        // an array with two bound devices gives a two-row list, and an empty array gives the
        // add-device prompt.
        ALinkRequestManager.requestBondedDevice(new ALinkRequestManager.RequestCallBack() {
            @Override
            public void onSuccess(Object object) {
                if (object != null) {
                    // 将获取到的数据转换成JSONArray对象并保存起来
                    JSONArray bondedGatewayJSONArray = (JSONArray) object;
                    // 将JSONArray对象转化成Gateway列表
                    List<Gateway> bondedGateways = ModelFactory.parseJSONArrayToGateWays(bondedGatewayJSONArray);
                    // 如果有数据则设置Adapter显示在列表
                    if (bondedGateways.size() != 0) {
                        // 创建并设置Adapter
                        bondedGatewayListViewAdapter = new BondedGatewayListViewAdapter(getActivity(), bondedGateways);
                        homeFragment_listView.setAdapter(bondedGatewayListViewAdapter);
                        // 结束刷新
                        refreshLayout.finishRefresh();
                        // 隐藏“立即添加设备”按钮的布局层
                        layout_addDeviceNow.setVisibility(View.INVISIBLE);

                    } else {
                        // 显示“立即添加设备”按钮的布局层
                        layout_addDeviceNow.setVisibility(View.VISIBLE);
                        homeFragment_listView.setAdapter(null); // 将设备列表清空
                        refreshLayout.finishRefresh();
                    }

                } else {
                    // 显示“立即添加设备”按钮的布局层
                    layout_addDeviceNow.setVisibility(View.VISIBLE);
                    homeFragment_listView.setAdapter(null); // 将设备列表清空
                    refreshLayout.finishRefresh();
                }
            }

            @Override
            public void onFailed(TransitoryRequest transitoryRequest, AError aError) {
                // 让刷新布局的状态为刷新失败
                refreshLayout.finishRefresh(false);
            }
        });
    }

    /**
     * 请求获取轮播广告图片的地址
     *
     * @param token Token
     */
    private void requestADImageURL(final String token) {
        new Thread(new Runnable() {    //起一个子线程去请求网络数据
            @Override
            public void run() {
                // Created before the try so the finally block always has a list to send. The list
                // is empty if the status is not 200 or an exception is thrown before any URL is
                // added.
                ArrayList<String> imageURLList = new ArrayList<>();
                try {
                    // The token is appended unchanged. When the token step failed, this still runs
                    // with the initial value set there.
                    URL url = new URL(QualariaConstants.AD_PATH + "?token=" + token);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("GET");
                    // The 5000 ms limit applies only to establishing the connection.
                    conn.setConnectTimeout(5000);
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStream is = conn.getInputStream();
                        String content = readStream(is);
                        JSONObject response = JSON.parseObject(content);

                        // Expects a body like {"result":[{"ad_img":...}, ...]}; a result array of
                        // three objects adds three URLs in order. If "result" is missing,
                        // jsonArray is null and the loop throws; the catch handles it and the
                        // finally still sends the list built so far.
                        JSONArray jsonArray = (JSONArray) response.get("result");
                        for (int i = 0; i < jsonArray.size(); i++) {
                            JSONObject job = jsonArray.getJSONObject(i);  // 遍历 jsonarray 数组，把每一个对象转成 json 对象
                            imageURLList.add(job.getString("ad_img")); // 得到 每个对象中的属性值
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // 无论请求成功与否，都把图片链接集合发给主线程
                    Message message = new Message();
                    Bundle bundle = new Bundle();
                    bundle.putStringArrayList("ImageURLList", imageURLList);
                    message.setData(bundle);
                    mHandler.sendMessage(message);
                }
            }
        }).start();
    }

    /**
     * 把输入流转换成字符串
     */
    private String readStream(InputStream is) throws Exception {
        // Reads until read returns -1. For example, a 2500-byte body arrives as 1024, 1024 and 452
        // bytes. The whole buffer is then decoded as GBK, whereas requestADToken decodes its
        // response as UTF-8.
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = -1;
        while ((len = is.read(buffer)) != -1) {
            byteArrayOutputStream.write(buffer, 0, len);
        }
        is.close();
        return new String(byteArrayOutputStream.toByteArray(), "gbk");
    }

    /**
     * 请求获取服务器返回给App的Token
     *
     * @param path 请求路径
     * @param post 参数和对应的值
     */
    private void requestADToken(final String path, final String post) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Starts with an initial value so the finally block always has something to pass
                // on when the request or parsing fails.
                String token = "";
                try {
                    URL url = new URL(path);
                    HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                    httpURLConnection.setRequestMethod("POST");
                    httpURLConnection.setDoOutput(true);
                    httpURLConnection.setDoInput(true);
                    // setDoOutput lets the form body built by the receiver be written.
                    // getInputStream then sends the request and reads the response.
                    PrintWriter printWriter = new PrintWriter(httpURLConnection.getOutputStream());
                    printWriter.write(post);
                    printWriter.flush();
                    BufferedInputStream bis = new BufferedInputStream(httpURLConnection.getInputStream());
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    byte[] arr = new byte[1024];
                    int len = -1;
                    while ((len = bis.read(arr)) != -1) {
                        bos.write(arr, 0, len);
                        bos.flush();
                    }
                    bos.close();
                    // Expects {"result": token}. An I/O error, a non-JSON body or a thrown parse
                    // is caught, and the chain continues through the finally block.
                    JSONObject jsonObject = JSONObject.parseObject(bos.toString("utf-8"));
                    token = jsonObject.getString("result");
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Called from finally, so every token attempt starts the image request,
                    // success or not. That request spawns its own thread.
                    requestADImageURL(token);
                }

            }
        }).start();
    }

    @Override
    public void onPause() {
        super.onPause();
        // 暂停轮播
        mMZBanner.pause();
    }

    // 每个item 里的图片展示控件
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
            //显示默认图片
            imageView.setImageResource(R.drawable.image_onloading);
        }
    }

    /**
     * Created in a field initializer with the no-argument constructor, so it is bound to the
     * Looper of the thread that constructs the fragment. The banner is therefore updated there and
     * not on the worker thread. It reads the "ImageURLList" key written by requestADImageURL,
     * replaces the banner pages and restarts the carousel.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            ArrayList<String> imageURLList =
                    msg.getData().getStringArrayList("ImageURLList");
            //设置图片集合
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

    protected BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                // 监听到网络变化
                case ConnectivityManager.CONNECTIVITY_ACTION:
                    ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
                    // 当前无网络连接
                    if (activeNetwork == null) {
                        Toast.makeText(context, "当前无网络，请检查移动设备的网络连接", Toast.LENGTH_SHORT).show();
                    } else {
                        // Only an available, non-failover network triggers the device request and
                        // the ad chain. A failover network gets the "unavailable" toast instead.
                        // Every qualifying broadcast repeats both requests.
                        if (activeNetwork.isAvailable() && !activeNetwork.isFailover()) {
                            // 网络连通时请求已绑定的设备列表
                            requestBondedDevice();
                            // 请求获取广告的Token
                            String adToken_post = "username=" + QualariaConstants.AD_ACCOUNT + "&password=" + QualariaConstants.AD_PASSWORD;
                            requestADToken(QualariaConstants.AD_TOKEN_PATH, adToken_post);

                        } else {
                            Toast.makeText(context, "当前网络不可用", Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Static, so it holds no reference to the fragment. Each bind first shows the placeholder,
     * then Glide loads the URL with 20-pixel rounded corners and keeps the placeholder until the
     * image arrives.
     */
    public static class BannerViewHolder implements MZViewHolder<String> {
        private ImageView mImageView;

        @Override
        public View createView(Context context) {
            mImageView = new ImageView(context);
            mImageView.setScaleType(ImageView.ScaleType.FIT_XY);
            mImageView.setPadding(10, 0, 10, 0);
            return mImageView;
        }

        @Override
        public void onBind(Context context, int position, String data) {
            // 显示默认图片
            mImageView.setImageResource(R.drawable.image_onloading);
            // 设置加载图片方式：
            // 使用占位图 并且 被圆角
            RequestOptions requestOptions = RequestOptions.bitmapTransform(new RoundedCorners(20));
            Glide.with(context).load(data).apply(requestOptions.placeholder(R.drawable.image_onloading)).into(mImageView);
        }
    }

    /**
     * Writes the count under "ReaminVerifyPatternPasswordTimes" in the private
     * "PatternPasswordInfo" file; commit writes synchronously on the calling thread. MineFragment
     * writes the same key in the same file, so logging in from either tab resets one shared
     * counter.
     */
    private void setReaminVerifyPatternPasswordTimes(int times) {
        SharedPreferences sp = getActivity().getSharedPreferences("PatternPasswordInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("ReaminVerifyPatternPasswordTimes", times);
        editor.commit();
    }
}
