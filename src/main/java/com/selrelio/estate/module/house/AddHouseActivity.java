/*
 * Lets an owner link a house to their account through three chained pickers and a signed submit.
 * Tapping the project field fetches the project list once, caches names and ids in parallel arrays
 * and shows a picker that sets proName and proId. Tapping the room field fetches that project's
 * units, and choosing a unit fetches its houses, whose picker sets houseId. The submit button
 * requires a chosen house, then sends the owner id, house id and invite code, signed as the other
 * user requests are, and on an empty response returns RESULT_OK to the caller and closes.
 */
package com.selrelio.estate.module.house;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.common.design.MaterialDialog;
import com.aldelin.lib.util.Tip;
import com.selrelio.estate.R;
import com.selrelio.estate.activity.MobileActivity;
import com.selrelio.estate.api.EnterApiHandle;
import com.selrelio.estate.api.UserApiHandle;
import com.selrelio.estate.cache.UserCache;
import com.selrelio.estate.security.Base64SecurityAction;
import com.selrelio.estate.security.BaseTransferEntity;
import com.selrelio.estate.utils.MD5Util;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.HashMap;

public class AddHouseActivity extends MobileActivity implements View.OnClickListener {
    UserCache userCache;
    private TextView selectHouse;
    private TextView selectRoom;
    private EditText inviteCode;
    EnterApiHandle apiHandle;
    UserApiHandle userApiHandle;

