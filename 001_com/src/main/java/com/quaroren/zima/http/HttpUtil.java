package com.quaroren.zima.http;

import android.app.ProgressDialog;
import android.content.Context;
import android.widget.Toast;

import com.quaroren.zima.util.NetworkUtil;
import com.quaroren.zima.util.ZL;
import com.quaroren.zimaemnew.R;

import e.a0;
import e.v;
import e.y;

import g.a.i;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * 获取网络请求
 */

public class HttpUtil {

    private static ProgressDialog progressDialog;

    public static void downloadFile(final Context context, String url, String saveFile, final FileCallback callback) {
        progressDialog = new ProgressDialog(context);
        g.a.h.f_2 d  = new g.a.h.f_2(url);
        d.a("Cookie","JSESSIONID="+ NetworkUtil.serverUrl);
        d.N(saveFile);
        i.c().b(d,new g.a.d.f_2<File>() {
            @Override
            public void onSuccess(File result) {
                String msg = context.getString(R.string.down_ok) +"\r\n"+result.toString();
                Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                progressDialog.dismiss();
                callback.onFile(result);
            }

            @Override
            public void b(Throwable ex, boolean onCallBack) {
                ex.printStackTrace();
                String msg = context.getString(R.string.error_check_sd);
                if(ex instanceof g.a.g.d_2){
                    g.a.g.d_2 ex2 = (g.a.g.d_2)ex;
                    //服务器错误
                    if(ex2.a()==404){
                        msg=context.getString(R.string.error_check_sd_no_file);
                    }
                }
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                progressDialog.dismiss();
            }

            @Override
            public void c(g.a.d.c_2 cancelInfo) {

            }

            @Override
            public void a() {

            }

            @Override
            public void f(long total, long current, boolean isDownloading) {
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setMessage(context.getString(R.string.down_downing));
                progressDialog.show();
                progressDialog.setMax((int) total);
                progressDialog.setProgress((int) current);
            }

            @Override
            public void h() {
            }

            @Override
            public void j() {
            }

        });
    }

    public static void downloadFileSilently(final Context context, String url, String saveFile, final DownloadCallback callback) {
        g.a.h.f_2 d  = new g.a.h.f_2(url);
        d.a("Cookie","JSESSIONID="+ NetworkUtil.serverUrl);
        d.N(saveFile);
        i.c().b(d,new g.a.d.f_2<File>() {
            @Override
            public void onSuccess(File result) {
                callback.onFile(result);
            }

            @Override
            public void b(Throwable ex, boolean onCallBack) {
                ex.printStackTrace();
                callback.onError(ex, onCallBack);
            }

            @Override
            public void c(g.a.d.c_2 cancelInfo) {

            }

            @Override
            public void a() {

            }

            @Override
            public void f(long total, long current, boolean isDownloading) {
            }

            @Override
            public void h() {
            }

            @Override
            public void j() {
            }

        });
    }

    public static e.g_2 buildCertificatePinner() {
        e.g_2.a_2 certificatePinnerBuilder = new e.g_2.a_2();
        certificatePinnerBuilder.a("pinned-api.example",
                "sha256/PXQUKuHI3f3cla0nWon/oOnNQRITq2PfNekiwLL84hg=",
                "sha256/vRux20XD9/YUFyiTabutPaUXrJymqNy7av9o0ev56EU=");
        return certificatePinnerBuilder.b();
    }

    public static v buildHttpClient() {
        v.b_2 httpClientBuilder = new v.b_2();
        httpClientBuilder.d(HttpUtil.buildCertificatePinner());
        httpClientBuilder.e(5L, TimeUnit.SECONDS);
        httpClientBuilder.h(50L, TimeUnit.SECONDS);
        httpClientBuilder.g(50L, TimeUnit.SECONDS);
        return httpClientBuilder.b();
    }

    public static void fetchText(Context context, String url, final TextCallback callback) {
        y.a_2 requestBuilder = new y.a_2();
        requestBuilder.d();
        requestBuilder.j(url);
        y request = requestBuilder.b();

        v httpClient = HttpUtil.buildHttpClient();
        e.e_2 call = httpClient.a(request);

        call.t(new e.f_2() {
            @Override
            public void a(e.e_2 call, final a0 response) {
                if (!response.g0()) {
                    callback.onError(new IOException("Unexpected code " + response));
                    return;
                }
                callback.onResult(response.b().W());
            }

            @Override
            public void b(e.e_2 call, IOException e) {
                callback.onError(e);
            }
        });
    }

    public static void uploadFile(String url, String path, final UploadCallback callback) {
        g.a.h.f_2 d = new g.a.h.f_2(url);
        d.k(true);
        List<g.a.d.k.d_2> list= new ArrayList<>();
        list.add(new g.a.d.k.d_2("file",new File(path)));
        d.o(new g.a.h.k.d_2(list,"UTF-8"));
        i.c().a(d,new g.a.d.d_2<String>() {
            @Override
            public void a() {
                ZL.logMessage("=========","上传完成");
                callback.onComplete();
            }

            @Override
            public void onSuccess(String s) {
                ZL.logMessage("=========","请求结果："+s);
                callback.onResult(s);
            }

            @Override
            public void c(g.a.d.c_2 cancelInfo) {
                ZL.logMessage("=========","取消上传");
                callback.onCancel(cancelInfo);
            }

            @Override
            public void b(Throwable ex, boolean onCallBack) {
                ZL.logMessage("=========","请求失败："+ex.toString());
                callback.onError(ex, onCallBack);
            }
        });
    }

    public static void uploadFiles(String url, List<String> paths, final UploadCallback callback) {
        g.a.h.f_2 d = new g.a.h.f_2(url);
        d.k(true);
        List<g.a.d.k.d_2> list= new ArrayList<>();
        int index=0;
        for(String path : paths) {
            list.add(new g.a.d.k.d_2("file" + index, new File(path)));
            index++;
        }
        d.o(new g.a.h.k.d_2(list,"UTF-8"));
        d.n(true);

        i.c().a(d,new g.a.d.d_2<String>() {
            @Override
            public void a() {
                ZL.logMessage("=========","上传完成");
                callback.onComplete();
            }

            @Override
            public void onSuccess(String s) {
                ZL.logMessage("=========","请求结果："+s);
                callback.onResult(s);
            }

            @Override
            public void c(g.a.d.c_2 cancelInfo) {
                ZL.logMessage("=========","取消上传");
                callback.onCancel(cancelInfo);
            }

            @Override
            public void b(Throwable ex, boolean onCallBack) {
                ZL.logMessage("=========","请求失败："+ex.toString());
                callback.onError(ex, onCallBack);
            }
        });
    }
}
