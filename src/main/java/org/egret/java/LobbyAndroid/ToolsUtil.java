/*
 * Static helpers shared across the app for hashing, URL text, preferences, package data, HTTP
 * clients, progress overlays and device facts. activity(Activity) must run first. It stores the
 * activity that most helpers read through activity() and builds the executor and retry limit that
 * the domain tests use. HTTP clients come from a small pool: httpClient() borrows one and
 * httpClient(HttpClient) gives it back. The HUD and the toast share one screen, so showing either
 * dismisses the other.
 */
package org.egret.java.LobbyAndroid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;

import com.bigkoo.svprogresshud.SVProgressHUD;

import java.io.File;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.egret.egretframeworknative.engine.EgretNativeUI;
import org.json.JSONObject;

public class ToolsUtil {

    /**
     * Set by activity(Activity); the helpers below that call activity() fail while it is still
     * null.
     */
    private static Activity activity;

    private static ExecutorService executorService;

    private static int maxReconnectCount;

    /**
     * Pool of idle clients; each borrowed client is removed from it until it is handed back.
     */
    private static List<HttpClient> httpClientList = Collections.synchronizedList(new ArrayList<HttpClient>());

    private static SVProgressHUD hud;

    private static SVProgressHUD toast;

    /**
     * Lowercase hex, two characters per byte: a byte of -1 becomes 255 and "ff", and 10 becomes
     * "0a". Any exception, including one from a null text, is logged and gives null.
     */
    public static String md5(String text) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
            byte[] byteDigest = digest.digest(text.getBytes("UTF-8"));
            StringBuilder buf = new StringBuilder(byteDigest.length * 2);
            int i;
            for (byte aByteDigest : byteDigest) {
                i = aByteDigest;
                if (i < 0)
                    i += 256;
                if (i < 16)
                    buf.append("0");
                buf.append(Integer.toHexString(i));
            }
            return buf.toString();
        } catch (Exception e) {
            e.printStackTrace();
            Log.w("LobbyAndroid_Debug", "ToolsUtil.md5------->Exception:" + e.toString());
        }
        return null;
    }

    /**
     * Null or empty input comes back unchanged, as does the input when decoding throws.
     */
    public static String decodeURIComponent(String s) {
        if (s == null || s.length() == 0) {
            return s;
        }
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            Log.w("LobbyAndroid_Debug", "ToolsUtil.decodeURIComponent------->Exception:" + e.toString());
        }
        return s;
    }

    /**
     * Form encoding, so a space becomes "+". Null, empty or failing input is returned as given.
     */
    public static String encodeURIComponent(String s) {
        if (s == null || s.length() == 0) {
            return s;
        }
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (Exception e) {
            Log.w("LobbyAndroid_Debug", "ToolsUtil.encodeURIComponent------->Exception:" + e.toString());
        }
        return s;
    }

    /**
     * Takes the first "name=" match and cuts its value at the next '&', then trims it: "a?x=1&id=
     * 2 " with name "id" gives "2". A blank argument or no match gives null. The name goes into
     * the regex unescaped.
     */
    public static String getQueryValue(String sURL, String name) {
        String value = null;
        if (StringUtils.isNotBlank(sURL) && StringUtils.isNotBlank(name)) {
            String regex = "(" + name.trim() + "=" + "[^&]*" + ")";
            Pattern compile = Pattern.compile(regex);
            Matcher matcher = compile.matcher(sURL);
            if (matcher.find()) {
                value = StringUtils.substringAfter(matcher.group(0), name.trim() + "=");
                value = value.trim();
            }
        }
        return value;
    }

    /**
     * Reads the thread count and retry limit from string resources and falls back to 3 for each
     * when a value is missing or not a number. Each call builds a new fixed pool.
     */
    public static void activity(Activity act) {
        activity = act;
        int maxThreadCount = 3;
        try {
            maxThreadCount = Integer.valueOf(act.getResources().getString(R.string.Config_MaxThreadCount));
        } catch (Exception ignored) {
        }
        executorService = Executors.newFixedThreadPool(maxThreadCount);
        try {
            maxReconnectCount = Integer.valueOf(act.getResources().getString(R.string.Config_MaxReconnectCount));
        } catch (Exception e) {
            maxReconnectCount = 3;
        }
    }

    public static Activity activity() {
        return activity;
    }

    public static ExecutorService executorService() {
        return executorService;
    }

    public static int maxReconnectCount() {
        return maxReconnectCount;
    }

    /**
     * Casts the stored activity, so it must be a LobbyAndroid.
     */
    public static LobbyAndroid lobbyAndroid() {
        return (LobbyAndroid) activity();
    }

    public static String getSharedPreferences(String name, String key) {
        return getSharedPreferences(name, key, "");
    }

    /**
     * Any failure is logged and gives the default, including a null activity.
     */
    public static String getSharedPreferences(String name, String key, String defValue) {
        String value = defValue;
        try {
            SharedPreferences sp = activity().getSharedPreferences(name, Context.MODE_PRIVATE);
            value = sp.getString(key, defValue);
        } catch (Exception e) {
            Log.w("LobbyAndroid_Debug", "ToolsUtil.getSharedPreferences------->Exception:" + e.toString());
        }
        return value;
    }

    /**
     * keyValues is read in pairs; an odd last element has no partner and is skipped.
     * ("k2","v2","k3") writes only k2. apply writes to disk in the background.
     */
    public static void putSharedPreferences(String name, String key, String value, String... keyValues) {
        try {
            SharedPreferences sp = activity().getSharedPreferences(name, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString(key, value);
            for (int i = 0; i < keyValues.length - 1; i += 2) {
                editor.putString(keyValues[i], keyValues[i + 1]);
            }
            editor.apply();
        } catch (Exception e) {
            Log.w("LobbyAndroid_Debug", "ToolsUtil.putSharedPreferences------->Exception:" + e.toString());
        }
    }

    public static String deviceID() {
        return EgretNativeUI.getHashDeviceId();
    }

    /**
     * Reads PLATFORM_KEY from the application meta-data. A failed lookup, or missing meta-data, is
     * caught and gives an empty string.
     */
    public static String platformKey() {
        PackageManager pm = activity().getPackageManager();
        String pk = "";
        try {
            ApplicationInfo ai = pm.getApplicationInfo(activity().getPackageName(), PackageManager.GET_META_DATA);
            pk = ai.metaData.getString("PLATFORM_KEY");
        } catch (Exception e) {
            Log.w("LobbyAndroid_Debug", "ToolsUtil.platformKey------->Exception:" + e.toString());
        }
        return pk;
    }

    public static String appID() {
        PackageManager pm = activity().getPackageManager();
        String packageName = "";
        try {
            PackageInfo pi = pm.getPackageInfo(activity().getPackageName(), 0);
            packageName = pi.packageName;
        } catch (Exception e) {
            e.printStackTrace();
            Log.w("LobbyAndroid_Debug", "ToolsUtil.appID------->Exception:" + e.toString());
        }
        return packageName;
    }

    public static String appVersion() {
        PackageManager pm = activity().getPackageManager();
        String versionname = "";
        try {
            PackageInfo pi = pm.getPackageInfo(activity().getPackageName(), 0);
            versionname = pi.versionName;
        } catch (Exception e) {
            Log.w("LobbyAndroid_Debug", "ToolsUtil.appVersion------->Exception:" + e.toString());
        }
        return versionname;
    }

    public static int appVersionCode() {
        PackageManager pm = activity().getPackageManager();
        int versioncode = 0;
        try {
            PackageInfo pi = pm.getPackageInfo(activity().getPackageName(), 0);
            versioncode = pi.versionCode;
        } catch (Exception e) {
            Log.w("LobbyAndroid_Debug", "ToolsUtil.appVersionCode------->Exception:" + e.toString());
        }
        return versioncode;
    }

    /**
     * A ForceRelease value of "1" wins over ForceDebug. With neither set, the manifest's
     * debuggable flag decides.
     */
    public static boolean debugable() {
        if ("1".equals(activity().getResources().getString(R.string.Config_ForceRelease))) {
            return false;
        } else if ("1".equals(activity().getResources().getString(R.string.Config_ForceDebug))) {
            return true;
        } else {
            try {
                ApplicationInfo info = activity().getApplicationInfo();
                return (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            } catch (Exception e) {
                Log.w("LobbyAndroid_Debug", "ToolsUtil.debugable------->Exception:" + e.toString());
            }
            return false;
        }
    }

    /**
     * Creates a client only when the pool is empty, with a 1 s connect timeout, a 500 ms read
     * timeout and a thread-safe connection manager for http on 80 and https on 443. If setup
     * throws, a default client is used. The new client is added to the pool and then removed at
     * once, so the caller always gets a pooled entry.
     */
    public static HttpClient httpClient() {
        if (httpClientList.isEmpty()) {
            HttpClient httpClient;
            try {
                SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
                HttpParams params = new BasicHttpParams();
                HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
                HttpProtocolParams.setContentCharset(params, "UTF-8");
                HttpConnectionParams.setConnectionTimeout(params, 1000);
                HttpConnectionParams.setSoTimeout(params, 500);
                SchemeRegistry registry = new SchemeRegistry();
                registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
                registry.register(new Scheme("https", sf, 443));
                ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);
                httpClient = new DefaultHttpClient(ccm, params);
            } catch (Exception e) {
                Log.w("LobbyAndroid_Debug", "ToolsUtil.httpClient------->Exception " + e);
                httpClient = new DefaultHttpClient();
            }
            httpClientList.add(httpClient);
        }
        return httpClientList.remove(0);
    }

    /**
     * A client already in the pool is not added twice, and null is ignored.
     */
    public static void httpClient(HttpClient httpClient) {
        if (null != httpClient && !httpClientList.contains(httpClient)) {
            httpClientList.add(httpClient);
            Log.i("LobbyAndroid_Debug", "ToolsUtil.httpClient------->size:" + httpClientList.size());
        }
    }

    /**
     * Only idle clients are dropped; clients still out on loan are added back when returned.
     */
    public static void clearHttpClient() {
        httpClientList.clear();
    }

    /**
     * The HUD instance is created lazily. hideHUD discards it, so each show after a hide builds a
     * new one.
     */
    public static void showHUD(String status) {
        if (hud == null) {
            hud = new SVProgressHUD(activity());
        }
        hideToast();
        hud.showWithStatus(status, SVProgressHUD.SVProgressHUDMaskType.BlackCancel);
    }

    public static void showHUD(int statusID) {
        showHUD(activity().getResources().getString(statusID));
    }

    public static void hideHUD() {
        if (hud != null) {
            hud.dismiss();
            hud = null;
        }
    }

    public static boolean showingHUD() {
        return (hud != null && hud.isShowing());
    }

    public static void showToast(String status) {
        if (toast == null) {
            toast = new SVProgressHUD(activity());
        }
        hideHUD();
        toast.showInfoWithStatus(status, SVProgressHUD.SVProgressHUDMaskType.GradientCancel);
    }

    public static boolean showingToast() {
        return (toast != null && toast.isShowing());
    }

    public static void showToast(int statusID) {
        showToast(activity().getResources().getString(statusID));
    }

    public static void hideToast() {
        if (toast != null) {
            toast.dismiss();
            toast = null;
        }
    }

    /**
     * Deletes depth first and stops at the first child that cannot be deleted, returning false and
     * leaving the rest. A plain file is deleted directly.
     */
    public static boolean clearCache(File dir) {
        if (dir.isDirectory()) {
            String[] children = dir.list();
            if (null != children) {
                for (String aChildren : children) {
                    boolean success = clearCache(new File(dir, aChildren));
                    if (!success) {
                        return false;
                    }
                }
            }
        }
        return dir.delete();
    }

    public static String deviceInfo() {
        JSONObject json = new JSONObject();
        try {
            json.put("manufacturer", android.os.Build.MANUFACTURER);
            json.put("model", android.os.Build.MODEL);
            json.put("sdk", android.os.Build.VERSION.SDK_INT);
            json.put("release", android.os.Build.VERSION.RELEASE);
        } catch (Exception e) {
            Log.w("LobbyAndroid_Debug", "ToolsUtil.deviceInfo------->Exception " + e);
        }
        return json.toString();
    }

    public static String replaceHost(String url, String host) {
        String result = url;
        if (!StringUtils.isEmpty(url) && !StringUtils.isEmpty(host)) {
            try {
                URL u = new URL(url);
                result = u.getProtocol() + "://" + host + u.getPath();
            } catch (Exception e) {
                Log.w("LobbyAndroid_Debug", "ToolsUtil.replaceHost------->Exception " + e);
            }
        }
        return result;
    }

    /**
     * Treats a missing active network as disconnected.
     */
    public static boolean networkConnected() {
        ConnectivityManager mConnectivityManager = (ConnectivityManager) activity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
        return (mNetworkInfo != null && mNetworkInfo.isAvailable());
    }

    /**
     * Only for a VIEW intent, and returns null otherwise or on failure. A URI with path /room and
     * query id=5 gives {"path":"/room","data":{"id":"5"}}. A repeated key keeps its first value.
     */
    public static String intentData() {
        Intent intent = activity().getIntent();
        if (intent != null) {
            String intentAction = intent.getAction();
            if (Intent.ACTION_VIEW.equals(intentAction)) {
                Uri intentData = intent.getData();
                Log.d("LobbyAndroid_Debug", "initIntentData: " + intentData.toString());
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("path", intentData.getPath());
                    JSONObject queryJson = new JSONObject();
                    for (String key : intentData.getQueryParameterNames()) {
                        queryJson.put(key, intentData.getQueryParameter(key));
                    }
                    jsonObject.put("data", queryJson);
                    Log.d("LobbyAndroid_Debug", "json:" + jsonObject);
                    return jsonObject.toString();
                } catch (Exception e) {
                    Log.w("LobbyAndroid_Debug", "ToolsUtil.intentData------->Exception " + e);
                }
            }
        }
        return null;
    }

}
