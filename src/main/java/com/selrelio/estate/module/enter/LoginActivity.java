/*
 * Runs the login screen. A stored User with a non-zero id skips straight to HomeActivity;
 * otherwise the user enters a phone number and either a password or an SMS code. Confirming the
 * SMS dialog switches loginType from 1 to 2 and requests a code. The sign-in button sends the
 * account, password and loginType through EnterApiHandle.login. A successful reply is parsed into
 * a User and saved with UserCache, and then HomeActivity is started.
 */
package com.selrelio.estate.module.enter;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.common.design.MaterialDialog;
import com.aldelin.lib.util.Tip;
import com.selrelio.estate.R;
import com.selrelio.estate.activity.FullScreenActivity;
import com.selrelio.estate.api.EnterApiHandle;
import com.selrelio.estate.cache.UserCache;
import com.selrelio.estate.entity.User;
import com.selrelio.estate.module.home.HomeActivity;
import com.selrelio.estate.module.register.RegisterActivity;
import com.selrelio.estate.utils.Utils;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/**
 * A login screen that offers login via phone number and password or SMS code.
 */
public class LoginActivity extends FullScreenActivity implements View.OnClickListener {
    /**
     * Static handle to the most recently created instance. It is cleared in onDestroy only when it
     * still points to this object, so destroying an older instance does not wipe out a newer one.
     */
    public static LoginActivity instance;
    String authCode;
    /**
     * Created lazily by whichever of sendMessageToPhone or jumpHome runs first, then shared by
     * both.
     */
    EnterApiHandle enterApiHandle;
    // UI references.
    private EditText mAccountsView;
    private EditText mPasswordView;
    private String mAccounts;
    private String mPassword;
    private CheckBox mAccountsCheckbox;
    private ImageButton mAccountsDelBtn;
    private ImageButton mPasswordDelBtn;
    /**
     * 1 is the default password login and 2 is SMS-code login. The value changes only when the SMS
     * dialog is confirmed, and it is never set back to 1 within this instance.
     */
    private int loginType = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        instance = this;

