/*
 * Adds a Cookie header to every OkHttp request it intercepts, with NetworkUtil.serverUrl as the
 * JSESSIONID value, then passes the request on.
 */
package com.quaroren.zima.http;

import com.quaroren.zima.util.NetworkUtil;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;

public class CookieInterceptor implements Interceptor {
	@Override
	public Response intercept(Interceptor.Chain chain) throws IOException {
		Request original = chain.request();
		Request.Builder builder = original.newBuilder();
		// addHeader appends rather than replaces, so a request that already carries a Cookie
		// header ends up with two.
		builder.addHeader("Cookie","JSESSIONID="+ NetworkUtil.serverUrl);
		Request request = builder.build();
		return chain.proceed(request);
	}
}
