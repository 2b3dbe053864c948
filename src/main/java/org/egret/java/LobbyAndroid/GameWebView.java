/*
 * Shows in-app web pages such as game, help, pay, activity and notice in a script-enabled WebView
 * from the smtt SDK, with a title bar, back button, loading overlay and progress bar. load decides
 * which of these are shown and stores type, customTitle and hideWebView, which the client
 * callbacks read later. A navigation whose URL starts with a configured payment scheme is handed
 * to another app through an Intent; every other navigation loads in the same view. Page script can
 * call LobbyBack through the "webkit" bridge, and the back button does the same; both end in
 * lobbyAndroid.backGame.
 */
package org.egret.java.LobbyAndroid;

import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import mehdi.sakout.fancybuttons.FancyButton;

import org.apache.commons.lang3.StringUtils;

public class GameWebView {

	private final LobbyAndroid lobbyAndroid;

	/**
	 * These scheme prefixes mark a URL for handling outside the view. They are compared with a
	 * lowercased URL, so entries must be lowercase to match.
	 */
	private String[] payList;
	private int payCount = 0;
	
	private ProgressBar progressBar;
	private RelativeLayout layoutRoot;
	private RelativeLayout layoutLoading;
	private FrameLayout layoutTitleBar;
	private TextView textTitle;
	private TextView textLoading;
	private WebView webView;
	private final WebViewJavascriptClient webClient;
	
	private String type;
	private boolean customTitle;
	private boolean hideWebView;

	public GameWebView(LobbyAndroid lobbyAndroid) {
		this.lobbyAndroid = lobbyAndroid;

		this.webClient = new WebViewJavascriptClient(this.lobbyAndroid);
		
		this.initWebView();
	}

	private void initWebView() {
		this.progressBar = (ProgressBar) this.lobbyAndroid.findViewById(R.id.progressBar);
		this.layoutRoot = (RelativeLayout) this.lobbyAndroid.findViewById(R.id.layoutRoot);
		this.layoutLoading = (RelativeLayout) this.lobbyAndroid.findViewById(R.id.layoutLoading);
		this.layoutTitleBar = (FrameLayout) this.lobbyAndroid.findViewById(R.id.layoutTitleBar);
		FancyButton buttonBack = (FancyButton) this.lobbyAndroid.findViewById(R.id.buttonBack);
		this.textTitle = (TextView) this.lobbyAndroid.findViewById(R.id.textTitle);
		this.textLoading = (TextView) this.lobbyAndroid.findViewById(R.id.textLoading);
		this.webView = (WebView) this.lobbyAndroid.findViewById(R.id.webView);

		buttonBack.setText(this.lobbyAndroid.getResources().getString(R.string.WebView_ButtonBack));

		String payUrls = this.lobbyAndroid.getResources().getString(R.string.Config_PayUrl);
		if (StringUtils.isEmpty(payUrls)) {
			// This default is used when Config_PayUrl is empty.
			payUrls = "alipays://|alipay://";
		}
		this.payList = payUrls.split("\\|");
		this.payCount = this.payList.length;

		WebSettings settings = this.webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		// Exposes WebViewJavascriptClient to page script as the global object webkit.
		this.webView.addJavascriptInterface(this.webClient, "webkit");
		settings.setDefaultTextEncodingName("UTF-8");
		settings.setAllowFileAccess(true);
		settings.setBuiltInZoomControls(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		settings.setDomStorageEnabled(true);
		settings.setGeolocationEnabled(true);

		this.webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				Log.d("LobbyAndroid_Debug", "onPageStarted>>>>>>>>url:" + url);
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				Log.d("LobbyAndroid_Debug", "onPageFinished>>>>>>>>url:" + url);

				// The overlay is removed only while it is still attached, so later page finishes
				// do nothing here.
				if (layoutRoot.equals(layoutLoading.getParent())) {
					layoutRoot.removeView(layoutLoading);
				}
				
				super.onPageFinished(view, url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.d("LobbyAndroid_Debug", "shouldOverrideUrlLoading>>>>>>>>url:" + url);
				
				ToolsUtil.hideHUD();
				
				if (isPayUrl(url)) {
					try {
						// URI_INTENT_SCHEME turns both intent: URLs and plain scheme URLs into an
						// Intent.
						Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
						// Requiring BROWSABLE and clearing any component named in the URL limits
						// the target to activities that accept links opened from a browser.
						intent.addCategory(Intent.CATEGORY_BROWSABLE);
						intent.setComponent(null);
						view.getContext().startActivity(intent);
					        
					} catch (Exception e) {
						e.printStackTrace();
						
						Log.w("LobbyAndroid_Debug", "GameWebView.shouldOverrideUrlLoading---->Exception:" + e.toString());

						if ("pay".equals(type) && hideWebView){
							ToolsUtil.showToast(String.format(ToolsUtil.activity().getResources().getString(R.string.WebView_PayIntentError), StringUtils.substringBefore(url, "://")));
						}
					}
					
				}else {
					// Loading here and returning true keeps every navigation inside this view.
					view.loadUrl(url);
				}
				
				return true;
			}
		});

