/*
 * Static helpers for downloads, text fetches and uploads. Downloads and uploads go through the
 * xUtils HTTP engine, and both download methods send the same Cookie header as CookieInterceptor.
 * Text fetches use an OkHttp client built with certificate pinning and fixed timeouts. Each method
 * starts its request asynchronously and returns at once; results reach the caller only through the
 * supplied callback interface.
 */
package com.quaroren.zima.http;

import android.app.ProgressDialog;
import android.content.Context;
import android.widget.Toast;

import com.quaroren.zima.util.NetworkUtil;
import com.quaroren.zima.util.ZL;
import com.quaroren.zimaemnew.R;

import okhttp3.CertificatePinner;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.xutils.common.Callback;
import org.xutils.common.util.KeyValue;
import org.xutils.ex.HttpException;
import org.xutils.http.RequestParams;
import org.xutils.http.body.MultipartBody;
import org.xutils.x;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * 获取网络请求
 */

public class HttpUtil {

    /**
     * Downloads to saveFile with a progress dialog and toasts. The caller's callback is told only
     * about success; errors end in a toast alone.
     */
    public static void downloadFile(final Context context, String url, String saveFile, final FileCallback callback) {
        // Created here but shown only when the first progress report arrives in onLoading.
        final ProgressDialog progressDialog = new ProgressDialog(context);
        RequestParams d  = new RequestParams(url);
        d.addHeader("Cookie","JSESSIONID="+ NetworkUtil.serverUrl);
        d.setSaveFilePath(saveFile);
        // xUtils writes the response to the path set by setSaveFilePath and hands back that File
        // in onSuccess.
        x.http().get(d,new Callback.ProgressCallback<File>() {
            @Override
            public void onSuccess(File result) {
                String msg = context.getString(R.string.down_ok) +"\r\n"+result.toString();
                Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                progressDialog.dismiss();
                // The toast and dismiss come before the callback, so the dialog is closed by the
                // time the caller runs.
                callback.onFile(result);
            }

            @Override
            public void onError(Throwable ex, boolean onCallBack) {
                ex.printStackTrace();
                String msg = context.getString(R.string.error_check_sd);
                // A 404 switches the message to the file-not-found text; any other failure keeps
                // the storage-check text.
                if(ex instanceof HttpException){
                    HttpException ex2 = (HttpException)ex;
                    //服务器错误
                    if(ex2.getCode()==404){
                        msg=context.getString(R.string.error_check_sd_no_file);
                    }
                }
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                progressDialog.dismiss();
            }

            @Override
            public void onCancelled(Callback.CancelledException cancelInfo) {

            }

            @Override
            public void onFinished() {

            }

            @Override
            public void onLoading(long total, long current, boolean isDownloading) {
                // Runs on every progress report, repeating the style, message and show calls, then
                // moves the bar to current out of total bytes.
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setMessage(context.getString(R.string.down_downing));
                progressDialog.show();
                progressDialog.setMax((int) total);
                progressDialog.setProgress((int) current);
            }

            @Override
            public void onWaiting() {
            }

            @Override
            public void onStarted() {
            }

        });
    }

    /**
     * Same request and Cookie header as downloadFile but with no dialog or toast. Both success and
     * failure go straight to the caller.
     */
    public static void downloadFileSilently(final Context context, String url, String saveFile, final DownloadCallback callback) {
        RequestParams d  = new RequestParams(url);
        d.addHeader("Cookie","JSESSIONID="+ NetworkUtil.serverUrl);
        d.setSaveFilePath(saveFile);
        x.http().get(d,new Callback.ProgressCallback<File>() {
            @Override
            public void onSuccess(File result) {
                callback.onFile(result);
            }

            @Override
            public void onError(Throwable ex, boolean onCallBack) {
                ex.printStackTrace();
                callback.onError(ex, onCallBack);
            }

            @Override
            public void onCancelled(Callback.CancelledException cancelInfo) {

            }

            @Override
            public void onFinished() {

            }

            @Override
            public void onLoading(long total, long current, boolean isDownloading) {
            }

            @Override
            public void onWaiting() {
            }

            @Override
            public void onStarted() {
            }

        });
    }

