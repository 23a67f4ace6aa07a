/*
 * Checks MuseViewModel.getUserInfo against AccountServer. An answer reaches userInfoResult only
 * after observeUserInfoResult has been called, and a 200 answer posts the parsed body. Any other
 * status posts an object holding only code and msg, and a failed connection posts null and shows
 * the default network-error toast.
 */
package com.dorsaria.miinfm.account.viewmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import com.dorsaria.miinfm.R;
import com.dorsaria.miinfm.ServerTestBase;
import com.dorsaria.miinfm.account.data.UserInfoResponse;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import unnamed.RetrofitClient;
import unnamed.SessionManager;

@RunWith(RobolectricTestRunner.class)
public class MuseViewModelTest extends ServerTestBase {

    /**
     * JUnit creates a new test instance for each test method, so each test gets its own view
     * model.
     */
    private final MuseViewModel vm = new MuseViewModel(ApplicationProvider.getApplicationContext());

    @Test
    public void answersArePostedOnlyOnceObserved() throws Exception {
        loginAs(KNOWN_PHONE);
        String token = SessionManager.getInstance().getToken();

        // an answer before observeUserInfoResult ran is dropped
        vm.getUserInfo(token);
        // The app's Retrofit call factory is cast to its OkHttpClient, whose dispatcher shows when
        // the request has finished.
        OkHttpClient http = (OkHttpClient) RetrofitClient.getRetrofit().callFactory();
        // Waits for no running calls instead of for a value, because no value is expected to be
        // kept here.
        waitFor(() -> http.dispatcher().runningCallsCount() == 0);
        // One more idle runs any main-thread callback the finished call posted.
        shadowOf(Looper.getMainLooper()).idle();
        // Reads the value before any answer could be kept, which shows the earlier answer was
        // dropped.
        assertNull(vm.observeUserInfoResult().getValue());

        // 200: the parsed body
        vm.getUserInfo(token);
        // observeUserInfoResult was called just above, so this answer is kept.
        waitFor(() -> vm.userInfoResult.getValue() != null);
        assertEquals(0, vm.userInfoResult.getValue().getCode());
        assertEquals("Lin", vm.userInfoResult.getValue().getData().getNickname());

        // non-200 (no token: 401): an object holding just code and msg
        vm.getUserInfo(null);
        // Waits for the code to move away from 0, the code of the previous successful answer.
        // AccountServer answers a call with no token with 401.
        waitFor(() -> vm.userInfoResult.getValue().getCode() != 0);
        // Comparing the JSON text also shows that no data field was set, since Gson leaves null
        // fields out.
        assertEquals("{\"code\":401,\"msg\":\"login required\"}",
                new Gson().toJson(vm.userInfoResult.getValue()));
    }

    @Test
    public void networkFailurePostsNullAndToasts() {
        List<UserInfoResponse> posted = new ArrayList<>();
        // observeForever collects every posted value in order, null included.
        vm.observeUserInfoResult().observeForever(posted::add);
        // Stopping the server makes the request fail to connect, which takes the network-failure
        // path.
        server.stop();
        vm.getUserInfo("any");
        waitFor(() -> !posted.isEmpty());
        // Exactly one value is expected, so a failure posts only once.
        assertEquals(1, posted.size());
        assertNull(posted.get(0));
        assertEquals(ApplicationProvider.getApplicationContext().getString(R.string.network_error_default),
                ShadowToast.getTextOfLatestToast());
    }
}