        mAccountsView = findViewById(R.id.accounts);
        mPasswordView = findViewById(R.id.password);
        findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });
        findViewById(R.id.login_right_text).setOnClickListener(this);
        findViewById(R.id.login_left_text).setOnClickListener(this);
        // Asks for coarse location only when it is not yet granted; request code 200 is matched in
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 200);
        }
        // Checked after setup. When a saved user has a non-zero id, the screen finishes and jumps
        // to HomeActivity without a new login.
        ifHasUserData();
    }

    @Override
    protected void onStart() {
        super.onStart();
        mAccountsDelBtn = findViewById(R.id.account_delete_img);
        mAccountsDelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAccountsView.setText("");
            }
        });
        mAccountsView.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear button follows the text: it is visible when Utils.validateString
                // accepts the text and invisible otherwise. This is re-checked on every edit,
                // including setText from the button itself.
                if (Utils.validateString(s.toString())) {
                    mAccountsDelBtn.setVisibility(View.VISIBLE);
                } else {
                    mAccountsDelBtn.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        mPasswordDelBtn = findViewById(R.id.pwd_delete_img);
        mPasswordDelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPasswordView.setText("");
            }
        });
        mPasswordView.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (Utils.validateString(s.toString())) {
                    mPasswordDelBtn.setVisibility(View.VISIBLE);
                } else {
                    mPasswordDelBtn.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_left_text://注册
                Intent intent = new Intent();
                intent.setClass(this, RegisterActivity.class);
                startActivity(intent);
                break;
            case R.id.login_right_text:
                mAccounts = mAccountsView.getText().toString();
                // The phone number must be exactly 11 characters long before a code is sent. For
                // example, a 10-digit entry shows the hint and no dialog appears.
                if (TextUtils.isEmpty(mAccounts) || mAccounts.length() != 11) {
                    Tip.show("请选输入正确的手机号码");
                    return;
                }

                new MaterialDialog.Builder(this)
                        .setTitle("提示")
                        .setMessage("将发送短信验证码到您手机，然后在密码栏中输入短信验证码即可登陆")
                        .setPositiveButton("确定", new MaterialDialog.OnClickListener() {
                            @Override
                            public boolean onClick(DialogInterface dialog, int which) {
                                // loginType is switched before the request, so a later sign-in
                                // submits the code typed into the password field as type 2.
                                loginType = 2;
                                sendMessageToPhone();
                                return false;
                            }
                        })
                        .setNegativeButton("取消", new MaterialDialog.OnClickListener() {
                            @Override
                            public boolean onClick(DialogInterface dialog, int which) {
                                return false;
                            }
                        }).create().show();

                break;

        }
    }


    /**
     * Attempts to sign in with the phone number and password (or SMS code)
     * entered in the login form. If a field is empty, a hint is shown and no
     * login attempt is made.
     */
    public void attemptLogin() {
        // Store values at the time of the login attempt.
        mAccounts = mAccountsView.getText().toString();
        // Both fields are read fresh at each attempt; any value mAccounts holds from the SMS path
        // is overwritten here.
        mPassword = mPasswordView.getText().toString();
        if (TextUtils.isEmpty(mAccounts) || TextUtils.isEmpty(mPassword)) {
            Tip.show("请输入账户的手机号与密码");
            return;
        }
        // Only emptiness is checked here; the 11-digit rule is enforced only on the SMS path.
        jumpHome();
    }


    public void sendMessageToPhone() {
        if (enterApiHandle == null) {
            enterApiHandle = new EnterApiHandle(this);
        }
        enterApiHandle.getLoginDycNum(mAccounts, new Observer<String>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(String s) {
                // Empty replies are ignored silently. A reply that is not JSON shows the error
                // tip, while JSON without verCode just leaves authCode null.
                if (!TextUtils.isEmpty(s)) {
                    try {
                        JSONObject jsonObject = JSONObject.parseObject(s);
                        authCode = jsonObject.getString("verCode");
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

    public void jumpHome() {
        if (enterApiHandle == null) {
            enterApiHandle = new EnterApiHandle(this);
        }
        // Sends mAccounts and mPassword as last captured by attemptLogin, together with the
        // current loginType.
        enterApiHandle.login(mAccounts, mPassword, loginType, new Observer<String>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(String s) {
                try {
                    // Any parse failure lands in the catch and shows the login error tip instead
                    // of saving a partial user. This includes a reply with no userInfo object,
                    // where getJSONObject gives null and the next call throws.
                    JSONObject jsonObject = JSONObject.parseObject(s);
                    User user = new User();
                    user.setToken(jsonObject.getString("token"));
                    user.setRandomKey(jsonObject.getString("randomKey"));

                    JSONObject userInfo = jsonObject.getJSONObject("userInfo");
                    // getIntValue turns a missing owId into 0, which ifHasUserData treats as no
                    // saved user on the next launch.
                    user.setId(userInfo.getIntValue("owId"));
                    user.setIdCard(userInfo.getString("owIdCard"));
                    user.setPhone(userInfo.getString("owPhone"));
                    user.setName(userInfo.getString("owName"));
                    user.setName(userInfo.getString("owName"));
                    user.setBirday(userInfo.getString("owBirDate"));
                    user.setSexType(userInfo.getIntValue("owSex"));

                    // The user is saved before leaving, so the next start of LoginActivity finds
                    // it in ifHasUserData.
                    new UserCache(LoginActivity.this).setUser(user);
                    gotoHomeActivity();
                } catch (Exception e) {
                    e.printStackTrace();
                    Tip.show("登陆返回错误");
                }
            }

            @Override
            public void onError(Throwable e) {

                Tip.show(e.getMessage());

            }

            @Override
            public void onComplete() {

            }
        });
    }

    private void gotoHomeActivity() {
        Intent intent = new Intent(this, HomeActivity.class);
        // Both the fresh-login path and the saved-user path set needGetUser to true, so
        // HomeActivity cannot tell them apart from this extra.
        intent.putExtra("needGetUser", true);
        startActivity(intent);
        // Finishing removes the login screen from the back stack, so pressing back from
        // HomeActivity does not return here.
        finish();

    }

    private void ifHasUserData() {

        User userData = new UserCache(this).getUser();
        // A cached user that failed to parse comes back null, and one with id 0 is treated the
        // same way, so in either case the screen stays on the login form.
        if (userData != null && userData.getId() != 0) {
            gotoHomeActivity();
        }
    }

    @Override
    protected void onDestroy() {
        if (instance == this) instance = null;
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 200) {
            // An empty grantResults array means the request was interrupted, and it is handled
            // like a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                //用户允许改权限，0表示允许，-1表示拒绝 PERMISSION_GRANTED = 0， PERMISSION_DENIED = -1
                //这里进行授权被允许的处理
                Log.e("Login", "权限已打开");
            } else {
                //用户不允许改权限，就提示用户引导用户到设置中去打开该权限
                Toast.makeText(this, "未开启定位权限,请手动到设置去开启权限", Toast.LENGTH_LONG).show();
            }
        }

    }
}
