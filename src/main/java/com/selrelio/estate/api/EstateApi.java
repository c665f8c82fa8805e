/*
 * Declares the server's endpoints as Retrofit POST methods that return an Observable<String>.
 * RetrofitUtil's shared Retrofit turns each method into a call, and the handle classes run them.
 * Paths have no leading slash, so they are appended to the base URL's path: a base ending in /v1/
 * sends login to .../v1/api/enter/login.
 */
package com.selrelio.estate.api;

import com.selrelio.estate.security.BaseTransferEntity;

import io.reactivex.Observable;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Header;
import retrofit2.http.POST;

/**
 * Every call of the app's server, in one place. Calls with a token send it as the Authorization
 * header and a signed BaseTransferEntity as the JSON body; the others send their arguments as a
 * form. Replies come in the errCode/result/errMess/data envelope; the observer gets the data.
 */
public interface EstateApi {

    /**
     * The header name used by every token-bearing method below.
     */
    String AUTHORIZATION = "Authorization";

    @FormUrlEncoded
    @POST("api/enter/login")
    Observable<String> login(@Field("phone") String phone, @Field("pwd") String pwd, @Field("loginType") int loginType);

    @FormUrlEncoded
    @POST("api/enter/loginDycNum")
    Observable<String> getLoginDycNum(@Field("phone") String phone);

    @FormUrlEncoded
    @POST("api/enter/regDycNum")
    Observable<String> getRegDycNum(@Field("phone") String phone);

    /**
     * It takes no arguments, so it is a plain POST with an empty body rather than a form.
     */
    @POST("api/enter/proList")
    Observable<String> getProList();

    @FormUrlEncoded
    @POST("api/enter/dyInfoList")
    Observable<String> getDyInfoList(@Field("proId") int proId);

    @FormUrlEncoded
    @POST("api/enter/houseList")
    Observable<String> getHouseList(@Field("proId") int proId, @Field("dyName") String dyName);

    /**
     * The server's field names are kept as written (houId, owName, owBirDate, owIdCard, owSex,
     * invitateCode); the parameter names differ, so match them by position.
     */
    @FormUrlEncoded
    @POST("api/enter/register")
    Observable<String> register(@Field("phone") String phone, @Field("houId") int houseId, @Field("owName") String name,
                                @Field("owBirDate") String ymd, @Field("pwd") String pwd, @Field("owIdCard") String idNo,
                                @Field("owSex") String gen, @Field("invitateCode") String inviteCode);

    /**
     * The Gson request converter serializes the entity to JSON, and the token goes out unchanged
     * as the header value.
     */
    @POST("api/enter/dycNum")
    Observable<String> getDycNum(@Header(AUTHORIZATION) String token, @Body BaseTransferEntity entity);

    @POST("api/enter/updatePassword")
    Observable<String> updatePassword(@Header(AUTHORIZATION) String token, @Body BaseTransferEntity entity);

    /**
     * The token-bearing calls from here on share one shape and differ only in path.
     */
    @POST("api/user/info")
    Observable<String> getUserInfoByIdHide(@Header(AUTHORIZATION) String token, @Body BaseTransferEntity entity);

    @POST("api/user/update")
    Observable<String> updateUserInfo(@Header(AUTHORIZATION) String token, @Body BaseTransferEntity entity);

    /**
     * This overloads the form getHouseList by parameter types, and the two go to different paths.
     */
    @POST("api/house/list")
    Observable<String> getHouseList(@Header(AUTHORIZATION) String token, @Body BaseTransferEntity entity);

    @POST("api/house/add")
    Observable<String> addHouse(@Header(AUTHORIZATION) String token, @Body BaseTransferEntity entity);

    @POST("api/house/delete")
    Observable<String> deleteHouse(@Header(AUTHORIZATION) String token, @Body BaseTransferEntity entity);

    @POST("api/house/family")
    Observable<String> getFamilyMember(@Header(AUTHORIZATION) String token, @Body BaseTransferEntity entity);

    @POST("api/house/jdCount")
    Observable<String> getJdCount(@Header(AUTHORIZATION) String token, @Body BaseTransferEntity entity);

    @POST("api/house/unpaidCount")
    Observable<String> getUnpaidCount(@Header(AUTHORIZATION) String token, @Body BaseTransferEntity entity);

    @POST("api/house/jdHistory")
    Observable<String> getJdHistory(@Header(AUTHORIZATION) String token, @Body BaseTransferEntity entity);

    @POST("api/pro/background")
    Observable<String> getBackground(@Header(AUTHORIZATION) String token, @Body BaseTransferEntity entity);

    @POST("api/ad/needList")
    Observable<String> getNeedAdList(@Header(AUTHORIZATION) String token, @Body BaseTransferEntity entity);

    @POST("api/ad/click")
    Observable<String> clickAd(@Header(AUTHORIZATION) String token, @Body BaseTransferEntity entity);

    @POST("api/notice/list")
    Observable<String> getNotificationList(@Header(AUTHORIZATION) String token, @Body BaseTransferEntity entity);

    /**
     * Unlike the notice list, this call sends no token, only the form field.
     */
    @FormUrlEncoded
    @POST("api/notice/detail")
    Observable<String> getNoticeDetail(@Field("noticeId") int noticeId);
}
