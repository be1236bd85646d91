/*
 * Sends the app's requests to its server, hands the results back to UI handlers, and fetches
 * files. buildQuery and buildQueryInfo map a numeric message code to an endpoint name and a Gson
 * reply type, then append URL-encoded parameters. sendQuery runs that request on a pool thread
 * through httpGet or httpPostJson, decodes the JSON and posts a Message whose what is the same
 * code. Both HTTP helpers build a fresh OkHttp client from createClient, whose cookie jar reads
 * and writes the static per-host cookieStore that all clients share. downloadFile reads a whole
 * file into memory with HttpURLConnection and checks it against server headers, while downloadApk
 * hands an APK download to the system DownloadManager.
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
import com.quaroren.zima.http.HttpUtil;
import com.quaroren.zima.tools.BackgroundExecutor;
import com.quaroren.zima.tools.SharedPreferencesTools;
import com.quaroren.zimaemnew.R;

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

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class NetworkUtil {
    /**
     * Cookies are keyed by host name only and shared by every client createClient builds. All
     * access is synchronized on this map because queries run on pool threads.
     */
    private static HashMap<String, List<Cookie>> cookieStore = new HashMap<>();

    public static String serverUrl = "";

    /**
     * Set back to false by each sendQuery task when it ends, whether the request succeeded or
     * failed.
     */
    public static boolean requesting = false;

    public static Context appContext;

    /**
     * Queues the download with the system DownloadManager and returns at once without waiting for
     * it. It returns 0 when a positive download id comes back (and a toast is shown), 99 when the
     * service is missing or enqueue threw, and 2 for any other id. The file lands in the public
     * Downloads folder under a name built from tempName.
     */
    public static int downloadApk(Context context, String mDownUrl, String mDownfilePath, String mDownFileName, String tempName) {
        int ret = 2;
        int suffix = AppUtils.getTimeSuffix(null);
        // 开启下载
        // 创建下载任务
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(mDownUrl));
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        // 设置一些基本显示信息
        request.setTitle(context.getString(R.string.logo));
        request.setDescription(context.getString(R.string.ui_hint_start_down_update));
        request.setAllowedOverRoaming(false);
        // The time suffix is appended before the extension, e.g. tempName "app" with suffix 42
        // gives "app42.apk".
        tempName = tempName + suffix + ".apk";
        // The name is saved before enqueueing, so it is stored even if the enqueue below fails.
        SharedPreferencesTools.setNewFileName(tempName);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, tempName);
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        if (null != downloadManager) {
            // Stays -1 if enqueue throws, which the check below turns into 99.
            long downloadId = -1;
            try {
                downloadId = downloadManager.enqueue(request); // 加入下载队列
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (downloadId == -1) {
                ret = 99;
            } else if (downloadId > 0) {
                MessageUtils.showToastResource(0, R.string.down_this_time);
                ret = 0;
            } else {
                ret=2;
            }
        } else {
            ret =99;
        }
        return ret;
    }


    /**
     * 下载文件
     */
    public static int downloadFile(String url, DownloadResult httpResult) {
        // Return codes: 0 when the body was read and its length matches the zimalength header; 21
        // for any HTTP status other than 200; 9 when the zimaret header is not "0"; 11 on a length
        // mismatch; 2 on any exception; and 3 when closing the stream fails after an otherwise
        // good download. httpResult.data is set only in the 0 case.
        int ret = 0;
        URL mUrl;
        HttpURLConnection connection = null;
        InputStream is = null;
        try {
            mUrl = new URL(url);
            connection = (HttpURLConnection) mUrl.openConnection();
            connection.setDoInput(true);
            connection.setUseCaches(false);
            // These are the same 5 s connect and 50 s read limits that createClient gives the
            // OkHttp clients.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(50000);
            connection.setRequestMethod("GET");
            if(connection.getResponseCode() == HttpURLConnection.HTTP_OK){
                String cret = connection.getHeaderField("zimaret");
                String length = connection.getHeaderField("zimalength");
                String sum = connection.getHeaderField("zimasum");
                // Both headers are copied before the body is checked, so a caller can read the
                // server's own code and checksum even when this returns 9 or 11. The checksum is
                // only stored here, never compared.
                httpResult.errorCode = cret;
                httpResult.checkSum = sum;
                if (StringUtils2.isStringEqual("0", cret)) {
                    // The whole body is buffered in memory in 1024-byte chunks, so a large file
                    // costs its full size in heap.
                    ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                    is = connection.getInputStream();
                    byte[] buffer = new byte[1024];
                    int len = -1;
                    while ((len = is.read(buffer)) != -1) {
                        outStream.write(buffer, 0, len);
                    }
                    is.close();
                    outStream.close();
                    byte[] data = outStream.toByteArray();
                    if (data != null) {
                        // Compares the byte count, as a decimal string, with the header. For
                        // example, 2048 bytes passes only if zimalength is "2048", so a truncated
                        // body gives 11.
                        if (StringUtils2.isStringEqual(data.length+"", length)) {
                            httpResult.data = data;
                        } else {
                            ret = 11;
                        }
                    } else {
                        ret = 10;
                    }
                } else {
                    ret = 9;
                }
            } else {
                ret = 21;
            }
        } catch (Exception e) {
            // Covers a malformed URL, connection failures and read timeouts alike.
            ret = 2;
            e.printStackTrace();
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
                // 只有下载成功时关闭失败才返回3
                if (ret == 0) {
                    ret = 3;
                }
            }

            // Runs in finally, so a connection that was opened is released after every return
            // code.
            if (connection != null) {
                connection.disconnect();
            }
        }
        return ret;
    }


    /**
     * Returns as soon as the task is queued on the default pool. The synchronized lock only guards
     * scheduling, not the request, so several queries can be in flight at once. The handler later
     * gets a Message with what set to queryInfo.commMsg, arg1 set to the outcome code, and obj
     * holding the decoded result or an error message.
     */
    public static synchronized void sendQuery(final Handler handler, final JsonQueryInfo queryInfo, boolean isHighPriority){
        BackgroundExecutor.getInstance().getDefaultPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ZL.logMessage("procJson+++++++++++ ", queryInfo.url);
                    String jsonText;
                    // queryType 1 posts queryInfo.obj as JSON; any other value sends a GET with
                    // the parameters already in queryInfo.url. The two UpdateChecker results
                    // become the storeCookie and sendCookie flags for this request.
                    if (queryInfo.queryType != 1) {
                        jsonText = httpGet(queryInfo.url,
                                UpdateChecker.matchesCode(queryInfo.commMsg),
                                UpdateChecker.isAllowed(queryInfo.commMsg)); // 调用服务器JSON解析
                    } else {
                        jsonText = httpPostJson(queryInfo.obj,
                                queryInfo.url,
                                UpdateChecker.matchesCode(queryInfo.commMsg),
                                UpdateChecker.isAllowed(queryInfo.commMsg));
                    }
                    // Uses the same Date and Timestamp adapters as httpPostJson, so dates are read
                    // in the form they are written.
                    Gson gson = new GsonBuilder()
                            .registerTypeAdapter(Date.class, new DateAdapter())
                            .registerTypeAdapter(Timestamp.class, new TimestampAdapter())
                            .create();
                    // jsonType comes from buildQueryInfo; for example, code 26 gives
                    // RetInfo<List<Station>>.
                    Object result = gson.fromJson(jsonText, queryInfo.jsonType);
                    // arg1 is the server's RetInfo.ret when the result is a RetInfo, and 1 when
                    // Gson returned null (an empty body gives null) or when the cast below throws
                    // because the result is another type.
                    if (result == null) {
                        sendMessage(handler, queryInfo.commMsg, 1, 0, result);
                    } else {
                        try {
                            RetInfo info = (RetInfo) result;
                            sendMessage(handler, queryInfo.commMsg, info.ret, 0, result);
                        } catch (Exception e) {
                            sendMessage(handler, queryInfo.commMsg, 1, 0, result);
                        }
                    }
                } catch (Exception e) {
                    try {
                        // Any failure ends here, including a non-2xx status turned into an
                        // IOException by the helpers. arg1 is 4 and obj carries the exception
                        // text, which may be null.
                        sendMessage(handler, queryInfo.commMsg, 4, 0, e.getMessage());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                // Reached after both the success and the failure paths, because both catch blocks
                // swallow their exceptions.
                requesting = false;
            }
        });

    }

    /**
     * Message.what carries the query code so one handler can tell replies apart.
     * Handler.sendMessage queues the message on the handler's own looper thread, which is how
     * results from the pool thread reach the UI.
     */
    public static void sendMessage(Handler handler, int what, int arg1, int arg2 ,Object obj)
    {
        Message msg = new Message();
        msg.what = what;
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        msg.obj = obj;
        handler.sendMessage(msg);

    }


    /**
     * Performs a blocking GET on the calling thread and returns the whole body as text. A non-2xx
     * status is turned into an IOException naming the response, and every IOException is logged
     * and rethrown, so callers get either a string or an exception.
     */
    public static String httpGet(String url, boolean storeCookie, boolean sendCookie) throws IOException {

        Request.Builder builder;
        builder = new Request.Builder();
        builder.get();
        builder.url(url);
        // no-cache makes any cache revalidate with the server, so each query sees current data.
        CacheControl.Builder cacheControlBuilder = new CacheControl.Builder();
        cacheControlBuilder.noCache();
        builder.cacheControl(cacheControlBuilder.build());
        Request request = builder.build();
        // A new client per call lets the cookie flags differ per request, while cookieStore keeps
        // cookies across calls.
        OkHttpClient client = createClient(storeCookie, sendCookie);
        Call call = client.newCall(request);
        try {
            Response response = null;
            response = call.execute();
            if (response.isSuccessful()) {
                try {
                    return response.body().string();
                } catch (IOException e) {
                    throw e;
                }
            } else {
                // The unread response is closed before throwing so its connection is not leaked.
                response.close();
                throw new IOException("Unexpected code " + response);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Serializes obj to JSON and posts it to url. Like httpGet, it blocks and returns the body
     * text, or throws IOException on a network failure or a non-2xx status.
     */
    public static String httpPostJson(Object obj, String url, boolean storeCookie, boolean sendCookie ) throws IOException {
        Request.Builder builder;
        builder = new Request.Builder();
        builder.get();
        builder.url(url);
        builder.header("Accept", "application/json");
        // The body is declared as UTF-8 JSON, matching the Accept header set above.
        MediaType JSON = MediaType.parse("application/json;charset=utf-8");
        CacheControl.Builder cacheControlBuilder = new CacheControl.Builder();
        cacheControlBuilder.noCache();
        builder.cacheControl(cacheControlBuilder.build());
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(Date.class, new DateAdapter())
                .registerTypeAdapter(Timestamp.class, new TimestampAdapter())
                .create();

        // Uses the runtime class of obj, so fields of a subclass are written too; obj must not be
        // null, or getClass throws.
        String content = gson.toJson(obj, obj.getClass()).toString();

        builder.post(RequestBody.create(JSON, content));

        Request request = builder.build();
        // Uses the same per-call client and cookie rules as httpGet.
        OkHttpClient client = createClient(storeCookie, sendCookie);
        Call call = client.newCall(request);
        try {
            Response response = null;
            response = call.execute();
            if (response.isSuccessful()) {
                try {
                    return response.body().string();
                } catch (IOException e) {
                    throw e;
                }
            } else {
                response.close();
                throw new IOException("Unexpected code " + response);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }

    public static JsonQueryInfo buildQuery(int commMsg, Map<String, String> params, String jsonPost) {
        return buildQueryInfo(commMsg, params, jsonPost,SharedPreferencesTools.getUrls());
    }

    /**
     * Turns a message code into a JsonQueryInfo: the switch picks the endpoint and the Gson type
     * for the reply, then params are appended as a query string. Only commMsg, jsonPost, url and
     * jsonType are set here.
     */
    public static JsonQueryInfo buildQueryInfo(int commMsg, Map<String, String> params, String jsonPost, String url) {
        // A missing base URL becomes "", so the result is just the relative endpoint path, such as
        // "getver.do?" for code 26518.
        if (StringUtils2.isEmpty(url)) {
            url = "";
        }
        String urlInfo = "";
        JsonQueryInfo queryInfo = new JsonQueryInfo();
        Type jsontype = null;
        // Several codes share an endpoint and reply type: 33 and 153 both use querynkey.do, and
        // 21, 593 and 70225 all use uploadlog.do. Because what keeps the original code, a handler
        // can still tell those callers apart.
        switch (commMsg) {
            case 26:
                jsontype = new TypeToken<RetInfo<List<Station>>>() {
                }.getType();
                urlInfo = "getstation.do";
                break;
            case 27:
                jsontype = new TypeToken<RetInfo<List<Device>>>() {
                }.getType();
                urlInfo = "getdevice.do";
                break;
            case 30:
                jsontype = new TypeToken<RetInfo<String>>() {
                }.getType();
                urlInfo = "setworksheeltime.do";
                break;
            case 26513:
                jsontype = new TypeToken<RetInfo<String>>() {
                }.getType();
                urlInfo = "finishworksheel2.do";
                break;
            case 26514:
                jsontype = new TypeToken<RetInfo<String>>() {
                }.getType();
                urlInfo = "settoken.do";
                break;
            case 26517:
                jsontype = new TypeToken<RetInfo<TimeInfo>>() {
                }.getType();
                urlInfo = "gettime.do";
                break;
            case 26518:
                jsontype = new TypeToken<RetInfo<VerInfo>>() {
                }.getType();
                urlInfo = "getver.do";
                break;
            case 26519:
                jsontype = new TypeToken<RetInfo<String>>() {
                }.getType();
                urlInfo = "setinspect.do";
                break;
            case 26520:
                jsontype = new TypeToken<RetInfo<LockParamsTemp>>() {
                }.getType();
                urlInfo = "fixnkey.do";
                break;
            case 26505:
                jsontype = new TypeToken<RetInfo<String>>() {
                }.getType();
                urlInfo = "upimg.do";
                break;
            case 26630:
                jsontype = new TypeToken<RetInfo<String>>() {
                }.getType();
                urlInfo = "setkeyboard.do";
                break;
            case 26631:
                jsontype = new TypeToken<RetInfo<String>>() {
                }.getType();
                urlInfo = "tel_qcode.do";
                break;
            case 26632:
                jsontype = new TypeToken<RetInfo<String>>() {
                }.getType();
                urlInfo = "tel_worksheel.do";
                break;
            case 26633:
                jsontype = new TypeToken<RetInfo<String>>() {
                }.getType();
                urlInfo = "tel_pending.do";
                break;
            case 26629:
                jsontype = new TypeToken<RetInfo<List<KeyboardPwd>>>() {
                }.getType();
                urlInfo = "querykbpwd.do";
                break;
            case 26634:
                jsontype = new TypeToken<RetInfo<String>>() {
                }.getType();
                urlInfo = "setdeviceinfo.do";
                break;
            case 26635:
                jsontype = new TypeToken<RetInfo<String>>() {
                }.getType();
                urlInfo = "indosat_sheel.do";
                break;
            case 26636:
                jsontype = new TypeToken<RetInfo<PrintInfo>>() {
                }.getType();
                urlInfo = "getprint.do";
                break;
            case 26637:
                jsontype = new TypeToken<RetInfo<CentraRet>>() {
                }.getType();
                urlInfo = "querycentra.do";
                break;
            case 26638:
                jsontype = new TypeToken<RetInfo<String>>() {
                }.getType();
                urlInfo = "mit_worksheel.do";
                break;
            case 26639:
                jsontype = new TypeToken<RetInfo<String>>() {
                }.getType();
                urlInfo = "resetpwd.do";
                break;
            case 26640:
                jsontype = new TypeToken<RetInfo<String>>() {
                }.getType();
                urlInfo = "mit_worksheel12.do";
                break;
            case 352278:
                jsontype = new TypeToken<RetInfo<List<KeyDist>>>() {
                }.getType();
                urlInfo = "querykeydist.do";
                break;
            case 352279:
                jsontype = new TypeToken<RetInfo<List<OperatorKey>>>() {
                }.getType();
                urlInfo = "queryoperatorkey.do";
                break;
            case 352280:
                jsontype = new TypeToken<RetInfo<List<Keys>>>() {
                }.getType();
                urlInfo = "querykey.do";
                break;
            case 25:
                jsontype = new TypeToken<RetInfo<List<Company>>>() {
                }.getType();
                urlInfo = "getcompany.do";
                break;
            case 352281:
                jsontype = new TypeToken<RetInfo<List<Config>>>() {
                }.getType();
                urlInfo = "queryconfig.do";
                break;
            case 19:
                jsontype = new TypeToken<RetInfo<List<LockAuth>>>() {
                }.getType();
                urlInfo = "queryauth.do";
                break;
            case 22:
                jsontype = new TypeToken<RetInfo<List<LockNKey>>>() {
                }.getType();
                urlInfo = "queryparam.do";
                break;
            case 33:
            case 153:
                jsontype = new TypeToken<RetInfo<List<LockNKey>>>() {
                }.getType();
                urlInfo = "querynkey.do";
                break;
            case 20:
                jsontype = new TypeToken<RetInfo<LockOper>>() {
                }.getType();
                urlInfo = "queryoper.do";
                break;

            case 26521:
                jsontype = new TypeToken<RetInfo<String>>() {
                }.getType();
                urlInfo = "setsynlog.do";
                break;
            case 26628:
                jsontype = new TypeToken<RetInfo<String>>() {
                }.getType();
                urlInfo = "setbattery.do";
                break;
            case 26627:
                jsontype = new TypeToken<RetInfo<String>>() {
                }.getType();
                urlInfo = "settrouble.do";
                break;
            case 32:
                jsontype = new TypeToken<RetInfo<String>>() {
                }.getType();
                urlInfo = "binddevice.do";
                break;

            case 36:
                jsontype = new TypeToken<RetInfo<List<Operator>>>() {
                }.getType();
                urlInfo = "getoperator.do";
                break;
            case 28:
                jsontype = new TypeToken<RetInfo<List<WorkSheel>>>() {
                }.getType();
                urlInfo = "getworksheel.do";
                break;
            case 26626:
                jsontype = new TypeToken<RetInfo<List<TableInfo>>>() {
                }.getType();
                urlInfo = "querytbinfo.do";
                break;
            case 23:
                jsontype = new TypeToken<RetInfo<List<SysName>>>() {
                }.getType();
                urlInfo = "querysysname.do";
                break;
            case 26624:
                jsontype = new TypeToken<RetInfo<List<PushLog>>>() {
                }.getType();
                urlInfo = "querypush.do";
                break;
            case 26625:
                jsontype = new TypeToken<RetInfo<List<PushLog>>>() {
                }.getType();
                urlInfo = "querypush2.do";
                break;
            case 2176:
                jsontype = new TypeToken<RetInfo<LockNKey>>() {
                }.getType();
                urlInfo = "queryresetnkey.do";
                break;
            case 20015:
            case 20031:
            case 20032:
                jsontype = new TypeToken<RetInfo<String>>() {
                }.getType();
                urlInfo = "setworksheelallocat.do";
                break;
            case 16675:
                jsontype = new TypeToken<RetInfo<RetData>>() {
                }.getType();
                urlInfo = "queryall.do";
                break;
            case 17190:
                jsontype = new TypeToken<RetInfo<RetData>>() {
                }.getType();
                urlInfo = "queryall.do";
                break;
            case 26129:
                jsontype = new TypeToken<RetInfo<String>>() {
                }.getType();
                urlInfo = "setlocation.do";
                break;
            case 26146:
                jsontype = new TypeToken<RetInfo<String>>() {
                }.getType();
                urlInfo = "setlocation2.do";
                break;

            case 21:
                jsontype = new TypeToken<RetInfo<String>>() {
                }.getType();
                urlInfo = "uploadlog.do";
                break;
            case 593:
                jsontype = new TypeToken<RetInfo<String>>() {
                }.getType();
                urlInfo = "uploadlog.do";
                break;
            case 70225:
                jsontype = new TypeToken<RetInfo<String>>() {
                }.getType();
                urlInfo = "uploadlog.do";
                break;
            case 26515:
            case 26516:
                jsontype = new TypeToken<RetInfo<String>>() {
                }.getType();
                urlInfo = "setfaillog.do";
                break;
            case 2:
                jsontype = new TypeToken<RetInfo<Operator>>() {
                }.getType();
                urlInfo = "login.do";
                break;
            case 13058:
                jsontype = new TypeToken<RetInfo<Operator>>() {
                }.getType();
                urlInfo = "login.do";
                break;
            case 20047:
                jsontype = new TypeToken<RetInfo<Operator>>() {
                }.getType();
                urlInfo = "login2.do";
                break;
            case 31:
            case 3871:
                jsontype = new TypeToken<RetInfo<String>>() {
                }.getType();
                urlInfo = "setworksheelresult2.do";
                break;
            case 3615:
                jsontype = new TypeToken<RetInfo<String>>() {
                }.getType();
                urlInfo = "setworksheelresult.do";
                break;
            case 15903:
                jsontype = new TypeToken<RetInfo<String>>() {
                }.getType();
                urlInfo = "setworksheelfirstauth.do";
                break;
            case 19999:
                jsontype = new TypeToken<RetInfo<String>>() {
                }.getType();
                urlInfo = "setworksheelfirstauth.do";
                break;
            case 34:
                jsontype = new TypeToken<RetInfo<String>>() {
                }.getType();
                urlInfo = "setworksheel2.do";
                break;
            case 37:
            case 38:
                jsontype = new TypeToken<RetInfo<String>>() {
                }.getType();
                urlInfo = "setnkey.do";
                break;
            case 2177:
                jsontype = new TypeToken<RetInfo<String>>() {
                }.getType();
                urlInfo = "resetnkey.do";
                break;
            case 24:
                jsontype = new TypeToken<RetInfo<String>>() {
                }.getType();
                urlInfo = "modifypwd.do";
                break;

            case 35:
                jsontype = new TypeToken<RetInfo<String>>() {
                }.getType();
                urlInfo = "delworksheel.do";
                break;

            // An unknown code leaves the endpoint empty and jsonType null, so the URL is just the
            // base plus "?" and the parameters.
            default:
                break;
        }

        // The "?" is added even when params is empty, giving for example "getstation.do?".
        url = url + urlInfo + "?";

        // Parameters follow the map's iteration order, and each ends with "&". For example, {id="a
        // b"} for code 26 with base "B/" gives "B/getstation.do?id=a+b&". Keys are not encoded.
        for (Iterator it = params.keySet().iterator(); it.hasNext(); ) {
            String key = (String) it.next();
            String val = (String) params.get(key);
            // A null value is sent as an empty parameter, "key=".
            if (val == null) {
                val = "";
            }
            try {
                // Java always supports UTF-8, so this encode does not throw in practice and the
                // empty catch does not drop the value.
                val = java.net.URLEncoder.encode(val, "UTF-8");
            } catch (UnsupportedEncodingException e) {
            }
            url = url + key + "=" + val + "&";
        }
        queryInfo.commMsg = commMsg;
        queryInfo.jsonPost = jsonPost;
        queryInfo.url = url;
        queryInfo.jsonType = jsontype;

        return queryInfo;
    }

    /**
     * Builds a client with certificate pinning and fixed timeouts. Its cookie jar uses the shared
     * cookieStore: storeCookie decides whether response cookies are saved, and sendCookie decides
     * whether saved cookies are attached. The captured flags are fixed for the client's lifetime,
     * so each flag combination needs its own client.
     */
    public static OkHttpClient createClient(boolean storeCookie, boolean sendCookie) {
        OkHttpClient.Builder mBuilder = new OkHttpClient.Builder();
        // The pinner from HttpUtil limits which server certificates are accepted for HTTPS.
        mBuilder.certificatePinner(HttpUtil.buildCertificatePinner());
        mBuilder.connectTimeout(5, TimeUnit.SECONDS);
        mBuilder.readTimeout(50, TimeUnit.SECONDS);
        mBuilder.writeTimeout(50, TimeUnit.SECONDS);
        mBuilder.cookieJar(new CookieJar() {
            @Override
            public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
                // Saving replaces the host's whole list rather than merging, so cookies the last
                // response did not set are dropped.
                if (storeCookie) {
                    synchronized (cookieStore) {
                        cookieStore.put(url.host(), cookies);
                    }
                }
            }
            @Override
            public List<Cookie> loadForRequest(HttpUrl url) {
                List<Cookie> cookies;
                // Cookies are matched by host alone, so the stored list goes with every request to
                // that host, whatever its path.
                if (sendCookie) {
                    synchronized (cookieStore) {
                        cookies = cookieStore.get(url.host());
                    }
                    // OkHttp needs a non-null list, so an unknown host gets an empty one.
                    if (cookies == null) {
                        cookies = new ArrayList<>();
                    }
                }
                else {
                    // When sending is off, the request carries no cookies even if some are stored
                    // for its host.
                    cookies = new ArrayList<>();
                }
                return cookies;
            }
        });
        return mBuilder.build();
    }
}
