/*
 * Shows the owner's notices for one project as a list. onCreate reads the project id and starts a
 * background thread that calls getList, which sends a signed request and parses the response into
 * Notice objects. The parsed list reaches the UI as a Message to myHandler, which builds the
 * NoticeAdapter on the first delivery and refreshes it after that. noticeList is shared between
 * the response callback and the item click listener, which passes the tapped notice's name,
 * content and push time to NoticeDetailActivity. getDetail fetches one notice by id and opens the
 * same detail screen.
 */
package com.selrelio.estate.module.home;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.selrelio.estate.R;
import com.selrelio.estate.activity.MobileActivity;
import com.selrelio.estate.api.UserApiHandle;
import com.selrelio.estate.cache.UserCache;
import com.selrelio.estate.entity.Notice;
import com.selrelio.estate.security.Base64SecurityAction;
import com.selrelio.estate.security.BaseTransferEntity;
import com.selrelio.estate.utils.MD5Util;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NotificationListActivity extends MobileActivity{

    private ListView notificationList;
    /**
     * Created lazily by myHandler on the first list delivery; being null until then is how the
     * handler tells a first load from a refresh.
     */
    NoticeAdapter adapter = null;
    /**
     * Replaced with a new list on each successful response. The same object is sent to the
     * adapter, so click positions index the list the adapter is showing.
     */
    List<Notice> noticeList;
    UserCache userCache;
    UserApiHandle userApiHandle;
    /**
     * Project id from the launching Intent's "proId" extra, 0 when the extra is absent; sent as
     * proId in the list request.
     */
    private int selectProId;
    private int number = 1;

    /**
     * Built in a field initializer, so it binds to the thread that constructs the activity and
     * runs handleMessage there, which is what lets it touch the ListView.
     */
    private Handler myHandler = new Handler(){  //创建消息处理器对象
        //在主线程中处理从子线程发送过来的消息
        public void handleMessage(Message msg) {
            // The cast holds because the only sender, the list callback in getList, puts a
            // List<Notice> in msg.obj.
            List<Notice> myList = (List<Notice>) msg.obj;  //获取从子线程发送过来的通知列表

            if (adapter == null) {
                adapter = new NoticeAdapter(NotificationListActivity.this, myList);
                notificationList.setAdapter(adapter);
            } else {
                adapter.onDateChange(myList);
            }
        }
    };

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_list);
        setTitle("通知");

        userCache = new UserCache(this);

        selectProId = getIntent().getIntExtra("proId", 0);
        //将XML中listview映射到代码中
        notificationList = findViewById(R.id.notification_list);
        notificationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(NotificationListActivity.this, NoticeDetailActivity.class);
                // Reads from noticeList rather than from the adapter; both refer to the same list
                // after each delivery, so position picks the row that was tapped.
                intent.putExtra("title", noticeList.get(position).getNoticeName());
                intent.putExtra("content", noticeList.get(position).getConten());
                intent.putExtra("date", noticeList.get(position).getPushTime());
                startActivity(intent);
            }
        });

        userApiHandle = new UserApiHandle(this);

        // The list request is started from a separate thread; results come back through myHandler
        // rather than by touching views here.
        new Thread() {
            @Override
            public void run() {
                try {
                    getList(1);  //访问网络获取通知列表
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Builds and signs the request for one page and registers a callback that parses the response.
     * The result is delivered through myHandler, not through the return value, and onCreate
     * ignores what is returned.
     */
    private List<Notice> getList(int index) {

        //请求的json参数
        HashMap<String, Object> params = new HashMap<>();
        params.put("proId",selectProId);   //小区编号  int
        params.put("currentPage",index);   //当前页   int
        // With pageCount 100 and index 1, the request asks for the first 100 notices; index
        // selects the page.
        params.put("pageCount",100);
        params.put("owId",userCache.getUser().getId());   //业主ID  int

        String json = JSON.toJSONString(params);
        Log.e("LEE", json);

        // Signing: the params JSON is passed through Base64SecurityAction, and the MD5 of that
        // string followed by the user's randomKey becomes the sign. Both go into
        // BaseTransferEntity. Both steps read userCache.getUser(), so a user must already be
        // cached.
        String transferJson = new Base64SecurityAction().doAction(json);
        String sign = MD5Util.encrypt(transferJson + userCache.getUser().getRandomKey());
        BaseTransferEntity entity = new BaseTransferEntity();
        entity.setObject(transferJson);
        entity.setSign(sign);
        Log.e("LEE", JSON.toJSONString(entity));

        //访问接口，获取通知列表
        userApiHandle.getNotificationList(" Bearer " + userCache.getUser().getToken(), entity, new Observer<String>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(String s) {
                try {

                        JSONObject jsonObject = JSONObject.parseObject(s);
                        // Expects a "list" array in the response. Each element is copied field by
                        // field into a Notice, and getIntValue gives 0 for a missing noticeId or
                        // proId.
                        JSONArray array = jsonObject.getJSONArray("list");
                        noticeList = new ArrayList<Notice>();
                        for(int i = 0; i < array.size(); i++){
                            JSONObject item = array.getJSONObject(i);
                            Notice notice = new Notice();
                            notice.setConten(item.getString("content"));
                            notice.setCreateTime(item.getString("createTime"));
                            notice.setCreateUser(item.getString("createUser"));
                            notice.setExpireTime(item.getString("expireTime"));
                            notice.setNoticeId(item.getIntValue("noticeId"));
                            notice.setNoticeName(item.getString("noticeName"));
                            notice.setProId(item.getIntValue("proId"));
                            notice.setPushTime(item.getString("pushTime"));
                            noticeList.add(notice);
                        }
                    // Posting through myHandler moves the adapter update onto the main thread. If
                    // parsing throws, the catch skips this send and the screen keeps its previous
                    // list.
                    Message msg = Message.obtain();
                    msg.obj = noticeList;
                    myHandler.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {

            }
        });

        return noticeList;
    }

    /**
     * Fetches one notice by id, reads its fields from the response's "data" object and opens
     * NoticeDetailActivity with the same three extras that a list click sends.
     */
    private void getDetail(int noticeId){
        userApiHandle.getNoticeDetail(noticeId, new Observer<String>() {
            @Override
            public void onSubscribe(Disposable d) {

            }
            @Override
            public void onNext(String s) {
                Notice notice = new Notice();
                try {
                    JSONObject jsonObject = JSONObject.parseObject(s);
                    JSONObject item = jsonObject.getJSONObject("data");

                    notice.setConten(item.getString("content"));
                    notice.setCreateTime(item.getString("createTime"));
                    notice.setCreateUser(item.getString("createUser"));
                    notice.setExpireTime(item.getString("expireTime"));
                    notice.setNoticeId(item.getIntValue("noticeId"));
                    notice.setNoticeName(item.getString("noticeName"));
                    notice.setProId(item.getIntValue("proId"));
                    notice.setPushTime(item.getString("pushTime"));

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Runs even after a parse failure, so the detail screen can open with a null
                // title, content or date.
                Intent intent = new Intent(NotificationListActivity.this, NoticeDetailActivity.class);
                intent.putExtra("title", notice.getNoticeName());
                intent.putExtra("content", notice.getConten());
                intent.putExtra("date", notice.getPushTime());
                startActivity(intent);

            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {

            }
        });
    }
}
