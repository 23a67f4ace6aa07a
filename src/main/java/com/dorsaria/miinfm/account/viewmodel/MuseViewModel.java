/*
 * Sends the app's account, device, album and play-history requests to the server and hands each
 * outcome to the screens through a LiveData. A request method packs its arguments into a request
 * object where the endpoint takes one, asks the Retrofit interface for a Call and enqueues it. The
 * callback then writes into the result field paired with that request. An error reply is read as a
 * JSON object with code and msg and rebuilt as a response object of the same type, so an observer
 * gets one type either way. setValue throws unless it runs on the main thread, so the Retrofit
 * client must deliver these callbacks there; getUserInfo and uploadUserInfo share userInfoResult.
 */
package com.dorsaria.miinfm.account.viewmodel;

import android.app.Application;
import android.util.Log;
import android.widget.Toast;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.dorsaria.miinfm.R;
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
import com.dorsaria.miinfm.account.data.GetPlayHistoryResponse;
import com.dorsaria.miinfm.account.data.LoginRequest;
import com.dorsaria.miinfm.account.data.LoginResponse;
import com.dorsaria.miinfm.account.data.LogoutResponse;
import com.dorsaria.miinfm.account.data.UnbindDeviceRequest;
import com.dorsaria.miinfm.account.data.UnbindDeviceResponse;
import com.dorsaria.miinfm.account.data.UnregisterResponse;
import com.dorsaria.miinfm.account.data.UploadAvatarResponse;
import com.dorsaria.miinfm.account.data.UploadMyInterestRequest;
import com.dorsaria.miinfm.account.data.UploadMyInterestResponse;
import com.dorsaria.miinfm.account.data.UserInfoRequest;
import com.dorsaria.miinfm.account.data.UserInfoResponse;
import com.dorsaria.miinfm.account.data.remote.AccountApiInterface;

import java.io.File;
import java.io.IOException;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import unnamed.RetrofitClient;

/**
 * Holds one LiveData per account, device and album request, and fills it from Retrofit callbacks.
 * A result field stays null until its observe method runs. Every callback checks that field first,
 * so a response that arrives before the matching observe method was called is dropped and nothing
 * is posted. Call the observe method before starting the request it reports. Observers get null
 * after a network failure, the parsed body on a 2xx status, and an object holding only code and msg
 * on any other status.
 */
public class MuseViewModel extends AndroidViewModel {

    /**
     * Built once in the constructor, and every request method reads it when called. It is public
     * and not final, so code holding this view model can replace it, and later requests would then
     * go through the replacement.
     */
    public AccountApiInterface accountApi;
    /**
     * Each result field below starts as null and is created by its observe method on the first
     * call. Later calls return the same instance, so all observers of one request share a single
     * stream. LiveData hands its current value to each newly active observer, so an observer that
     * joins late still receives the last value set.
     */
    public MutableLiveData<LoginResponse> loginResult;
    public MutableLiveData<LogoutResponse> logoutResult;
    /**
     * Filled only by requestPhoneCode. That request takes no token, so this stream can be observed
     * and used before any login has happened.
     */
    public MutableLiveData<GetCodeResponse> codeResult;
    public MutableLiveData<UnregisterResponse> unregisterResult;
    public MutableLiveData<GetDefaultAvatarsResponse> defaultAvatarsResult;
    public MutableLiveData<GetDefaultInterestResponse> defaultInterestResult;
    public MutableLiveData<UploadMyInterestResponse> uploadInterestResult;
    public MutableLiveData<UploadAvatarResponse> uploadAvatarResult;
    /**
     * Shared by getUserInfo and uploadUserInfo. Both write a UserInfoResponse here, so a value
     * cannot be traced back to the request that produced it, and if both are in flight the reply
     * that arrives later overwrites the earlier one.
     */
    public MutableLiveData<UserInfoResponse> userInfoResult;
    public MutableLiveData<BindDeviceResponse> bindDeviceResult;
    public MutableLiveData<UnbindDeviceResponse> unbindDeviceResult;
    /**
     * Each getDeviceTypeList reply replaces the whole value, so observers only ever see the most
     * recently fetched set of types.
     */
    public MutableLiveData<DeviceTypeListResponse> deviceTypeListResult;
    public MutableLiveData<GetMyDevicesResponse> myDevicesResult;
    /**
     * Holds one page at a time. Each getPlayHistory reply replaces the previous value, so a screen
     * that shows several pages must keep the earlier pages itself.
     */
    public MutableLiveData<GetPlayHistoryResponse> playHistoryResult;
    public MutableLiveData<BindAlbumResponse> bindAlbumResult;
    public MutableLiveData<AlbumListResponse> albumListResult;
    public MutableLiveData<AlbumDetailResponse> albumDetailResult;
    /**
     * Filled by getDeviceInfo. Only one value is held, so asking about two devices in a row leaves
     * whichever reply arrives last.
     */
    public MutableLiveData<DeviceInfoResponse> deviceInfoResult;

    /**
     * The ViewModel framework calls this with the Application, once per view model instance. The
     * API proxy made here lives as long as the view model.
     */
    public MuseViewModel(Application application) {
        super(application);
        // create returns a dynamic proxy for the interface. Calling one of its methods only builds
        // a Call, and nothing goes over the network until enqueue runs in a request method below.
        accountApi = RetrofitClient.getRetrofit().create(AccountApiInterface.class);
    }

    /**
     * Returns the field typed as LiveData, so a caller holding this reference can observe but
     * cannot set values. It feeds the screen that calls bindAlbum.
     */
    public LiveData<BindAlbumResponse> observeBindAlbumResult() {
        if (bindAlbumResult == null) {
            bindAlbumResult = new MutableLiveData<>();
        }
        return bindAlbumResult;
    }

