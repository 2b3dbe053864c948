/*
 * Fetches a list of domain names from one or more configured pages and hands it to the
 * LobbyAndroid activity. doLoadWeb splits the stored or default URL string on '|' and starts one
 * WebUpdateTask per address on a shared executor. Each task downloads its page with retries, cuts
 * the list out from between separator tags, and filters the entries by port. Tags may appear
 * dictionary-encoded, in which case the list is decoded first. Results return on the UI thread
 * through finish, where the first success cancels the other tasks and only the last failure shows
 * an error.
 */
package org.egret.java.LobbyAndroid;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

public class WebUpdate {

    private Context context = null;
    private TextView textView = null;
    private List<WebUpdateTask> taskList = null;
    private long startTime;
    /**
     * Maps each plain character to its coded character; encode uses it to build the coded form of
     * the separator tag.
     */
    private HashMap<Character, Character> dictKey = null;
    /**
     * Reverse of dictKey, mapping coded characters back to plain ones for decode.
     */
    private HashMap<Character, Character> dictChar = null;

    public WebUpdate(Context context) {
        this.context = context;
        this.taskList = Collections.synchronizedList(new ArrayList<WebUpdateTask>());

        this.initDict();
    }

    /**
     * Pairs the two resource strings position by position, so extra characters in the longer
     * string are ignored and a repeated character keeps its last pairing.
     */
    private void initDict(){
        this.dictKey = new HashMap<Character, Character>();
        this.dictChar = new HashMap<Character, Character>();

        String key = context.getResources().getString(R.string.Config_DictKey);
        String val = context.getResources().getString(R.string.Config_DictChar);

        int count1 = key.length();
        int count2 = val.length();
        for(int i = 0; i < count1 && i < count2; i ++){
            this.dictKey.put(key.charAt(i), val.charAt(i));
            this.dictChar.put(val.charAt(i), key.charAt(i));
        }
    }

    public void setProgressBar(ProgressBar progressBar) {
    }

    public void setTextView(TextView textView) {
        this.textView = textView;
        this.textView.setText(R.string.WebLoadingView_DownLandWeb);
    }

    /**
     * setTextView must have been called first, since both this method and complete write to
     * textView without a null check.
     */
    public void doLoadWeb() {
        this.taskList.clear();
        this.textView.setText(R.string.WebLoadingView_DownLandWeb);
        this.startTime = System.currentTimeMillis();
        String webUrl = ToolsUtil.getSharedPreferences("LobbyAndroid_Storage", "web_url");
        if(StringUtils.isEmpty(webUrl)){
            webUrl = context.getResources().getString(R.string.Config_WebUrl);
        }
        Log.i("LobbyAndroid_Debug", "WebUpdate.doLoadWeb------>webUrl:" + webUrl);

        // StringUtils.split drops empty tokens, so "a||b" yields two tasks; a whitespace-only
        // token still starts a task, which trims it to empty and reports Error.
        String[] array = StringUtils.split(webUrl, '|');
        boolean empty = true;
        for (String url : array) {
            if (StringUtils.isEmpty(url)) {
                continue;
            }
            empty = false;

            WebUpdateTask task = new WebUpdateTask();
            this.taskList.add(task);

            task.executeOnExecutor(ToolsUtil.executorService(), url.trim());
        }

        // With no usable address no task will ever call finish, so failure is reported here
        // directly.
        if(empty) {
            complete(false, null);
        }
    }

    /**
     * Runs on the UI thread via onPostExecute, so the list changes here do not race with doLoadWeb
     * on the same thread.
     */
    private void finish(WebUpdateTask task, TaskResult result, String[] list) {
        Log.e("LobbyAndroid_Debug", result.toString());

        switch (result) {
            case Error:
                this.taskList.remove(task);
                // Only the last outstanding task to fail shows the failure text; earlier failures
                // wait for the others.
                if (this.taskList.isEmpty()) {
                    complete(false, null);
                }
                break;
            case Success:
                this.taskList.remove(task);
                // The first success wins: every other pending task is cancelled, and since
                // AsyncTask delivers onCancelled instead of onPostExecute for them, they never
                // reach finish.
                while (!this.taskList.isEmpty()) {
                    task = this.taskList.remove(0);
                    task.cancel(true);
                }
                complete(true, list);
                break;
            // Cancel needs no handling, as a cancelled task is already gone from the list.
            default:
                break;
        }
    }

