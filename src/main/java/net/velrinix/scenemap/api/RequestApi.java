/*
 * Retrofit interface for the backend: each method POSTs form-encoded fields to the named relative
 * path and returns a Call that the caller executes or enqueues. WebViewActivity.requestConfig uses
 * getConfig through ApiService.
 */
package net.velrinix.scenemap.api;

import net.velrinix.scenemap.model.BaseResp;
import net.velrinix.scenemap.model.ConfigResp;
import net.velrinix.scenemap.model.PayListResp;
import net.velrinix.scenemap.model.PayStatusResp;
import net.velrinix.scenemap.model.WXCodeResp;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface RequestApi {

    @FormUrlEncoded
    @POST("addUser")
    Call<BaseResp> addUser(@Field("uid") String uid, @Field("name") String name, @Field("mobile") String mobile);

    @FormUrlEncoded
    @POST("updateUser")
    Call<BaseResp> updateUser(@Field("uid") String uid, @Field("name") String name, @Field("mobile") String mobile);

    @FormUrlEncoded
    @POST("createOrder")
    Call<WXCodeResp> createOrder(@Field("uid") String uid, @Field("price") int price,@Field("channel") String channel);

    @FormUrlEncoded
    @POST("getPayList")
    Call<PayListResp> getPayList(@Field("uid") String uid);

    @FormUrlEncoded
    @POST("checkPayStatus")
    Call<PayStatusResp> getPayStatus(@Field("uid") String uid);

    @FormUrlEncoded
    @POST("getConfigPro")
    Call<ConfigResp> getConfig(@Field("uid") String uid, @Field("ver") String ver,@Field("channel") String channel);
}
