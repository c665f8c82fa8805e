/*
 * Lets the user pick a start and end date and lists one house's payment history in that range.
 * initView fills both date fields with a default range from three months ago to today, and
 * onCreate fires the first query on a worker thread; each later date pick queries again.
 * getHistory signs its parameters like the other requests, parses the "list" array into History
 * objects and posts them to myHandler. myHandler creates PayRecordAdapter on the first result and
 * swaps its data after that. Dates are shown as yyyy-MM-dd and sent with the dashes removed, as
 * yyyyMMdd.
 */
package com.selrelio.estate.module.payrecord;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.selrelio.estate.R;
import com.selrelio.estate.activity.MobileActivity;
import com.selrelio.estate.api.UserApiHandle;
import com.selrelio.estate.cache.UserCache;
import com.selrelio.estate.entity.History;
import com.selrelio.estate.security.Base64SecurityAction;
import com.selrelio.estate.security.BaseTransferEntity;
import com.selrelio.estate.utils.MD5Util;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * 缴费记录
 */
public class PayRecordActivity extends MobileActivity implements View.OnClickListener {
    /**
     * Hold the default range set by initView; only the first query uses them, and later queries
     * read the two text views instead.
     */
    String startDate;
    String endDate;
    /**
     * Captured once, so both pickers open on the day the screen was created, not on the date
     * currently shown.
     */
    private Calendar mCal = Calendar.getInstance();
    private TextView beforeDate;
    private TextView afterDate;
    /**
     * The house whose records are queried, taken from the "houId" extra; it is 0 when the extra is
     * absent.
     */
    private int selectHouId;
    private ListView recordList;
    UserApiHandle userApiHandle;//http
    UserCache userCache;
    List<History> hisList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_record);
        setTitle("缴费记录查询");
        initView();

        userApiHandle = new UserApiHandle(this);
        userCache = new UserCache(this);
        selectHouId = getIntent().getIntExtra("houId", 0);
        // initView has already run, so startDate and endDate are set before this thread reads
        // them.
        new Thread() {
            @Override
            public void run() {
                try {
                    getHistory(1, startDate.replace("-", ""), endDate.replace("-", ""));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    private void initView() {
        beforeDate = findViewById(R.id.before_date);
        beforeDate.setOnClickListener(this);
        afterDate = findViewById(R.id.after_date);
        afterDate.setOnClickListener(this);
        Date date = new Date();
        Date aDate = new Date();

        Calendar c = Calendar.getInstance();    //获得一个日历的实例
        c.setTime(date);    //初始化日历
        // Calendar.add clamps the day to the length of the target month, so the 31st steps back to
        // the 30th when that month has 30 days.
        c.add(Calendar.MONTH, -3);  //在月份上减3
        aDate = c.getTime();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        startDate = sdf.format(aDate);
        endDate = sdf.format(date);

        beforeDate.setText(startDate);
        afterDate.setText(endDate);
        recordList = findViewById(R.id.record_list);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.before_date:
                DatePickerDialog dialog = new DatePickerDialog(PayRecordActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        // DatePicker months run 0 to 11, so month < 9 means the shown month (month
                        // + 1) has one digit and needs a leading zero; e.g. month 2, day 5 gives
                        // "-03-05". Days under 10 get a zero the same way.
                        if (month < 9) {
                            if (dayOfMonth < 10) {
                                beforeDate.setText(year + "-" + "0" + (month + 1) + "-" + "0" + dayOfMonth);
                            } else {
                                beforeDate.setText(year + "-" + "0" + (month + 1) + "-" + dayOfMonth);
                            }
                        } else {
                            if (dayOfMonth < 10) {
                                beforeDate.setText(year + "-" + (month + 1) + "-" + "0" + dayOfMonth);
                            } else {
                                beforeDate.setText(year + "-" + (month + 1) + "-" + dayOfMonth);
                            }
                        }
                        // Queries at once on the main thread with the new start and the current
                        // end; the order of the two dates is not checked.
                        getHistory(1, beforeDate.getText().toString().trim().replace("-", ""), afterDate.getText().toString().trim().replace("-", ""));
                    }
                }, mCal.get(Calendar.YEAR), mCal.get(Calendar.MONTH), mCal.get(Calendar.DAY_OF_MONTH));
                dialog.show();
                break;
            case R.id.after_date:
                DatePickerDialog dialog1 = new DatePickerDialog(PayRecordActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        // Same zero padding as the start picker, applied to the end date.
                        if (month < 9) {
                            if (dayOfMonth < 10) {
                                afterDate.setText(year + "-" + "0" + (month + 1) + "-" + "0" + dayOfMonth);
                            } else {
                                afterDate.setText(year + "-" + "0" + (month + 1) + "-" + dayOfMonth);
                            }
                        } else {
                            if (dayOfMonth < 10) {
                                afterDate.setText(year + "-" + (month + 1) + "-" + "0" + dayOfMonth);
                            } else {
                                afterDate.setText(year + "-" + (month + 1) + "-" + dayOfMonth);
                            }
                        }
                        // Re-queries with the current start and the new end.
                        getHistory(1, beforeDate.getText().toString().trim().replace("-", ""), afterDate.getText().toString().trim().replace("-", ""));
                    }
                }, mCal.get(Calendar.YEAR), mCal.get(Calendar.MONTH), mCal.get(Calendar.DAY_OF_MONTH));
                dialog1.show();
                break;
        }
    }

    /**
     * Created by myHandler on the first result; later results reach it through onDateChange.
     */
    PayRecordAdapter adapter = null;

    /**
     * 按日期范围分页查询缴费记录
     *
     * @param currentPage 页码
     */
    private List<History> getHistory(int currentPage, String startDate, String endDate) {
        // Filters by house, page, pageCount 100 and the compact start and end dates.
        HashMap params = new HashMap();
        params.put("houId", selectHouId);
        params.put("currentPage", currentPage);
        params.put("pageCount", 100);
        params.put("startDate", startDate);
        params.put("endDate", endDate);
        String json = JSON.toJSONString(params);
        Log.e("LEE", json);
        String jsonObject = new Base64SecurityAction().doAction(json);
        // Signed the same way as the house requests: MD5 of the encoded payload followed by the
        // user's random key.
        String md5Str = MD5Util.encrypt(jsonObject + userCache.getUser().getRandomKey());
        BaseTransferEntity baseTransferEntity = new BaseTransferEntity();
        baseTransferEntity.setObject(jsonObject);
        baseTransferEntity.setSign(md5Str);
        Log.e("LEE", JSON.toJSONString(baseTransferEntity));
        userApiHandle.getJdHistory(" Bearer " + userCache.getUser().getToken(), baseTransferEntity, new Observer<String>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(String o) {
                try {
                    JSONObject houseObject = JSONObject.parseObject(o);
                    JSONArray jsonArray = houseObject.getJSONArray("list");
                    // A fresh list per response, so an empty "list" array shows no rows.
                    hisList = new ArrayList<>();
                    for (int i = 0; i < jsonArray.size(); i++) {
                        JSONObject object = jsonArray.getJSONObject(i);
                        History his = new History();
                        his.setCount(object.getIntValue("count"));
                        his.setDate(object.getString("date"));
                        his.setHouId(object.getIntValue("houId"));
                        his.setType(object.getString("type"));
                        hisList.add(his);
                    }
                    Message message = Message.obtain();
                    message.obj = hisList;
                    // No what is set; myHandler accepts every message as a history list.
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
        // Results reach the screen only through myHandler; the callers here ignore this return
        // value.
        return hisList;
    }

    private Handler myHandler = new Handler() {
        public void handleMessage(Message msg) {
            List<History> histories = (List<History>) msg.obj;
            // The first result sets the adapter on the ListView, and each later one only swaps its
            // backing list.
            if (adapter == null) {
                adapter = new PayRecordAdapter(PayRecordActivity.this, histories);
                recordList.setAdapter(adapter);
            } else {
                adapter.onDateChange(histories);
            }
        }
    };

}
