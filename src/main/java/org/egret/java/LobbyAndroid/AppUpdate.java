/*
 * Checks several hosts in parallel for a newer build of this app, downloads the package from a
 * list of CDN hosts when one is found, and opens the system installer; every other outcome calls
 * loadGame on the hosting LobbyAndroid. doLoadApp starts one AppUpdateTask per domain, and their
 * results meet in finish: the first Success or Empty cancels the rest, and the check gives up only
 * when all have failed. The shared synchronized taskList tracks the unfinished checks. setTextView
 * must precede doLoadApp, and setProgressBar must precede any download.
 */
package org.egret.java.LobbyAndroid;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class AppUpdate {
    //检查APP最新版本地址
    private String appUrl = null;
    
    //依赖的Activity对象
    private Context context = null;
    
    //依赖的加载进度条对象
    private ProgressBar progressBar = null;
    
    //依赖的加载提示语对象
    private TextView textView = null;
    
    //执行APP版本检查列表
    private List<AppUpdateTask> taskList = null;
    
    //APP下载CDN列表
    private String[] cdnList;
    
    /**
     * Set by doLoadApp and used only to log the elapsed time in complete.
     */
    private long startTime;
    
    public AppUpdate(Context context) {
        this.context = context;
        // Synchronized because tasks are added and removed as checks start and finish.
        this.taskList = Collections.synchronizedList(new ArrayList<AppUpdateTask>());
        this.appUrl = context.getResources().getString(R.string.Config_AppUrl);
        // String.format fills placeholders in order: appID is substituted now and the trailing %d
        // is left for the timestamp. loadAppJson later formats with the domain first, so the
        // configured address must hold a single string placeholder ahead of that %d.
        this.appUrl = appUrl + String.format("&appID=%s", ToolsUtil.appID()) + "&t=%d";
    }
    
    public void setProgressBar(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }
    
    public void setTextView(TextView textView) {
        this.textView = textView;
        // Also shows the download message at once.
        this.textView.setText(R.string.AppLoadingView_DownLandApp);
    }
    
    public void doLoadApp(String[] domainList, String[] cdnList) {
        startTime = System.currentTimeMillis();
        textView.setText(R.string.AppLoadingView_DownLandApp);
        
        //删除已下载的APP安装包
        File file = new File(getAppFile(ToolsUtil.appID(), ToolsUtil.appVersionCode()));
        if (file.exists()) {
            try {
                file.delete();
            } catch (Exception e) {
                e.printStackTrace();
                Log.w("LobbyAndroid_Debug", "AppUpdate.doLoadApp--------->Exception " + e.toString());
            }
        }
        
        //异步执行APP升级包检查
        this.cdnList = cdnList;
        // Stays false when domainList is empty or every entry is blank, so the caller still
        // reaches loadGame.
        boolean execute = false;
        AppUpdateTask task = null;
        // Each non-blank domain, trimmed of surrounding whitespace, gets its own check task
        // running concurrently on the shared executor; all tasks reuse the same appUrl template.
        for (String ip : domainList) {
            if (!StringUtils.isEmpty(ip)) {
                execute = true;
                task = new AppUpdateTask(appUrl);
                taskList.add(task);
                task.executeOnExecutor(ToolsUtil.executorService(), ip.trim());
            }
        }
        
        //如果没有要检查的APP升级包直接走完成流程
        if (!execute) {
            complete();
        }
    }
    
    //APP升级检查完成方法
    private void complete() {
        Log.i("LobbyAndroid_Debug", "AppUpdate.complete--------->time:" + (System.currentTimeMillis() - startTime));
        // Assumes the context passed to the constructor is the LobbyAndroid activity; any other
        // context throws ClassCastException here.
        LobbyAndroid lobbyAndroid = (LobbyAndroid)context;
        lobbyAndroid.loadGame();
    }
    
    //获得APP安装包存储文件路径
    private String getAppFile(String appID, int version) {
        String appPath = getAppPath();
        return appPath + "/" + appID + "_" + version + ".apk";
    }
    
    //获得APP安装包存储目录
    private String getAppPath() {
        // Falls back from the Download folder to the external storage root, then to the download
        // cache directory, then to the system root, taking the first that exists.
        File file = new File(Environment.getExternalStorageDirectory().getPath() + "/Download");
        if (!file.exists()) {
            file = Environment.getExternalStorageDirectory();
            if (!file.exists()) {
                file = Environment.getDownloadCacheDirectory();
                if (!file.exists()) {
                    file = Environment.getRootDirectory();
                }
            }
        }
        
        return file.getPath();
    }
    
    //完成APP升级检查
    private void finish(AppUpdateTask task, TaskResult result, String url, int version) {
        // Results arrive on the main thread through onPostExecute. For example, with three domains
        // where the first answers Empty, it cancels the other two and complete runs without a
        // download.
        switch (result) {
        // Cancelled checks are ignored; they were already removed when the winner cancelled them.
        case Cancel:
            break;
        // The first check that reaches the server and parses its answer wins: it leaves the list,
        // cancels the rest, and downloads only if it found a newer version.
        case Empty:
        case Success:
            taskList.remove(task);
            while (!taskList.isEmpty()) {
                taskList.remove(0).cancel(true);
            }
            download(TaskResult.Success.equals(result), url, version);
            break;
        // A failed check only drops out; the fallback to complete waits until no check is left, so
        // one working domain is enough.
        case Error:
            taskList.remove(task);
            if (taskList.isEmpty()) {
                download(false, null, 0);
            }
            break;
        default:
            break;
        }
    }
    
    /**
     * check is false when there is no newer version or every check failed; either way the game
     * loads.
     */
    private void download(boolean check, String url, int version) {
        if (check) {
            new AppDownTask(version, cdnList).execute(url);
        } else {
            complete();
        }
    }
    
    //APP下载任务
    class AppDownTask extends AsyncTask<String, Integer, TaskResult> {
        /**
         * cdnIndex picks the current host and reconnectCount counts the retries left on it.
         */
        private final String appID;
        
        private final int appVersion;
        
        private final String[] cdnList;
        
        private int cdnIndex;
        
        private String appUrl;
        
        private String loadUrl;
        
        private int reconnectCount;
        
        /**
         * Starts on the first CDN host; the version is used to name the target file.
         */
        public AppDownTask(int version, String[] cdnList) {
            this.appVersion = version;
            this.appID = ToolsUtil.appID();
            this.cdnIndex = 0;
            this.cdnList = cdnList;
        }
        
        @Override
        protected TaskResult doInBackground(String... params) {
            TaskResult taskResult = TaskResult.Success;
            appUrl = params[0];
            reconnectCount = ToolsUtil.maxReconnectCount();
            // Each host is tried up to maxReconnectCount + 1 times with 100 ms pauses, then the
            // next host gets a fresh count; with 2 retries and 3 hosts that is at most 9 attempts
            // before Error.
            for (int size = cdnList.length;;) {
                // With an empty CDN list the original URL is used, and once its retries run out
                // the index check below ends with Error.
                if (size > 0) {
                    loadUrl = ToolsUtil.replaceHost(appUrl, cdnList[cdnIndex]);
                } else {
                    loadUrl = appUrl;
                }
                
                boolean success = loadApp(loadUrl);
                if (success) {
                    break;
                } else {
                    // 如果失败重新加载次数
                    if (reconnectCount > 0) {
                        reconnectCount--;
                        try {
                            Thread.sleep(100L);
                        } catch (InterruptedException e) {
                            Log.e("LobbyAndroid_Debug", "Exception " + e.toString());
                        }
                        continue;
                    }
                    
                    //切换CDN下载服务器继续下载
                    if (cdnIndex < cdnList.length - 1) {
                        cdnIndex++;
                        reconnectCount = ToolsUtil.maxReconnectCount();
                        try {
                            Thread.sleep(100L);
                        } catch (InterruptedException e) {
                            Log.e("LobbyAndroid_Debug", "Exception " + e.toString());
                        }
                        continue;
                    } else {
                        //CDN下载都失败
                        taskResult = TaskResult.Error;
                        break;
                    }
                }
            }
            
            return taskResult;
        }
        
        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // Runs on the main thread; the bar must already have been set through setProgressBar.
            progressBar.setProgress(values[0]);
        }
        
        @Override
        protected void onPostExecute(final TaskResult result) {
            // Installs from the same path loadApp wrote, rebuilt from appID and appVersion.
            if (TaskResult.Success.equals(result)) {
                textView.setText(R.string.AppLoadingView_DownLandInstall);
                
                File file = new File(getAppFile(appID, appVersion));
                install(file);
            } else {
                // A failed download falls back to loading the game.
                complete();
            }
        }
        
        //下载APP安装包
        private boolean loadApp(String url) {
            boolean success = false;
            HttpURLConnection conn = null;
            Log.i("LobbyAndroid_Debug", "AppUpdate.AppDownTask.loadApp------>url:" + url);
            
            try {
                URL getUrl = new URL(url);
                conn = (HttpURLConnection)getUrl.openConnection();
                // Connecting times out after 5 s and each read after 30 s.
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(30000);// 设置从主机读取数据超时（单位：毫秒）
                conn.setRequestProperty("User-Agent",
                    "Mozilla/4.0 (compatible; MSIE 5.0; Windows NT; DigExt)");
                
                // The expected length drives the percentage: after 4 MB of an 8 MB package, the
                // published progress is 100 * 0.5 = 50.
                int size = conn.getContentLength();
                int count = 0;
                InputStream in = conn.getInputStream();
                byte[] buffer = new byte[8192];
                int len = 0;
                File file = new File(getAppFile(appID, appVersion));
                // Both streams are closed when the download ends or fails.
                try (in; FileOutputStream out = new FileOutputStream(file)) {
                    while ((len = in.read(buffer)) > 0) {
                        count += len;
                        out.write(buffer, 0, len);
                        
                        publishProgress((int) (100 * ((float) count / size)));
                    }
                }
                
                // Reached only if the copy loop ended without an exception; any exception leaves
                // success false, and the caller retries.
                success = true;
                
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("LobbyAndroid_Debug", e.toString());
                
            } finally {
                if (conn != null) {
                    // The connection is released whether or not the download succeeded.
                    conn.disconnect();
                }
            }
            
            return success;
        }
        
        //安装APP安装包
        private void install(File apkFile) {
            // A missing file skips the install and loads the game instead.
            if (!apkFile.exists()) {
                complete();
                return;
            }
            
            //启动安装包
            Intent intent = new Intent(Intent.ACTION_VIEW);
            
            // 兼容Android 7.0(x)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // From Android 7.0 a file URI cannot be shared, so a content URI from the
                // FileProvider is used with a read grant; setFlags replaces rather than adds, so
                // only that flag is set here.
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Uri contentUri =
                    FileProvider.getUriForFile(context, "com.sbxgame.LobbyGame0.fileProvider",
                        apkFile);
                intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
            } else {
                intent.setDataAndType(Uri.fromFile(apkFile),
                    "application/vnd.android.package-archive");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            
            // Installation is left to the system; this path does not call complete.
            context.startActivity(intent);
        }
    }
    
    //APP升级对比任务
    class AppUpdateTask extends AsyncTask<String, Integer, TaskResult> {
        /**
         * version holds the installed version code to compare against; downloadUrl and
         * downloadVersion are filled only on Success.
         */
        private final String appID;
        
        private String appUrl = "";
        
        private String domainUrl = "";
        
        private int version = 0;
        
        private String jsonInfo;
        
        private String downloadUrl;
        
        private int downloadVersion;
        
        private int reconnectCount;
        
        public AppUpdateTask(String appUrl) {
            this.appUrl = appUrl;
            this.version = ToolsUtil.appVersionCode();
            this.appID = ToolsUtil.appID();
        }
        
        @Override
        protected TaskResult doInBackground(String... params) {
            TaskResult taskResult = TaskResult.Success;
            domainUrl = params[0];
            reconnectCount = ToolsUtil.maxReconnectCount();
            
            // Loops only to retry the fetch, up to maxReconnectCount times with 100 ms pauses;
            // cancellation is checked before and after each fetch.
            for (;;) {
                if (isCancelled()) {
                    taskResult = TaskResult.Cancel;
                    break;
                }
                
                boolean success = loadAppJson();
                if (!success) {
                    // 如果失败重新加载次数
                    if (reconnectCount > 0) {
                        reconnectCount--;
                        try {
                            Thread.sleep(100L);
                        } catch (InterruptedException e) {
                            Log.e("LobbyAndroid_Debug", "Exception " + e.toString());
                        }
                        continue;
                    }
                    
                    taskResult = TaskResult.Error;
                    break;
                }
                
                // A task cancelled while fetching reports Cancel instead of parsing.
                if (isCancelled()) {
                    taskResult = TaskResult.Cancel;
                    break;
                }
                
                try {
                    JSONObject jsonObject = new JSONObject(jsonInfo);
                    // This local version shadows the field, which holds the installed version
                    // code.
                    int version = jsonObject.getInt("version");
                    String appID = jsonObject.getString("source");
                    
                    String updateUrl = jsonObject.getString("update_url");
                    updateUrl = updateUrl + "?t=" + System.currentTimeMillis();
                    
                    // Only a matching source ID with a higher remote version counts: installed 5
                    // against remote 6 gives Success, while remote 5 or a different source gives
                    // Empty.
                    success = this.appID.equals(appID) && this.version < version;
                    if (success) {
                        downloadUrl = updateUrl;
                        downloadVersion = version;
                        
                        break;
                    } else {
                        return TaskResult.Empty;
                    }
                    
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.w("LobbyAndroid_Debug", "Exception " + e.toString());
                    return TaskResult.Error;
                }
            }
            
            return taskResult;
        }
        
        @Override
        protected void onPostExecute(final TaskResult result) {
            // Hands the outcome to the outer finish, which decides across all checks; the two
            // values stay null and 0 unless the result is Success.
            finish(this, result, downloadUrl, downloadVersion);
        }
        
        //加载APP升级检查资源
        private boolean loadAppJson() {
            boolean success = false;
            String info = "";
            
            // The domain fills the first placeholder and the current time fills the trailing %d.
            String url = String.format(appUrl, domainUrl, System.currentTimeMillis());
            Log.i("LobbyAndroid_Debug", "AppUpdate.AppUpdateTask.loadAppJson------>url:" + url);
            
            HttpClient httpClient = null;
            try {
                //创建HttpClient连接对象
                httpClient = ToolsUtil.httpClient();
                HttpGet httpGet = new HttpGet(url);
                HttpResponse response = httpClient.execute(httpGet);
                int code = response.getStatusLine().getStatusCode();
                // Only status 200 counts; any other status or an exception leads to a retry in
                // doInBackground.
                success = code == HttpStatus.SC_OK;
                Log.i("LobbyAndroid_Debug", "AppUpdate.AppUpdateTask.loadAppJson------>url:" + url
                    + " success:" + success);
                
                if (success) {
                    //读取服务器json数据
                    HttpEntity entity = response.getEntity();
                    if (entity != null) {
                        // Decoded as UTF-8; on any failure info stays empty.
                        info = EntityUtils.toString(entity, "UTF-8");
                    }
                } else if (response.getEntity() != null) {
                    // A non-200 body is read away, so its connection goes back to the pool.
                    response.getEntity().consumeContent();
                }
            } catch (Exception e) {
                success = false;
                Log.w("LobbyAndroid_Debug",
                    "AppUpdate.AppUpdateTask.loadAppJson------>Exception:" + e);
                
            } finally {
                // Runs on every path, including when execute throws, and hands the client back to
                // ToolsUtil.
                ToolsUtil.httpClient(httpClient);
            }
            
            Log.d("LobbyAndroid_Debug", "AppUpdate.AppUpdateTask.loadAppJson------>[" + info + "]");
            // Overwritten on every attempt, so a failed retry leaves an empty string.
            jsonInfo = info;
            return success;
        }
    }
}
