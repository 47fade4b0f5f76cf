/*
 * Stand-in for com.zhy.http.okhttp (okhttputils), which no registry serves: the form POST that the SDK
 * builds, sent through okhttp3. A header whose value is null is left out. The body, or the error (a
 * failed call or a non-2xx status), reaches the callback on the main looper.
 */
package com.zhy.http.okhttp;

import android.os.Handler;
import android.os.Looper;

import com.zhy.http.okhttp.callback.StringCallback;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class OkHttpUtils {
    private static final OkHttpClient CLIENT = new OkHttpClient();

    public static PostFormBuilder post() {
        return new PostFormBuilder();
    }

    public static class PostFormBuilder {
        private final Request.Builder request = new Request.Builder();
        private final FormBody.Builder form = new FormBody.Builder();

        public PostFormBuilder url(String url) {
            request.url(url);
            return this;
        }

        public PostFormBuilder addHeader(String name, String value) {
            if (value != null) {
                request.addHeader(name, value);
            }
            return this;
        }

        /**
         * A name given twice is sent twice here; okhttputils keeps params in a map, so only the
         * last value is sent.
         */
        public PostFormBuilder addParams(String name, String value) {
            form.add(name, value);
            return this;
        }

        public RequestCall build() {
            return new RequestCall(request.post(form.build()).build());
        }
    }

    public static class RequestCall {
        private final Request request;

        RequestCall(Request request) {
            this.request = request;
        }

        public void execute(final StringCallback callback) {
            final Handler main = new Handler(Looper.getMainLooper());
            CLIENT.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    main.post(() -> callback.onError(call, e, 0));
                }

                @Override
                public void onResponse(Call call, Response response) {
                    try (Response r = response) {
                        String body = r.body().string();
                        if (r.isSuccessful()) {
                            main.post(() -> callback.onResponse(body, 0));
                        } else {
                            IOException e = new IOException("request failed with status " + r.code());
                            main.post(() -> callback.onError(call, e, 0));
                        }
                    } catch (IOException e) {
                        main.post(() -> callback.onError(call, e, 0));
                    }
                }
            });
        }
    }
}
