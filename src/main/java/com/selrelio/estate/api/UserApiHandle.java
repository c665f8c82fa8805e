/*
 * Wraps the token-bearing EstateApi calls, plus the form-based notice detail, for one screen. Each
 * method creates its call on the current shared Retrofit and passes it, with the caller's
 * observer, to RetrofitUtil.executeWithDialog. Every request therefore shows the waiting dialog on
 * the activity given at construction. The methods differ only in which EstateApi method they call,
 * and token and entity are forwarded as given, with no checks here.
 */
package com.selrelio.estate.api;

import android.support.v7.app.AppCompatActivity;

import com.aldelin.lib.http.util.RetrofitUtil;
import com.selrelio.estate.security.BaseTransferEntity;

import io.reactivex.Observer;

/**
 * The owner's signed calls (details, houses, ads, beans, notices, family), each run with the
 * library's waiting dialog on the given screen.
 */
public class UserApiHandle {

    /**
     * The screen that hosts the waiting dialog, held for the whole life of the handle.
     */
    private final AppCompatActivity activity;

    public UserApiHandle(AppCompatActivity activity) {
        this.activity = activity;
    }

    private EstateApi api() {
        // Built per call, so changes to the base URL or client are picked up by the next request.
        return RetrofitUtil.getRetrofit().create(EstateApi.class);
    }

    public void getUserInfoByIdHide(String token, BaseTransferEntity entity, Observer<String> observer) {
        // token is sent as the Authorization header and entity as the JSON body.
        RetrofitUtil.executeWithDialog(activity, api().getUserInfoByIdHide(token, entity), observer);
    }

    public void updateUserInfo(String token, BaseTransferEntity entity, Observer<String> observer) {
        RetrofitUtil.executeWithDialog(activity, api().updateUserInfo(token, entity), observer);
    }

    public void getHouseList(String token, BaseTransferEntity entity, Observer<String> observer) {
        // Uses the token overload of getHouseList, not the form one that EnterApiHandle calls.
        RetrofitUtil.executeWithDialog(activity, api().getHouseList(token, entity), observer);
    }

    public void addHouse(String token, BaseTransferEntity entity, Observer<String> observer) {
        RetrofitUtil.executeWithDialog(activity, api().addHouse(token, entity), observer);
    }

    public void deleteHouse(String token, BaseTransferEntity entity, Observer<String> observer) {
        RetrofitUtil.executeWithDialog(activity, api().deleteHouse(token, entity), observer);
    }

    public void getFamilyMember(String token, BaseTransferEntity entity, Observer<String> observer) {
        RetrofitUtil.executeWithDialog(activity, api().getFamilyMember(token, entity), observer);
    }

    public void getJdCount(String token, BaseTransferEntity entity, Observer<String> observer) {
        RetrofitUtil.executeWithDialog(activity, api().getJdCount(token, entity), observer);
    }

    public void getUnpaidCount(String token, BaseTransferEntity entity, Observer<String> observer) {
        RetrofitUtil.executeWithDialog(activity, api().getUnpaidCount(token, entity), observer);
    }

    public void getJdHistory(String token, BaseTransferEntity entity, Observer<String> observer) {
        RetrofitUtil.executeWithDialog(activity, api().getJdHistory(token, entity), observer);
    }

    public void getBackground(String token, BaseTransferEntity entity, Observer<String> observer) {
        RetrofitUtil.executeWithDialog(activity, api().getBackground(token, entity), observer);
    }

    public void getNeedAdList(String token, BaseTransferEntity entity, Observer<String> observer) {
        RetrofitUtil.executeWithDialog(activity, api().getNeedAdList(token, entity), observer);
    }

    public void clickAd(String token, BaseTransferEntity entity, Observer<String> observer) {
        RetrofitUtil.executeWithDialog(activity, api().clickAd(token, entity), observer);
    }

    public void getNotificationList(String token, BaseTransferEntity entity, Observer<String> observer) {
        // The list is a signed call, while getNoticeDetail below sends only noticeId as a form
        // field, with no token.
        RetrofitUtil.executeWithDialog(activity, api().getNotificationList(token, entity), observer);
    }

    public void getNoticeDetail(int noticeId, Observer<String> observer) {
        // noticeId goes out as a form field; since it is an int, it can never be null and is
        // always sent.
        RetrofitUtil.executeWithDialog(activity, api().getNoticeDetail(noticeId), observer);
    }
}
