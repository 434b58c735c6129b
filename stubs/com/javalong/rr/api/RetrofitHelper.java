// Stand-in for the rr library's RetrofitHelper: one Retrofit 2 client (RxJava2 call adapter) for
// the app's API base URL. Bodies become the declared type through fastjson, String is the body
// text, and okhttp3.ResponseBody stays raw (Retrofit's built-in converter takes it first).
// init builds the client again (the environment switch calls it with a new base URL); interceptors
// added with addInterceptor are kept across inits.
package com.javalong.rr.api;

import android.content.Context;
import android.util.Log;

import com.alibaba.fastjson.JSON;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

public class RetrofitHelper {
    private static final RetrofitHelper INSTANCE = new RetrofitHelper();

    private final List<Interceptor> interceptors = new ArrayList<>();
    private final Map<Class<?>, Object> apis = new HashMap<>();
    private String baseUrl;
    private boolean debug;
    private Retrofit retrofit;

    public static RetrofitHelper getInstance() {
        return INSTANCE;
    }

    public synchronized void init(Context context, String baseUrl, boolean debug) {
        this.baseUrl = baseUrl;
        this.debug = debug;
        build();
    }

    /**
     * Joins an interceptor to every request, in place of one of its class added before (an app
     * created again, as under tests, adds its own); takes effect at once if init has already run.
     */
    public synchronized void addInterceptor(Interceptor interceptor) {
        interceptors.removeIf(added -> added.getClass() == interceptor.getClass());
        interceptors.add(interceptor);
        if (baseUrl != null) build();
    }

    public synchronized <T> T registerApi(Class<T> api) {
        T service = retrofit.create(api);
        apis.put(api, service);
        return service;
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> T getApi(Class<T> api) {
        Object service = apis.get(api);
        return service != null ? (T) service : registerApi(api);
    }

    private void build() {
        OkHttpClient.Builder client = new OkHttpClient.Builder();
        for (Interceptor interceptor : interceptors) client.addInterceptor(interceptor);
        if (debug) {
            client.addInterceptor(chain -> {
                Request request = chain.request();
                Log.d("RetrofitHelper", request.method() + " " + request.url());
                return chain.proceed(request);
            });
        }
        retrofit = new Retrofit.Builder().baseUrl(baseUrl).client(client.build())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(new FastJsonConverterFactory())
                .build();
        apis.clear();
    }

    private static class FastJsonConverterFactory extends Converter.Factory {
        @Override
        public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
            if (type == String.class) return ResponseBody::string;
            return body -> JSON.parseObject(body.string(), type);
        }
    }
}
