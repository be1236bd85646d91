/*
 * Static network helpers: a string GET over OkHttp, and file download and multipart upload over
 * xUtils, each reporting only through the caller's callback interface. getStringAsync builds a
 * fresh client from buildHttpClient, so every such call carries the same certificate pin and
 * timeouts. The two download methods differ only in UI: one drives a ProgressDialog and shows
 * toasts, the other forwards success and error straight to its listener. The upload methods log
 * every xUtils event and forward it to an UploadCallback. Calls share no state beyond the constant
 * pin values.
 */
package com.quaroren.zima.http;

import android.app.ProgressDialog;
import android.content.Context;
import android.widget.Toast;

import com.quaroren.zima.util.HttpUtil;
import com.quaroren.zima.util.ZL;
import com.quaroren.zimaemnew.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.xutils.common.Callback;
import org.xutils.common.util.KeyValue;
import org.xutils.ex.HttpException;
import org.xutils.http.RequestParams;
import org.xutils.http.body.MultipartBody;
import org.xutils.x;

import okhttp3.Call;
import okhttp3.CertificatePinner;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Declared abstract so it cannot be instantiated directly; every member is static.
 */
public abstract class HttpTools {
    /**
     * Returns a new client on each call, carrying the pinner from buildCertificatePinner, a 5
     * second connect limit and 50 second write and read limits.
     */
    public static OkHttpClient buildHttpClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.certificatePinner(buildCertificatePinner());
        return builder
                .connectTimeout(5, TimeUnit.SECONDS)
                .writeTimeout(50,TimeUnit.SECONDS)//设置写入超时
                .readTimeout(50,TimeUnit.SECONDS)//设置读取超时
                .build();
    }

    /**
     * Only connections to this host are checked against the pins below; other hosts are not
     * pinned.
     */
    private static final String pinned_host = "server.example";
    private static final String pinned_key = "sha256/PXQUKuHI3f3cla0nWon/oOnNQRITq2PfNekiwLL84hg=";
    /**
     * With two pins listed, a chain containing either key is accepted.
     */
    private static final String pinned_key2 = "sha256/vRux20XD9/YUFyiTabutPaUXrJymqNy7av9o0ev56EU=";

    /**
     * OkHttp fails the handshake with the pinned host when no public-key SHA-256 hash in the chain
     * equals either pin.
     */
    public static CertificatePinner buildCertificatePinner() {
        CertificatePinner certificatePinner = new CertificatePinner.Builder()
                .add(pinned_host, pinned_key, pinned_key2)
                .build();
        return certificatePinner;
    }

    public static void getStringAsync(Context context, String url, final TextCallback cb) {
        Request request = new Request.Builder().get().url(url).build();
        OkHttpClient client = HttpTools.buildHttpClient();
        // Both callbacks run on an OkHttp background thread, not the UI thread, so cb must not
        // touch views directly.
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Connection failures, timeouts and pin mismatches arrive here as IOException.
                cb.onError(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Only 2xx codes count as success; the whole body is read into one String.
                if(response.isSuccessful()) {
                    cb.onResult(response.body().string());
                } else {
                    // Closed before reporting so the connection is released; the message includes
                    // the response's code and URL through its toString.
                    response.close();
                    cb.onError(new IOException("Unexpected code " + response));
                }

            }
        });
    }

    /**
     * 下载的文件有提示
     */
    public static void downloadFileWithProgress(final Context context, String url, String destination, final FileCallback listener) {
        // Created up front but shown only once the first progress event arrives; every callback
        // below captures it.
        final ProgressDialog progressDialog = new ProgressDialog(context);
        RequestParams requestParams = new RequestParams(url);
        requestParams.addHeader("Cookie", "JSESSIONID=" + HttpUtil.baseUrl);
        // xUtils writes the download to this path and passes the resulting File to onSuccess.
        requestParams.setSaveFilePath(destination);
        x.http().get(requestParams, new Callback.ProgressCallback<File>() {

            @Override
            public void onWaiting() {

            }

            @Override
            public void onStarted() {

            }

            @Override
            public void onLoading(long l, long l1, boolean b) {
                // xUtils passes the total size as l and the bytes so far as l1; for a
                // 2,000,000-byte file half done, max becomes 2000000 and progress 1000000 after
                // the int casts.
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setMessage(context.getString(R.string.down_downing));
                progressDialog.show();
                // 设置进度条的最大值
                progressDialog.setMax((int) l);
                // 设置当前已经下载的值
                progressDialog.setProgress((int) l1);
            }

            @Override
            public void onSuccess(File file) {
                // The toast puts the saved path on a second line, and the dialog closes before the
                // listener receives the file.
                String msg = context.getString(R.string.down_ok) + "\r\n" + file.toString();
                Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                progressDialog.dismiss();
                listener.onFile(file);
            }

            @Override
            public void onError(Throwable throwable, boolean b) {
                throwable.printStackTrace();
                String msg;
                // Only an HTTP 404 gets its own message; any other HTTP code or non-HTTP failure
                // shows the general one. The FileCallback is not notified of failures.
                if (throwable instanceof HttpException) {//网络错误
                    HttpException httpEx = (HttpException) throwable;
                    int responseCode = httpEx.getCode();
                    if (responseCode == 404) {// 获取资源失败
                        msg = context.getString(R.string.error_check_sd_no_file);
                    } else {
                        msg = context.getString(R.string.error_check_sd);
                    }
                } else {
                    msg = context.getString(R.string.error_check_sd);
                }
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                progressDialog.dismiss();
            }

            @Override
            public void onCancelled(CancelledException e) {

            }

            @Override
            public void onFinished() {

            }

        });
    }

    /**
     * 不显示下载状态
     */
    public static void downloadFileQuietly(final Context context, String url, String destination, final DownloadCallback listener) {
        // Same request setup as downloadFileWithProgress, but with no dialog or toast; results
        // reach only the DownloadCallback.
        RequestParams requestParams = new RequestParams(url);
        requestParams.addHeader("Cookie", "JSESSIONID=" + HttpUtil.baseUrl);
        requestParams.setSaveFilePath(destination);
        x.http().get(requestParams, new Callback.ProgressCallback<File>() {

            @Override
            public void onWaiting() {

            }

            @Override
            public void onStarted() {

            }

            @Override
            public void onLoading(long l, long l1, boolean b) {
            }

            @Override
            public void onSuccess(File file) {
                listener.onFile(file);
            }

            @Override
            public void onError(Throwable throwable, boolean b) {
                throwable.printStackTrace();
                // The xUtils flag b, which marks an error raised inside a callback, is passed
                // through unchanged.
                listener.onError(throwable, b);
            }

            @Override
            public void onCancelled(CancelledException e) {

            }

            @Override
            public void onFinished() {

            }

        });
    }

    /**
     * 上传文件
     */
    public static void uploadFile(String url, final String destination, final UploadCallback listener) {
        // Posts the local file at destination as a single multipart part named file, with UTF-8 as
        // the body charset.
        RequestParams param = new RequestParams(url);
        param.setAsJsonContent(true);

        // 设置要上传的文件
        List<KeyValue> valuse = new ArrayList<KeyValue>();
        valuse.add(new KeyValue("file", new File(destination)));
        MultipartBody body = new MultipartBody(valuse, "UTF-8");
        param.setRequestBody(body);

        // Each event is logged and then forwarded; onFinished, which xUtils calls after success,
        // error or cancellation, becomes onComplete.
        x.http().post(param, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                ZL.logMessage("=========", "请求结果：" + result);
                listener.onResult(result);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                ZL.logMessage("=========", "请求失败：" + ex.toString());
                listener.onError(ex, isOnCallback);
            }

            @Override
            public void onCancelled(CancelledException cex) {
                ZL.logMessage("=========", "取消上传");
                listener.onCancel(cex);
            }

            @Override
            public void onFinished() {
                ZL.logMessage("=========", "上传完成");
                listener.onComplete();
            }
        });

    }

    /**
     * The raw List is cast to List<String>, so any element that is not a String throws
     * ClassCastException inside the loop.
     */
    public static void uploadFiles(String url, List files, final UploadCallback listener) {
        RequestParams param = new RequestParams(url);
        param.setAsJsonContent(true);

        // 设置要上传的文件
        int i = 0;
        List<KeyValue> valuse = new ArrayList<KeyValue>();
        for (String fileName : (List<String>) files) {
            // Parts are named by position, so three paths give file0, file1 and file2.
            valuse.add(new KeyValue("file" + i, new File(fileName)));
            i++;
        }
        MultipartBody body = new MultipartBody(valuse, "UTF-8");
        param.setRequestBody(body);

        // Unlike uploadFile, this marks the request as multipart explicitly.
        param.setMultipart(true);
        // Callback handling matches uploadFile, with onComplete following the result, error or
        // cancel event.
        x.http().post(param, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                ZL.logMessage("=========", "请求结果：" + result);
                listener.onResult(result);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                ZL.logMessage("=========", "请求失败：" + ex.toString());
                listener.onError(ex, isOnCallback);
            }

            @Override
            public void onCancelled(CancelledException cex) {
                ZL.logMessage("=========", "取消上传");
                listener.onCancel(cex);
            }

            @Override
            public void onFinished() {
                ZL.logMessage("=========", "上传完成");
                listener.onComplete();
            }
        });
    }
}
