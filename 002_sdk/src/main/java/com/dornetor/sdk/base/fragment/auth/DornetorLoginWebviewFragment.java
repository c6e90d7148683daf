/*
 * Hosts the SDK's web login page in a WebView and connects that page to native code. onCreateView
 * inflates the views, shows the progress panel and loads the URL from SDKUtils.getLoginWebUrl;
 * onPageFinished then replaces the progress panel with the page. Page script calls back through
 * the object registered as ANDROID_LOGIN to store login results, pick a server, open a social
 * login fragment or close the activity. mWebView is static, so it refers to the WebView of
 * whichever instance ran onCreateView last.
 */
package com.dornetor.sdk.base.fragment.auth;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dornetor.sdk.base.DornetorSDK;
import com.dornetor.sdk.base.DornetorSdkActivity;
import com.dornetor.sdk.base.task.PlayerTask;
import com.dornetor.sdk.pgbase.data.ServerVO;
import com.dornetor.sdk.pgbase.utils.LogUtils;
import com.dornetor.sdk.pgbase.utils.SDKUtils;

public class DornetorLoginWebviewFragment extends Fragment {
	
	private static final String TAG = "DornetorSDK_" + DornetorLoginWebviewFragment.class.getSimpleName();

	private View mProgressLayout;

	private View mAlertLayout;

	public static WebView mWebView;
	private TextView mAlert;


	private Button mAlertButton;

	private EditText mEdt;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Keeps this fragment instance across configuration changes, so its fields survive while
		// the view is rebuilt.
		setRetainInstance(true);
		// Resources are found by name at runtime in the host app's package. getIdentifier returns
		// 0 for a missing name, and inflating id 0 throws.
		View view = inflater.inflate(getResources().getIdentifier("dornetor_login_webview", "layout", this.getActivity().getPackageName()), container, false);

		mWebView = (WebView) view.findViewById(getResources().getIdentifier("dornetor_login_webview", "id", this.getActivity().getPackageName()));
		mWebView.setVisibility(View.INVISIBLE);
		// initWebView configures the WebView it receives and returns that same object.
		mWebView = initWebView(mWebView);

		mEdt = (EditText) view.findViewById(getResources().getIdentifier("dornetor_login_webview_edt", "id", this.getActivity().getPackageName()));
		mEdt.setVisibility(View.INVISIBLE);

		mProgressLayout = view.findViewById(getResources().getIdentifier("dornetor_login_webview_progress_layout", "id", this.getActivity().getPackageName()));
		mAlertLayout = view.findViewById(
				getResources().getIdentifier("dornetor_login_webview_alert_layout", "id", this.getActivity().getPackageName()));
		mAlert = (TextView) view.findViewById(getResources().getIdentifier("dornetor_login_webview_alert", "id", this.getActivity().getPackageName()));
		mAlertButton = (Button) view.findViewById(getResources().getIdentifier("dornetor_login_webview_btn", "id", this.getActivity().getPackageName()));
		mAlertLayout.setVisibility(View.GONE);
		
		// The progress panel stays up until onPageFinished calls showWebView.
		showProgress();	
		
		// Web view 로딩							
		LogUtils.i(TAG, SDKUtils.getLoginWebUrl(getActivity()));
		mWebView.loadUrl(SDKUtils.getLoginWebUrl(getActivity()));

