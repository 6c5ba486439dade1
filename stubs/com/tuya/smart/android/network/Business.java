// Stand-in for the Tuya SDK's network Business base class: a request goes to the in-process
// cloud stand-in (CloudServer), and its answer comes back on the main looper.
package com.tuya.smart.android.network;

import android.os.Handler;
import android.os.Looper;

import com.tuya.smart.android.network.http.BusinessResponse;

import java.util.Map;

public class Business {

    public interface ResultListener<T> {
        void onFailure(BusinessResponse response, T bean, String apiName);

        void onSuccess(BusinessResponse response, T bean, String apiName);
    }

    @SuppressWarnings("unchecked")
    protected <T> void asyncRequest(final String apiName, final Map<String, String> params, final ResultListener<T> listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                BusinessResponse response = CloudServer.get().handle(apiName, params);
                if (response.isSuccess()) {
                    listener.onSuccess(response, (T) response.getResult(), apiName);
                } else {
                    listener.onFailure(response, null, apiName);
                }
            }
        });
    }
}
