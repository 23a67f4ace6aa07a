/*
 * Lazily builds a single Retrofit instance whose base URL comes from the account_server_url string
 * resource and whose JSON bodies Gson converts. Every later call returns that same instance.
 * MuseApplication.appContext must already be set before the first call.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import com.dorsaria.miinfm.MuseApplication;
import com.dorsaria.miinfm.R;

import java.util.concurrent.Executor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The one Retrofit instance of the app, built on first use and shared by every MuseViewModel.
 */
public class RetrofitClient {

    private static Retrofit retrofit;

    /**
     * Synchronized so that two threads making the first call at the same time cannot build two
     * instances.
     */
    public static synchronized Retrofit getRetrofit() {
        if (retrofit == null) {
            final Handler mainHandler = new Handler(Looper.getMainLooper());
            retrofit = new Retrofit.Builder()
                    .baseUrl(MuseApplication.appContext.getString(R.string.account_server_url))
                    .addConverterFactory(GsonConverterFactory.create())
                    // Callbacks call LiveData.setValue, so they must run on the main thread.
                    // Retrofit does this by itself only on Dalvik, hence the explicit executor.
                    .callbackExecutor(new Executor() {
                        @Override
                        public void execute(Runnable command) {
                            // Posting always queues the callback on the main looper, even when
                            // execute runs there already, so each answer arrives on a later turn
                            // of the loop.
                            mainHandler.post(command);
                        }
                    })
                    .build();
        }
        return retrofit;
    }
}