		return view;
	}
	
	@Override 
	public void onStart() {
		super.onStart();
	}
	
	@Override 
	public void onStop() {
		super.onStop();
	}						

	/**
	 * showProgress, showWebView and showAlert each leave exactly one of the three panels visible.
	 */
	private void showProgress() {
		mWebView.setVisibility(View.INVISIBLE);
		mProgressLayout.setVisibility(View.VISIBLE);
		mAlertLayout.setVisibility(View.GONE);
	}

	private void showWebView() {
		mWebView.setVisibility(View.VISIBLE);
		mProgressLayout.setVisibility(View.GONE);
		mAlertLayout.setVisibility(View.GONE);
	}

	/**
	 * The button's tag carries the caller's tag string along with the visible texts.
	 */
	private void showAlert(String alert, String buttonText, String tag) {
		mWebView.setVisibility(View.GONE);
		mProgressLayout.setVisibility(View.GONE);
		mAlertLayout.setVisibility(View.VISIBLE);
		mAlert.setText(alert);
		mAlertButton.setText(buttonText);
		mAlertButton.setTag(tag);
	}

	@SuppressLint("SetJavaScriptEnabled")
	private WebView initWebView(WebView webView) {

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
		webView.getSettings().setSupportMultipleWindows(false);

		// Page script reaches the inner class through the global name ANDROID_LOGIN. Only
		// @JavascriptInterface methods are callable, and they run on a WebView background thread
		// rather than the UI thread.
		webView.addJavascriptInterface(new DornetorLoginJavaScriptInterface(getActivity()), "ANDROID_LOGIN");

		webView.setWebViewClient(new WebViewClient() {

			public boolean shouldOverrideUrlLoading(WebView view, String url){  
				// Only the login page's own site keeps the login bridge; other sites open in the browser
				Uri target = Uri.parse(url);
				Uri page = Uri.parse(SDKUtils.getLoginWebUrl(view.getContext()));
				if (!TextUtils.equals(target.getScheme(), page.getScheme()) || !TextUtils.equals(target.getHost(), page.getHost())
						|| target.getPort() != page.getPort()) {
					startActivity(new Intent(Intent.ACTION_VIEW, target));
					return true;
				}
				view.requestFocus();
				// On a same-site link, the current document's HTML is passed to processHTML on the
				// bridge object before the navigation goes ahead.
				view.loadUrl("javascript:ANDROID_LOGIN.processHTML(document.documentElement.outerHTML);");
				// Returning false lets the WebView load the same-site URL itself.
				return false;
			}

			public void onPageFinished(WebView view, String url)
			{ 
				showWebView();
				mProgressLayout.setVisibility(WebView.INVISIBLE);
			}

		});


		webView.requestFocus(View.FOCUS_DOWN); 
		// A press or release gives focus back to the WebView if it lost it. Returning false lets
		// the WebView still handle the touch normally.
		webView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_UP:
					if (!v.hasFocus()) {
						v.requestFocus();
					}
					break;
				}
				return false;
			}
		});

		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
				new AlertDialog.Builder(getActivity())
				.setTitle(getString(getResources().getIdentifier("ok", "string", "android")))
				.setMessage(message)
				.setPositiveButton(getResources().getIdentifier("ok", "string", "android"), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						result.confirm();
					}
				})
				.setCancelable(false)
				.create()
				.show();

				return true; 
			};

			@Override
			public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
				new AlertDialog.Builder(getActivity())
				.setTitle("OK")
				.setMessage(message)
				.setPositiveButton(getString(getResources().getIdentifier("ok", "string", "android")), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						result.confirm();
					}
				})
				.setNegativeButton(getString(getResources().getIdentifier("cancel", "string", "android")), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						result.cancel();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						result.cancel();
					}
				})
				.create()
				.show();
				return true;
			};
		});

		return webView;
	}

	/**
	 * Holds the activity passed at creation. Some methods use that activity and others use the
	 * fragment's current getActivity().
	 */
	private class DornetorLoginJavaScriptInterface {

		private Activity mActivity;
		private String TAG = DornetorLoginJavaScriptInterface.class.getSimpleName();

		public DornetorLoginJavaScriptInterface(Activity activity) {
			this.mActivity = activity;
		}

		@JavascriptInterface
		public void loadUrlFromBrowser(String url) {
			// Hands any URL the page gives to whatever app handles ACTION_VIEW for it, with no
			// same-site check.
			Intent browserIntent = new Intent(Intent.ACTION_VIEW);
			browserIntent.setData( Uri.parse( url ) );
			startActivity(browserIntent);
		}

		@JavascriptInterface
		public void showToast(String text) {
			Toast.makeText(mActivity, text, Toast.LENGTH_SHORT).show();
		}

		@JavascriptInterface
		public void showLog(String log) {
			LogUtils.d(TAG, log);
		}

		@JavascriptInterface
		public void mWebViewfinish() {
			((DornetorSdkActivity)mActivity).finish();
		}

		@JavascriptInterface
		public void doServerSelect(String internalServerId, String gameServerId, String serverName) {

			// The internal server id goes to code and the game server id to code2 before
			// PlayerTask runs with the fragment's activity.
			ServerVO sVo = new ServerVO();
			sVo.setCode(internalServerId);
			sVo.setCode2(gameServerId);
			sVo.setName(serverName);

			new PlayerTask(getActivity(), sVo).execute();
		}

		@JavascriptInterface
		public void doDornetorLogin(String internalId, String accessKey, final String adUrl) {
			// Stores the internal id and access key, and overwrites any saved Facebook id with an
			// empty string.
			SDKUtils.saveInternalID(mActivity.getApplicationContext(), internalId);
			SDKUtils.saveAccessKey(mActivity.getApplicationContext(), accessKey);
			SDKUtils.saveFbId(mActivity.getApplicationContext(), "");
			// Fragment changes and loginFinish are posted to the UI thread, because this method
			// runs on the bridge thread.
			mActivity.runOnUiThread(new Runnable() {

				public void run() {
					// A null or empty ad URL ends login at once. Otherwise AdFragment opens with
					// the URL under EXTRA_URL.
					if(TextUtils.isEmpty(adUrl)) {
						DornetorSDK.getInstance().loginFinish(mActivity);
					}
					else {
						Fragment fragment = new AdFragment();
						Bundle bundle = new Bundle();
						bundle.putString(AdFragment.EXTRA_URL, adUrl);
						fragment.setArguments(bundle);

						((DornetorSdkActivity)getActivity()).toFragment(fragment);
					}
				}
			});
		}
		
		@JavascriptInterface
		public void doOpenIdLogin(int spec) {
				
				// Any spec value other than 0, 1 or 2 falls to default and does nothing.
				switch (spec) {
				case 0:
					//Facebook 0
					((DornetorSdkActivity)mActivity).toFacebookLoginFragment();
					break;
				case 1:
					//Google 1
					Fragment gplusFragment = new GooglePlusAuthFragment();
					((DornetorSdkActivity)mActivity).toFragment(gplusFragment);
					break;
				case 2:
					// Naver 2
					Fragment naverLoginFm = new NaverAuthFragment();
					((DornetorSdkActivity)mActivity).toFragment(naverLoginFm);
					break;
				default:
					break;
				}
		}

	}
}
