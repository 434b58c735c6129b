// Stand-in for the rr library's TWInterceptor: an OkHttp interceptor that lets subclasses add
// headers (createRequestHeader) and rewrite the request (dealRequestData) before it is sent.
package com.javalong.rr.lib;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class TWInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request.Builder builder = createRequestHeader(chain.request().newBuilder());
        return chain.proceed(dealRequestData(builder.build()));
    }

    public Request.Builder createRequestHeader(Request.Builder builder) {
        return builder;
    }

    public Request dealRequestData(Request request) {
        return request;
    }
}