    /**
     * proName also serves as the "project chosen" flag: the room field does nothing while it is
     * null.
     */
    String proName;
    int proId;
    /**
     * Parallel arrays filled from one response, so index i of both describes the same project.
     * Null until the first successful fetch, and that null is what triggers the network call.
     */
    String[] proNameList;
    int[] proIdList;
    /**
     * 0, the int default, means no house has been chosen yet; the submit button checks for it.
     */
    int houseId;
    String code;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_house);
        setTitle("新增房屋");

        userCache = new UserCache(this);

        selectHouse = findViewById(R.id.registe_house);
        selectHouse.setOnClickListener(this);
        selectRoom = findViewById(R.id.registe_houseid);
        selectRoom.setOnClickListener(this);
        inviteCode = findViewById(R.id.invite_code);

        apiHandle = new EnterApiHandle(this);
        userApiHandle = new UserApiHandle(this);

        findViewById(R.id.btn_register).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.registe_house:
                // The project list is fetched only on the first tap; later taps reuse the cached
                // arrays.
                if (proNameList == null) {
                    apiHandle.getProList(new Observer<String>() {
                        @Override
                        public void onSubscribe(Disposable d) {

                        }

                        @Override
                        public void onNext(String s) {
                            // An empty body shows nothing. A parse failure, such as a missing
                            // "list" array, shows the failure tip instead of a dialog.
                            if (!TextUtils.isEmpty(s)) {
                                try {
                                    JSONObject jsonObject = JSONObject.parseObject(s);
                                    JSONArray array = jsonObject.getJSONArray("list");
                                    proNameList = new String[array.size()];
                                    proIdList = new int[array.size()];
                                    JSONObject item;
                                    for(int i = 0; i < array.size(); i++){
                                        item = array.getJSONObject(i);
                                        proNameList[i] = item.getString("proBuiName");
                                        proIdList[i] = item.getIntValue("proId");
                                    }

                                    // Called only after the loop has filled both arrays, so the
                                    // dialog sees complete data.
                                    showSelectProDialog();
                                } catch (Exception e) {
                                    Tip.show("获取信息失败");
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
                } else {
                    showSelectProDialog();
                }
                break;

            case R.id.registe_houseid:
                // Without a chosen project there is no proId to query, so the tap is ignored.
                if (proName == null) {
                    return;
                }
                // Unlike the project list, units are requested on every tap, so choosing a
                // different project gives fresh choices.
                apiHandle.getDyInfoList(proId, new Observer<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(String s) {
                        if (!TextUtils.isEmpty(s)) {
                            try {
                                JSONObject jsonObject = JSONObject.parseObject(s);
                                JSONArray array = jsonObject.getJSONArray("list");
                                String dyNames[] = new String[array.size()];
                                String dyNames_old[] = new String[array.size()];

                                for(int i = 0; i < array.size(); i++){
                                    // Each unit string is kept twice: dyNames_old holds the raw
                                    // value for the next request, and dyNames holds the display
                                    // label. replace changes every "-", so "3-2" shows as "3幢2单元"
                                    // while "3-2" is what gets sent on.
                                    dyNames[i] = dyNames_old[i] = array.getString(i);
                                    dyNames[i] = dyNames[i].replace("-","幢") + "单元";
                                }

                                showSelectDyDialog(dyNames, dyNames_old);
                            } catch (Exception e) {
                                Tip.show("获取信息失败");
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
                break;

            case R.id.btn_register://提交按钮
                // houseId only becomes non-zero through showSelectHouseDialog, so this enforces
                // the full project, unit, house sequence.
                if(houseId == 0){
                    Tip.show("选择房屋");
                }else {

                    // The trimmed invite code is sent even when it is empty; nothing checks it
                    // here.
                    code = inviteCode.getText().toString().trim();

                    //请求的json参数
                    HashMap<String, Object> params = new HashMap<>();
                    params.put("owId",userCache.getUser().getId());  //业主ID
                    params.put("houId",houseId);  //房屋ID
                    params.put("invitateCode",code);  //邀请码

                    String json = JSON.toJSONString(params);
                    Log.e("LEE", json);

                    // Same signing as the other user requests: the params JSON goes through
                    // Base64SecurityAction, and the MD5 of that string plus the user's randomKey
                    // becomes the sign.
                    String transferJson = new Base64SecurityAction().doAction(json);
                    String sign = MD5Util.encrypt(transferJson + userCache.getUser().getRandomKey());
                    BaseTransferEntity entity = new BaseTransferEntity();
                    entity.setObject(transferJson);
                    entity.setSign(sign);
                    Log.e("LEE", JSON.toJSONString(entity));

                    //访问接口，新增房屋
                    userApiHandle.addHouse(" Bearer " + userCache.getUser().getToken(), entity, new Observer<String>() {
                        @Override
                        public void onSubscribe(Disposable d) {

                        }
                        @Override
                        public void onNext(String s) {
                            // 成功时返回内容为空
                            if (TextUtils.isEmpty(s)) {
                                try {
                                    Tip.show("新增成功");
                                    // RESULT_OK tells the launching activity that a house was
                                    // added, and finish then closes this screen. A non-empty body
                                    // shows no message.
                                    setResult(RESULT_OK);
                                    finish();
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

                break;
        }
    }

    /**
     * Lists the cached project names. A tap stores the matching name and id by the same index and
     * shows the name in the project field.
     */
    private void showSelectProDialog() {
        MaterialDialog materialDialog = new MaterialDialog.Builder(this)
                .setItems(proNameList, new MaterialDialog.OnClickListener() {
                    @Override
                    public boolean onClick(DialogInterface dialog, int position) {
                        proName = proNameList[position];
                        proId = proIdList[position];
                        selectHouse.setText(proName);
                        return false;
                    }
                })
                .create();
        materialDialog.show();
    }

    /**
     * The position maps into both arrays, so the raw unit string from dyNames_old, not the display
     * label, is passed on.
     */
    private void showSelectDyDialog(String[] dyNames, String[] dyNames_old) {
        MaterialDialog materialDialog = new MaterialDialog.Builder(this)
                .setItems(dyNames, new MaterialDialog.OnClickListener() {
                    @Override
                    public boolean onClick(DialogInterface dialog, int position) {
                        String dyName = dyNames_old[position];
                        goSelectHouseByDy(dyName);
                        return false;
                    }
                })
                .create();
        materialDialog.show();
    }

    /**
     * Requests the houses of one unit of the current project, keyed by proId and the raw unit
     * string.
     */
    private void goSelectHouseByDy(String dyName) {
        apiHandle.getHouseList(proId, dyName, new Observer<String>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(String s) {
                if (!TextUtils.isEmpty(s)) {
                    try {
                        JSONObject jsonObject = JSONObject.parseObject(s);
                        JSONArray array = jsonObject.getJSONArray("list");
                        String houseNames_old[] = new String[array.size()];
                        String houseNames[] = new String[array.size()];
                        int houseIds[] = new int[array.size()];
                        JSONObject item;
                        for (int i = 0; i < array.size(); i++) {
                            item = array.getJSONObject(i);
                            houseNames_old[i] = item.getString("houNo");
                            // Only the first two dashes are replaced, in order: "3-2-101" becomes
                            // "3幢2单元101房号", so any later dash stays. houseIds keeps the same index
                            // as the label.
                            houseNames[i] = houseNames_old[i].replaceFirst("-","幢").replaceFirst("-","单元") + "房号";
                            houseIds[i] = item.getIntValue("houId");
                        }
                        showSelectHouseDialog(houseNames, houseIds);
                    } catch (Exception e) {
                        Tip.show("获取信息错误");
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

    /**
     * Setting houseId here is what unlocks the submit button; the room field shows the display
     * label, not the id.
     */
    private void showSelectHouseDialog(String[] houseNames, int[] houseIds) {
        MaterialDialog materialDialog = new MaterialDialog.Builder(this)
                .setItems(houseNames, new MaterialDialog.OnClickListener() {
                    @Override
                    public boolean onClick(DialogInterface dialog, int position) {
                        String houseName = houseNames[position];
                        houseId = houseIds[position];
                        selectRoom.setText(houseName);
                        return false;
                    }
                })
                .create();
        materialDialog.show();
    }
}
