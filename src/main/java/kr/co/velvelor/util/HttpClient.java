/*
 * Sends GET and multipart POST requests through one OkHttp client and hands each result back on
 * the main thread. A call builds a GetTask or PostTask that captures the shared url, runs it on a
 * new thread when called from the main thread or inline otherwise, and enqueues the request. Its
 * callback passes the status code and body text, or -1 and the error message, to notifyCallback,
 * which posts them to the ResultCallback. The url must be set through getInstance or get before a
 * task is built.
 */
package kr.co.velvelor.util;

import android.os.Handler;
import android.os.Looper;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * One shared instance; getInstance(path) and get(url) replace its url, and each task keeps the url
 * it was created with.
 */
public class HttpClient {
    private static HttpClient instance;
    String url = null;
    OkHttpClient client = null;

    /**
     * Connect, write and read each wait up to 600 seconds before onFailure reports -1.
     */
    private HttpClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(600, TimeUnit.SECONDS);
        builder.writeTimeout(600, TimeUnit.SECONDS);
        builder.readTimeout(600, TimeUnit.SECONDS);
        client = builder.build();
    }

    private Handler handler = null;
    // 결과는 메인 스레드에서 전달
    final void notifyCallback(final ResultCallback callback, final int resultCode, final String result) {
        // Bound to the main looper whatever thread calls it first, so every ResultCallback runs on
        // the main thread.
        if(handler==null) { handler = new Handler(Looper.getMainLooper()); }
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(resultCode, result);
            }
        });
    }

    public static HttpClient getInstance(String path) {
        // Every call overwrites url on the one shared instance, so it changes the target of any
        // request built afterwards.
        if(instance == null) { instance = new HttpClient(); }
        instance.setUrl(path);
        return instance;
    }

    public MultipartBody.Builder newBuilder() {
        // FORM gives the multipart/form-data content type; callers add parts and pass the built
        // body to post.
        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);
        return builder;
    }

    public void post(RequestBody body, ResultCallback callback) {
        // enqueue is already asynchronous; the extra thread only moves request building off the
        // main thread.
        Runnable runnable = new PostTask(this, body, callback);
        // 메인 스레드에서는 별도 스레드로 실행
        if(Looper.myLooper() == Looper.getMainLooper()) {
            new Thread(runnable).start();
        }
        else {
            runnable.run();
        }
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void get(String url, ResultCallback callback) {
        this.url = url;
        Runnable runnable = new GetTask(this, callback);
        // 메인 스레드에서는 별도 스레드로 실행
        if(Looper.myLooper() == Looper.getMainLooper()) {
            new Thread(runnable).start();
        }
        else {
            runnable.run();
        }
    }

    /**
     * Sends a GET to whatever url was last set by getInstance, setUrl or get.
     */
    public void get(ResultCallback callback) {
        get(this.url, callback);
    }

    static class GetTask implements Runnable {

        final HttpClient httpClient;
        final ResultCallback callback;
        final String url;

        GetTask(HttpClient httpClient, ResultCallback callback) {
            this.httpClient = httpClient;
            this.callback = callback;
            this.url = httpClient.url;
        }

        @Override
        public void run() {
            Request.Builder builder = new Request.Builder();
            builder.url(url);
            Request request = builder.build();
            // enqueue runs the call on OkHttp's dispatcher threads, so run returns at once and the
            // result arrives in GetCallback.
            httpClient.client.newCall(request).enqueue(new GetCallback(this));
        }

        static class GetCallback implements Callback  {

            final GetTask task;

            GetCallback(GetTask task) {
                this.task = task;
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // string() reads the whole body into memory; non-2xx responses also arrive here
                // with their code, not in onFailure.
                task.httpClient.notifyCallback(task.callback, response.code(), response.body().string());
            }

            @Override
            public void onFailure(Call call, IOException e) {
                // Network errors and timeouts arrive here; -1 keeps them apart from any HTTP
                // status.
                task.httpClient.notifyCallback(task.callback, -1, "onFailure : " + e.getMessage());
            }
        }
    }

    static class PostTask implements Runnable {

        final HttpClient httpClient;
        final RequestBody body;
        final ResultCallback callback;
        final String url;

        PostTask(HttpClient httpClient, RequestBody body, ResultCallback callback) {
            this.httpClient = httpClient;
            this.body = body;
            this.callback = callback;
            this.url = httpClient.url;
        }

        @Override
        public void run() {
            Request.Builder builder = new Request.Builder();
            builder.url(url);
            builder.post(body);
            Request request = builder.build();
            httpClient.client.newCall(request).enqueue(new PostCallback(this));
        }

        static class PostCallback implements Callback  {

            final PostTask task;

            PostCallback(PostTask task) {
                this.task = task;
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Same result path as GET: status code plus full body text.
                task.httpClient.notifyCallback(task.callback, response.code(), response.body().string());
            }

            @Override
            public void onFailure(Call call, IOException e) {
                task.httpClient.notifyCallback(task.callback, -1, "onFailure : " + e.getMessage());
            }
        }
    }

}
