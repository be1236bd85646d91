/*
 * Builds and runs the app's HTTP calls and hands the results back to a UI Handler. createQueryInfo
 * maps a numeric message code to an endpoint path and a Gson response type, then appends the
 * request map to the URL as encoded query parameters. sendRequestAsync runs that query on a
 * background pool through httpGet or httpPostJson, parses the JSON, and posts a Message whose what
 * is the code and whose arg1 is a result code. Both request methods get a new OkHttp client from
 * buildClient, and all those clients share one static per-host cookie map. fetchFile and
 * downloadApk move files separately and report numeric result codes.
 */
package com.quaroren.zima.util;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.quaroren.zima.data.entity.CentraRet;
import com.quaroren.zima.data.entity.Company;
import com.quaroren.zima.data.entity.Config;
import com.quaroren.zima.data.entity.Device;
import com.quaroren.zima.data.entity.JsonQueryInfo;
import com.quaroren.zima.data.entity.KeyDist;
import com.quaroren.zima.data.entity.KeyboardPwd;
import com.quaroren.zima.data.entity.Keys;
import com.quaroren.zima.data.entity.LockAuth;
import com.quaroren.zima.data.entity.LockNKey;
import com.quaroren.zima.data.entity.LockOper;
import com.quaroren.zima.data.entity.LockParamsTemp;
import com.quaroren.zima.data.entity.Operator;
import com.quaroren.zima.data.entity.OperatorKey;
import com.quaroren.zima.data.entity.PrintInfo;
import com.quaroren.zima.data.entity.PushLog;
import com.quaroren.zima.data.entity.RetData;
import com.quaroren.zima.data.entity.RetInfo;
import com.quaroren.zima.data.entity.Station;
import com.quaroren.zima.data.entity.SysName;
import com.quaroren.zima.data.entity.TableInfo;
import com.quaroren.zima.data.entity.TimeInfo;
import com.quaroren.zima.data.entity.VerInfo;
import com.quaroren.zima.data.entity.WorkSheel;
import com.quaroren.zima.http.HttpTools;
import com.quaroren.zima.tools.SharedPreferencesTools;
import com.quaroren.zima.tools.BackgroundExecutor;
import com.quaroren.zimaemnew.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public abstract class HttpUtil {
    /**
     * Shared busy flag. sendRequestAsync sets it before scheduling a task, and each task clears it
     * when it finishes. With several tasks in flight, it goes false as soon as any one of them
     * ends.
     */
    public static boolean requesting;
    /**
     * Public mutable fields. Nothing in this class reads them; URLs are built from the domain
     * passed to createQueryInfo.
     */
    public static String baseUrl = "";
    public static Context appContext;
    /**
     * Maps a host name to the last cookie list saved for it. It is static, so every client built
     * by buildClient shares it, and all access is synchronized on the map itself.
     */
    private static HashMap cookieStore = new HashMap(); //cookies的保存

    //http下载文件
    public static int fetchFile(String paramString, DownloadResult paramHttpRet) {
        // Result code: 0 means the file was read and its length matched. Otherwise 2 is an
        // exception, 9 is a nonzero server code, 11 is a length mismatch and 21 is a non-200 HTTP
        // status. Only when 0 is returned has paramHttpRet.data been set.
        int res = 0;
        HttpURLConnection conn = null;
        InputStream is = null;
        ByteArrayOutputStream baos = null;

        try {
            URL url = new URL(paramString);
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoInput(true);
            conn.setUseCaches(false);
            // Only the connect timeout is set, so the read has no explicit limit here.
            conn.setConnectTimeout(5000);
            conn.setRequestMethod("GET");
            int retCode = conn.getResponseCode();
            if (retCode == HttpURLConnection.HTTP_OK) {
                // The server reports its own status, the expected byte count and a checksum in
                // custom headers rather than in the body.
                String zimaRet = conn.getHeaderField("zimaret");
                String zimaLength = conn.getHeaderField("zimalength");
                String zimaSum = conn.getHeaderField("zimasum");

                // These are copied before the status check, so the caller sees the server's code
                // and checksum even when the download is refused. The checksum is only handed on
                // here and is not compared against the data.
                paramHttpRet.errorCode = zimaRet;
                paramHttpRet.checkSum = zimaSum;

                // Only the exact string "0" counts as success. A missing header (null) falls to
                // code 9.
                if (StringUtils2.isStringEqual("0", zimaRet)) {
                    baos = new ByteArrayOutputStream();
                    is = conn.getInputStream();
                    byte[] buffer = new byte[1024];
                    int len = 0;
                    // The whole body is buffered in memory in 1 KB reads, so large files cost
                    // their full size in heap.
                    while ((len = is.read(buffer)) != -1) {
                        baos.write(buffer, 0, len);
                    }
                    baos.close();
                    is.close();

                    byte[] data = baos.toByteArray();
                    if (data != null) {
                        // The byte count is turned into decimal text and compared with the header
                        // text. For example, 2048 bytes with zimalength "2048" sets data; with
                        // "2047" or a missing header the result is 11 and data stays unset.
                        if (StringUtils2.isStringEqual(data.length + "", zimaLength)) {
                            paramHttpRet.data = data;
                        } else {
                            res = 11;//文件长度不符
                        }
                    } else {
                        res = 10;//文件没有获取到
                    }
                } else {
                    res = 9;//文件没有找到
                }
            } else {
                res = 21;//无法连接服务器
            }
        } catch (Exception e) {
            // Any exception, such as a malformed URL, a connect timeout or a read failure, becomes
            // code 2 and leaves data unset.
            res = 2;
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    //只有成功时关闭失败才返回3
                    if (res == 0) {
                        res = 3;
                    }
                }
            }

            if (conn != null) {
                conn.disconnect();
            }
        }

        return res;
    }

    //创建JsonQueryInfo对象
    public static JsonQueryInfo createQueryInfoDefault(int commMsg, Map reqMap, String jsonPost) {
        // The domain comes from the stored URL setting, so callers only supply the code, the
        // parameters and the POST body.
        return createQueryInfo(commMsg, reqMap, jsonPost, SharedPreferencesTools.getUrls());
    }

    //创建JsonQueryInfo对象
    public static JsonQueryInfo createQueryInfo(int commMsg, Map reqMap, String jsonPost, String domain) {
        // A null or empty domain becomes "", and the URL is then just the relative path plus the
        // query.
        if (StringUtils2.isEmpty(domain)) {
            domain = "";
        }
        JsonQueryInfo res = new JsonQueryInfo();
        Type jsonType = null;
        String head = "";

        // Each case picks the endpoint and the Gson type that sendRequestAsync later uses to parse
        // the reply. Several codes share an endpoint; for example, 2 and 13058 both go to
        // login.do, and 15903 and 19999 both go to setworksheelfirstauth.do. A code with no case
        // leaves head as "" and jsonType as null.
        switch (commMsg) {
            case 2:
            case 13058://登录
                // The anonymous TypeToken subclass keeps the generic argument at runtime, so Gson
                // can build RetInfo<Operator> and not a raw RetInfo with map contents.
                jsonType = new TypeToken<RetInfo<Operator>>() {
                }.getType();
                head = "login.do";
                break;
            case 20047:
                jsonType = new TypeToken<RetInfo<Operator>>() {
                }.getType();
                head = "login2.do";
                break;
            case 20015:
            case 20031:
            case 20032:
                jsonType = new TypeToken<RetInfo<String>>() {
                }.getType();
                head = "setworksheelallocat.do";
                break;
            case 24://修改密码
                jsonType = new TypeToken<RetInfo<String>>() {
                }.getType();
                head = "modifypwd.do";
                break;
            case 36://获取操作员
                jsonType = new TypeToken<RetInfo<List<Operator>>>() {
                }.getType();
                head = "getoperator.do";
                break;
            case 25://获取公司
                jsonType = new TypeToken<RetInfo<List<Company>>>() {
                }.getType();
                head = "getcompany.do";
                break;
            case 26://获取站点
                jsonType = new TypeToken<RetInfo<List<Station>>>() {
                }.getType();
                head = "getstation.do";
                break;
            case 27://获取设备
                jsonType = new TypeToken<RetInfo<List<Device>>>() {
                }.getType();
                head = "getdevice.do";
                break;
            case 28://获取工作单
                jsonType = new TypeToken<RetInfo<List<WorkSheel>>>() {
                }.getType();
                head = "getworksheel.do";
                break;
            case 32://绑定设备
                jsonType = new TypeToken<RetInfo<String>>() {
                }.getType();
                head = "binddevice.do";
                break;
            case 30://工作单时间上传
                jsonType = new TypeToken<RetInfo<String>>() {
                }.getType();
                head = "setworksheeltime.do";
                break;
            case 33:
            case 153:
                jsonType = new TypeToken<RetInfo<List<LockNKey>>>() {
                }.getType();
                head = "querynkey.do";
                break;
            case 22:
                jsonType = new TypeToken<RetInfo<List<LockNKey>>>() {
                }.getType();
                head = "queryparam.do";
                break;
            case 19:
                jsonType = new TypeToken<RetInfo<List<LockAuth>>>() {
                }.getType();
                head = "queryauth.do";
                break;
            case 20:
                jsonType = new TypeToken<RetInfo<LockOper>>() {
                }.getType();
                head = "queryoper.do";
                break;
            case 3615://工作单上传
                jsonType = new TypeToken<RetInfo<String>>() {
                }.getType();
                head = "setworksheelresult.do";
                break;
            case 26513://完工
                jsonType = new TypeToken<RetInfo<String>>() {
                }.getType();
                head = "finishworksheel2.do";
                break;
            case 34:
                jsonType = new TypeToken<RetInfo<String>>() {
                }.getType();
                head = "setworksheel2.do";
                break;
            case 35:
                jsonType = new TypeToken<RetInfo<String>>() {
                }.getType();
                head = "delworksheel.do";
                break;
            case 37:
            case 38:
                jsonType = new TypeToken<RetInfo<String>>() {
                }.getType();
                head = "setnkey.do";
                break;
            case 26520:
                jsonType = new TypeToken<RetInfo<LockParamsTemp>>() {
                }.getType();
                head = "fixnkey.do";
                break;
            case 23://获取系统名称
                jsonType = new TypeToken<RetInfo<List<SysName>>>() {
                }.getType();
                head = "querysysname.do";
                break;
            case 15903://设置初始授权信息
                jsonType = new TypeToken<RetInfo<String>>() {
                }.getType();
                head = "setworksheelfirstauth.do";
                break;
            case 3871:
            case 31://工作单上传2
                jsonType = new TypeToken<RetInfo<String>>() {
                }.getType();
                head = "setworksheelresult2.do";
                break;
            case 26624://判断push的状态
                jsonType = new TypeToken<RetInfo<List<PushLog>>>() {
                }.getType();
                head = "querypush.do";
                break;
            case 26625://判断push的状态2
                jsonType = new TypeToken<RetInfo<List<PushLog>>>() {
                }.getType();
                head = "querypush2.do";
                break;
            case 26521://字段同步日志上传
                jsonType = new TypeToken<RetInfo<String>>() {
                }.getType();
                head = "setsynlog.do";
                break;
            case 26626:
                jsonType = new TypeToken<RetInfo<List<TableInfo>>>() {
                }.getType();
                head = "querytbinfo.do";
                break;
            case 26630:
                jsonType = new TypeToken<RetInfo<String>>() {
                }.getType();
                head = "setkeyboard.do";
                break;
            case 26629:
                jsonType = new TypeToken<RetInfo<List<KeyboardPwd>>>() {
                }.getType();
                head = "querykbpwd.do";
                break;
            case 2177:
                jsonType = new TypeToken<RetInfo<String>>() {
                }.getType();
                head = "resetnkey.do";
                break;
            case 2176:
                jsonType = new TypeToken<RetInfo<LockNKey>>() {
                }.getType();
                head = "queryresetnkey.do";
                break;
            case 19999:
                jsonType = new TypeToken<RetInfo<String>>() {
                }.getType();
                head = "setworksheelfirstauth.do";
                break;
            case 26631:
                jsonType = new TypeToken<RetInfo<String>>() {
                }.getType();
                head = "tel_qcode.do";
                break;
            case 26632:
                jsonType = new TypeToken<RetInfo<String>>() {
                }.getType();
                head = "tel_worksheel.do";
                break;
            case 26633:
                jsonType = new TypeToken<RetInfo<String>>() {
                }.getType();
                head = "tel_pending.do";
                break;
            case 26519:
                jsonType = new TypeToken<RetInfo<String>>() {
                }.getType();
                head = "setinspect.do";
                break;
            case 26518://版本查询
                jsonType = new TypeToken<RetInfo<VerInfo>>() {
                }.getType();
                head = "getver.do";
                break;
            case 26517:
                jsonType = new TypeToken<RetInfo<TimeInfo>>() {
                }.getType();
                head = "gettime.do";
                break;
            case 26129://上传定位
                jsonType = new TypeToken<RetInfo<String>>() {
                }.getType();
                head = "setlocation.do";
                break;
            case 26505:
                jsonType = new TypeToken<RetInfo<String>>() {
                }.getType();
                head = "upimg.do";
                break;
            case 21:
            case 593:
            case 70225:
                jsonType = new TypeToken<RetInfo<String>>() {
                }.getType();
                head = "uploadlog.do";
                break;
            case 26515:
            case 26516:
                jsonType = new TypeToken<RetInfo<String>>() {
                }.getType();
                head = "setfaillog.do";
                break;
            case 26641://上传工作单文件
                jsonType = new TypeToken<RetInfo<String>>() {
                }.getType();
                head = "upworksheelfile.do";
                break;

            case 26146:
                jsonType = new TypeToken<RetInfo<String>>() {
                }.getType();
                head = "setlocation2.do";
                break;
            case 26638:
                jsonType = new TypeToken<RetInfo<String>>() {
                }.getType();
                head = "mit_worksheel.do";
                break;
            case 26640:
                jsonType = new TypeToken<RetInfo<String>>() {
                }.getType();
                head = "mit_worksheel12.do";
                break;

            case 16675:
            case 17190://获取数据
                jsonType = new TypeToken<RetInfo<RetData>>() {
                }.getType();
                head = "queryall.do";
                break;
            case 352280://获取key
                jsonType = new TypeToken<RetInfo<List<Keys>>>() {
                }.getType();
                head = "querykey.do";
                break;
            case 352278://获取key分配
                jsonType = new TypeToken<RetInfo<List<KeyDist>>>() {
                }.getType();
                head = "querykeydist.do";
                break;
            case 352279:
                jsonType = new TypeToken<RetInfo<List<OperatorKey>>>() {
                }.getType();
                head = "queryoperatorkey.do";
                break;
            case 352281://获取config
                jsonType = new TypeToken<RetInfo<List<Config>>>() {
                }.getType();
                head = "queryconfig.do";
                break;
            case 26627://设置故障
                jsonType = new TypeToken<RetInfo<String>>() {
                }.getType();
                head = "settrouble.do";
                break;
            case 26628://更换电池
                jsonType = new TypeToken<RetInfo<String>>() {
                }.getType();
                head = "setbattery.do";
                break;
            case 26636://获取打印信息
                jsonType = new TypeToken<RetInfo<PrintInfo>>() {
                }.getType();
                head = "getprint.do";
                break;
            case 26514:
                jsonType = new TypeToken<RetInfo<String>>() {
                }.getType();
                head = "settoken.do";
                break;
            case 26634://设置信息
                jsonType = new TypeToken<RetInfo<String>>() {
                }.getType();
                head = "setdeviceinfo.do";
                break;
            case 26635:
                jsonType = new TypeToken<RetInfo<String>>() {
                }.getType();
                head = "indosat_sheel.do";
                break;
            case 26637://中控查询
                jsonType = new TypeToken<RetInfo<CentraRet>>() {
                }.getType();
                head = "querycentra.do";
                break;
            case 26639://恢复密码
                jsonType = new TypeToken<RetInfo<String>>() {
                }.getType();
                head = "resetpwd.do";
                break;
        }

        String url = domain + head + "?";
        // Keys must be Strings, or toArray throws ArrayStoreException. Values must be Strings or
        // null, or the cast below throws ClassCastException. A null value is sent as an empty
        // parameter.
        String[] arrKey = (String[]) reqMap.keySet().toArray(new String[0]);
        for (String key : arrKey) {
            String val = reqMap.get(key) == null ? "" : (String) reqMap.get(key);
            try {
                // URLEncoder uses form encoding, so a space becomes "+" and "&" or "=" inside a
                // value are escaped and cannot split the pair. UTF-8 is always supported, so the
                // empty catch does not run in practice.
                val = URLEncoder.encode(val, "UTF-8");
            } catch (UnsupportedEncodingException e) {
            }

            url += key + "=" + val + "&";
        }

        // jsonPost is only stored here. Which request method is used depends on queryType, and the
        // POST body comes from obj, both of which this method leaves at their defaults.
        res.commMsg = commMsg;
        res.jsonPost = jsonPost;
        res.url = url;
        res.jsonType = jsonType;

        return res;
    }

    //httpGet请求
    public static String httpGet(String url, boolean enableSaveCookie, boolean enableSendCookie) throws IOException {
        // Returns the body text of a 2xx response. Any other status, or any transport failure, is
        // logged and thrown as IOException, so a null is never returned after a call that
        // completes.
        String res = null;
        Request.Builder builder = new Request.Builder().get().url(url);
        // Sends Cache-Control: no-cache, so OkHttp asks the server for a fresh reply instead of
        // using a cached one.
        builder.cacheControl(new CacheControl.Builder().noCache().build());
        Request request = builder.build();

        // A new client is built for each call. The cookie flags therefore apply to this request
        // alone, while the cookie map behind them is shared.
        OkHttpClient client = buildClient(enableSaveCookie, enableSendCookie);

        Call call = client.newCall(request);

        Response response = null;
        try {
            response = call.execute();

            if (response.isSuccessful()) {
                // The body is read into a String before the finally block closes the response;
                // reading it after close would fail.
                res = response.body().string();
            } else {
                throw new IOException("Unexpected code " + response);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (response != null) {
                // Closing releases the connection on both the success and the error paths.
                response.close();
            }
        }

        return res;
    }

    /**
     * Each client pins certificates with the pinner from HttpTools. It allows 5 s to connect and
     * 50 s each for reads and writes. Its cookie jar reads and writes the static cookieStore,
     * gated by the two flags.
     */
    public static OkHttpClient buildClient(final boolean enableSaveCookie, final boolean enableSendCookie) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.certificatePinner(HttpTools.buildCertificatePinner());
        builder.connectTimeout(5, TimeUnit.SECONDS).writeTimeout(50, TimeUnit.SECONDS).readTimeout(50, TimeUnit.SECONDS);

        builder.cookieJar(new CookieJar() {
            @Override
            public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
                // Saving replaces the whole list for the host, so cookies from an earlier response
                // that are absent from this one are dropped, and expiry is not checked.
                if (enableSaveCookie == true) {
                    synchronized (cookieStore) {
                        cookieStore.put(url.host(), cookies);
                    }
                }
            }

            @Override
            public List<Cookie> loadForRequest(HttpUrl url) {
                if (enableSendCookie == true) {
                    List cookies;
                    // The lookup is locked, but the returned list is the stored object itself and
                    // is used after the lock is released.
                    synchronized (cookieStore) {
                        cookies = (List) cookieStore.get(url.host());
                    }
                    //如果没有创建cookies，则创建一个
                    if (cookies == null) {
                        cookies = new ArrayList<>();
                    }

                    return cookies;
                } else {
                    // With sending disabled, no cookies go out, even if an earlier call saved some
                    // for this host.
                    List cookies = new ArrayList<>();
                    return cookies;
                }
            }
        });

        OkHttpClient client = builder.build();

        return client;
    }

    //http post请求
    public static String httpPostJson(Object paramString, String paramHttpRet, boolean enableSaveCookie, boolean enableSendCookie) throws IOException {
        // Sends paramString, serialized as JSON, as the body to the URL in paramHttpRet. It
        // returns the reply body text and throws IOException on a non-2xx status or a transport
        // error, as httpGet does.
        String res = null;
        MediaType mediaType = MediaType.parse("application/json;charset=utf-8");

        // The builder starts as GET, but the later post() call replaces the method, so the request
        // goes out as POST.
        Request.Builder builder = new Request.Builder().get().url(paramHttpRet);
        builder.addHeader("Accept", "application/json");
        builder.cacheControl(new CacheControl.Builder().noCache().build());

        // The Date and Timestamp adapters match those used to parse replies in sendRequestAsync,
        // so dates are written in the same form they are read back in.
        Gson gs = new GsonBuilder().registerTypeAdapter(Date.class, new DateAdapter()).
                registerTypeAdapter(java.sql.Timestamp.class, new TimestampAdapter()).create();
        // Serializing with the runtime class writes the fields of the actual object. A null
        // paramString throws NullPointerException here, before any network activity.
        String out = gs.toJson(paramString, paramString.getClass()).toString();

        builder.post(RequestBody.create(mediaType, out));

        Request request = builder.build();
        OkHttpClient client = buildClient(enableSaveCookie, enableSendCookie);
        Call call = client.newCall(request);

        Response response = null;

        try {
            response = call.execute();

            if (response.isSuccessful()) {
                res = response.body().string();
            } else {
                throw new IOException("Unexpected code " + response);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (response != null) {
                response.close();
            }
        }

        return res;
    }

    /**
     * The synchronized lock only covers setting the flag and submitting the task; the network call
     * itself runs later on the pool. isHeed is not read.
     */
    public synchronized static void sendRequestAsync(final Handler handler, final JsonQueryInfo queryInfo
            , boolean isHeed) {
        HttpUtil.requesting = true;
        BackgroundExecutor.getInstance().getDefaultPool().execute(new Runnable() {
            @Override
            public void run() {
                String json = null;
                try {
                    // Each request URL is logged before it is sent.
                    ZL.logMessage("procJson+++++++++++ ", queryInfo.url);

                    // queryType 1 selects POST with queryInfo.obj as the body. Any other value
                    // selects GET on the prebuilt URL. The two UpdateChecker results for the
                    // message code decide whether cookies are saved and sent for this call.
                    if (queryInfo.queryType == 1) {
                        json = HttpUtil.httpPostJson(queryInfo.obj
                                , queryInfo.url
                                , UpdateChecker.matchesCode(queryInfo.commMsg)
                                , UpdateChecker.isAllowed(queryInfo.commMsg));
                    } else {
                        json = HttpUtil.httpGet(queryInfo.url
                                , UpdateChecker.matchesCode(queryInfo.commMsg)
                                , UpdateChecker.isAllowed(queryInfo.commMsg));
                    }

                    Gson gs = new GsonBuilder().registerTypeAdapter(Date.class, new DateAdapter()).
                            registerTypeAdapter(java.sql.Timestamp.class, new TimestampAdapter()).create();
                    // The reply is parsed with the type chosen in createQueryInfo. A parse error,
                    // like a network error, is caught by the outer catch.
                    Object obj = gs.fromJson(json, queryInfo.jsonType);
                    try {
                        RetInfo retInfo = (RetInfo) obj;
                        // On success, arg1 carries the server's ret field and obj carries the
                        // whole parsed RetInfo.
                        HttpUtil.sendMessage(handler, queryInfo.commMsg, retInfo.ret, 0, obj);
                    } catch (Exception e) {
                        // If the parsed value is null or not a RetInfo, reading ret throws. The
                        // Handler then gets arg1 = 1 with the raw parsed object.
                        HttpUtil.sendMessage(handler, queryInfo.commMsg, 1, 0, obj);
                    }
                } catch (Exception e) {
                    try {
                        // Network, HTTP-status and parse failures all arrive as arg1 = 4 with the
                        // exception message text in obj. That text may be null.
                        HttpUtil.sendMessage(handler, queryInfo.commMsg, 4, 0, e.getMessage());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                // The flag is cleared on every path, because both failure paths are caught above
                // this line.
                HttpUtil.requesting = false;
            }
        });
    }

    /**
     * The Handler tells replies apart by what, which is the message code, and by arg1, the result
     * code. arg2 carries the what parameter, and every call in this class passes 0.
     * handler.sendMessage queues the message on the Handler's own thread, so the worker thread
     * never touches the UI.
     */
    public static void sendMessage(Handler handler, int commMsg, int ret, int what, Object obj) {
        Message msg = new Message();
        msg.what = commMsg;
        msg.arg1 = ret;
        msg.arg2 = what;
        msg.obj = obj;
        handler.sendMessage(msg);
    }

    /**
     * Queues an APK download to the public Downloads directory through the system DownloadManager.
     * It returns 0 when queued, 99 when the service is missing or enqueue throws, and 2 for any
     * other id that is not positive. notificationTitle and notificationSub are not used; the title
     * and description come from string resources.
     */
    public static int downloadApk(Context context, String url
            , String notificationTitle, String notificationSub, String path) {
        // This number only makes the file name unique. It is not the id that DownloadManager
        // assigns.
        int downloadId = AppUtils.getTimeSuffix(null);

        DownloadManager.Request requestDownload = new DownloadManager.Request(Uri.parse(url));
        requestDownload.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
        requestDownload.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        requestDownload.setTitle(context.getString(R.string.logo));
        requestDownload.setDescription(context.getString(R.string.ui_hint_start_down_update));
        requestDownload.setAllowedOverRoaming(false);

        // The name is stored before the download starts, so later code can find the file. path is
        // joined to the number with no separator, so any separator must already be part of path.
        String fileName = path + downloadId + ".apk";
        SharedPreferencesTools.setNewFileName(fileName);

        // The file name is resolved inside the public Downloads directory, so path is relative to
        // that directory.
        requestDownload.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);

        int res = 0;
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

        if (downloadManager == null) {
            res = 99;
        } else {
            long ret = 0;
            try {
                // The -99 sentinel marks an exception. DownloadManager ids are positive, so it
                // cannot be mistaken for a real id.
                ret = downloadManager.enqueue(requestDownload);
            } catch (Exception e) {
                e.printStackTrace();
                ret = -99;
            }

            if (ret == -99) {
                res = 99;
            } else if (ret > 0) {
                // A positive id means the download was queued. The toast is shown and the result
                // stays 0.
                MessageUtils.showToastResource(0, R.string.down_this_time);
            } else {
                res = 2;
            }
        }

        return res;
    }
}
