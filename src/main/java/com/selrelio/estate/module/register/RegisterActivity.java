/*
 * Runs the first registration step: the user picks a community, then a building unit, then a
 * house, and proves a phone number with an SMS code. Each list is fetched through EnterApiHandle,
 * parsed with fastjson and shown in a MaterialDialog. The choices and the server-returned code are
 * kept in fields that the register button checks before it hands house, phone and invite code to
 * RegisterSecondActivity and closes. Units can be fetched only after a community is chosen, and
 * houses only after a unit is chosen.
 */
package com.selrelio.estate.module.register;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.common.design.MaterialDialog;
import com.aldelin.lib.util.Tip;
import com.selrelio.estate.R;
import com.selrelio.estate.activity.MobileActivity;
import com.selrelio.estate.api.EnterApiHandle;
import com.selrelio.estate.utils.CountDownButton;
import com.selrelio.estate.utils.Utils;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public class RegisterActivity extends MobileActivity implements View.OnClickListener {
    private EditText registePhone;
    private TextView registe_houseid;
    private TextView selectedProName;
    private CheckBox registe_agree;
    private TextView registe_authcode;
    private TextView invite_code;
    private TextView yhxy;
    private TextView yszc;
    /**
     * Zero means no house is chosen. The register check treats 0 as missing, and choosing another
     * community resets it to 0.
     */
    int houseId;
    /**
     * Set in requestCode when a code is requested, so the number passed on is that one, not
     * whatever the phone field holds when register is tapped.
     */
    String phoneNumber;
    /**
     * Holds the server's verCode value. It stays null until a code request gets a non-empty reply,
     * and the typed code must equal it exactly.
     */
    String authCode;
    private CountDownButton mCountDownButton;
    int proId;
    String proName;
    /**
     * Parallel arrays filled in the same loop, so index i of each describes the same community.
     * They are loaded once and reused on later taps.
     */
    String[] proNameList;
    int[] proIdList;
    EnterApiHandle apiHandle;
    /**
     * Read from the invite field and trimmed on each register tap. It may be empty.
     */
    String inviteCode = "";

    @Deprecated
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_first);
        setTitle("注册");
        initView();

        apiHandle = new EnterApiHandle(this);
    }

    private void initView() {
        mCountDownButton = findViewById(R.id.count_down_button);
        mCountDownButton.setOnClickListener(this);
        selectedProName = findViewById(R.id.registe_house);
        selectedProName.setOnClickListener(this);
        registePhone = findViewById(R.id.registe_phone);
        registe_houseid = findViewById(R.id.registe_houseid);
        registe_houseid.setOnClickListener(this);
        registe_authcode = findViewById(R.id.registe_authcode);
        findViewById(R.id.btn_register).setOnClickListener(this);
        invite_code = findViewById(R.id.invite_code);
        registe_agree = findViewById(R.id.registe_agree);

        yhxy = findViewById(R.id.yhxy);
        yhxy.setOnClickListener(this);
        yszc = findViewById(R.id.yszc);
        yszc.setOnClickListener(this);

        // These underlined labels act as links; onClick opens the agreement and privacy screens
        // from them.
        yhxy.setText(Html.fromHtml("<u>众宝APP用户协议<u/>"));
        yszc.setText(Html.fromHtml("<u>众宝APP隐私政策<u/>"));

    }

    public void onClick(View v) {
        // Only the two agreement cases set intent, and it is launched once after the switch. The
        // other cases start their own work or return early.
        Intent intent = null;
        switch(v.getId()) {
            case R.id.btn_register:
                inviteCode = invite_code.getText().toString().trim();

                // Checks run in order: required data, then the agreement box, then the code. The
                // first failure shows a tip and stops.
                if (houseId == 0 || phoneNumber == null) {
                    Tip.show("请填写信息");
                    return;
                }
                if (!registe_agree.isChecked()) {
                    Tip.show("请阅读并同意相关协议");
                    return;
                }

                String authCodes = registe_authcode.getText().toString();
                // The untrimmed text is compared, so surrounding spaces make the match fail.
                if (authCode == null || TextUtils.isEmpty(authCodes) || !authCodes.equals(authCode)) {
                    Tip.show("请进行手机验证");
                    return;
                }

                // The countdown is stopped before this screen finishes.
                mCountDownButton.stopCountDown();
                Intent secondIntent = new Intent(this, RegisterSecondActivity.class);
                secondIntent.putExtra("houseId", houseId);
                secondIntent.putExtra("phone", phoneNumber);
                secondIntent.putExtra("invite_code", inviteCode);
                startActivity(secondIntent);
                finish();
                break;
            case R.id.count_down_button:
                String phone = registePhone.getText().toString();
                // Quick check before requestCode, which repeats it on the trimmed text. For
                // example, a 10-digit entry is rejected here and no request is sent.
                if (TextUtils.isEmpty(phone) || phone.length() != 11) {
                    Tip.show("请输入正确的手机号码！");
                    return;
                }

                requestCode();
                break;
            case R.id.registe_house:
                // The community list is fetched only while proNameList is null. An empty response
                // leaves it null, so the next tap fetches again.
                if (proNameList != null) {
                    showSelectProDialog();
                } else {
                    apiHandle.getProList(new Observer<String>() {
                        @Override
                        public void onSubscribe(Disposable d) {

                        }

                        @Override
                        public void onNext(String str) {
                            if (!TextUtils.isEmpty(str)) {
                                try {
                                    // Expects an object whose list array holds items with
                                    // proBuiName and proId. A parse error shows a failure tip.
                                    JSONObject js = JSONObject.parseObject(str);
                                    JSONArray jsonarray = js.getJSONArray("list");
                                    // JSONArray 转  String[]
                                    proNameList = new String[jsonarray.size()];
                                    proIdList = new int[jsonarray.size()];
                                    for (int i = 0; i < jsonarray.size(); i++) {
                                        JSONObject tmp = jsonarray.getJSONObject(i);
                                        proNameList[i] = tmp.getString("proBuiName");
                                        proIdList[i] = tmp.getIntValue("proId");
                                    }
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
                }
                break;
            case R.id.yhxy:
                intent = new Intent(this, AgreeMentActivity.class);
                break;
            case R.id.yszc:
                intent = new Intent(this, PrivacyActivity.class);
                break;
            case R.id.registe_houseid:
                // Units belong to the chosen community, so the tap is ignored until a community is
                // picked.
                if (proName == null) return;

                apiHandle.getDyInfoList(proId, new Observer<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(String str) {
                        if (!TextUtils.isEmpty(str)) {
                            try {
                                JSONObject js = JSONObject.parseObject(str);
                                JSONArray jsonarray = js.getJSONArray("list");
                                String[] dyNames = new String[jsonarray.size()];
                                String[] dyNames_old = new String[jsonarray.size()];
                                for (int i = 0; i < jsonarray.size(); i++) {
                                    // Keeps the raw entry for the house query and builds a display
                                    // label. Every hyphen is replaced before the suffix is added,
                                    // so a raw 3-1 becomes 3幢1单元.
                                    dyNames_old[i] = dyNames[i] = jsonarray.getString(i);
                                    dyNames[i] = dyNames[i].replace("-", "幢") + "单元";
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
        }

        if (intent != null) startActivity(intent);
    }

    /**
     * Lists proNameList; picking an entry stores its name and proId from the same index and clears
     * the earlier house id and label.
     */
    private void showSelectProDialog() {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this).
                setItems(proNameList, new MaterialDialog.OnClickListener() {
                    @Override
                    public boolean onClick(DialogInterface dialog, int which) {
                        proName = proNameList[which];
                        proId = proIdList[which];
                        selectedProName.setText(proName);
                        // A house picked in another community no longer applies.
                        houseId = 0;
                        registe_houseid.setText("");
                        return false;
                    }
                });
        builder.create().show();
    }

    /**
     * Shows the formatted labels but passes on the raw entry at the same index, because the house
     * query uses the unformatted unit string.
     */
    private void showSelectDyDialog(String[] dyNames, String[] dyNames_old) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this).
                setItems(dyNames, new MaterialDialog.OnClickListener() {
                    @Override
                    public boolean onClick(DialogInterface dialog, int which) {
                        //  根据单元，查询户
                        String dyName = dyNames_old[which];
                        goSelectHouseByDy(dyName);
                        return false;
                    }
                });
        builder.create().show();
    }

    /**
     * Fetches the houses for the current proId and the chosen raw unit, builds display names and
     * parallel ids, and opens the house picker.
     */
    private void goSelectHouseByDy(final String dyName) {
        apiHandle.getHouseList(proId, dyName, new Observer<String>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(String str) {
                if (!TextUtils.isEmpty(str)) {
                    try {
                        JSONObject js = JSONObject.parseObject(str);
                        JSONArray jsonarray = js.getJSONArray("list");
                        // JSONArray 转  String[] and int[]
                        String[] houNoNew = new String[jsonarray.size()];
                        String[] houName = new String[jsonarray.size()];
                        int[] houId = new int[jsonarray.size()];
                        for (int i = 0; i < jsonarray.size(); i++) {
                            JSONObject tmp = jsonarray.getJSONObject(i);
                            houNoNew[i] = tmp.getString("houNo");
                            // Only the first two hyphens are replaced, so a raw 3-1-502 is shown
                            // as 3幢1单元502房号. The houId at the same index is what gets stored.
                            houName[i] = houNoNew[i].replaceFirst("-", "幢").
                                    replaceFirst("-", "单元") +"房号";
                            houId[i] = tmp.getIntValue("houId");
                        }

                        showSelectHouseDialog(houName, houId);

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
     * Picking a house stores its id in houseId, which satisfies the register check, and shows the
     * formatted name in the house field.
     */
    private void showSelectHouseDialog(String[] houName, int[] houId) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this).
                setItems(houName, new MaterialDialog.OnClickListener() {
                    @Override
                    public boolean onClick(DialogInterface dialog, int which) {
                        String name = houName[which];
                        houseId = houId[which];
                        registe_houseid.setText(name);
                        return false;
                    }
                });
        builder.create().show();
    }

    /**
     * Checks the trimmed number and stores it. On a non-empty reply it starts a 60-second
     * countdown and keeps the returned verCode in authCode.
     */
    private void requestCode(){
        String string = registePhone.getText().toString().trim();

        if (TextUtils.isEmpty(string)) {
            Utils.showTip("请输入正确的手机号码", false);
            return;
        }else if (string.length() != 11){
            Utils.showTip("请输入正确的手机号码", false);
            return;
        }

        // Set before the request is sent, so the new number stays stored even if no reply arrives.
        phoneNumber = string;
        apiHandle.getRegDycNum(string, new Observer<String>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(String str) {
                if (!TextUtils.isEmpty(str)) {
                    try {
                        Tip.show("发送验证码成功，请耐心等待");
                        // The tip and countdown run before parsing, so they appear even when the
                        // reply holds no readable verCode.
                        mCountDownButton.startCountDown(60);
                        JSONObject js = JSONObject.parseObject(str);
                        authCode = js.getString("verCode");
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