    /**
     * OkHttp accepts a TLS connection to the listed host only if its certificate chain contains a
     * public key matching one of the two SHA-256 pins. Other hosts are not pinned.
     */
    public static CertificatePinner buildCertificatePinner() {
        CertificatePinner.Builder certificatePinnerBuilder = new CertificatePinner.Builder();
        certificatePinnerBuilder.add("pinned-api.example",
                "sha256/PXQUKuHI3f3cla0nWon/oOnNQRITq2PfNekiwLL84hg=",
                "sha256/vRux20XD9/YUFyiTabutPaUXrJymqNy7av9o0ev56EU=");
        return certificatePinnerBuilder.build();
    }

    /**
     * Builds a new pinned client on each call, with a 5-second connect timeout and 50-second read
     * and write timeouts.
     */
    public static OkHttpClient buildHttpClient() {
        OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();
        httpClientBuilder.certificatePinner(HttpUtil.buildCertificatePinner());
        httpClientBuilder.connectTimeout(5L, TimeUnit.SECONDS);
        httpClientBuilder.writeTimeout(50L, TimeUnit.SECONDS);
        httpClientBuilder.readTimeout(50L, TimeUnit.SECONDS);
        return httpClientBuilder.build();
    }

    /**
     * Fetches the body of url as text through a freshly built pinned client. The context argument
     * is not used.
     */
    public static void fetchText(Context context, String url, final TextCallback callback) {
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.get();
        requestBuilder.url(url);
        Request request = requestBuilder.build();

        OkHttpClient httpClient = HttpUtil.buildHttpClient();
        okhttp3.Call call = httpClient.newCall(request);

        // OkHttp runs these callbacks on its own worker thread, so callers must switch to the main
        // thread before touching views.
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onResponse(okhttp3.Call call, final Response response) throws IOException {
                // A non-2xx response is closed unread and reported as an IOException whose message
                // includes the response.
                if (!response.isSuccessful()) {
                    response.close();
                    callback.onError(new IOException("Unexpected code " + response));
                    return;
                }
                // string() reads the whole body into memory and closes the response.
                callback.onResult(response.body().string());
            }

            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                callback.onError(e);
            }
        });
    }

    /**
     * Posts one file as a multipart part named "file". Each xUtils outcome is logged and then
     * forwarded to the callback.
     */
    public static void uploadFile(String url, String path, final UploadCallback callback) {
        RequestParams d = new RequestParams(url);
        d.setMultipart(true);
        List<KeyValue> list= new ArrayList<>();
        list.add(new KeyValue("file",new File(path)));
        d.setRequestBody(new MultipartBody(list,"UTF-8"));
        // xUtils calls onFinished after the success, error or cancel callback, so onComplete
        // reaches the caller last.
        x.http().post(d,new Callback.CommonCallback<String>() {
            @Override
            public void onFinished() {
                ZL.logMessage("=========","上传完成");
                callback.onComplete();
            }

            @Override
            public void onSuccess(String s) {
                ZL.logMessage("=========","请求结果："+s);
                callback.onResult(s);
            }

            @Override
            public void onCancelled(Callback.CancelledException cancelInfo) {
                ZL.logMessage("=========","取消上传");
                callback.onCancel(cancelInfo);
            }

            @Override
            public void onError(Throwable ex, boolean onCallBack) {
                ZL.logMessage("=========","请求失败："+ex.toString());
                callback.onError(ex, onCallBack);
            }
        });
    }

    /**
     * Posts several files in one multipart request. The parts are named by their position in the
     * list, for example three paths give file0, file1 and file2.
     */
    public static void uploadFiles(String url, List<String> paths, final UploadCallback callback) {
        RequestParams d = new RequestParams(url);
        d.setMultipart(true);
        List<KeyValue> list= new ArrayList<>();
        int index=0;
        for(String path : paths) {
            list.add(new KeyValue("file" + index, new File(path)));
            index++;
        }
        d.setRequestBody(new MultipartBody(list,"UTF-8"));
        d.setAsJsonContent(true);

        x.http().post(d,new Callback.CommonCallback<String>() {
            @Override
            public void onFinished() {
                ZL.logMessage("=========","上传完成");
                callback.onComplete();
            }

            @Override
            public void onSuccess(String s) {
                ZL.logMessage("=========","请求结果："+s);
                callback.onResult(s);
            }

            @Override
            public void onCancelled(Callback.CancelledException cancelInfo) {
                ZL.logMessage("=========","取消上传");
                callback.onCancel(cancelInfo);
            }

            @Override
            public void onError(Throwable ex, boolean onCallBack) {
                ZL.logMessage("=========","请求失败："+ex.toString());
                callback.onError(ex, onCallBack);
            }
        });
    }
}