    /**
     * Builds a BindDeviceRequest from deviceId and the hardware and software versions. The token
     * goes to the interface as its own argument, separate from the body. Nothing is returned: the
     * outcome reaches the stream from observeBindDeviceResult through the callback.
     */
    public void bindDevice(String token, String deviceId, String hwVersion, String swVersion) {
        // Every log line in this class uses the tag LoginViewModel, so filter logcat on that tag
        // when tracing any of these requests.
        Log.d("LoginViewModel", "bindDevice");
        // 发起绑定设备请求
        BindDeviceRequest bindDeviceRequest = new BindDeviceRequest();
        bindDeviceRequest.setDeviceId(deviceId);
        bindDeviceRequest.setHwVersion(hwVersion);
        bindDeviceRequest.setSwVersion(swVersion);

        // enqueue returns at once and the reply arrives later on the callback. A Call can be run
        // only once, so a retry needs a new bindDevice call rather than reusing this Call.
        Call<BindDeviceResponse> call = accountApi.bindDevice(token, bindDeviceRequest);
        if (null != call) {
            call.enqueue(new Callback<BindDeviceResponse>() {
                @Override
                public void onFailure(Call<BindDeviceResponse> call, Throwable t) {
                    // Retrofit calls onFailure when the request could not reach the server or the
                    // reply could not be processed, for example a success body the converter
                    // cannot parse. No HTTP status is available in this branch.
                    Log.e("LoginViewModel", t.toString());
                    // Uses the application context because no activity is held. Like setValue, a
                    // Toast needs the main thread, and the callback is expected to run there.
                    Toast.makeText(getApplication(), R.string.network_error_default, Toast.LENGTH_SHORT).show();
                    if (bindDeviceResult != null) {
                        // Null is the failure marker that observers test for. An error reply never
                        // produces null here, because it is posted as an object that carries code
                        // and msg.
                        bindDeviceResult.setValue(null);
                    }
                }

                @Override
                public void onResponse(Call<BindDeviceResponse> call, Response<BindDeviceResponse> response) {
                    // The field is checked when the reply arrives, not when the request was sent.
                    // A screen that calls observeBindDeviceResult after bindDevice, but before the
                    // reply comes back, still receives the result.
                    if (bindDeviceResult != null) {
                        // body() is null whenever the status is not 2xx, so this line logs null
                        // for error replies. The error text is logged from errorBody below
                        // instead.
                        Log.d("LoginViewModel", "bindDevice onResponse body " + response.body());
                        // Any 2xx status counts as success; only other statuses carry the error
                        // body parsed below.
                        if (response.isSuccessful()) {
                            bindDeviceResult.setValue(response.body());
                        } else {
                            try {
                                // errorBody is non-null for a non-2xx Response. string() reads the
                                // body to the end and closes it, so it can be read only once,
                                // which is why the text is kept in a local for both the log and
                                // the parse.
                                String responseBodyToString = response.errorBody().string();
                                Log.w("LoginViewModel", "error " + responseBodyToString);
                                // Example: a 400 reply with body {"code": 1001, "msg": "bad
                                // device"} yields a BindDeviceResponse with code 1001 and msg "bad
                                // device". Its other fields keep whatever the no-argument
                                // constructor gives them.
                                JSONObject json = new JSONObject(responseBodyToString);
                                BindDeviceResponse errorResponse = new BindDeviceResponse();
                                // getInt and getString throw JSONException when the key is
                                // missing. getInt also accepts a numeric string such as "1001" and
                                // converts it, but a value that is not numeric throws.
                                errorResponse.setCode(json.getInt("code"));
                                errorResponse.setMsg(json.getString("msg"));
                                bindDeviceResult.setValue(errorResponse);
                            } catch (IOException e) {
                                e.printStackTrace();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        if (bindDeviceResult != null) {
                            bindDeviceResult.setValue(null);
                        }
                    }
                }
            });
        }
    }

    public LiveData<BindDeviceResponse> observeBindDeviceResult() {
        if (bindDeviceResult == null) {
            bindDeviceResult = new MutableLiveData<>();
        }
        return bindDeviceResult;
    }

    public LiveData<DeviceInfoResponse> observeDeviceInfoResult() {
        if (deviceInfoResult == null) {
            deviceInfoResult = new MutableLiveData<>();
        }
        return deviceInfoResult;
    }

    public LiveData<DeviceTypeListResponse> observeDeviceTypeList() {
        if (deviceTypeListResult == null) {
            deviceTypeListResult = new MutableLiveData<>();
        }
        return deviceTypeListResult;
    }

    /**
     * Fetches one album by albumId. The result goes to albumDetailResult, which exists only after
     * observeAlbumDetailResult has run. Non-2xx replies follow the same code/msg parsing as
     * bindDevice.
     */
    public void getAlbumDetails(String token, String albumId) {
        Log.d("LoginViewModel", "getAlbumDetails");

        // 发起请求
        Call<AlbumDetailResponse> call = accountApi.getAlbumDetails(token, albumId);
        // albumId goes to the interface as a plain String with no request object. The device calls
        // differ: they wrap their ids in a request class.
        if (null != call) {
            call.enqueue(new Callback<AlbumDetailResponse>() {
                @Override
                public void onFailure(Call<AlbumDetailResponse> call, Throwable t) {
                    Log.e("LoginViewModel", t.toString());
                    Toast.makeText(getApplication(), R.string.network_error_default, Toast.LENGTH_SHORT).show();
                    if (albumDetailResult != null) {
                        albumDetailResult.setValue(null);
                    }
                }

                @Override
                public void onResponse(Call<AlbumDetailResponse> call, Response<AlbumDetailResponse> response) {
                    if (albumDetailResult != null) {
                        Log.d("LoginViewModel", "getAlbumDetails onResponse body " + response.body());
                        if (response.isSuccessful()) {
                            // A 2xx reply with an empty body, such as a 204, gives body() null.
                            // Observers cannot tell that null apart from the one posted after a
                            // network failure.
                            albumDetailResult.setValue(response.body());
                        } else {
                            try {
                                String responseBodyToString = response.errorBody().string();
                                Log.w("LoginViewModel", "error " + responseBodyToString);
                                JSONObject json = new JSONObject(responseBodyToString);
                                AlbumDetailResponse errorResponse = new AlbumDetailResponse();
                                errorResponse.setCode(json.getInt("code"));
                                errorResponse.setMsg(json.getString("msg"));
                                albumDetailResult.setValue(errorResponse);
                            } catch (IOException e) {
                                e.printStackTrace();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        if (albumDetailResult != null) {
                            albumDetailResult.setValue(null);
                        }
                    }
                }
            });
        }
    }

    /**
     * Takes only the token and sends no body. Its reply goes to the stream returned by
     * observeAlbumListResult.
     */
    public void getAlbumList(String token) {
        Log.d("LoginViewModel", "getAlbumList");

        // 发起请求
        Call<AlbumListResponse> call = accountApi.getAlbumList(token);
        if (null != call) {
            call.enqueue(new Callback<AlbumListResponse>() {
                @Override
                public void onFailure(Call<AlbumListResponse> call, Throwable t) {
                    Log.e("LoginViewModel", t.toString());
                    Toast.makeText(getApplication(), R.string.network_error_default, Toast.LENGTH_SHORT).show();
                    if (albumListResult != null) {
                        albumListResult.setValue(null);
                    }
                }

                @Override
                public void onResponse(Call<AlbumListResponse> call, Response<AlbumListResponse> response) {
                    if (albumListResult != null) {
                        Log.d("LoginViewModel", "getAlbumList onResponse body " + response.body());
                        if (response.isSuccessful()) {
                            // The parsed list is posted as is, with no filtering or caching here,
                            // so each reply replaces the previous list for every observer.
                            albumListResult.setValue(response.body());
                        } else {
                            try {
                                String responseBodyToString = response.errorBody().string();
                                Log.w("LoginViewModel", "error " + responseBodyToString);
                                JSONObject json = new JSONObject(responseBodyToString);
                                AlbumListResponse errorResponse = new AlbumListResponse();
                                errorResponse.setCode(json.getInt("code"));
                                errorResponse.setMsg(json.getString("msg"));
                                albumListResult.setValue(errorResponse);
                            } catch (IOException e) {
                                e.printStackTrace();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        if (albumListResult != null) {
                            albumListResult.setValue(null);
                        }
                    }
                }
            });
        }
    }

    /**
     * Sends only the token. The parsed reply, or the code and msg object built from an error
     * reply, goes to defaultAvatarsResult.
     */
    public void getDefaultAvatars(String token) {
        Log.d("LoginViewModel", "getDefaultAvatars");

        // 发起请求
        Call<GetDefaultAvatarsResponse> call = accountApi.getDefaultAvatars(token);
        if (null != call) {
            call.enqueue(new Callback<GetDefaultAvatarsResponse>() {
                @Override
                public void onFailure(Call<GetDefaultAvatarsResponse> call, Throwable t) {
                    Log.e("LoginViewModel", t.toString());
                    Toast.makeText(getApplication(), R.string.network_error_default, Toast.LENGTH_SHORT).show();
                    if (defaultAvatarsResult != null) {
                        defaultAvatarsResult.setValue(null);
                    }
                }

                @Override
                public void onResponse(Call<GetDefaultAvatarsResponse> call, Response<GetDefaultAvatarsResponse> response) {
                    if (defaultAvatarsResult != null) {
                        Log.d("LoginViewModel", "getDefaultAvatars onResponse body " + response.body());
                        if (response.isSuccessful()) {
                            defaultAvatarsResult.setValue(response.body());
                        } else {
                            try {
                                String responseBodyToString = response.errorBody().string();
                                Log.w("LoginViewModel", "error " + responseBodyToString);
                                JSONObject json = new JSONObject(responseBodyToString);
                                GetDefaultAvatarsResponse errorResponse = new GetDefaultAvatarsResponse();
                                errorResponse.setCode(json.getInt("code"));
                                errorResponse.setMsg(json.getString("msg"));
                                defaultAvatarsResult.setValue(errorResponse);
                            } catch (IOException e) {
                                e.printStackTrace();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        if (defaultAvatarsResult != null) {
                            defaultAvatarsResult.setValue(null);
                        }
                    }
                }
            });
        }
    }

    /**
     * Feeds the screen that calls getDefaultAvatars. It is unrelated to uploadAvatarResult, so
     * picking a default and uploading a photo report separately.
     */
    public LiveData<GetDefaultAvatarsResponse> observeDefaultAvatarsResult() {
        if (defaultAvatarsResult == null) {
            defaultAvatarsResult = new MutableLiveData<>();
        }
        return defaultAvatarsResult;
    }

    /**
     * Sends only the token and reports on defaultInterestResult. uploadMyInterest, which sends
     * tags, reports on a separate stream, so the two results never overwrite each other.
     */
    public void getDefaultInterest(String token) {
        Log.d("LoginViewModel", "getDefaultInterest");

        // 发起请求
        Call<GetDefaultInterestResponse> call = accountApi.getDefaultInterest(token);
        if (null != call) {
            call.enqueue(new Callback<GetDefaultInterestResponse>() {
                @Override
                public void onFailure(Call<GetDefaultInterestResponse> call, Throwable t) {
                    Log.e("LoginViewModel", t.toString());
                    Toast.makeText(getApplication(), R.string.network_error_default, Toast.LENGTH_SHORT).show();
                    if (defaultInterestResult != null) {
                        defaultInterestResult.setValue(null);
                    }
                }

                @Override
                public void onResponse(Call<GetDefaultInterestResponse> call, Response<GetDefaultInterestResponse> response) {
                    if (defaultInterestResult != null) {
                        Log.d("LoginViewModel", "getDefaultInterest onResponse body " + response.body());
                        if (response.isSuccessful()) {
                            defaultInterestResult.setValue(response.body());
                        } else {
                            try {
                                String responseBodyToString = response.errorBody().string();
                                Log.w("LoginViewModel", "error " + responseBodyToString);
                                JSONObject json = new JSONObject(responseBodyToString);
                                GetDefaultInterestResponse errorResponse = new GetDefaultInterestResponse();
                                errorResponse.setCode(json.getInt("code"));
                                errorResponse.setMsg(json.getString("msg"));
                                defaultInterestResult.setValue(errorResponse);
                            } catch (IOException e) {
                                e.printStackTrace();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        if (defaultInterestResult != null) {
                            defaultInterestResult.setValue(null);
                        }
                    }
                }
            });
        }
    }

    public LiveData<GetDefaultInterestResponse> observeDefaultInterestResult() {
        if (defaultInterestResult == null) {
            defaultInterestResult = new MutableLiveData<>();
        }
        return defaultInterestResult;
    }

    /**
     * Takes the device id as a long, while bindDevice takes a String, and sends it inside a
     * DeviceInfoRequest body.
     */
    public void getDeviceInfo(String token, long deviceId) {
        Log.d("LoginViewModel", "getDeviceInfo");

        // 发起请求
        DeviceInfoRequest deviceInfoRequest = new DeviceInfoRequest();
        deviceInfoRequest.setDeviceId(deviceId);
        // The token and the body are separate arguments, and the body carries only the device id.
        Call<DeviceInfoResponse> call = accountApi.getDeviceInfo(token, deviceInfoRequest);
        if (null != call) {
            call.enqueue(new Callback<DeviceInfoResponse>() {
                @Override
                public void onFailure(Call<DeviceInfoResponse> call, Throwable t) {
                    Log.e("LoginViewModel", t.toString());
                    Toast.makeText(getApplication(), R.string.network_error_default, Toast.LENGTH_SHORT).show();
                    if (deviceInfoResult != null) {
                        deviceInfoResult.setValue(null);
                    }
                }

                @Override
                public void onResponse(Call<DeviceInfoResponse> call, Response<DeviceInfoResponse> response) {
                    if (deviceInfoResult != null) {
                        Log.d("LoginViewModel", "getDeviceInfo onResponse body " + response.body());
                        if (response.isSuccessful()) {
                            deviceInfoResult.setValue(response.body());
                        } else {
                            try {
                                String responseBodyToString = response.errorBody().string();
                                Log.w("LoginViewModel", "error " + responseBodyToString);
                                JSONObject json = new JSONObject(responseBodyToString);
                                DeviceInfoResponse errorResponse = new DeviceInfoResponse();
                                errorResponse.setCode(json.getInt("code"));
                                errorResponse.setMsg(json.getString("msg"));
                                deviceInfoResult.setValue(errorResponse);
                            } catch (IOException e) {
                                e.printStackTrace();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        if (deviceInfoResult != null) {
                            deviceInfoResult.setValue(null);
                        }
                    }
                }
            });
        }
    }

    /**
     * Fetches the device types that can be bound. observeDeviceTypeList must run first.
     */
    public void getDeviceTypeList(String token) {
        Log.d("LoginViewModel", "getDeviceTypeList");

        // 发起请求
        Call<DeviceTypeListResponse> call = accountApi.getDeviceTypeList(token);
        if (null != call) {
            call.enqueue(new Callback<DeviceTypeListResponse>() {
                @Override
                public void onFailure(Call<DeviceTypeListResponse> call, Throwable t) {
                    Log.e("LoginViewModel", t.toString());
                    Toast.makeText(getApplication(), R.string.network_error_default, Toast.LENGTH_SHORT).show();
                    if (deviceTypeListResult != null) {
                        deviceTypeListResult.setValue(null);
                    }
                }

                @Override
                public void onResponse(Call<DeviceTypeListResponse> call, Response<DeviceTypeListResponse> response) {
                    if (deviceTypeListResult != null) {
                        Log.d("LoginViewModel", "getDeviceTypeList onResponse body " + response.body());
                        if (response.isSuccessful()) {
                            // A 2xx reply replaces whatever type list observers last received.
                            deviceTypeListResult.setValue(response.body());
                        } else {
                            try {
                                String responseBodyToString = response.errorBody().string();
                                Log.w("LoginViewModel", "error " + responseBodyToString);
                                JSONObject json = new JSONObject(responseBodyToString);
                                DeviceTypeListResponse errorResponse = new DeviceTypeListResponse();
                                errorResponse.setCode(json.getInt("code"));
                                errorResponse.setMsg(json.getString("msg"));
                                deviceTypeListResult.setValue(errorResponse);
                            } catch (IOException e) {
                                e.printStackTrace();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Sends only the token. bindDevice and unbindDevice report on their own streams and never
     * touch myDevicesResult, so after either succeeds this must be called again before observers
     * see the changed list.
     */
    public void getMyDevices(String token) {
        Log.d("LoginViewModel", "getMyDevices");

        // 发起请求
        Call<GetMyDevicesResponse> call = accountApi.getMyDevices(token);
        if (null != call) {
            call.enqueue(new Callback<GetMyDevicesResponse>() {
                @Override
                public void onFailure(Call<GetMyDevicesResponse> call, Throwable t) {
                    Log.e("LoginViewModel", t.toString());
                    Toast.makeText(getApplication(), R.string.network_error_default, Toast.LENGTH_SHORT).show();
                    if (myDevicesResult != null) {
                        myDevicesResult.setValue(null);
                    }
                }

                @Override
                public void onResponse(Call<GetMyDevicesResponse> call, Response<GetMyDevicesResponse> response) {
                    if (myDevicesResult != null) {
                        Log.d("LoginViewModel", "getMyDevices onResponse body " + response.body());
                        if (response.isSuccessful()) {
                            myDevicesResult.setValue(response.body());
                        } else {
                            try {
                                String responseBodyToString = response.errorBody().string();
                                Log.w("LoginViewModel", "error " + responseBodyToString);
                                JSONObject json = new JSONObject(responseBodyToString);
                                GetMyDevicesResponse errorResponse = new GetMyDevicesResponse();
                                errorResponse.setCode(json.getInt("code"));
                                errorResponse.setMsg(json.getString("msg"));
                                myDevicesResult.setValue(errorResponse);
                            } catch (IOException e) {
                                e.printStackTrace();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        if (myDevicesResult != null) {
                            myDevicesResult.setValue(null);
                        }
                    }
                }
            });
        }
    }

    public LiveData<GetMyDevicesResponse> observeMyDevicesResult() {
        if (myDevicesResult == null) {
            myDevicesResult = new MutableLiveData<>();
        }
        return myDevicesResult;
    }

    /**
     * Requests one page of play history for a device and day. page and day are passed through
     * unchanged, and nothing here checks the format of day.
     */
    public void getPlayHistory(String token, long deviceId, int page, String day) {
        // The request also passes a fixed 20 after page, and the current time in milliseconds as
        // its last argument. Two calls with the same page and day therefore still differ in that
        // final argument.
        Log.d("LoginViewModel", "getPlayHistory, deviceId: "
                + deviceId + ", page: " + page + ", day: " + day);

        // 发起请求
        Call<GetPlayHistoryResponse> call = accountApi.getPlayHistory(token, deviceId, page,
                20, day, System.currentTimeMillis());
        if (null != call) {
            call.enqueue(new Callback<GetPlayHistoryResponse>() {
                @Override
                public void onFailure(Call<GetPlayHistoryResponse> call, Throwable t) {
                    // This failure log names the method. The other requests' failure logs print
                    // only the throwable.
                    Log.e("LoginViewModel", "getPlayHistory onFailure: " + t.toString());
                    Toast.makeText(getApplication(), R.string.network_error_default, Toast.LENGTH_SHORT).show();
                    if (playHistoryResult != null) {
                        playHistoryResult.setValue(null);
                    }
                }

                @Override
                public void onResponse(Call<GetPlayHistoryResponse> call, Response<GetPlayHistoryResponse> response) {
                    if (playHistoryResult != null) {
                        Log.d("LoginViewModel", "getPlayHistory onResponse body " + response.body());
                        if (response.isSuccessful()) {
                            // These extra logs tell a success apart from an error reply in logcat
                            // even when the body prints as null.
                            Log.d("LoginViewModel", "getPlayHistory onResponse 200");
                            // The page is posted whole, replacing whatever page the stream held
                            // before.
                            playHistoryResult.setValue(response.body());
                        } else {
                            Log.d("LoginViewModel", "getPlayHistory onResponse error");
                            try {
                                String responseBodyToString = response.errorBody().string();
                                Log.w("LoginViewModel", "error " + responseBodyToString);
                                JSONObject json = new JSONObject(responseBodyToString);
                                GetPlayHistoryResponse errorResponse = new GetPlayHistoryResponse();
                                errorResponse.setCode(json.getInt("code"));
                                errorResponse.setMsg(json.getString("msg"));
                                playHistoryResult.setValue(errorResponse);
                            } catch (IOException e) {
                                e.printStackTrace();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        if (playHistoryResult != null) {
                            playHistoryResult.setValue(null);
                        }
                    }
                }
            });
        }
    }

    public LiveData<GetPlayHistoryResponse> observePlayHistoryResult() {
        if (playHistoryResult == null) {
            playHistoryResult = new MutableLiveData<>();
        }
        return playHistoryResult;
    }

    /**
     * Sends only the token. Its reply goes to userInfoResult, the same stream that uploadUserInfo
     * writes, so an observer that starts both cannot assume which request a value came from.
     */
    public void getUserInfo(String token) {
        Log.d("LoginViewModel", "getUserInfo");

        // 发起请求
        Call<UserInfoResponse> call = accountApi.getUserInfo(token);
        if (null != call) {
            call.enqueue(new Callback<UserInfoResponse>() {
                @Override
                public void onFailure(Call<UserInfoResponse> call, Throwable t) {
                    Log.e("LoginViewModel", t.toString());
                    Toast.makeText(getApplication(), R.string.network_error_default, Toast.LENGTH_SHORT).show();
                    if (userInfoResult != null) {
                        userInfoResult.setValue(null);
                    }
                }

                @Override
                public void onResponse(Call<UserInfoResponse> call, Response<UserInfoResponse> response) {
                    if (userInfoResult != null) {
                        Log.d("LoginViewModel", "getUserInfo onResponse body " + response.body());
                        if (response.isSuccessful()) {
                            userInfoResult.setValue(response.body());
                        } else {
                            try {
                                String responseBodyToString = response.errorBody().string();
                                Log.w("LoginViewModel", "error " + responseBodyToString);
                                JSONObject json = new JSONObject(responseBodyToString);
                                UserInfoResponse errorResponse = new UserInfoResponse();
                                errorResponse.setCode(json.getInt("code"));
                                errorResponse.setMsg(json.getString("msg"));
                                userInfoResult.setValue(errorResponse);
                            } catch (IOException e) {
                                e.printStackTrace();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        if (userInfoResult != null) {
                            userInfoResult.setValue(null);
                        }
                    }
                }
            });
        }
    }

    /**
     * Sends the LoginRequest exactly as the caller built it, and nothing here validates it. The
     * Call is built before the log line, and loginRequest must not be null because getMobile is
     * called on it.
     */
    public void login(LoginRequest loginRequest) {
        // 发起请求的结果
        Call<LoginResponse> call = accountApi.login(loginRequest);

        Log.d("LoginViewModel", "loginRequest:" + loginRequest.getMobile());
        // 监听请求端的回应
        if (null != call) {
            call.enqueue(new Callback<LoginResponse>() {
                @Override
                public void onFailure(Call<LoginResponse> call, Throwable t) {
                    Log.e("LoginViewModel", t.toString());
                    Toast.makeText(getApplication(), R.string.network_error_default, Toast.LENGTH_SHORT).show();
                    if (loginResult != null) {
                        loginResult.setValue(null);
                    }
                }

                @Override
                public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                    // Logs the Response object itself, which shows its status, before any check
                    // runs.
                    Log.d("LoginViewModel", "onResponse = " + response);
                    if ((response != null) && (loginResult != null)) {
                        Log.d("LoginViewModel", "body " + response.body());
                        // Only a 2xx status counts as success, and it posts the parsed body, which
                        // can be null if the reply had no body.
                        if (response.isSuccessful()) {
                            // 发送Result到UI处理
                            loginResult.setValue(response.body());
                        } else {
                            try {
                                // 获得错误回应体的结构
                                String responseBodyToString = response.errorBody().string();
                                Log.w("LoginViewModel", "error " + responseBodyToString);
                                JSONObject json = new JSONObject(responseBodyToString);
                                LoginResponse errorResponse = new LoginResponse();
                                errorResponse.setCode(json.getInt("code"));
                                errorResponse.setMsg(json.getString("msg"));
                                loginResult.setValue(errorResponse);
                            } catch (IOException | JSONException e) {
                                e.printStackTrace();
                                // An unreadable error reply ends the request as a failure does.
                                loginResult.setValue(null);
                            }
                        }
                    } else {
                        if (loginResult != null) {
                            loginResult.setValue(null);
                        }
                    }
                }
            });
        }
    }

    /**
     * Call before login. A screen that rotates and observes again gets the last login result
     * again, because LiveData hands its current value to each newly active observer.
     */
    public LiveData<LoginResponse> observeLoginResult() {
        if (loginResult == null) {
            loginResult = new MutableLiveData<>();
        }
        return loginResult;
    }

    /**
     * Sends only the token and reports the server's reply. Nothing here clears the token or any
     * stored login state.
     */
    public void logout(String token) {
        Log.d("LoginViewModel", "logout");
        // 发起退出登录请求
        Call<LogoutResponse> call = accountApi.logout(token);
        if (null != call) {
            call.enqueue(new Callback<LogoutResponse>() {
                @Override
                public void onFailure(Call<LogoutResponse> call, Throwable t) {
                    Log.e("LoginViewModel", t.toString());
                    Toast.makeText(getApplication(), R.string.network_error_default, Toast.LENGTH_SHORT).show();
                    if (logoutResult != null) {
                        logoutResult.setValue(null);
                    }
                }

                @Override
                public void onResponse(Call<LogoutResponse> call, Response<LogoutResponse> response) {
                    if (logoutResult != null) {
                        Log.d("LoginViewModel", "logout onResponse body " + response.body());
                        if (response.isSuccessful()) {
                            logoutResult.setValue(response.body());
                        } else {
                            try {
                                String responseBodyToString = response.errorBody().string();
                                Log.w("LoginViewModel", "error " + responseBodyToString);
                                JSONObject json = new JSONObject(responseBodyToString);
                                LogoutResponse errorResponse = new LogoutResponse();
                                errorResponse.setCode(json.getInt("code"));
                                errorResponse.setMsg(json.getString("msg"));
                                logoutResult.setValue(errorResponse);
                            } catch (IOException e) {
                                e.printStackTrace();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        if (logoutResult != null) {
                            logoutResult.setValue(null);
                        }
                    }
                }
            });
        }
    }

    public LiveData<LogoutResponse> observeLogoutResult() {
        if (logoutResult == null) {
            logoutResult = new MutableLiveData<>();
        }
        return logoutResult;
    }

    /**
     * Returns the stream that requestPhoneCode fills.
     */
    public LiveData<GetCodeResponse> observeCodeResult() {
        if (codeResult == null) {
            codeResult = new MutableLiveData<>();
        }
        return codeResult;
    }

    /**
     * Takes no token. The phone number is the only input and is passed straight to the interface,
     * with no request object.
     */
    public void requestPhoneCode(String phoneNumber) {
        Log.d("LoginViewModel", "requestPhoneCode: " + phoneNumber);

        // 发起请求获取验证码
        Call<GetCodeResponse> call = accountApi.requestPhoneCode(phoneNumber);
        if (null != call) {
            call.enqueue(new Callback<GetCodeResponse>() {
                @Override
                public void onFailure(Call<GetCodeResponse> call, Throwable t) {
                    // No toast is shown here, unlike most requests. The null posted below is the
                    // only failure signal the caller gets.
                    Log.e("LoginViewModel", t.toString());
                    if (codeResult != null) {
                        codeResult.setValue(null);
                    }
                }

                @Override
                public void onResponse(Call<GetCodeResponse> call, Response<GetCodeResponse> response) {
                    if (codeResult != null) {
                        Log.d("LoginViewModel", "onResponse body " + response.body());
                        if (response.isSuccessful()) {
                            // 发送Result到UI处理
                            codeResult.setValue(response.body());
                        } else {
                            try {
                                // 获得错误回应体的结构
                                String responseBodyToString = response.errorBody().string();
                                Log.w("LoginViewModel", "error " + responseBodyToString);
                                JSONObject json = new JSONObject(responseBodyToString);
                                GetCodeResponse errorResponse = new GetCodeResponse();
                                errorResponse.setCode(json.getInt("code"));
                                errorResponse.setMsg(json.getString("msg"));
                                codeResult.setValue(errorResponse);
                            } catch (IOException e) {
                                e.printStackTrace();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        if (codeResult != null) {
                            codeResult.setValue(null);
                        }
                    }
                }
            });
        }
    }

    /**
     * Sends deviceId as a long inside an UnbindDeviceRequest and reports only on
     * unbindDeviceResult. myDevicesResult keeps its old list until getMyDevices runs again.
     */
    public void unbindDevice(String token, long deviceId) {
        Log.d("LoginViewModel", "unbindDevice");
        // 发起请求
        UnbindDeviceRequest unbindDeviceRequest = new UnbindDeviceRequest();
        unbindDeviceRequest.setDeviceId(deviceId);

        Call<UnbindDeviceResponse> call = accountApi.unbindDevice(token, unbindDeviceRequest);
        if (null != call) {
            call.enqueue(new Callback<UnbindDeviceResponse>() {
                @Override
                public void onFailure(Call<UnbindDeviceResponse> call, Throwable t) {
                    Log.e("LoginViewModel", t.toString());
                    Toast.makeText(getApplication(), R.string.network_error_default, Toast.LENGTH_SHORT).show();
                    if (unbindDeviceResult != null) {
                        unbindDeviceResult.setValue(null);
                    }
                }

                @Override
                public void onResponse(Call<UnbindDeviceResponse> call, Response<UnbindDeviceResponse> response) {
                    if (unbindDeviceResult != null) {
                        Log.d("LoginViewModel", "unbindDevice onResponse body " + response.body());
                        if (response.isSuccessful()) {
                            unbindDeviceResult.setValue(response.body());
                        } else {
                            try {
                                String responseBodyToString = response.errorBody().string();
                                Log.w("LoginViewModel", "error " + responseBodyToString);
                                JSONObject json = new JSONObject(responseBodyToString);
                                UnbindDeviceResponse errorResponse = new UnbindDeviceResponse();
                                errorResponse.setCode(json.getInt("code"));
                                errorResponse.setMsg(json.getString("msg"));
                                unbindDeviceResult.setValue(errorResponse);
                            } catch (IOException e) {
                                e.printStackTrace();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        if (unbindDeviceResult != null) {
                            unbindDeviceResult.setValue(null);
                        }
                    }
                }
            });
        }
    }

    public LiveData<UnbindDeviceResponse> observeUnbindDeviceResult() {
        if (unbindDeviceResult == null) {
            unbindDeviceResult = new MutableLiveData<>();
        }
        return unbindDeviceResult;
    }

    /**
     * Sends only the token and reports the server's reply. Nothing here clears local login state.
     */
    public void unregister(String token) {
        Log.d("LoginViewModel", "unregister");
        // 发起请求
        Call<UnregisterResponse> call = accountApi.unregister(token);
        if (null != call) {
            call.enqueue(new Callback<UnregisterResponse>() {
                @Override
                public void onFailure(Call<UnregisterResponse> call, Throwable t) {
                    Log.e("LoginViewModel", t.toString());
                    Toast.makeText(getApplication(), R.string.network_error_default, Toast.LENGTH_SHORT).show();
                    if (unregisterResult != null) {
                        unregisterResult.setValue(null);
                    }
                }

                @Override
                public void onResponse(Call<UnregisterResponse> call, Response<UnregisterResponse> response) {
                    if (unregisterResult != null) {
                        Log.d("LoginViewModel", "unregister onResponse body " + response.body());
                        if (response.isSuccessful()) {
                            unregisterResult.setValue(response.body());
                        } else {
                            try {
                                String responseBodyToString = response.errorBody().string();
                                Log.w("LoginViewModel", "error " + responseBodyToString);
                                JSONObject json = new JSONObject(responseBodyToString);
                                UnregisterResponse errorResponse = new UnregisterResponse();
                                errorResponse.setCode(json.getInt("code"));
                                errorResponse.setMsg(json.getString("msg"));
                                unregisterResult.setValue(errorResponse);
                            } catch (IOException e) {
                                e.printStackTrace();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        if (unregisterResult != null) {
                            unregisterResult.setValue(null);
                        }
                    }
                }
            });
        }
    }

    public LiveData<UnregisterResponse> observeUnregisterResult() {
        if (unregisterResult == null) {
            unregisterResult = new MutableLiveData<>();
        }
        return unregisterResult;
    }

    /**
     * Uploads photo as a single multipart part. photo must not be null, because getName is called
     * on it before the request is built.
     */
    public void uploadAvatar(String token, File photo) {
        Log.d("LoginViewModel", "uploadAvatar");
        // A RequestBody made from a File does not read it yet: OkHttp streams the file while the
        // request is written, so the file must still exist then, and a missing file ends in
        // onFailure. The declared type is always image/jpg, whatever the file holds.
        RequestBody photoPart = RequestBody.create(MediaType.parse("image/jpg"), photo);
        // The form field is named file, and the part's filename is the file's own name. For
        // example, /cache/avatar_1.jpg is sent with filename avatar_1.jpg.
        MultipartBody.Part part = MultipartBody.Part.createFormData("file", photo.getName(), photoPart);

        // 发起请求
        Call<UploadAvatarResponse> call = accountApi.uploadAvatar(token, part);
        if (null != call) {
            call.enqueue(new Callback<UploadAvatarResponse>() {
                @Override
                public void onFailure(Call<UploadAvatarResponse> call, Throwable t) {
                    // Logs and posts null but shows no toast, so observers must surface the
                    // failure themselves.
                    Log.e("LoginViewModel", t.toString());
                    if (uploadAvatarResult != null) {
                        uploadAvatarResult.setValue(null);
                    }
                }

                @Override
                public void onResponse(Call<UploadAvatarResponse> call, Response<UploadAvatarResponse> response) {
                    if (uploadAvatarResult != null) {
                        Log.d("LoginViewModel", "uploadAvatar onResponse body " + response.body());
                        if (response.isSuccessful()) {
                            uploadAvatarResult.setValue(response.body());
                        } else {
                            try {
                                String responseBodyToString = response.errorBody().string();
                                Log.w("LoginViewModel", "error " + responseBodyToString);
                                JSONObject json = new JSONObject(responseBodyToString);
                                UploadAvatarResponse errorResponse = new UploadAvatarResponse();
                                errorResponse.setCode(json.getInt("code"));
                                errorResponse.setMsg(json.getString("msg"));
                                uploadAvatarResult.setValue(errorResponse);
                            } catch (IOException e) {
                                e.printStackTrace();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        if (uploadAvatarResult != null) {
                            uploadAvatarResult.setValue(null);
                        }
                    }
                }
            });
        }
    }

    public LiveData<UploadAvatarResponse> observeUploadAvatarResult() {
        if (uploadAvatarResult == null) {
            uploadAvatarResult = new MutableLiveData<>();
        }
        return uploadAvatarResult;
    }

    /**
     * Sends interestList as the tags of an UploadMyInterestRequest. Nothing here checks for a null
     * or empty list or for repeated entries, so what such a list means is left to the server.
     */
    public void uploadMyInterest(String token, List<String> interestList) {
        Log.d("LoginViewModel", "uploadMyInterest");
        // 发起请求
        UploadMyInterestRequest uploadMyInterestRequest = new UploadMyInterestRequest();
        uploadMyInterestRequest.setTags(interestList);
        Call<UploadMyInterestResponse> call = accountApi.uploadMyInterest(token, uploadMyInterestRequest);
        if (null != call) {
            call.enqueue(new Callback<UploadMyInterestResponse>() {
                @Override
                public void onFailure(Call<UploadMyInterestResponse> call, Throwable t) {
                    Log.e("LoginViewModel", t.toString());
                    Toast.makeText(getApplication(), R.string.network_error_default, Toast.LENGTH_SHORT).show();
                    if (uploadInterestResult != null) {
                        uploadInterestResult.setValue(null);
                    }
                }

                @Override
                public void onResponse(Call<UploadMyInterestResponse> call, Response<UploadMyInterestResponse> response) {
                    if (uploadInterestResult != null) {
                        Log.d("LoginViewModel", "uploadMyInterest onResponse body " + response.body());
                        if (response.isSuccessful()) {
                            uploadInterestResult.setValue(response.body());
                        } else {
                            try {
                                String responseBodyToString = response.errorBody().string();
                                Log.w("LoginViewModel", "error " + responseBodyToString);
                                JSONObject json = new JSONObject(responseBodyToString);
                                UploadMyInterestResponse errorResponse = new UploadMyInterestResponse();
                                errorResponse.setCode(json.getInt("code"));
                                errorResponse.setMsg(json.getString("msg"));
                                uploadInterestResult.setValue(errorResponse);
                            } catch (IOException e) {
                                e.printStackTrace();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        if (uploadInterestResult != null) {
                            uploadInterestResult.setValue(null);
                        }
                    }
                }
            });
        }
    }

    /**
     * Feeds the screen that calls uploadMyInterest. It is separate from defaultInterestResult, so
     * uploading never replaces the offered tags.
     */
    public LiveData<UploadMyInterestResponse> observeUploadInterestResult() {
        if (uploadInterestResult == null) {
            uploadInterestResult = new MutableLiveData<>();
        }
        return uploadInterestResult;
    }

    /**
     * Sets age, gender, nickname and avatar from the arguments on every call, with no way to leave
     * one out of the request.
     */
    public void uploadUserInfo(String token, int age, int gender, String name, String avatar) {
        Log.d("LoginViewModel", "uploadUserInfo");
        // 发起请求
        UserInfoRequest userInfoRequest = new UserInfoRequest();
        userInfoRequest.setAge(age);
        userInfoRequest.setGender(gender);
        userInfoRequest.setNickname(name);
        userInfoRequest.setAvatar(avatar);
        Call<UserInfoResponse> call = accountApi.uploadUserInfo(token, userInfoRequest);
        if (null != call) {
            call.enqueue(new Callback<UserInfoResponse>() {
                @Override
                public void onFailure(Call<UserInfoResponse> call, Throwable t) {
                    Log.e("LoginViewModel", t.toString());
                    // Failure here posts null to the shared userInfoResult, so a screen observing
                    // it cannot tell whether the read or the write failed.
                    Toast.makeText(getApplication(), R.string.network_error_default, Toast.LENGTH_SHORT).show();
                    if (userInfoResult != null) {
                        userInfoResult.setValue(null);
                    }
                }

                @Override
                public void onResponse(Call<UserInfoResponse> call, Response<UserInfoResponse> response) {
                    // The reply goes to the shared userInfoResult, so observers waiting on
                    // getUserInfo also receive it.
                    if (userInfoResult != null) {
                        Log.d("LoginViewModel", "uploadUserInfo onResponse body " + response.body());
                        if (response.isSuccessful()) {
                            userInfoResult.setValue(response.body());
                        } else {
                            try {
                                String responseBodyToString = response.errorBody().string();
                                Log.w("LoginViewModel", "error " + responseBodyToString);
                                JSONObject json = new JSONObject(responseBodyToString);
                                UserInfoResponse errorResponse = new UserInfoResponse();
                                errorResponse.setCode(json.getInt("code"));
                                errorResponse.setMsg(json.getString("msg"));
                                userInfoResult.setValue(errorResponse);
                            } catch (IOException e) {
                                e.printStackTrace();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        if (userInfoResult != null) {
                            userInfoResult.setValue(null);
                        }
                    }
                }
            });
        }
    }

    public LiveData<UserInfoResponse> observeUserInfoResult() {
        if (userInfoResult == null) {
            userInfoResult = new MutableLiveData<>();
        }
        return userInfoResult;
    }

    /**
     * Feeds the screen that calls getAlbumDetails. Only one album's details are held, so a second
     * request replaces the first album's details.
     */
    public LiveData<AlbumDetailResponse> observeAlbumDetailResult() {
        if (albumDetailResult == null) {
            albumDetailResult = new MutableLiveData<>();
        }
        return albumDetailResult;
    }

    /**
     * Feeds getAlbumList. bindAlbum never writes here, so a newly bound album shows up only after
     * getAlbumList runs again.
     */
    public LiveData<AlbumListResponse> observeAlbumListResult() {
        if (albumListResult == null) {
            albumListResult = new MutableLiveData<>();
        }
        return albumListResult;
    }

    /**
     * Sends qrcode unchanged inside a BindAlbumRequest, and the result goes to bindAlbumResult.
     * albumListResult is not refreshed, so call getAlbumList again to show the new album.
     */
    public void bindAlbum(String token, String qrcode) {
        Log.d("LoginViewModel", "bindAlbum");
        // 发起请求
        BindAlbumRequest bindAlbumRequest = new BindAlbumRequest();
        bindAlbumRequest.setQrcode(qrcode);
        Call<BindAlbumResponse> call = accountApi.bindAlbum(token, bindAlbumRequest);
        if (null != call) {
            call.enqueue(new Callback<BindAlbumResponse>() {
                @Override
                public void onFailure(Call<BindAlbumResponse> call, Throwable t) {
                    Log.e("LoginViewModel", t.toString());
                    Toast.makeText(getApplication(), R.string.network_error_default, Toast.LENGTH_SHORT).show();
                    if (bindAlbumResult != null) {
                        bindAlbumResult.setValue(null);
                    }
                }

                @Override
                public void onResponse(Call<BindAlbumResponse> call, Response<BindAlbumResponse> response) {
                    if (bindAlbumResult != null) {
                        Log.d("LoginViewModel", "bindAlbum onResponse body " + response.body());
                        if (response.isSuccessful()) {
                            // A 2xx reply is posted as parsed; an error reply falls through to the
                            // same code and msg parsing as the other requests.
                            bindAlbumResult.setValue(response.body());
                        } else {
                            try {
                                String responseBodyToString = response.errorBody().string();
                                Log.w("LoginViewModel", "error " + responseBodyToString);
                                JSONObject json = new JSONObject(responseBodyToString);
                                BindAlbumResponse errorResponse = new BindAlbumResponse();
                                errorResponse.setCode(json.getInt("code"));
                                errorResponse.setMsg(json.getString("msg"));
                                bindAlbumResult.setValue(errorResponse);
                            } catch (IOException e) {
                                e.printStackTrace();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        if (bindAlbumResult != null) {
                            bindAlbumResult.setValue(null);
                        }
                    }
                }
            });
        }
    }
}