    /**
     * On success the context is cast to LobbyAndroid, so this class must be built with that
     * activity.
     */
    private void complete(boolean success, String[] list) {
        if (success) {
            long time = System.currentTimeMillis() - this.startTime;
            Log.i("LobbyAndroid_Debug", "WebUpdate.complete------>time:" + time);

            ((LobbyAndroid) this.context).completeWeb(list);
        } else {
            this.textView.setText(R.string.WebLoadingView_DownLandWebFailed);
        }
    }

    class WebUpdateTask extends AsyncTask<String, Integer, TaskResult> {

        private final List<String> domainList;
        private String webUrl;
        /**
         * Retries left; one count is spent per failed attempt after the first.
         */
        private int reconnectCount;

        public WebUpdateTask() {
            this.domainList = new ArrayList<String>();
        }

        @Override
        protected TaskResult doInBackground(String... params) {
            if (this.isCancelled()) {
                return TaskResult.Cancel;
            }

            this.webUrl = params[0];

            if (StringUtils.isEmpty(this.webUrl)) {
                return TaskResult.Error;
            }
            this.webUrl = this.webUrl.trim();

            // With a limit of 3 the loop tries 4 times: failures take the count 3, 2, 1, 0, and
            // the fourth failure finds it at 0 and returns Error.
            this.reconnectCount = ToolsUtil.maxReconnectCount();

            boolean success;
            while (!this.isCancelled()) {
                success = this.loadWeb();
                if (success) {
                    if (this.isCancelled()) {
                        return TaskResult.Cancel;
                    }
                    return TaskResult.Success;
                } else {
                    // Parse failures count as failures too, because loadWeb folds parseWeb into
                    // its result.
                    if (this.reconnectCount <= 0) {
                        return TaskResult.Error;
                    }
                    this.reconnectCount--;
                }

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    Log.w("LobbyAndroid_Debug", "Exception " + e);
                }
            }
            return TaskResult.Cancel;
        }

        @Override
        protected void onPostExecute(TaskResult result) {
            // Passes whatever domains were collected, which may be empty when the page held
            // entries but none passed the port filter.
            WebUpdate.this.finish(this, result, this.domainList.toArray(new String[0]));
        }

        private boolean loadWeb() {
            // The timestamp makes each attempt's URL distinct, so a cache cannot answer a retry
            // with a stale copy.
            String url = this.webUrl + "?t=" + System.currentTimeMillis();

            Log.i("LobbyAndroid_Debug", "WebUpdate.WebUpdateTask.loadWeb------>url:" + url);

            boolean success = false;
            HttpClient httpClient = null;
            String html = "";
            try {
                httpClient = ToolsUtil.httpClient();
                HttpGet httpget = new HttpGet(url);

                HttpResponse response = httpClient.execute(httpget);

                success = (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK);

                Log.i("LobbyAndroid_Debug", "WebUpdate.WebUpdateTask.loadWeb------>url:" + url + " success:" + success);
                if (success) {
                    HttpEntity entity = response.getEntity();
                    if (entity != null) {
                        html = EntityUtils.toString(entity, "UTF-8");
                    }
                } else if (response.getEntity() != null) {
                    // A non-200 body is read away, so its connection goes back to the pool.
                    response.getEntity().consumeContent();
                }
            } catch (Exception e) {
                Log.w("LobbyAndroid_Debug", "WebUpdate.WebUpdateTask.loadWeb------>Exception:" + e);
                success = false;
            } finally {
                // Passes the client back to ToolsUtil on every path, including null when obtaining
                // it threw.
                ToolsUtil.httpClient(httpClient);
            }

            // Parsing only runs on an HTTP 200, since html stays empty otherwise.
            success = success && parseWeb(html);

            return success;
        }

