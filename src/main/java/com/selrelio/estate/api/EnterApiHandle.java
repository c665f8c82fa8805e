/*
 * Each method builds an EstateApi call on the current shared Retrofit and hands the observable and
 * the caller's observer to RetrofitUtil.executeWithDialog. The activity given at construction
 * hosts the dialog. Unsigned calls send plain arguments as form fields; getDycNum and
 * updatePassword add a token and a BaseTransferEntity body.
 */
package com.selrelio.estate.api;

import android.support.v7.app.AppCompatActivity;

import com.aldelin.lib.http.util.RetrofitUtil;
import com.selrelio.estate.security.BaseTransferEntity;

import io.reactivex.Observer;

/**
 * Login, SMS codes, the community/unit/room lists, registration and the password change, each run
 * with the library's waiting dialog on the given screen.
 */
public class EnterApiHandle {

    private final AppCompatActivity activity;

    public EnterApiHandle(AppCompatActivity activity) {
        this.activity = activity;
    }

    private EstateApi api() {
        // A fresh proxy is made per call, so a change of base URL or client in RetrofitUtil is
        // used by the next call.
        return RetrofitUtil.getRetrofit().create(EstateApi.class);
    }

    public void login(String phone, String pwd, int type, Observer<String> observer) {
        // type is sent as the loginType form field.
        RetrofitUtil.executeWithDialog(activity, api().login(phone, pwd, type), observer);
    }

    public void getLoginDycNum(String phone, Observer<String> observer) {
        RetrofitUtil.executeWithDialog(activity, api().getLoginDycNum(phone), observer);
    }

    public void getRegDycNum(String phone, Observer<String> observer) {
        RetrofitUtil.executeWithDialog(activity, api().getRegDycNum(phone), observer);
    }

    public void getProList(Observer<String> observer) {
        RetrofitUtil.executeWithDialog(activity, api().getProList(), observer);
    }

    public void getDyInfoList(int proId, Observer<String> observer) {
        RetrofitUtil.executeWithDialog(activity, api().getDyInfoList(proId), observer);
    }

    public void getHouseList(int proId, String dyName, Observer<String> observer) {
        RetrofitUtil.executeWithDialog(activity, api().getHouseList(proId, dyName), observer);
    }

    public void register(String phone, int houseId, String name, String ymd, String pwd, String idNo, String gen,
                         String inviteCode, Observer<String> observer) {
        // Arguments map by position to the server's field names, for example houseId to houId and
        // inviteCode to invitateCode; a null argument leaves its field out.
        RetrofitUtil.executeWithDialog(activity, api().register(phone, houseId, name, ymd, pwd, idNo, gen, inviteCode), observer);
    }

    public void getDycNum(String token, BaseTransferEntity entity, Observer<String> observer) {
        // token becomes the Authorization header, and entity is written as the JSON body.
        RetrofitUtil.executeWithDialog(activity, api().getDycNum(token, entity), observer);
    }

    public void updatePassword(String token, BaseTransferEntity entity, Observer<String> observer) {
        RetrofitUtil.executeWithDialog(activity, api().updatePassword(token, entity), observer);
    }
}
