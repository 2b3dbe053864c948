/*
 * Runs an activation check by loading a signed URL in a script-free WebView and reading the
 * outcome from the URL the page finishes on. load supplies the candidate domains. Each domain is
 * loaded, then retried up to ToolsUtil.maxReconnectCount() more times, before moving to the next.
 * The result goes to lobbyAndroid.updateLink: true with "source" on success, false with a message
 * on a reported failure, or false with null once every domain is used up. domainIndex,
 * reconnectCount and loadFailed are shared between next and the WebViewClient callbacks.
 */
package org.egret.java.LobbyAndroid;

import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class GameActivateView {

	private final LobbyAndroid lobbyAndroid;

	private WebView webView;

	/**
	 * The configured URL must hold a %s ahead of the appended &t=%d: loadUrl fills it with the
	 * current domain and fills %d with the current time, so each load has a distinct URL.
	 */
	private String activateUrl;
	private int reconnectCount = 0;

	private String[] domainList = null;
	private int domainIndex = 0;
	// Set by a failed load, whose onPageFinished follows and must not retry a second time.
	private boolean loadFailed = false;

	public GameActivateView(LobbyAndroid lobbyAndroid) {
		this.lobbyAndroid = lobbyAndroid;
		this.reconnectCount = ToolsUtil.maxReconnectCount();

		this.activateUrl = lobbyAndroid.getResources().getString(R.string.Config_ActivateUrl);
		// The hash covers platformKey, which is never sent itself; appID and appVersion are hashed
		// raw but sent URL-encoded.
		String hash = ToolsUtil.md5(ToolsUtil.appID() + ToolsUtil.appVersion() + ToolsUtil.deviceID() + ToolsUtil.platformKey());
		this.activateUrl += String.format("&deviceID=%s&appID=%s&appVersion=%s&hash=%s", ToolsUtil.deviceID(), ToolsUtil.encodeURIComponent(ToolsUtil.appID()), ToolsUtil.encodeURIComponent(ToolsUtil.appVersion()), hash) + "&t=%d";

		this.initWebView();
	}

	private void initWebView() {
		this.webView = (WebView) lobbyAndroid.findViewById(R.id.activate);

		WebSettings settings = webView.getSettings();
		// The answer is read only from the finished URL, so the page gets no script, storage, file
		// or location access.
		settings.setJavaScriptEnabled(false);
		settings.setJavaScriptCanOpenWindowsAutomatically(false);
		settings.setDefaultTextEncodingName("UTF-8");
		settings.setAllowFileAccess(false);
		settings.setBuiltInZoomControls(false);
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		settings.setDomStorageEnabled(false);
		settings.setGeolocationEnabled(false);

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				Log.d("LobbyAndroid_Debug", "GameActivateView.onReceivedError>>>>>>>>errorCode:" + errorCode + ";description:" + description + ";failingUrl:" + failingUrl);
				loadFailed = true;
				next();

				super.onReceivedError(view, errorCode, description, failingUrl);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				Log.d("LobbyAndroid_Debug", "GameActivateView.onPageFinished>>>>>>>>url:" + url);

				super.onPageFinished(view, url);
				if (loadFailed) {
					loadFailed = false;
					return;
				}

				// A finished URL without a data parameter counts as a miss and triggers the next
				// retry. With one, the value is URI-decoded JSON in which status 0 means success.
				String data = ToolsUtil.getQueryValue(url, "data");
				if (StringUtils.isEmpty(data) == false) {
					data = ToolsUtil.decodeURIComponent(data);

					try {
						JSONObject json = new JSONObject(data);
						boolean status = true;
						if(json.getInt("status") != 0){
							status = false;
						}
						if (status) {
							lobbyAndroid.updateLink(true, json.getString("source"));

						} else {
							lobbyAndroid.updateLink(false, json.getString("msg"));

						}

					} catch (Exception e) {
						Log.e("LobbyAndroid_Debug", "GameActivateView Exception  " + e.toString());

						// Malformed JSON or a missing status, source or msg key ends up here and
						// reports failure with the exception message, without trying other
						// domains.
						lobbyAndroid.updateLink(false, e.getMessage());

					}
				} else {
					try {
						// Blocks the callback thread for 100 ms before retrying.
						Thread.sleep(100);
					} catch (InterruptedException e) {
						Log.w("LobbyAndroid_Debug", "GameActivateView Exception " + e.toString());
					}
					next();
				}
			}
		});
	}

	/**
	 * domainList must hold at least one entry, since loadUrl indexes it directly; domainIndex and
	 * reconnectCount are not reset here.
	 */
	public void load(String[] domainList) {
		this.domainList = domainList;

		this.loadUrl();
	}

	/**
	 * Example with maxReconnectCount 2 and two domains: domain 0 loads, then retries with count 2
	 * and 1 (three loads). domainIndex then becomes 1, count resets to 2, and the recursive call
	 * starts domain 1, which loads twice. The next miss moves domainIndex to 2 and reports
	 * failure.
	 */
	private void next() {
		if (this.domainIndex < this.domainList.length) {
			if (this.reconnectCount > 0) {
				this.loadUrl();

				this.reconnectCount--;

			} else {
				this.domainIndex++;
				this.reconnectCount = ToolsUtil.maxReconnectCount();

				this.next();
			}
		} else {
			lobbyAndroid.updateLink(false, null);

		}
	}

	private void loadUrl() {
		String webUrl = String.format(this.activateUrl, this.domainList[this.domainIndex], System.currentTimeMillis());

		Log.i("LobbyAndroid_Debug", "GameActivateView.loadUrl------>[webUrl:" + webUrl + ",count:" + this.reconnectCount + "]");

		webView.loadUrl(webUrl);
	}
}
