/*
 * Shows the message history in a ListView with pull-to-refresh and load-more, fetching pages of up
 * to 20 entries from the ALink method mtop.openalink.message.history.list. Each reply is parsed
 * into NotificationMessage objects that are appended to one list, which the adapter reads
 * directly. The offset field is the shared paging state: it counts the messages received, sets
 * where the next page starts, and tells each reply whether it ends a refresh or a load-more. Every
 * onResume and every pull-down calls refreshMessageListView, which empties the list and restarts
 * from offset 0.
 */
package com.dalviza.smartcloudlock.Fragment;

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
import com.dalviza.smartcloudlock.Adapter.NotificationMessageListViewAdapter;
import com.dalviza.smartcloudlock.Model.NotificationMessage;
import com.dalviza.smartcloudlock.R;
import com.dalviza.smartcloudlock.Utils.ALinkRequestManager;
import com.dalviza.smartcloudlock.Utils.QualariaUtils;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.footer.ClassicsFooter;
import com.scwang.smartrefresh.layout.header.ClassicsHeader;
import com.scwang.smartrefresh.layout.listener.OnLoadmoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class OldMessageFragment extends Fragment{
    private ListView messageListView;

    private NotificationMessageListViewAdapter messageListViewAdapter;

    /**
     * The adapter is bound to this very list, so it must be changed in place and followed by
     * notifyDataSetChanged.
     */
    private List<NotificationMessage> notificationMessageList;

    /**
     * This is shown when the first page brings no data or when any request fails.
     */
    private LinearLayout emptyLayout;

    private RefreshLayout refreshLayout;
    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_message, container, false);
        initComponent(view);
        return view;
    }

    private void initComponent(View view){
        // The shared title bar has its left back area hidden and its title set to the Chinese word
        // for messages.
        LinearLayout leftBackTrack = view.findViewById(R.id.product_left);
        leftBackTrack.setVisibility(View.GONE);
        TextView textView = view.findViewById(R.id.top_title);
        textView.setText("消息");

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
        // Load-more calls requestHistory with the current offset, so it fetches the page that
        // follows the messages already shown.
        refreshLayout.setOnLoadmoreListener(new OnLoadmoreListener() {
            @Override
            public void onLoadmore(RefreshLayout refreshlayout) {
                requestHistory("2018-01-11 14:00:00",QualariaUtils.getCurrentTimeCutOffSecond());
            }
        });

        // The list and adapter are created here, so refreshMessageListView must not run before
        // onCreateView; onResume comes after onCreateView in the lifecycle.
        notificationMessageList = new ArrayList<>();
        messageListViewAdapter = new NotificationMessageListViewAdapter(getActivity(),notificationMessageList);
        messageListView.setAdapter(messageListViewAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshMessageListView();
    }

    /**
     * offset counts the messages received since the last refresh; limit is the page size sent with
     * each request.
     */
    private int offset = 0;
    private int limit = 20;

    //按offset和limit分段加载历史消息
    private void requestHistory(String startTime, String endTime){
        String method = "mtop.openalink.message.history.list";
        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("limit", limit);
        hashMap.put("offset", offset);

        ALinkRequestManager.request(method, hashMap, new ALinkRequestManager.RequestCallBack() {
            @Override
            public void onSuccess(Object object) {
                // offset is read before this reply's items are counted, so 0 means the request
                // came from a refresh and that animation is the one closed.
                if(offset == 0){
                    refreshLayout.finishRefresh();
                }else{
                    refreshLayout.finishLoadmore();
                }
                JSONArray jsonArray = (JSONArray)object;
                if(jsonArray != null){
                    emptyLayout.setVisibility(View.GONE);
                    for(int i=0; i<jsonArray.size();i++){
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        NotificationMessage notificationMessage = parseJSONObjectToNotificationMessage(jsonObject);
                        notificationMessageList.add(notificationMessage);
                        // Each parsed item adds one to offset. A first page of 20 gives offset 20,
                        // and a following page of 7 raises it to 27 for the next load-more.
                        offset = offset + 1;
                    }
                    messageListViewAdapter.notifyDataSetChanged();
                }else{
                    // A null page after earlier pages leaves the list as it is; the empty view
                    // appears only when nothing has been loaded.
                    if( offset == 0){
                        emptyLayout.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onFailed(TransitoryRequest request, AError error) {
                // The same offset test as on success decides the animation, and passing false
                // makes the header or footer show a failed finish.
                if(offset == 0){
                    refreshLayout.finishRefresh(false);
                }else{
                    refreshLayout.finishLoadmore(false);
                }
                emptyLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    private NotificationMessage parseJSONObjectToNotificationMessage(JSONObject jsonObject){
        // fastjson's getString returns null for a missing key, so any absent field reaches the
        // NotificationMessage as null.
        String time = jsonObject.getString("time");
        String displayName = jsonObject.getString("displayName");
        String nickName = jsonObject.getString("nickName");
        String msg = jsonObject.getString("msg");
        NotificationMessage notificationMessage = new NotificationMessage();
        // The "time" text is converted to a Date with QualariaUtils.stringToDate.
        notificationMessage.setTime(QualariaUtils.stringToDate(time));
        notificationMessage.setDisplayName(displayName);
        notificationMessage.setNickName(nickName);
        notificationMessage.setMsg(msg);
        return notificationMessage;
    }

    public void refreshMessageListView(){
        // The list is emptied and the adapter told at once, so old rows disappear before the reply
        // arrives.
        notificationMessageList.clear();
        messageListViewAdapter.notifyDataSetChanged();
        // Resetting offset makes the request fetch the first page, and makes its reply end the
        // refresh rather than a load-more.
        offset = 0;
        requestHistory("2018-01-11 14:00:00",QualariaUtils.getCurrentTimeCutOffSecond());
        messageListViewAdapter.notifyDataSetChanged();
    }
}
