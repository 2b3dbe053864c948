/*
 * Checks one or more update servers for a new game package and, if one is offered, downloads and
 * unzips it before the game is started. doLoadGame starts one HotUpdateTask per domain, and these
 * tasks race. finish lets the first conclusive answer cancel the rest, while an Error only counts
 * once every task has failed. A Success hands the code URL to HotDownTask, which tries each CDN
 * host in turn, writes the zip to tempPath, extracts it under gamePath and saves the URLs it used.
 * The outcomes end in complete, which needs setTextView to have been called and the Context to be
 * a LobbyAndroid.
 */
package org.egret.java.LobbyAndroid;

import android.content.Context;
import android.os.AsyncTask;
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
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class HotUpdate
{
    private Context context = null;
    private ProgressBar progressBar = null;

    /**
     * Tasks still running, wrapped as a synchronized list. finish empties it to cancel the losers
     * once one task gives a conclusive answer.
     */
    private List<HotUpdateTask> taskList = null;

    private TextView textView = null;

    /**
     * When true, a failed update leaves the error text on screen instead of starting the game.
     */
    private boolean forceUpgrade = true;     //是否强制升级:1强制,0非强制
    /**
     * Becomes a format string: the configured URL, the signed query, and a trailing &t=%d that
     * loadGameJson fills on each request.
     */
    private String packageUrl = "";         //package_url
    /**
     * These hold the code and update URLs saved by the last successful download. A server answer
     * equal to both yields TaskResult.Direct, meaning the installed game is current.
     */
    private String oldUpdateUrl = "";
    private String oldCodeUrl = "";
    private final String gamePath;
    private final String tempPath;

    /**
     * Set by doLoadGame; complete logs the milliseconds elapsed since it.
     */
    private long startTime;
    /**
     * Hosts that HotDownTask substitutes into the code URL; an empty array means the code URL is
     * used as returned.
     */
    private String[] cdnList;

    public HotUpdate(Context context, String gid) {
        taskList = Collections.synchronizedList(new ArrayList<HotUpdateTask>());
        this.context = context;

        String forceUpgradeValue = "";
        try {
            forceUpgradeValue = context.getResources().getString(R.string.Config_ForceUpgrade);
            // Any failure, such as a missing or non-numeric value, falls to the catch and keeps
            // the forced default.
            forceUpgrade = (Integer.valueOf(forceUpgradeValue) == 1);
        } catch (Exception e) {
            forceUpgrade = true;
        }

        // Debug builds query the preview server; other builds query the upgrade server.
        if (ToolsUtil.debugable()) {
            packageUrl = context.getResources().getString(R.string.Config_PreviewUrl);
        }
        else
        {
            packageUrl = context.getResources().getString(R.string.Config_UpgradeUrl);
        }

        // These preferences are written by HotDownTask.onPostExecute after a successful download.
        oldCodeUrl = ToolsUtil.getSharedPreferences("LobbyAndroid_Version", "code_url");
        oldUpdateUrl = ToolsUtil.getSharedPreferences("LobbyAndroid_Version", "update_url");

        String rootPath = context.getApplicationContext().getFilesDir().getAbsolutePath();
        // Extraction target per game id; tempPath holds the downloaded zip and is overwritten on
        // each attempt.
        gamePath = rootPath + "/egret/" + gid + "/game";
        tempPath = rootPath + "/temp.zip";

        // hash is the MD5 of appID, appVersion and the platform key joined without separators.
        String query = String.format("&appID=%s&appVersion=%s&hash=%s"
                , ToolsUtil.encodeURIComponent(ToolsUtil.appID())
                , ToolsUtil.encodeURIComponent(ToolsUtil.appVersion())
                , ToolsUtil.md5(ToolsUtil.appID() + ToolsUtil.appVersion() + ToolsUtil.platformKey()));
        // String.format in loadGameJson fills specifiers in order. The configured URL's specifier
        // ahead of this %d receives the domain, and %d receives the current time.
        packageUrl += (query + "&t=%d");
    }

    public void setProgressBar(ProgressBar progressBar){
        this.progressBar = progressBar;
    }

    public void setTextView(TextView textView){
        this.textView = textView;
        // The check message is shown as soon as the view is attached.
        this.textView.setText(R.string.HotLoadingView_DownLandUpdate);
    }

    /**
     * 开启游戏
     *
     * @param domainList
     */
    public void doLoadGame(String[] domainList, String[] cdnList)
    {
        startTime = System.currentTimeMillis();
        this.cdnList = cdnList;
        boolean start = false;
        // One task is started per non-empty domain, each trimmed; blank entries start no task.
        for (String url : domainList) {
            if (!StringUtils.isEmpty(url)) {
                start = true;
                HotUpdateTask task = new HotUpdateTask();
                taskList.add(task);
                // Runs on ToolsUtil's executor rather than AsyncTask's default serial one, so the
                // domain checks can run at the same time.
                task.executeOnExecutor(ToolsUtil.executorService(), url.trim());
            }
        }

        // With no usable domain nothing runs, so failure is reported at once with the generic
        // failure text.
        if (!start) {
            complete(false, null, 0);
        }
    }

    /**
     * Ends the hot update and starts the game or shows the error.
     *
     * @param success
     */
    private void complete(boolean success, String url,int errorCode)
    {
        Log.i("LobbyAndroid_Debug", "HotUpdate.complete---------->success:" + success + " time:" + (System.currentTimeMillis() - startTime));
        if (success) {
            //从新启动
            textView.setText(R.string.HotLoadingView_DownLandUpdateComplete);
            // A null or empty URL, as sent for an Empty answer, starts the game through the error
            // path; otherwise the game starts from the given URL.
            if(StringUtils.isEmpty(url)){
                ((LobbyAndroid) context).runGameAfterHotUpdateWithError();
            }else{
                ((LobbyAndroid) context).runGameAfterHotUpdate(url);
            }
        }else{
            // errorCode is a string resource id; 0 selects the generic download-failed text.
            if(errorCode > 0) {
                textView.setText(errorCode);
            }else{
                textView.setText(R.string.HotLoadingView_DownLoadUpdateFailed);
            }

            // Without a forced upgrade the game still starts after a failure; with one, the screen
            // stays on the error.
            if(!forceUpgrade){
                ((LobbyAndroid) context).runGameAfterHotUpdateWithError();
            }
        }
    }

    /**
     * 回传
     *
     * @param task
     * @param result
     * @param codeUrl
     */
    private void finish(HotUpdateTask task, TaskResult result, String updateUrl, String codeUrl)
    {
        // Runs on the UI thread from onPostExecute, so results arrive one at a time. Success,
        // Empty and Direct are conclusive: the reporting task is dropped and each remaining task
        // is cancelled. Because a cancelled AsyncTask gets onCancelled instead of onPostExecute,
        // only this first answer is acted on.
        switch (result) {
            case Success:
            case Empty:
            case Direct:
                //terminate all
                taskList.remove(task);
                while (!taskList.isEmpty()) {
                    taskList.remove(0).cancel(true);
                }
                //download
                if (TaskResult.Success.equals(result)) {
                    download(true, updateUrl, codeUrl);
                } else {
                    // Empty passes no URL, so complete takes the error path. Direct passes the
                    // server's update URL, which equals the stored one.
                    complete(true, (!TaskResult.Direct.equals(result))? null: updateUrl, 0);
                }
                break;
            // A failure matters only when it comes from the last task left; until then another
            // domain may still succeed. Cancel results have no case and are ignored.
            case Error:
                taskList.remove(task);
                if (taskList.isEmpty()) {
                    // Reaches complete(false, null, 0), which shows the generic failure text.
                    download(false, null, null);
                }
                break;
        }
    }

    /**
     * Downloads the code zip, or reports the failure.
     *
     * @param start
     * @param codeUrl
     */
    private void download(boolean start, String updateUrl, String codeUrl)
    {
        if (start) {
            textView.setText(R.string.HotLoadingView_DownLandZip);
            // The code URL becomes the task's parameter, while the update URL and the CDN list
            // from doLoadGame go through the constructor.
            new HotDownTask(updateUrl,cdnList)
                    .execute(codeUrl);
        } else {
            complete(false, updateUrl, 0);
        }
    }

    /**
     * Fetches the version JSON from one domain and classifies it; the parsed URLs are kept in
     * fields for onPostExecute.
     */
    class HotUpdateTask extends AsyncTask<String, Integer, TaskResult> {
        private String domainUrl;
        private String jsonInfo;

        private String codeUrl;
        private String updateUrl;

        private int reconnectCount;

        @Override
        protected TaskResult doInBackground(String... params) {
            domainUrl = params[0];

            // A domain gets maxReconnectCount + 1 requests, 100 ms apart. For example, a count of
            // 3 allows four requests before Error; only failed requests are retried, not parse
            // errors.
            reconnectCount = ToolsUtil.maxReconnectCount();
            while (!isCancelled()) {
                // isCancelled is checked again after the request, since a rival task may have won
                // while it was in flight.
                if (loadGameJson()) {
                    //cancel
                    if (isCancelled())
                        return TaskResult.Cancel;

                    //parse json
                    try {
                        JSONObject object = new JSONObject(jsonInfo);
                        // A missing key makes getString throw, which gives Error without a retry.
                        codeUrl = object.getString("code_url");
                        updateUrl = object.getString("update_url");

                        Log.i("LobbyAndroid_Debug", "HotUpdate.HotUpdateTask.doInBackground-------->codeUrl:" + codeUrl + " updateUrl:" + updateUrl);

                        // Both URLs empty gives Empty. Both equal to the saved pair gives Direct.
                        // Any other combination is Success.
                        if ("".equals(codeUrl) && "".equals(updateUrl)) {
                            return TaskResult.Empty;
                        } else if (oldUpdateUrl.equals(updateUrl) && oldCodeUrl.equals(codeUrl)) {
                            return TaskResult.Direct;
                        }
                    } catch (Exception e) {
                        Log.i("LobbyAndroid_Debug", "Exception " + e.toString());
                        return TaskResult.Error;
                    }
                    return TaskResult.Success;
                } else if (reconnectCount > 0) {
                    reconnectCount--;
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    return TaskResult.Error;
                }
            }
            return TaskResult.Cancel;
        }

        @Override
        protected void onPostExecute(TaskResult taskResult) {
            // The URLs stay null when the JSON was never parsed.
            finish(HotUpdateTask.this, taskResult, updateUrl, codeUrl);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            progressBar.setProgress(values[0]);
        }

        /**
         * loadJSon
         *
         * @return
         */
        private boolean loadGameJson()
        {
            String message = "";
            boolean success = false;

            // A fresh timestamp on each call gives every retry a distinct URL.
            String url = String.format(packageUrl, domainUrl, System.currentTimeMillis());
            Log.i("LobbyAndroid_Debug", "HotUpdateTask.loadGameJson------>url:" + url);

            HttpClient httpClient = null;
            try {
                httpClient = ToolsUtil.httpClient();

                HttpGet httpGet = new HttpGet(url);
                HttpResponse httpResponse = httpClient.execute(httpGet);
                // Only status 200 counts. Any other status or an exception returns false and
                // leaves jsonInfo empty.
                success = (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK);

                Log.i("LobbyAndroid_Debug", "HotUpdateTask.loadGameJson------>url:" + url + " success:" + success);

                if (success) {
                    HttpEntity httpEntity = httpResponse.getEntity();
                    if (httpEntity != null) {
                        // UTF-8 applies only when the response declares no charset.
                        message = EntityUtils.toString(httpEntity, "UTF-8");
                    }
                } else if (httpResponse.getEntity() != null) {
                    // A non-200 body is read away, so its connection goes back to the pool.
                    httpResponse.getEntity().consumeContent();
                }
            } catch (Exception e) {
                success = false;
                Log.w("LobbyAndroid_Debug", "HotUpdateTask.loadGameJson------>Exception:" + e);
            } finally {
                // The client is handed back to ToolsUtil on every path, even when it is null
                // because obtaining it threw.
                ToolsUtil.httpClient(httpClient);
            }
            Log.d("LobbyAndroid_Debug", "HotUpdateTask.loadGameJson------>[" + message + "]");

            jsonInfo = message;
            return success;
        }
    }

    /**
     * Downloads the code zip, trying each CDN host in order, then extracts it and saves the URLs
     * used. Progress runs 0–50 during the download and 50–100 during extraction.
     */
    class HotDownTask extends AsyncTask<String, Integer, TaskResult> {
        private final String[] cdnList;
        /**
         * Index of the host being tried; it only moves forward and never wraps.
         */
        private int cdnIndex;
        /**
         * CDN host last used. It stays null when the list is empty, so onPostExecute keeps
         * updateUrl as returned.
         */
        private String domainUrl;

        private String codeUrl;
        private String updateUrl;

        private String loadUrl;

        private int reconnectCount;

        /**
         * @param updateUrl
         */
        public HotDownTask(String updateUrl, String[] cdnList) {
            this.updateUrl = updateUrl;
            this.cdnList = cdnList;
            cdnIndex = 0;
        }

        @Override
        protected TaskResult doInBackground(String... params) {
            codeUrl = params[0];

            reconnectCount = ToolsUtil.maxReconnectCount();

            // Each host gets maxReconnectCount + 1 attempts before the next. For example, two
            // hosts with a count of 2 allow six downloads at most before Error.
            while (true) {
                if(cdnList.length > 0) {
                    domainUrl = cdnList[cdnIndex];
                    loadUrl = ToolsUtil.replaceHost(codeUrl, domainUrl);
                }else{
                    loadUrl = codeUrl;
                }
                if (loadZip(loadUrl)) {
                    // A completed download ends the loop either way: a failed extraction is
                    // reported as Empty and is not retried.
                    return (unZip(tempPath, gamePath) ? TaskResult.Success : TaskResult.Empty);
                } else if (reconnectCount > 0) {
                    reconnectCount--;
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        Log.e("LobbyAndroid_Debug", "Exception " + e.toString());
                    }
                } else if(cdnIndex < (cdnList.length - 1)) {
                    cdnIndex++;
                    reconnectCount = ToolsUtil.maxReconnectCount();
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        Log.e("LobbyAndroid_Debug", "Exception " + e.toString());
                    }
                } else{
                    break;
                }
            }

            return TaskResult.Error;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            progressBar.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(TaskResult taskResult) {
            switch (taskResult) {
                case Success:
                    // The update URL is moved onto the CDN host that served the zip, matching
                    // loadUrl.
                    if(!StringUtils.isEmpty(domainUrl)) {
                        updateUrl = ToolsUtil.replaceHost(updateUrl, domainUrl);
                    }
                    // The saved pair becomes oldCodeUrl and oldUpdateUrl the next time HotUpdate
                    // is constructed.
                    ToolsUtil.putSharedPreferences("LobbyAndroid_Version", "code_url", loadUrl, "update_url", updateUrl);

                    complete(true, updateUrl,0);
                    break;
                case Empty:
                    // In this task, Empty means extraction failed.
                    complete(false, updateUrl, R.string.HotLoadingView_UnZipFailed);
                    break;
                case Error:
                    complete(false, updateUrl, R.string.HotLoadingView_DownLoadZipFailed);
                    break;
                default:
                    break;
            }
        }

        /**
         * 下载zip文件
         *
         * @param url
         * @return
         */
        private boolean loadZip(String url)
        {
            HttpURLConnection conn = null;
            boolean success = false;

            Log.i("LobbyAndroid_Debug", "HotDownTask.loadZip-------->url:" + url);

            try {
                URL zipUrl = new URL(url);
                conn = (HttpURLConnection) zipUrl.openConnection();
                // Both connecting and each read wait up to 30 seconds.
                conn.setConnectTimeout(30000);
                conn.setReadTimeout(30000);
                conn.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 5.0; Windows NT; DigExt)");

                // 获取文件大小
                int length = conn.getContentLength();
                int count = 0;
                InputStream inputStream = conn.getInputStream();
                byte[] buffer = new byte[8192];
                int number;

                //存储文件
                File file = new File(tempPath);
                // Both streams are closed when the download ends or fails.
                try (inputStream; FileOutputStream outputStream = new FileOutputStream(file)) {
                    // download fills the first half of the progress bar
                    while ((number = inputStream.read(buffer)) > 0) {
                        count += number;
                        outputStream.write(buffer, 0, number);
                        // For example, 250,000 of 1,000,000 bytes gives 0.25, and progress is 12.
                        float process = (float) count / length;
                        int progress = (int) (50.0F * process);
                        publishProgress(progress);
                    }
                }
                // Reached only after the copy loop ends and both streams close without an
                // exception.
                success = true;
            } catch (Exception e) {
                Log.e("LobbyAndroid_Debug", e.toString());
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }

            Log.i("LobbyAndroid_Debug", "HotDownTask.loadZip------>url:" + url + " success:" + success);
            return success;
        }

        /**
         * @param filePath
         * @param gamePath
         * @return 解压zip文件
         */
        public boolean unZip(String filePath, String gamePath)
        {
            boolean success = false;

            int byteDone = 0;
            int byteAll = 0;

            try (ZipFile zipFile = new ZipFile(filePath)) {
                Enumeration<?> entries = zipFile.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry entry = (ZipEntry) entries.nextElement();
                    // The first pass sums the entries' uncompressed sizes to use as the progress
                    // denominator.
                    byteAll += entry.getSize();
                }

                // unzipping fills the second half of the progress bar
                entries = zipFile.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry entry = (ZipEntry) entries.nextElement();
                    byteDone += unZipEntry(zipFile, entry, gamePath);
                    float progress = (float) byteDone / byteAll;
                    // For example, 100 of 400 bytes done gives 0.25, and progress is 62.
                    int process = (int) (50.0F * progress) + 50;
                    publishProgress(process);
                }
                // An exception from any entry stops the rest and returns false; files already
                // extracted stay in place.
                success = true;
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("LobbyAndroid_Debug", e.toString());
            }
            return success;
        }

        /**
         * 解压某一个实体
         *
         * @param zipfile
         * @param entry
         * @param gamePath
         * @return
         */
        private int unZipEntry(ZipFile zipfile, ZipEntry entry, String gamePath) throws Exception
        {
            int size = 0;
            try {
                // The entry path is resolved canonically and must equal gamePath or lie below it.
                // A name such as ../x resolves outside and throws, which fails the unzip.
                File file = new File(gamePath, androidPath(entry.getName()));
                String basePath = new File(gamePath).getCanonicalPath();
                String filePath = file.getCanonicalPath();
                if (!filePath.equals(basePath) && !filePath.startsWith(basePath + File.separator)) {
                    throw new Exception("zip entry outside game path: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    // Directory entries only create the folder and add 0 bytes.
                    makeRoot(file);
                } else {
                    // The parent is created first, since a file entry may come before its
                    // directory entry.
                    makeRoot(file.getParentFile());
                    try (InputStream in = zipfile.getInputStream(entry);
                         FileOutputStream out = new FileOutputStream(file)) {
                        byte[] buffer = new byte[4096];
                        int n = 0;
                        while ((n = in.read(buffer, 0, 4096)) != -1) {
                            out.write(buffer, 0, n);
                            size += n;
                        }
                    }
                }
            } catch (Exception e) {
                Log.e("LobbyAndroid_Debug", e.toString());
                // The entry's failure fails the whole unzip, so an incomplete game is not started.
                throw e;
            }
            // Returns the bytes written, which unZip adds up for progress.
            return size;
        }

        private String androidPath(String path)
        {
            // Backslash separators become slashes, so such names still produce subdirectories.
            return path.replace('\\', '/');
        }

        private void makeRoot(File file) throws Exception
        {
            // Creates every missing directory on the path and throws when mkdirs fails, which
            // fails the entry.
            if (!file.exists()) {
                if (!file.mkdirs()) {
                    throw new Exception("");
                }
            }
        }
    }
}
