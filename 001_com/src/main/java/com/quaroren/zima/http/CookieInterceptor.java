package com.quaroren.zima.http;

import com.quaroren.zima.util.NetworkUtil;

import e.a0;
import e.t;
import e.y;

import java.io.IOException;

public class CookieInterceptor implements t {
	@Override
	public a0 a(t.a_2 chain) throws IOException {
		y original = chain.e();
		y.a_2 builder = original.h();
		builder.a("Cookie","JSESSIONID="+ NetworkUtil.serverUrl);
		y request = builder.b();
		return chain.d(request);
	}
}
