/*
 * Second registration step: takes the house id, phone and invite code passed by RegisterActivity,
 * collects name, ID number and a password typed twice, checks them, and sends everything through
 * EnterApiHandle. Birth date and gender are derived from the ID number rather than asked for. A
 * success dialog closes the screen once it is confirmed.
 */
package com.selrelio.estate.module.register;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.common.design.MaterialDialog;
import com.aldelin.lib.util.Tip;
import com.selrelio.estate.R;
import com.selrelio.estate.activity.MobileActivity;
import com.selrelio.estate.api.EnterApiHandle;
import com.selrelio.estate.utils.Utils;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public class RegisterSecondActivity extends MobileActivity implements View.OnClickListener {
    EditText registe_name;
    EditText registe_idNo;
    EditText registe_password;
    EditText registe_password_again;

    int houseId;
    String phoneNumber;
    EnterApiHandle enterApiHandle;
    String inviteCode;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_second);

        // An absent extra yields 0 for houseId and null for the two strings.
        houseId = getIntent().getIntExtra("houseId", 0);
        phoneNumber = getIntent().getStringExtra("phone");
        inviteCode = getIntent().getStringExtra("invite_code");

        setTitle("注册");
        registe_name = findViewById(R.id.registe_name);
        registe_idNo = findViewById(R.id.registe_idNo);
        registe_password = findViewById(R.id.registe_password);
        registe_password_again = findViewById(R.id.registe_password_again);
        findViewById(R.id.btn_register).setOnClickListener(this);
    }

    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.btn_register:
                String name = registe_name.getText().toString();
                String idNo = registe_idNo.getText().toString();
                String password = registe_password.getText().toString();
                String password_again = registe_password_again.getText().toString();
                // Checks run in order: every field filled, then the ID number accepted by
                // Utils.iDCardValidate, then both passwords equal. The first failure shows a tip
                // and stops.
                if (TextUtils.isEmpty(name) || TextUtils.isEmpty(idNo) ||
                        TextUtils.isEmpty(password) || TextUtils.isEmpty(password_again)) {
                    Tip.show("有信息未输入");
                    return;
                }
                if (!Utils.iDCardValidate(idNo)) {
                    Tip.show("身份证信息有误");
                    return;
                }
                if (!password.equals(password_again)) {
                    Tip.show("两次输入的密码不一致");
                    return;
                }

                // Created on the first submit that passes the checks and reused after that.
                if (enterApiHandle == null) {
                    enterApiHandle = new EnterApiHandle(this);
                }

                //  由身份证第7至12位取出生年月；第17位为奇数取1（男），偶数取2（女）
                String ymd = idNo.substring(6, 12);
                // parseInt needs a digit at index 16, which depends on what iDCardValidate
                // accepts. For example, a 17th digit of 3 gives 1 and a 17th digit of 4 gives 2.
                String gen = Integer.parseInt(idNo.substring(16, 17)) % 2 != 0 ? "1" : "2";
                enterApiHandle.register(phoneNumber, houseId, name, ymd, password, idNo, gen, inviteCode, new Observer<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(String str) {
                        // Any emitted value is shown as success, and confirming the dialog
                        // finishes this activity.
                        new MaterialDialog.Builder(RegisterSecondActivity.this).
                                setTitle("提示").
                                setMessage("注册成功").
                                setPositiveButton("确定", new MaterialDialog.OnClickListener() {
                                    @Override
                                    public boolean onClick(DialogInterface dialog, int which) {
                                        finish();
                                        return false;
                                    }
                                }).create().show();
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });
                break;
        }
    }
}
