/*
 * Changes the user's password using a check code requested for the cached phone number. The
 * countdown button calls requestCode, which asks the server for a code and, on a non-empty reply,
 * starts a 60-second countdown. The submit button checks that a new password and a code were
 * entered, stores the password in newPwd and calls updatePasword. updatePasword sends the phone
 * number, the new password and the code. On an empty reply the cached user is removed and the
 * login screen opens. Both requests are JSON passed through Base64SecurityAction, with an MD5
 * signature over that output plus the user's random key, and are sent with the cached token.
 */
package com.selrelio.estate.module.setting;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.aldelin.lib.util.Tip;
import com.selrelio.estate.R;
import com.selrelio.estate.activity.MobileActivity;
import com.selrelio.estate.api.EnterApiHandle;
import com.selrelio.estate.cache.UserCache;
import com.selrelio.estate.module.enter.LoginActivity;
import com.selrelio.estate.security.Base64SecurityAction;
import com.selrelio.estate.security.BaseTransferEntity;
import com.selrelio.estate.utils.CountDownButton;
import com.selrelio.estate.utils.MD5Util;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.HashMap;
import java.util.Map;

public class UpdatePasswordActivity extends MobileActivity implements View.OnClickListener {
    private EditText newPassword;
    private CountDownButton mCountDownButton;
    private EditText updateAuthcode;
    EnterApiHandle apiHandle;
    UserCache userCache;
    String phoneNumber;
    /**
     * onClick sets this before updatePasword runs, and updatePasword reads it instead of the
     * field's text.
     */
    String newPwd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_password);
        setTitle("修改密码");
        initView();
        apiHandle = new EnterApiHandle(this);
        userCache = new UserCache(this);
    }

    private void initView() {
        newPassword = findViewById(R.id.update_password);
        updateAuthcode = findViewById(R.id.update_authcode);
        mCountDownButton = findViewById(R.id.count_down_button);
        mCountDownButton.setOnClickListener(this);
        findViewById(R.id.btn_submit).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Submit goes ahead only when both fields are filled, and each missing field gets its
            // own prompt.
            case R.id.btn_submit:
                newPwd = newPassword.getText().toString().trim();
                // The password is trimmed before the check, so spaces alone count as empty, while
                // the code is checked untrimmed.
                if (newPassword != null && !"".equals(newPwd)) {
                    String code = updateAuthcode.getText().toString();
                    // The server checks the code with the new password.
                    if (!TextUtils.isEmpty(code)){
                        updatePasword();
                    }else{
                        Tip.show("请进行手机验证");
                    }
                }else{
                    Tip.show("请填写新密码");
                }
                break;
            case R.id.count_down_button:
                requestCode();
                break;
            default:
                break;
        }
    }

    private void requestCode() {
        // The phone number comes from the cached user, not from anything the user typed.
        phoneNumber = userCache.getUser().getPhone();
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("phone", phoneNumber);
        paramMap.put("messType", 3);

        String jsonObject = JSON.toJSONString(paramMap);
        Log.e("LEE", jsonObject);
        Base64SecurityAction action = new Base64SecurityAction();
        String dataParam = action.doAction(jsonObject);
        // The signature is an MD5 of the encoded payload followed by the cached random key.
        String sign = MD5Util.encrypt(dataParam + userCache.getUser().getRandomKey());
        BaseTransferEntity baseTransferEntity = new BaseTransferEntity();
        baseTransferEntity.setObject(dataParam);
        baseTransferEntity.setSign(sign);
        Log.e("LEE", baseTransferEntity.toString());
        String token = " Bearer " + userCache.getUser().getToken();
        apiHandle.getDycNum(token, baseTransferEntity, new Observer<String>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(String data) {
                // An empty reply does nothing. A non-empty reply starts the countdown before
                // parsing, so the countdown keeps running even when the parse fails and the error
                // toast shows.
                if (!TextUtils.isEmpty(data)) {
                    try {
                        mCountDownButton.startCountDown(60);
                        // The code stays with the server; a reply that can't be read is still an error.
                        JSONObject.parseObject(data);
                    } catch (Exception e) {
                        Tip.show("获取验证码错误");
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

    private void updatePasword() {
        phoneNumber = userCache.getUser().getPhone();
        // The code is read from the field again here, untrimmed, just as onClick checked it.
        String code =  updateAuthcode.getText().toString();
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("phone", phoneNumber);
        paramMap.put("newPwd", newPwd);
        paramMap.put("verCode", code);

        String jsonObject = JSON.toJSONString(paramMap);
        Base64SecurityAction action = new Base64SecurityAction();
        String dataParam = action.doAction(jsonObject);
        String sign = MD5Util.encrypt(dataParam + userCache.getUser().getRandomKey());
        BaseTransferEntity baseTransferEntity = new BaseTransferEntity();
        baseTransferEntity.setObject(dataParam);
        baseTransferEntity.setSign(sign);
        String token = " Bearer " + userCache.getUser().getToken();
        apiHandle.updatePassword(token, baseTransferEntity, new Observer<String>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(String data) {
                // An empty reply means the password changed; any other reply shows nothing.
                if (TextUtils.isEmpty(data)) {
                    try {
                        Tip.show("请重新登录");
                        Intent intent = new Intent(getApplication(), LoginActivity.class);
                        // The cached user is cleared before the login screen starts, and finish
                        // then closes this screen.
                        userCache.removeUser();
                        startActivity(intent);
                        finish();
                    } catch (Exception e) {
                        Tip.show("获取验证码错误");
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
}