		this.webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);

				// With customTitle set, the page's own title replaces the title that load chose
				// from the type.
				if(customTitle){
					textTitle.setText(title);
				}
			}

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				progressBar.setProgress(newProgress);
				// The bar hides at 100 and comes back on the next progress value below 100, as
				// when another page starts.
				if (newProgress == 100) {
					progressBar.setVisibility(View.GONE);
				} else {
					if (progressBar.getVisibility() == View.GONE) {
						progressBar.setVisibility(View.VISIBLE);
					}
				}
				super.onProgressChanged(view, newProgress);
			}
		});

		buttonBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				lobbyAndroid.backGame();
			}
		});
	}
	
	/**
	 * A null or blank value keeps the current list.
	 */
	public void setPayUrl(String payUrls) {
		if (payUrls != null && payUrls.trim().length() != 0) {
			this.payList = payUrls.split("\\|");
			this.payCount = this.payList.length;
		}
	}
	
	private boolean checkPaySuccess(String url) {
		return (url != null && url.trim().length() != 0 && url.contains("/order/return_url"));
	}
	
	private boolean isPayUrl(String url) {
		if (url != null && url.trim().length() != 0) {
			url = url.trim().toLowerCase();
			
			for (int i = 0; i < this.payCount; i++) {
				if (url.indexOf(this.payList[i]) == 0) {
					return true;
				}
			}
		}
		
		return false;
	}

	public void load(String type, String url, boolean hideTitleBar, boolean customTitle, boolean hideLoadBar, boolean hideWebView) {
		Log.d("LobbyAndroid_Debug", "load>>>>>>>>type:" + type + " url:" + url + " hideTitleBar:" + hideTitleBar + " customTitle:" + customTitle + " hideLoadBar:" + hideLoadBar + " hideWebView:" + hideWebView);
		
		this.type = type;
		this.customTitle = customTitle;
		this.hideWebView = hideWebView;
		
		// The loading overlay shows only when none of the three hide flags is set; otherwise it is
		// removed at once instead of at onPageFinished.
		if (hideLoadBar || hideWebView || hideTitleBar) {
			if (layoutRoot.equals(layoutLoading.getParent())) {
				layoutRoot.removeView(layoutLoading);
			}
		}else {
			if (!layoutRoot.equals(layoutLoading.getParent())) {
				layoutRoot.addView(layoutLoading);
			}
		}
		
		if ("game".equals(type)) {
			this.textLoading.setText(R.string.WebView_GameLoading);
		} else {
			this.textLoading.setText(R.string.WebView_PageLoading);
		}
		
		if (hideTitleBar) {
			this.layoutTitleBar.setVisibility(View.GONE);
		}else {
			this.layoutTitleBar.setVisibility(View.VISIBLE);
			
			if ("help".equals(type)) {
				this.textTitle.setText(R.string.WebView_TitleHelp);
			} else if("pay".equals(type)) {
				this.textTitle.setText(R.string.WebView_TitlePay);
			} else if("activity".equals(type)) {
				this.textTitle.setText(R.string.WebView_TitleActivity);
			} else if("notice".equals(type)) {
				this.textTitle.setText(R.string.WebView_TitleNotice);
			} else {
				// An unrecognized type shows the type string itself as the title.
				this.textTitle.setText((type == null ? "[null]" : type));
			}
		}

		this.webView.loadUrl(url);
	}

	/**
	 * Loading about:blank after stopping drops the current page and its scripts, while the view
	 * stays ready for the next load.
	 */
	public void close() {
		this.webView.stopLoading();
		this.webView.clearCache(false);
		this.webView.loadUrl("about:blank");
		
		ToolsUtil.hideHUD();
	}
	
	class WebViewJavascriptClient {
		private final LobbyAndroid lobbyAndroid;

		public WebViewJavascriptClient(LobbyAndroid lobbyAndroid) {
			this.lobbyAndroid = lobbyAndroid;
		}

		@JavascriptInterface
		public void LobbyBack() {
			// Bridge methods can be called off the UI thread, so backGame is posted to it.
			this.lobbyAndroid.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Log.d("LobbyAndroid_Debug", "WebViewJavascriptClient>>>>>>>>LobbyBack");

					lobbyAndroid.backGame();
				}
			});
		}
	}
}
