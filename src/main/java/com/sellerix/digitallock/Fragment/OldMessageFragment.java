/*
 * Shows the account's message history in a list with pull-to-refresh and load-more paging. Every
 * resume and every pull-down clears the list and requests again from offset 0. Every load-more
 * requests the next page from the current offset. Replies are parsed into NotificationMessage
 * objects and appended to the list the adapter shares, and each appended item advances offset. So
 * offset both counts the loaded items and tells whether a reply ends a refresh or a load-more. The
 * empty view appears when a first reply has no array, or when any request fails.
 */
package com.sellerix.digitallock.Fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.aliyun.alink.sdk.net.anet.api.AError;
import com.aliyun.alink.sdk.net.anet.api.transitorynet.TransitoryRequest;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.footer.ClassicsFooter;
import com.scwang.smartrefresh.layout.header.ClassicsHeader;
import com.scwang.smartrefresh.layout.listener.OnLoadmoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.sellerix.digitallock.Adapter.NotificationMessageListViewAdapter;
import com.dalviza.smartcloudlock.Model.NotificationMessage;
import com.sellerix.digitallock.R;
import com.sellerix.digitallock.Utils.ALinkRequestManager;
import com.dalviza.smartcloudlock.Utils.QualariaUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class OldMessageFragment extends Fragment {

    private ListView messageListView;
    private List<NotificationMessage> notificationMessageList;
    private NotificationMessageListViewAdapter messageListViewAdapter;
    /**
     * 请求历史记录参数，offset表示获取数据的开始位置，limit表示获取数据的数量
     */
    private int offset = 0;
    /**
     * Page size sent with every request. offset advances by the number of items actually received,
     * not by limit.
     */
    private int limit = 20;
    private LinearLayout emptyLayout;

    /**
     * 下拉刷新上拉加载
     */
    private RefreshLayout refreshLayout;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_message, container, false);
        initComponent(view);
        return view;

    }

    private void initComponent(View view) {

        view.findViewById(R.id.product_left).setVisibility(View.GONE);
        ((TextView) view.findViewById(R.id.top_title)).setText("消息");

        refreshLayout = view.findViewById(R.id.messageFragment_refreshLayout);
        refreshLayout.setRefreshHeader(new ClassicsHeader(getActivity()));
        refreshLayout.setRefreshFooter(new ClassicsFooter(getActivity()));

        emptyLayout = view.findViewById(R.id.messageFragment_emptyLayout);

        messageListView = view.findViewById(R.id.messageFragment_messageListView);

        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                refreshMessageListView();
            }
        });

        refreshLayout.setOnLoadmoreListener(new OnLoadmoreListener() {
            @Override
            public void onLoadmore(RefreshLayout refreshlayout) {
                // Load-more keeps the current offset, so the next page starts right after the
                // items already shown.
                requestHistory("2018-01-11 14:00:00", QualariaUtils.getCurrentTimeCutOffSecond());
            }
        });

        // The adapter holds this same list instance, so later add and clear calls only need
        // notifyDataSetChanged.
        notificationMessageList = new ArrayList <>();
        messageListViewAdapter = new NotificationMessageListViewAdapter(getActivity(),notificationMessageList);
        messageListView.setAdapter(messageListViewAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every return to the foreground rebuilds the list from offset 0.
        refreshMessageListView();
    }


    /**
     * 向云端发送获取历史记录请求，得到的结果存入notificationMessageList
     */
    private void requestHistory(String startTime, String endTime) {

        String method = "mtop.openalink.message.history.list";
        // Only limit and offset go into the request parameters.
        HashMap<String,Object> params = new HashMap <>();
        params.put("limit", limit);
        params.put("offset", offset);


        ALinkRequestManager.request(method, params, new ALinkRequestManager.RequestCallBack() {
            @Override
            public void onSuccess(Object object) {

                // An offset still at 0 means the reply is treated as a refresh, because a refresh
                // resets offset and every loaded item raises it. A load-more on an empty list also
                // lands here.
                if(offset == 0) {
                    refreshLayout.finishRefresh();
                }
                else {
                    refreshLayout.finishLoadmore();
                }

                // A null array on the first page shows the empty view, while a null array on a
                // later page leaves the list as it is. A non-null but empty array hides the empty
                // view, even on the first page.
                JSONArray jsonArray = (JSONArray)object;
                if(jsonArray != null){

                    emptyLayout.setVisibility(View.GONE);

                    //遍历json数组，将每一条消息反序列化对象存入列表
                    for(int i = 0; i < jsonArray.size() ;i++){
                        JSONObject jsonObject = jsonArray.getJSONObject(i);

                        NotificationMessage notificationMessage = parseJSONObjectToNotificationMessage(jsonObject);

                        notificationMessageList.add(notificationMessage);

                        // Example: a refresh that receives 20 items leaves offset at 20, so the
                        // next load-more asks for items from 20 onward.
                        offset++;
                    }
                    messageListViewAdapter.notifyDataSetChanged();
                }
                else if(offset == 0){
                    emptyLayout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailed(TransitoryRequest transitoryRequest, AError aError) {

                // A failure closes whichever indicator is active with the failed flag. It shows
                // the empty view even when earlier pages are still listed.
                if(offset == 0) {
                    refreshLayout.finishRefresh(false);
                }
                else {
                    refreshLayout.finishLoadmore(false);
                }
                emptyLayout.setVisibility(View.VISIBLE);
            }
        });


    }

    /**
     *  将服务器返回的数组元素转换为消息类，一个元素对应一条消息
     */
    private NotificationMessage parseJSONObjectToNotificationMessage(JSONObject jsonObject) {
        // Each element is read by the keys time, displayName, nickName and msg; getString gives
        // null for any key that is absent. The time string is converted with stringToDate before
        // it is stored.
        String time = jsonObject.getString("time");
        String displayName = jsonObject.getString("displayName");
        String nickName = jsonObject.getString("nickName");
        String msg = jsonObject.getString("msg");

        NotificationMessage notificationMessage = new NotificationMessage();
        notificationMessage.setTime(QualariaUtils.stringToDate(time));
        notificationMessage.setDisplayName(displayName);
        notificationMessage.setNickName(nickName);
        notificationMessage.setMsg(msg);

        return notificationMessage;
    }

    /**
     * 清空列表，从头开始请求历史记录
     */
    public void refreshMessageListView(){

        // The list is emptied and the adapter notified before the request, so old rows disappear
        // at once.
        notificationMessageList.clear();
        messageListViewAdapter.notifyDataSetChanged();

        // offset is reset before requesting so the reply is handled as a refresh, which closes the
        // header and restarts paging from 0.
        offset = 0;
        requestHistory("2018-01-11 14:00:00", QualariaUtils.getCurrentTimeCutOffSecond());

        messageListViewAdapter.notifyDataSetChanged();

    }


}
