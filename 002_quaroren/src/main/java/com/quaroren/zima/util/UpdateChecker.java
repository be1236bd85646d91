/*
 * Checks for a newer app version in the background. The callers pass a handler, and a worker
 * thread fetches a JSON array over HTTP, fills a version object from its first element and posts
 * the outcome to that handler. Both check methods store the handler in one shared field, so a
 * later call redirects the results of a check that is still running.
 */
package com.quaroren.zima.util;

import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateChecker {
	Handler handler;

	/**
	 * Only the first array element is read. An exception leaves ver partly filled with its prior
	 * availability. available is set only after every field reads, and is then cleared if newVer
	 * is empty.
	 */
	final ApkUpdateInfo parseUpdateInfo(ApkUpdateInfo ver, String url) {
		try {
			String json = fetchUrlContent(url);
			JSONArray array = new JSONArray(json);
			if (array.length() > 0) {
				JSONObject item = array.getJSONObject(0);
				ver.verInfo = item.getString("verInfo");
				ver.fileSize = item.getString("fileSize");
				ver.newVersion = item.getString("newVer");
				ver.available = true;
				if (StringUtils.isEmpty(ver.newVersion)) {
					ver.available = false;
				}
			}
		} catch (Exception e) {
		}

		return ver;
	}

	/**
	 * Uses a 3-second connect timeout and a 5-second socket timeout. Each line is re-joined with
	 * "\n", so the result always ends with a newline when the body has content.
	 */
	public static String fetchUrlContent(String url) throws IOException {
		StringBuilder sb = new StringBuilder();

		HttpClient client = new DefaultHttpClient();
		HttpParams params = client.getParams();
		HttpConnectionParams.setConnectionTimeout(params, 3000);
		HttpConnectionParams.setSoTimeout(params, 5000);
		HttpGet request = new HttpGet(url);
		HttpResponse response = client.execute(request);
		HttpEntity entity = response.getEntity();

		if (entity != null) {
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(entity.getContent(), "UTF-8"),
					8192);
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
			reader.close();
		}

		return sb.toString();
	}

	/**
	 * Requires handler to have been set by one of the check methods beforehand.
	 */
	void sendResult(final int what, final int arg1, final int arg2,
			final Object o) {
		Message msg = new Message();
		msg.what = what;
		msg.arg1 = arg1;
		msg.arg2 = arg2;
		msg.obj = o;
		handler.sendMessage(msg);
	}

	/**
	 * available becomes true only after every field parses, including verCode as an int. Any
	 * failure returns an object whose available field is still at its initial value.
	 */
	final ActivityStack parseVersionInfo(String url) {
		ActivityStack ver = new ActivityStack();

		try {
			String json = fetchUrlContent(url);
			JSONArray array = new JSONArray(json);
			if (array.length() > 0) {
				JSONObject item = array.getJSONObject(0);
				ver.versionCode = Integer.parseInt(item.getString("verCode"));
				ver.versionName = item.getString("verName");
				ver.verInfo = item.getString("verInfo");
				ver.fileSize = item.getString("fileSize");
				ver.fileName = item.getString("fileName");
				ver.available = true;
			}
		} catch (Exception e) {
		}

		return ver;
	}

	public void checkVersionCode(Handler handler, int currentVersionCode,
			String url, boolean force) {
		this.handler = handler;
		VersionCodeThread ct = new VersionCodeThread(this, url, force,
				currentVersionCode);
		ct.start();
	}

	public void checkVersionName(Handler handler, ApkUpdateInfo ver,
			String url, boolean force) {
		this.handler = handler;
		VersionNameThread ct = new VersionNameThread(this, ver, url, force);
		ct.start();
	}
}
