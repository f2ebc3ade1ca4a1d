package kr.co.velvelor.util;

import android.os.Handler;
import android.os.Looper;

import g.a0;
import g.b0;
import g.e_2;
import g.f_2;
import g.v;
import g.w;
import g.z;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * One shared instance; getInstance(path) and get(url) replace its url, and tasks read url when
 * they run, not when created.
 */
public class HttpClient {
    private static HttpClient instance;
    String url = null;
    w client = null;

    private HttpClient() {
        w.a builder = new w.a();
        builder.a(600, TimeUnit.SECONDS);
        builder.c(600, TimeUnit.SECONDS);
        builder.b(600, TimeUnit.SECONDS);
        client = builder.a();
    }

    private Handler handler = null;
    // 결과는 메인 스레드에서 전달
    final void notifyCallback(final ResultCallback callback, final int resultCode, final String result) {
        // Created on first use; every result is posted to the main thread, so callbacks run there
        // after this returns.
        if(handler==null) { handler = new Handler(Looper.getMainLooper()); }
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(resultCode, result);
            }
        });
    }

    public static HttpClient getInstance(String path) {
        if(instance == null) { instance = new HttpClient(); }
        // Each call changes the url for every holder of the instance.
        instance.setUrl(path);
        return instance;
    }

    public v.a newBuilder() {
        v.a builder = new v.a();
        builder.a(v.h_3);
        return builder;
    }

    public void post(a0 body, ResultCallback callback) {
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
     * Reuses whichever url was set last.
     */
    public void get(ResultCallback callback) {
        get(this.url, callback);
    }

    static class GetTask implements Runnable {

        final HttpClient httpClient;
        final ResultCallback callback;

        GetTask(HttpClient httpClient, ResultCallback callback) {
            this.httpClient = httpClient;
            this.callback = callback;
        }

        @Override
        public void run() {
            z.a builder = new z.a();
            builder.b(httpClient.url);
            z request = builder.a();
            httpClient.client.a(request).a(new GetCallback(this));
        }

        static class GetCallback implements f_2  {

            final GetTask task;

            GetCallback(GetTask task) {
                this.task = task;
            }

            @Override
            public void a(e_2 call, b0 response) {
                task.httpClient.notifyCallback(task.callback, response.i(), response.a().i());
            }

            @Override
            public void a(e_2 call, IOException e) {
                // -1 marks a failure with no response; a null exception message reads "onFailure :
                // null".
                task.httpClient.notifyCallback(task.callback, -1, "onFailure : " + e.getMessage());
            }
        }
    }

    static class PostTask implements Runnable {

        final HttpClient httpClient;
        final a0 body;
        final ResultCallback callback;

        PostTask(HttpClient httpClient, a0 body, ResultCallback callback) {
            this.httpClient = httpClient;
            this.body = body;
            this.callback = callback;
        }

        @Override
        public void run() {
            z.a builder = new z.a();
            // Read here, so a url set after post() but before the thread starts is the one used.
            builder.b(httpClient.url);
            builder.a(body);
            z request = builder.a();
            httpClient.client.a(request).a(new PostCallback(this));
        }

        static class PostCallback implements f_2  {

            final PostTask task;

            PostCallback(PostTask task) {
                this.task = task;
            }

            @Override
            public void a(e_2 call, b0 response) {
                task.httpClient.notifyCallback(task.callback, response.i(), response.a().i());
            }

            @Override
            public void a(e_2 call, IOException e) {
                task.httpClient.notifyCallback(task.callback, -1, "onFailure : " + e.getMessage());
            }
        }
    }

}
