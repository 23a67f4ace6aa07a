package com.dorsaria.miinfm.account.data.remote;

import com.dorsaria.miinfm.account.data.AlbumDetailResponse;
import com.dorsaria.miinfm.account.data.AlbumListResponse;
import com.dorsaria.miinfm.account.data.BindAlbumRequest;
import com.dorsaria.miinfm.account.data.BindAlbumResponse;
import com.dorsaria.miinfm.account.data.BindDeviceRequest;
import com.dorsaria.miinfm.account.data.BindDeviceResponse;
import com.dorsaria.miinfm.account.data.DeviceInfoRequest;
import com.dorsaria.miinfm.account.data.DeviceInfoResponse;
import com.dorsaria.miinfm.account.data.DeviceTypeListResponse;
import com.dorsaria.miinfm.account.data.GetCodeResponse;
import com.dorsaria.miinfm.account.data.GetDefaultAvatarsResponse;
import com.dorsaria.miinfm.account.data.GetDefaultInterestResponse;
import com.dorsaria.miinfm.account.data.GetMyDevicesResponse;
import com.dorsaria.miinfm.account.data.GetMyInterestResponse;
import com.dorsaria.miinfm.account.data.GetPlayHistoryResponse;
import com.dorsaria.miinfm.account.data.LoginByEmailRequest;
import com.dorsaria.miinfm.account.data.LoginRequest;
import com.dorsaria.miinfm.account.data.LoginResponse;
import com.dorsaria.miinfm.account.data.LogoutResponse;
import com.dorsaria.miinfm.account.data.RefreshTokenResponse;
import com.dorsaria.miinfm.account.data.UnbindDeviceRequest;
import com.dorsaria.miinfm.account.data.UnbindDeviceResponse;
import com.dorsaria.miinfm.account.data.UnregisterResponse;
import com.dorsaria.miinfm.account.data.UpdatePWRequest;
import com.dorsaria.miinfm.account.data.UploadAvatarResponse;
import com.dorsaria.miinfm.account.data.UploadMyInterestRequest;
import com.dorsaria.miinfm.account.data.UploadMyInterestResponse;
import com.dorsaria.miinfm.account.data.UserInfoRequest;
import com.dorsaria.miinfm.account.data.UserInfoResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

import okhttp3.MultipartBody;

/**
 * 账号系统相关API
 */
public interface AccountApiInterface {

    /**
     * 登录 (手机号)
     */
    @POST("app/login")
    Call<LoginResponse> login(@Body LoginRequest request);

    /**
     * 登录 (邮箱)
     */
    @POST("app/loginByEmail")
    Call<LoginResponse> loginByEmail(@Body LoginByEmailRequest request);

    /**
     * 刷新token
     */
    @GET("app/token")
    Call<RefreshTokenResponse> refreshToken(@Header("Authorization") String token);

    /**
     * 退出登录
     */
    @DELETE("app/logout")
    Call<LogoutResponse> logout(@Header("Authorization") String token);

    /**
     * 注销账号
     */
    @DELETE("app/unregister")
    Call<UnregisterResponse> unregister(@Header("Authorization") String token);

    /**
     * 头像上传
     */
    @Multipart
    @POST("app/uploadImg")
    Call<UploadAvatarResponse> uploadAvatar(@Header("Authorization") String token, @Part MultipartBody.Part imgFile);

    /**
     * 创建用户信息
     */
    @POST("app/userinfo")
    Call<UserInfoResponse> uploadUserInfo(@Header("Authorization") String token, @Body UserInfoRequest request);

    /**
     * 查询用户信息
     */
    @GET("app/userinfo")
    Call<UserInfoResponse> getUserInfo(@Header("Authorization") String token);

    /**
     * 修改密码
     */
    @POST("uc/upwd")
    Call<LoginResponse> updatePassword(@Header("Authorization") String token, @Body UpdatePWRequest request);

    /**
     * 发送获取验证码请求
     */
    @GET("app/getVcode")
    Call<GetCodeResponse> requestPhoneCode(@Query("mobile") String mobile);

    /**
     * 发送获取验证码请求 (邮箱)
     */
    @GET("app/getEcode")
    Call<GetCodeResponse> requestEmailCode(@Query("email") String email);

    /**
     * 绑定设备
     */
    @POST("app/bindDevice")
    Call<BindDeviceResponse> bindDevice(@Header("Authorization") String token, @Body BindDeviceRequest request);

    /**
     * 解绑设备
     */
    @POST("app/unbindDevice")
    Call<UnbindDeviceResponse> unbindDevice(@Header("Authorization") String token, @Body UnbindDeviceRequest request);


    /**
     * 设备列表
     */
    @GET("app/myDevice")
    Call<GetMyDevicesResponse> getMyDevices(@Header("Authorization") String token);

    /**
     * 获取默认头像列表
     */
    @GET("app/defaultAvatar")
    Call<GetDefaultAvatarsResponse> getDefaultAvatars(@Header("Authorization") String token);

    /**
     * 获取默认兴趣列表
     */
    @GET("app/interestList")
    Call<GetDefaultInterestResponse> getDefaultInterest(@Header("Authorization") String token);

    /**
     * 获取自定义兴趣列表
     */
    @GET("app/myInterest")
    Call<GetMyInterestResponse> getMyInterest(@Header("Authorization") String token);

    /**
     * 上传自定义兴趣
     */
    @POST("app/addInterest")
    Call<UploadMyInterestResponse> uploadMyInterest(@Header("Authorization") String token, @Body UploadMyInterestRequest request);

    /**
     * 获取单设备详情
     */
    @POST("app/deviceInfo")
    Call<DeviceInfoResponse> getDeviceInfo(@Header("Authorization") String token, @Body DeviceInfoRequest request);

    /**
     * 获取专辑列表
     */
    @GET("app/albumList")
    Call<AlbumListResponse> getAlbumList(@Header("Authorization") String token);

    /**
     * 获取专辑详情
     */
    @GET("app/albumDetails")
    Call<AlbumDetailResponse> getAlbumDetails(@Header("Authorization") String token, @Query("albumId") String albumId);

    /**
     * 关注专辑
     */
    @POST("app/bindAlbum")
    Call<BindAlbumResponse> bindAlbum(@Header("Authorization") String token, @Body BindAlbumRequest request);

    /**
     * 设备列表
     */
    @GET("app/deviceList")
    Call<DeviceTypeListResponse> getDeviceTypeList(@Header("Authorization") String token);

    /**
     * 播放历史
     */
    @GET("device/playHistory")
    Call<GetPlayHistoryResponse> getPlayHistory(@Header("Authorization") String token, @Query("deviceId") long deviceId,
                                                @Query("page") int page, @Query("size") int size,
                                                @Query("day") String day, @Query("timestamp") long timestamp);
}
