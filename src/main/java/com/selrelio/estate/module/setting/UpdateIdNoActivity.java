/*
 * Lets the user change the ID number on their profile, and derives the birth date and sex from
 * that number. Choosing the submit menu item runs requestCode, which validates the number and
 * sends a full profile update. On an empty reply it starts refreshUserInfo, returns the new ID and
 * sex code to the caller and closes. refreshUserInfo fetches the profile by owner id and copies
 * the reply into the cached User. Both requests use the same envelope: JSON passed through
 * Base64SecurityAction, signed with an MD5 of that output plus the user's random key, and sent
 * with the cached token.
 */
package com.selrelio.estate.module.setting;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.aldelin.lib.util.Tip;
import com.selrelio.estate.R;
import com.selrelio.estate.activity.MobileActivity;
import com.selrelio.estate.api.UserApiHandle;
import com.selrelio.estate.cache.UserCache;
import com.selrelio.estate.entity.User;
import com.selrelio.estate.security.Base64SecurityAction;
import com.selrelio.estate.security.BaseTransferEntity;
import com.selrelio.estate.utils.MD5Util;
import com.selrelio.estate.utils.Utils;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.HashMap;
import java.util.Map;

public class UpdateIdNoActivity extends MobileActivity {

    private EditText newIdEt;
    String newId;
    int userId;
    UserApiHandle apiHandle;
    UserCache userCache;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_id_no);
        setTitle("修改身份证号");
        newIdEt = findViewById(R.id.content);
        userCache = new UserCache(this);
        apiHandle = new UserApiHandle(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        //添加menu布局文件
        getMenuInflater().inflate(R.menu.menu_submit, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            // Only the submit item sends the update; every other item falls through to the
            // superclass.
            case R.id.menu_submit: //保存标记
                requestCode();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void requestCode() {
        // The trimmed text is kept in the newId field because the reply callback later puts it
        // into the result intent.
        newId = newIdEt.getText().toString().trim();
        if (!Utils.iDCardValidate(newId)) {
            Tip.show("身份证信息有误");
            return;
        }
        // substring(6,12) takes six characters, the 7th through the 12th, and sends them unchanged
        // as owBirDate.
        String birthDay = newId.substring(6,12);
        // the 17th digit of the ID number is odd for men, even for women
        int sex = Integer.parseInt(newId.substring(16,17));
        if (sex%2 == 0){
            sex = 2;
        }else {
            sex = 1;
        }
        // A copy is needed because sex is reassigned above, and the anonymous Observer can capture
        // only effectively final locals.
        int sexNum = sex;
        Map<String, Object> paramMap = new HashMap<>();
        // The update sends the whole profile, with the id and name taken from the cache, so only
        // the ID card, birth date and sex change.
        paramMap.put("ownId", userCache.getUser().getId());
        paramMap.put("owName", userCache.getUser().getName());
        paramMap.put("owBirDate", birthDay);
        paramMap.put("owIdCard", newId);
        paramMap.put("owSex", sex);

        String jsonObject = JSON.toJSONString(paramMap);
        Log.e("LEE", jsonObject);
        Base64SecurityAction action = new Base64SecurityAction();
        String dataParam = action.doAction(jsonObject);
        // The signature covers the encoded payload followed by the cached random key, and both
        // values go into the transfer entity.
        String sign = MD5Util.encrypt(dataParam + userCache.getUser().getRandomKey());
        BaseTransferEntity baseTransferEntity = new BaseTransferEntity();
        baseTransferEntity.setObject(dataParam);
        baseTransferEntity.setSign(sign);
        Log.e("LEE", baseTransferEntity.toString());
        // The header value is the cached token with the Bearer prefix in front of it.
        String token = " Bearer " + userCache.getUser().getToken();
        apiHandle.updateUserInfo(token, baseTransferEntity, new Observer<String>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(String result) {
                // An empty reply counts as success; a non-empty reply shows nothing and keeps the
                // screen open.
                if (TextUtils.isEmpty(result)) {
                    try {
                        Tip.show("修改成功");
                        // refreshUserInfo only starts another request. The intent below carries
                        // the new ID and sex so that PersonMessageActivity can update its labels
                        // from the intent.
                        refreshUserInfo();
                        Intent intent2 = new Intent();
                        intent2.putExtra("id", newId);
                        intent2.putExtra("sex", sexNum);
                        setResult(RESULT_OK, intent2);
                        finish();
                    } catch (Exception e) {
                        Tip.show("修改失败");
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

    private void refreshUserInfo() {
        userId = userCache.getUser().getId();

        Map<String, Object> paramMap = new HashMap<>();
        // Only the owner id is sent, and the reply is read below as the profile JSON.
        paramMap.put("ownId", userCache.getUser().getId());

        String jsonObject = JSON.toJSONString(paramMap);
        Log.e("LEE", jsonObject);
        Base64SecurityAction action = new Base64SecurityAction();
        String dataParam = action.doAction(jsonObject);
        String sign = MD5Util.encrypt(dataParam + userCache.getUser().getRandomKey());
        BaseTransferEntity baseTransferEntity = new BaseTransferEntity();
        baseTransferEntity.setObject(dataParam);
        baseTransferEntity.setSign(sign);
        Log.e("LEE", baseTransferEntity.toString());
        String token = " Bearer " + userCache.getUser().getToken();
        apiHandle.getUserInfoByIdHide(token, baseTransferEntity, new Observer<String>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(String data) {
                // Each field of the reply overwrites the matching value in the cached User, and
                // setUser then stores that User. getIntValue yields 0 for a missing numeric key.
                JSONObject object = JSON.parseObject(data);
                User user = userCache.getUser();
                user.setId(object.getIntValue("owId"));
                user.setIdCard(object.getString("owIdCard"));
                user.setPhone(object.getString("owPhone"));
                user.setName(object.getString("owName"));
                user.setName(object.getString("owName"));
                user.setBirday(object.getString("owBirDate"));
                user.setSexType(object.getIntValue("owSex"));
                userCache.setUser(user);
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
