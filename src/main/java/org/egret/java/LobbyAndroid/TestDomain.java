/*
 * Measures which of several domains answers a test request fastest, then hands the sorted domains
 * and a CDN list to the hosting LobbyAndroid activity. test starts one TestDomainTask per
 * non-empty domain on the shared executor and counts them in threadCount. Each task fetches the
 * test URL with retries, parses the JSON reply and reports back through finish on the UI thread.
 * finish stores the timing of each successful domain in domainMap and keeps the latest non-empty
 * CDN list. When the count reaches zero, complete sorts the domains by time and calls
 * completeDomain.
 */
package org.egret.java.LobbyAndroid;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class TestDomain {

    private final Context context;

    private final List<String> domainList;

    /**
     * Timing in milliseconds for each domain whose reply parsed with status 0; only successful
     * domains are ever put here.
     */
    private final Map<String, Long> domainMap;

    /**
     * CDN list from the most recent task that reported a non-empty one; stays null until then and
     * complete then replaces it with an empty list.
     */
    private List<String> cdnList;

    /**
     * Number of tasks not yet reported back; complete runs once it falls to zero.
     */
    private int threadCount;

    private long testTime;

    private final String testUrl;

    private TextView textView;

    public TestDomain(Context ctx) {
        context = ctx;
        domainList = Collections.synchronizedList(new ArrayList<String>());
        domainMap = new ConcurrentHashMap<String, Long>();
        threadCount = 0;
        testUrl = ctx.getResources().getString(R.string.Config_TestUrl);
    }

    public void setProgressBar(ProgressBar progressBar) {
    }

    public void setTextView(TextView textView) {
        this.textView = textView;
        this.textView.setText(R.string.WebLoadingView_TestDomain);
    }

    /**
     * With a null or empty array, or only empty entries, no task starts and complete(false) runs
     * at once. Entries are trimmed before use, but the empty check runs before trimming.
     */
    public void test(String[] list) {
        textView.setText(R.string.WebLoadingView_TestDomain);
        testTime = System.currentTimeMillis();
        boolean started = false;
        if (null != list && list.length > 0) {
            for (String domain : list) {
                if (!StringUtils.isEmpty(domain)) {
                    started = true;
                    threadCount++;
                    new TestDomainTask().executeOnExecutor(ToolsUtil.executorService(), domain.trim());
                }
            }
        }
        if (!started) {
            complete(false);
        }
    }

    /**
     * The context must be a LobbyAndroid, since it is cast to call completeDomain. The CDN array
     * is passed in both the success and the failure case.
     */
    private void complete(boolean success) {
        Log.d("LobbyAndroid_Debug", "TestDomain.complete------>runtime: " + (System.currentTimeMillis() - testTime));
        Log.i("LobbyAndroid_Debug", "TestDomain.complete------>domainMap: " + domainMap.toString());
        if (null == cdnList) {
            cdnList = new ArrayList<String>();
        }
        Log.i("LobbyAndroid_Debug", "TestDomain.complete------>cdnList: " + cdnList.toString());
        if (success) {
            domainList.clear();
            domainList.addAll(domainMap.keySet());
            if (domainList.size() > 1) {
                // Sorts by ascending time, so the fastest domain comes first: times a=120 and b=80
                // give [b, a].
                Collections.sort(domainList, new Comparator<String>() {
                    @Override
                    public int compare(String lhs, String rhs) {
                        return domainMap.get(lhs).compareTo(domainMap.get(rhs));
                    }
                });
            }
            Log.i("LobbyAndroid_Debug", "TestDomain.complete------>domainList: " + domainList.toString());
            ((LobbyAndroid) context).completeDomain(true, domainList.toArray(new String[0]), cdnList.toArray(new String[0]));
        } else {
            ((LobbyAndroid) context).completeDomain(false, null, cdnList.toArray(new String[0]));
        }
    }

    /**
     * Runs from onPostExecute, so each task reports on the UI thread. A failed task still
     * decrements the count, and complete gets true if at least one domain succeeded.
     */
    private void finish(TaskResult result, String url, long time, List<String> cdnList) {
        if (null != cdnList && cdnList.size() > 0) {
            this.cdnList = cdnList;
        }
        if (TaskResult.Success.equals(result)) {
            domainMap.put(url, time);
        }
        threadCount--;
        if (threadCount <= 0) {
            complete(domainMap.size() > 0);
        }
    }

    /**
     * Runs one domain test off the UI thread and carries the timing and CDN data back to finish.
     */
    class TestDomainTask extends AsyncTask<String, Integer, TaskResult> {

        private int reconnectCount;

        private String domainUrl;

        private long startTime;

        private long runTime;

        private String jsonInfo;

        private String cdnUrl;

        private JSONArray cdnList;

        @Override
        protected TaskResult doInBackground(String... params) {
            domainUrl = params[0];
            if (StringUtils.isEmpty(domainUrl)) {
                return TaskResult.Error;
            }
            reconnectCount = ToolsUtil.maxReconnectCount();
            // Each failed request is followed by a 100 ms pause. With a limit of 3, the counter is
            // checked at 3, 2, 1 and 0, which gives up to four attempts before Error. Only failed
            // requests are retried; a reply that fails to parse returns Error at once.
            while (!loadWeb()) {
                if (reconnectCount <= 0) {
                    return TaskResult.Error;
                }
                reconnectCount--;
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    Log.w("LobbyAndroid_Debug", "TestDomainTask.doInBackground------->Exception:" + e.toString());
                }
            }
            return (parseJSON() ? TaskResult.Success : TaskResult.Error);
        }

        @Override
        protected void onPostExecute(TaskResult result) {
            Log.d("LobbyAndroid_Debug", "TestDomain.TestDomainTask.onPostExecute------>result:" + result);
            List<String> cdnList = new ArrayList<String>();
            if (!StringUtils.isEmpty(cdnUrl)) {
                cdnList.add(cdnUrl);
            }
            if (null != this.cdnList) {
                for (int i = 0; i < this.cdnList.length(); i++) {
                    try {
                        String cdn = this.cdnList.getString(i);
                        if (!cdnList.contains(cdn)) {
                            cdnList.add(cdn);
                        }
                    } catch (Exception e) {
                        Log.w("LobbyAndroid_Debug", "TestDomain.TestDomainTask.onPostExecute------>e:" + e);
                    }
                }
            }
            finish(result, domainUrl, runTime, cdnList);
        }

        private boolean loadWeb() {
            boolean success = false;
            // The domain is the first format argument and fills a placeholder in the configured
            // test URL. The current time fills the appended %d, so no two requests share a URL.
            String url = String.format(testUrl + "?t=%d", domainUrl, System.currentTimeMillis());
            // Reset on every attempt, so runTime only counts the last, successful attempt.
            startTime = System.currentTimeMillis();
            jsonInfo = "";
            HttpClient httpClient = null;
            Log.i("LobbyAndroid_Debug", "TestDomain.TestDomainTask.loadWeb------>url:" + url);
            try {
                httpClient = ToolsUtil.httpClient();
                HttpResponse httpResponse = httpClient.execute(new HttpGet(url));
                success = (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK);
                Log.i("LobbyAndroid_Debug", "TestDomain.TestDomainTask.loadWeb------>url:" + url + " success:" + success);
                if (success) {
                    HttpEntity entity = httpResponse.getEntity();
                    if (null != entity) {
                        jsonInfo = EntityUtils.toString(entity, "UTF-8");
                    }
                } else if (null != httpResponse.getEntity()) {
                    // A non-200 body is read away, so its connection goes back to the pool.
                    httpResponse.getEntity().consumeContent();
                }
            } catch (Exception e) {
                Log.w("LobbyAndroid_Debug", "TestDomain.TestDomainTask.loadWeb------>Exception:" + e);
                success = false;
            } finally {
                // Returns the borrowed client to the shared pool whether the request succeeded or
                // threw.
                ToolsUtil.httpClient(httpClient);
            }
            return success;
        }

        /**
         * The reply must carry "select", "list" and "status". A missing key or bad JSON throws and
         * gives false, and only a status of 0 counts as success.
         */
        private boolean parseJSON() {
            Log.d("LobbyAndroid_Debug", String.format("TestDomain.TestDomainTask.parseJSON------>jsonInfo:%s", jsonInfo));
            if (StringUtils.isEmpty(jsonInfo)) {
                return false;
            }
            boolean success = true;
            try {
                JSONObject json = new JSONObject(jsonInfo);
                String cdn = json.getString("select");
                JSONArray list = json.getJSONArray("list");
                int status = json.getInt("status");
                Log.i("LobbyAndroid_Debug", "TestDomain.TestDomainTask.parseJSON-------->cdnUrl:" + cdn + " cdnList:" + list + " status:" + status);
                if (status != 0) {
                    success = false;
                }
                if (success) {
                    cdnList = list;
                    cdnUrl = cdn;
                    // Elapsed time from the start of the successful request through download and
                    // parsing; it becomes the domain's sort key.
                    runTime = System.currentTimeMillis() - startTime;
                }
            } catch (Exception e) {
                Log.i("LobbyAndroid_Debug", "Exception " + e.toString());
                success = false;
            }
            return success;
        }

    }

}
