/*
 * Shows the signed-in owner's houses in a list, with a footer row that opens AddHouseActivity and
 * a swipe delete action on each row. Every request builds a JSON parameter map, passes it through
 * Base64SecurityAction, signs the result with MD5 over it plus the user's random key, and sends it
 * with the user's token through UserApiHandle. List responses are parsed into a fresh houseList
 * and posted to myHandler, which attaches the adapter. MyAdapter reads houseList directly, so
 * replacing that field changes what is shown. The change flag records any add or delete so the
 * caller gets RESULT_OK when this screen closes.
 */
package com.selrelio.estate.module.house;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.aldelin.lib.util.Tip;
import com.selrelio.estate.R;
import com.selrelio.estate.activity.MobileActivity;
import com.selrelio.estate.api.UserApiHandle;
import com.selrelio.estate.cache.UserCache;
import com.selrelio.estate.entity.House;
import com.selrelio.estate.security.Base64SecurityAction;
import com.selrelio.estate.security.BaseTransferEntity;
import com.selrelio.estate.utils.MD5Util;
import com.selrelio.estate.utils.SwipeMenu;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HouseListActivity extends MobileActivity {
    /**
     * Request code for AddHouseActivity; onActivityResult reloads the list only when this code
     * comes back together with RESULT_OK.
     */
    public static final int REQUEST_ADD = 1;
    UserApiHandle userApiHandle;//http
    UserCache userCache;
    /**
     * Replaced as a whole on every list response and shrunk in place on delete; MyAdapter and
     * deleteHouse index into it by row position, so it has to match what the ListView shows.
     */
    List<House> houseList;
    MyAdapter adapter = null;
    private ListView listView;
    private View footView;
    /**
     * Set to true after a successful delete or a returned add, and read on back or home to decide
     * whether to report RESULT_OK.
     */
    private boolean change = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actionbar);
        setTitle("我的房屋信息");
        userCache = new UserCache(this);
        userApiHandle = new UserApiHandle(this);
        // The footer is inflated without a parent and acts as the "add" row; clicking it starts
        // the add screen for a result.
        footView = getLayoutInflater().inflate(R.layout.foot_view, null);
        footView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent2 = new Intent(HouseListActivity.this, AddHouseActivity.class);
                startActivityForResult(intent2, REQUEST_ADD);
            }
        });

        adapter = new MyAdapter();
        listView = findViewById(R.id.listview);
        // The footer is added before any adapter exists; the adapter is attached only by myHandler
        // once the first list arrives.
        listView.addFooterView(footView);
        // The first load starts from a worker thread, and its result reaches the views only
        // through myHandler.
        new Thread(){
            @Override
            public void run() {
                try {
                    getHouse();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Asks for page 1 with pageCount 100 for the current owner's id, then rebuilds houseList from
     * the reply.
     */
    private void getHouse() {
        HashMap params = new HashMap();
        params.put("currentPage", 1);
        params.put("owId", userCache.getUser().getId());
        params.put("pageCount", 100);
        String json = JSON.toJSONString(params);
        Log.e("LEE", json);
        String jsonObject = new Base64SecurityAction().doAction(json);
        // The signature is MD5 of the encoded payload followed by the user's random key, and both
        // travel together in BaseTransferEntity.
        String md5Str = MD5Util.encrypt(jsonObject + userCache.getUser().getRandomKey());
        BaseTransferEntity baseTransferEntity = new BaseTransferEntity();
        baseTransferEntity.setObject(jsonObject);
        baseTransferEntity.setSign(md5Str);
        Log.e("LEE", JSON.toJSONString(baseTransferEntity));
        // The header value is built as " Bearer " plus the token, with the leading space kept
        // exactly as written.
        userApiHandle.getHouseList(" Bearer " + userCache.getUser().getToken(), baseTransferEntity, new Observer<String>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(String o) {
                try {
                    // Expects a JSON object that holds a "list" array; any parse failure is caught
                    // here and only printed, so no message is sent.
                    JSONObject houseObject = JSONObject.parseObject(o);
                    JSONArray jsonArray = houseObject.getJSONArray("list");
                    // A new list each time, so earlier houses are dropped, not merged.
                    houseList = new ArrayList<>();
                    for (int i = 0; i < jsonArray.size(); i++) {
                        JSONObject object = jsonArray.getJSONObject(i);
                        House house = new House();
                        house.setHouArea(object.getString("houArea"));
                        house.setHouCharge(object.getString("houCharge"));
                        // fastjson's getIntValue yields 0 for a missing or null field, while
                        // getString yields null.
                        house.setHouId(object.getIntValue("houId"));
                        house.setHouJdCount(object.getIntValue("houJdCount"));
                        house.setHouNo(object.getString("houNo"));
                        house.setOwId(object.getIntValue("owId"));
                        house.setProAddress(object.getString("proAddress"));
                        house.setProBuiName(object.getString("proBuiName"));
                        house.setProId(object.getIntValue("proId"));
                        house.setProName(object.getString("proName"));
                        houseList.add(house);
                    }
                    Message message = Message.obtain();
                    message.obj = houseList;
                    // A what of 0 marks the first load and refreshHouse sends 1; myHandler treats
                    // both the same way.
                    message.what = 0;
                    myHandler.sendMessage(message);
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
    }

    /**
     * Built during construction on the main thread, so it runs on the main looper. Both message
     * kinds notify the adapter and then set it on the list, and that first setAdapter call is what
     * first shows rows.
     */
    private Handler myHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                adapter.notifyDataSetChanged();
                listView.setAdapter(adapter);
            } else if (msg.what == 1) {
                adapter.notifyDataSetChanged();
                listView.setAdapter(adapter);
            }
        }
    };

    /**
     * Sends the owner id and the id of the house at the given row; the row is removed locally only
     * when the reply is empty.
     */
    private void deleteHouse(final int position) {
        HashMap params = new HashMap();
        params.put("owId", userCache.getUser().getId());
        // position must still index houseList; it was captured when the row was bound in getView.
        params.put("houId", houseList.get(position).getHouId());
        String json = JSON.toJSONString(params);
        Log.e("LEE", json);
        String jsonObject = new Base64SecurityAction().doAction(json);
        String md5Str = MD5Util.encrypt(jsonObject + userCache.getUser().getRandomKey());
        BaseTransferEntity baseTransferEntity = new BaseTransferEntity();
        baseTransferEntity.setObject(jsonObject);
        baseTransferEntity.setSign(md5Str);
        Log.e("LEE", JSON.toJSONString(baseTransferEntity));
        userApiHandle.deleteHouse(" Bearer " + userCache.getUser().getToken(), baseTransferEntity, new Observer<String>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(String s) {
                if (TextUtils.isEmpty(s)) {  //返回为空表示删除成功
                    try {
                        Tip.show("删除成功");
                        // Removing the row and notifying the adapter keeps the rows in step
                        // without a new list request.
                        houseList.remove(position);
                        change = true;

                        adapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        Tip.show("新增失败");
                    }
                }
            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {

            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful add reloads; a cancelled add leaves both the list and the change flag
        // as they were.
        if (requestCode == REQUEST_ADD && resultCode == RESULT_OK) {
            refreshHouse();
            change = true;
        }
    }

    /**
     * 添加房屋后刷新列表
     */
    private void refreshHouse() {
        // Same request as getHouse, but called on the main thread from onActivityResult, and its
        // message carries what = 1.
        HashMap params = new HashMap();
        params.put("currentPage", 1);
        params.put("owId", userCache.getUser().getId());
        params.put("pageCount", 100);
        String json = JSON.toJSONString(params);
        Log.e("LEE", json);
        String jsonObject = new Base64SecurityAction().doAction(json);
        String md5Str = MD5Util.encrypt(jsonObject + userCache.getUser().getRandomKey());
        BaseTransferEntity baseTransferEntity = new BaseTransferEntity();
        baseTransferEntity.setObject(jsonObject);
        baseTransferEntity.setSign(md5Str);
        Log.e("LEE", JSON.toJSONString(baseTransferEntity));
        userApiHandle.getHouseList(" Bearer " + userCache.getUser().getToken(), baseTransferEntity, new Observer<String>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(String o) {
                try {
                    JSONObject houseObject = JSONObject.parseObject(o);
                    JSONArray jsonArray = houseObject.getJSONArray("list");
                    // The list is replaced, so a house just added appears in whatever order the
                    // server returns.
                    houseList = new ArrayList<>();
                    for (int i = 0; i < jsonArray.size(); i++) {
                        JSONObject object = jsonArray.getJSONObject(i);
                        House house = new House();
                        house.setHouArea(object.getString("houArea"));
                        house.setHouCharge(object.getString("houCharge"));
                        house.setHouId(object.getIntValue("houId"));
                        house.setHouJdCount(object.getIntValue("houJdCount"));
                        house.setHouNo(object.getString("houNo"));
                        house.setOwId(object.getIntValue("owId"));
                        house.setProAddress(object.getString("proAddress"));
                        house.setProBuiName(object.getString("proBuiName"));
                        house.setProId(object.getIntValue("proId"));
                        house.setProName(object.getString("proName"));
                        houseList.add(house);
                    }
                    Message message = Message.obtain();
                    message.obj = houseList;
                    message.what = 1;
                    myHandler.sendMessage(message);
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
    }

    /**
     * Reads the activity's houseList field rather than its own copy, so getCount always reflects
     * the list assigned last.
     */
    private class MyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return houseList.size();
        }

        @Override
        public Object getItem(int position) {
            return houseList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are just row positions, not house ids.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = View.inflate(HouseListActivity.this, R.layout.item_swipe_delete, null);
            }

            // Reuses the holder cached on a recycled view, so the lookups are skipped for it.
            ViewHolder holder = ViewHolder.getHolder(convertView);
            // Row text is the building name and the house number separated by a space; the second
            // view shows the house's count.
            holder.address.setText(houseList.get(position).getProBuiName() + " " + houseList.get(position).getHouNo());
            holder.jdAccount.setText("" + houseList.get(position).getHouJdCount());
            // The listener is bound again on every getView, so a recycled row deletes the house
            // now at its position; the swipe menu is closed before the request.
            holder.delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SwipeMenu.closeMenu();
                    deleteHouse(position);
                }
            });
            return convertView;
        }
    }

    /**
     * Caches a row's three child views so they are looked up once per inflated view.
     */
    static class ViewHolder {
        TextView address;
        TextView jdAccount;
        TextView delete;

        ViewHolder(View converView) {
            address = converView.findViewById(R.id.house_address);
            jdAccount = converView.findViewById(R.id.bean_balance);
            delete = converView.findViewById(R.id.tv_delete);
        }

        /**
         * On the first call for a view, creates the holder and stores it as the view's tag; later
         * calls return that tag.
         */
        static ViewHolder getHolder(View converView) {
            ViewHolder holder = (ViewHolder) converView.getTag();
            if (holder == null) {
                holder = new ViewHolder(converView);
                converView.setTag(holder);
            }
            return holder;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home reports RESULT_OK only when change is set; otherwise the result is left at
                // its default before finishing.
                if (change) {
                    setResult(RESULT_OK);
                }
                finish();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed here with the same result rule as home; every other key falls through
        // to the superclass.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (change) {
                    setResult(RESULT_OK);
                }
                finish();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
