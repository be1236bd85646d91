/*
 * Checks a remote endpoint for update information on a shared background pool and reports the
 * outcome to a caller's Handler. fetchText downloads the response body as text. The two parsers
 * read the first element of a JSON array into a result object and leave it marked invalid on any
 * failure. checkDownloadInfo compares version strings and checkVersion compares integer version
 * codes; each posts exactly one message whose arg1 carries the outcome. The Handler is kept in a
 * field that sendResult reads from the worker thread, so it is assigned before each background
 * task is queued.
 */
package com.quaroren.zima.util;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.quaroren.zima.ZimaApplication;
import com.quaroren.zima.tools.BackgroundExecutor;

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

public class UpdateChecker2 {
    /**
     * Assigned by every check call and read later by sendResult on the worker thread; a second
     * call made before the first finishes replaces it for both results.
     */
    Handler handler;

    /**
     * Performs a blocking GET with a 3 s connect timeout and a 5 s read timeout, decodes the body
     * as UTF-8 and returns it with every line ending in a newline, e.g. "a\r\nb" becomes "a\nb\n".
     * A response without an entity yields an empty string, and network errors propagate as
     * IOException.
     */
    public static String fetchText(String urlString) throws IOException {
        StringBuilder stringBuilder = new StringBuilder();
        HttpClient httpClient = new DefaultHttpClient();
        try {
            HttpParams params = httpClient.getParams();
            HttpConnectionParams.setConnectionTimeout(params, 3 * 1000);
            HttpConnectionParams.setSoTimeout(params, 5 * 1000);
            HttpGet httpGet = new HttpGet(urlString);
            HttpEntity entity;
            HttpResponse resp = httpClient.execute(httpGet);
            entity = resp.getEntity();

            if (entity != null) {
                BufferedReader br = new BufferedReader(new InputStreamReader(entity.getContent(), "UTF-8"), 8192);

                String line;

                // readLine strips line terminators, so a newline is appended after each line to keep
                // the line breaks.
                while ((line = br.readLine()) != null)
                    stringBuilder.append(line + "\n");

                br.close();
            }
        } finally {
            httpClient.getConnectionManager().shutdown();
        }

        return stringBuilder.toString();
    }

    /**
     * Fills the caller's object in place and returns that same object. Network errors, a body that
     * is not a JSON array, or a missing key are swallowed. An empty array also leaves valid as it
     * was before the call.
     */
    private DownloadResult parseDownloadInfo(DownloadResult downloadResult, String urlString) {
        try {
            String result = fetchText(urlString);
            JSONArray jsonArray = new JSONArray(result);

            if (jsonArray.length() > 0) {
                JSONObject jsonObject = jsonArray.getJSONObject(0);

                downloadResult.verInfo = jsonObject.getString("verInfo");
                downloadResult.fileSize = jsonObject.getString("fileSize");
                downloadResult.newVersion = jsonObject.getString("newVer");
                // valid is set only after all three keys were read; an empty newVer then clears it
                // again.
                downloadResult.valid = true;

                if (StringUtils2.isEmpty(downloadResult.newVersion)) {
                    downloadResult.valid = false;
                }
            }
        } catch (Exception e) {
        }

        return downloadResult;
    }

    /**
     * Always returns a new object. valid becomes true only when the first element has all five
     * keys and verCode parses; otherwise the defaults remain.
     */
    private ApkUpdateInfo parseVersionInfo(String urlString) {
        ApkUpdateInfo apkUpdateInfo = new ApkUpdateInfo();

        try {
            String result = fetchText(urlString);
            JSONArray jsonArray = new JSONArray(result);

            if (jsonArray.length() > 0) {
                JSONObject jsonObject = jsonArray.getJSONObject(0);

                // verCode arrives as a string, e.g. "12" becomes 12; a non-numeric value throws,
                // so valid stays false.
                apkUpdateInfo.versionCode = Integer.parseInt(jsonObject.getString("verCode"));
                apkUpdateInfo.versionName = jsonObject.getString("verName");
                apkUpdateInfo.verInfo = jsonObject.getString("verInfo");
                apkUpdateInfo.fileSize = jsonObject.getString("fileSize");
                apkUpdateInfo.fileName = jsonObject.getString("fileName");
                apkUpdateInfo.valid = true;
            }
        } catch (Exception e) {
        }

        return apkUpdateInfo;
    }

    /**
     * Wraps the four values in a Message and posts it to the stored handler, so the result is
     * processed on that handler's thread.
     */
    private void sendResult(int what, int arg1, int arg2, Object obj) {
        Message message = new Message();

        message.what = what;
        message.arg1 = arg1;
        message.arg2 = arg2;
        message.obj = obj;
        handler.sendMessage(message);
    }

    // arg1 of the result message: 0 = newer version available, 1 = no valid info, 2 = already up to date
    public void checkDownloadInfo(Handler handler, DownloadResult downloadResult, String urlString, boolean forced) {
        this.handler = handler;
        BackgroundExecutor.getInstance().getSecondaryPool().execute(new Runnable() {
            @Override
            public void run() {
                // Read before parsing; the parser writes only verInfo, fileSize, newVersion and valid,
                // so the caller's oldVersion is left as it was.
                String currentVer = downloadResult.oldVersion;

                parseDownloadInfo(downloadResult, urlString);
                // Copied onto the result so the message receiver can see whether the check was
                // forced.
                downloadResult.forced = forced;
                if (downloadResult.valid) {
                    // Plain String.compareTo ordering: currentVer "1.2" against newVersion "1.3" is
                    // negative, so needUpdate is true and arg1 is 0. Equal or greater strings give
                    // arg1 2. currentVer must not be null.
                    if (currentVer.compareTo(downloadResult.newVersion) < 0) {
                        downloadResult.needUpdate = true;
                        sendResult(-1879048187, 0, 0, downloadResult);
                    } else {
                        downloadResult.needUpdate = false;
                        sendResult(-1879048187, 2, 0, downloadResult);
                    }
                } else {
                    downloadResult.needUpdate = false;
                    sendResult(-1879048187, 1, 0, downloadResult);
                }
            }
        });
    }

    /**
     * Compares integer codes: with curVersionCode 11 and a fetched verCode of 12 it posts arg1 0,
     * a verCode of 11 or lower posts 2, and invalid info posts 1.
     */
    public void checkVersion(Handler handler, int curVersionCode, String urlString, boolean forced) {
        this.handler = handler;
        BackgroundExecutor.getInstance().getSecondaryPool().execute(new Runnable() {
            @Override
            public void run() {
                ApkUpdateInfo updateInfo = parseVersionInfo(urlString);

                updateInfo.forced = forced;
                Context context = ZimaApplication.getAppContext();

                // This broadcast goes out before the result message on every path, whether or not
                // the info was valid.
                context.sendBroadcast(new Intent("www.quaroren.com.settingactivity_hide_dialog"));

                if (updateInfo.valid) {
                    if (updateInfo.versionCode > curVersionCode) {
                        updateInfo.needUpdate = true;
                        sendResult(-1879048190, 0, 0, updateInfo);
                    } else {
                        updateInfo.needUpdate = false;
                        sendResult(-1879048190, 2, 0, updateInfo);
                    }
                } else {
                    updateInfo.needUpdate = false;
                    sendResult(-1879048190, 1, 0, updateInfo);
                }
            }
        });
    }
}
