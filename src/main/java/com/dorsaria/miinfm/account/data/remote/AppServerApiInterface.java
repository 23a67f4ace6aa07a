/*
 * Declares two Retrofit GET endpoints that return QrCodeResponse: one takes the os and package
 * name, the other takes a code query.
 */
package com.dorsaria.miinfm.account.data.remote;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

import unnamed.QrCodeResponse;

public interface AppServerApiInterface {
    @GET("service/appQrcode")
    Call<QrCodeResponse> getAppQRCode(@Query("os") String os, @Query("packageName") String packageName);

    @GET("service/qrcode")
    Call<QrCodeResponse> getQRCode(@Query("code") String code);
}