        private boolean parseWeb(String source) {
            Log.d("LobbyAndroid_Debug", String.format("WebUpdate.parseWeb------>html:\r\n%s\r\n", source));
            boolean success = false;
            if (StringUtils.isEmpty(source)) {
                return success;
            }

            // The list sits between two tags, either dictionary-encoded or plain.
            String key = encode(SEPARATOR_TAG);
            String html;
            int start = source.indexOf(key);
            int end = source.lastIndexOf(key);
            // Equal indexes mean the tag was missing (both -1) or occurred once, so there is no
            // enclosed span; the plain tag is then tried the same way.
            if(start == end){
                start = source.indexOf(SEPARATOR_TAG);
                end = source.lastIndexOf(SEPARATOR_TAG);
                if(start ==  end){
                    return false;
                }
                html = source.substring(start + SEPARATOR_TAG.length(), end);
            }
            else {
                // The span runs from the first tag's end to the last tag's start, so any tags in
                // between stay in the text and are split on below.
                html = source.substring(start + key.length(), end);
                Log.d("LobbyAndroid_Debug", String.format("WebUpdate.parseWeb------>source:%s", html));
                html = decode(html);
            }
            Log.d("LobbyAndroid_Debug", String.format("WebUpdate.parseWeb------>list:%s", html));

            if (StringUtils.isEmpty(html)) {
                return success;
            }

            // Example: "a.com:80##b-c.com##d.com:8080" splits into three items, from which
            // parseList keeps "a.com" and "b.c.com".
            String[] array = html.split(SEPARATOR_SPLIT);
            this.parseList(array);

            success = true;

            return success;
        }

        private void parseList(String[] list) {
            if (list == null || list.length == 0) {
                return;
            }
            String address;
            String[] parts;
            for (String item : list) {
                if (StringUtils.isEmpty(item)) {
                    continue;
                }
                parts = StringUtils.split(item, ':');
                // Only entries with no port, a "*" port or port 80 are kept; any other port drops
                // the entry.
                if (parts.length == 1 || "*".equals(parts[1].trim()) || "80".equals(parts[1].trim())) {
                    address = parts[0];
                    if (!StringUtils.isEmpty(address)) {
                        // Hyphens become dots, so "Game-Host-Net" is stored as "game.host.net".
                        this.domainList.add(address.toLowerCase().replaceAll("-", "."));
                    }
                }
            }
        }

        private String encode(String text){
            if(StringUtils.isEmpty(text)){
                return text;
            }

            // Lowercasing before lookup means dictKey is consulted only with lowercase characters.
            text = text.toLowerCase();

            StringBuilder builder = new StringBuilder();
            char key, val;
            int count = text.length();
            for(int i = 0; i < count; i ++){
                key = text.charAt(i);
                if(dictKey.containsKey(key)) {
                    val = dictKey.get(key);
                    builder.append(val);
                }
                else{
                    builder.append(key);
                }
            }

            return builder.toString();
        }

        /**
         * Characters without a mapping pass through unchanged, and unlike encode no case folding
         * is applied.
         */
        private String decode(String text){
            if(StringUtils.isEmpty(text)){
                return text;
            }

            StringBuilder builder = new StringBuilder();
            char key, val;
            int count = text.length();
            for(int i = 0; i < count; i ++){
                key = text.charAt(i);
                if(dictChar.containsKey(key)) {
                    val = dictChar.get(key);
                    builder.append(val);
                }
                else{
                    builder.append(key);
                }
            }

            return builder.toString();
        }
    }
    
    /**
     * The list is enclosed between two of these; its entries are separated by SEPARATOR_SPLIT.
     */
    static final String SEPARATOR_TAG = "##!";
    static final String SEPARATOR_SPLIT = "##";
}
