/*
 * Shows a web page in a WebView, taking its URL from the EXTRA_URL argument, with a progress view
 * visible until a page finishes loading. Each finished page restarts a 5.5-second timer on a
 * Handler. When the timer fires, or the close view is tapped, toNextFragment cancels the timer and
 * calls DornetorSDK.getInstance().loginFinish. Tapping the root view opens the same URL through an
 * external ACTION_VIEW activity. JavaScript alert and confirm calls from the page are shown as
 * native dialogs that complete their JsResult.
 */
package com.dornetor.sdk.base.fragment.auth;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dornetor.sdk.base.DornetorSDK;
import com.dornetor.sdk.pgbase.utils.LogUtils;

public class AdFragment extends Fragment implements View.OnClickListener {

	private static final String TAG = AdFragment.class.getSimpleName();
	private static int MSG_TO_NEXT = 1;
	/**
	 * The 5500 ms are counted from the most recent onPageFinished, because each finished page
	 * resets the timer.
	 */
	private static final long TO_NEXT_DELAY = 5500;

	public static final String EXTRA_URL = "Url";

	private View mProgress;

	private WebView mWebView;

	private View mOpenViewButton;
	private View mCloseViewButton;

	/**
	 * Created during construction, so it is bound to the Looper of the thread that constructs the
	 * fragment, and handleMessage runs there.
	 */
	private final Handler mHandler = new MyHandler();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(getResources().getIdentifier("dornetor_ad", "layout",
											getActivity().getPackageName()), container, false);

		mOpenViewButton = view.findViewById(getResources().getIdentifier("dornetor_ad_root", "id",
										getActivity().getPackageName()));
		mOpenViewButton.setOnClickListener(this);

		mCloseViewButton = view.findViewById(getResources().getIdentifier("dornetor_ad_close", "id",
										getActivity().getPackageName()));
		mCloseViewButton.setOnClickListener(this);

		mWebView = (WebView) view.findViewById(getResources().getIdentifier("dornetor_ad_webview", "id",
																	getActivity().getPackageName()));
		initWebView(mWebView);

		Bundle arguments = getArguments();
		// The arguments Bundle must exist and should carry EXTRA_URL. Without an arguments Bundle,
		// this line throws NullPointerException.
		mWebView.loadUrl(arguments.getString(EXTRA_URL));

		// mProgress is looked up after loadUrl starts. The WebViewClient callbacks that call
		// showWebView arrive asynchronously, after this method has returned.
		mProgress = view.findViewById(getResources().getIdentifier("dornetor_ad_progress_layout", "id",
																	getActivity().getPackageName()));
		showProgress();

		return view;
	}

	private void showProgress() {
		mProgress.setVisibility(View.VISIBLE);
		// INVISIBLE rather than GONE keeps the WebView laid out while it loads behind the progress
		// view.
		mWebView.setVisibility(View.INVISIBLE);
	}

	private void showWebView() {
		mProgress.setVisibility(View.INVISIBLE);
		mWebView.setVisibility(View.VISIBLE);
	}

	@SuppressLint("SetJavaScriptEnabled")
	private WebView initWebView(WebView webView) {

		webView.getSettings().setJavaScriptEnabled(true);
		webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
		webView.getSettings().setSupportMultipleWindows(false);

		webView.setWebViewClient(new WebViewClient() {

			// Loads every navigation inside this WebView and returns true, so followed links never
			// leave it. Only a tap on the root view hands the URL to another app.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);

				return true;
			}

			public void onPageFinished(WebView view, String url) {
				LogUtils.d(TAG, "Page URL: %s", url);

				// Runs for every finished page, redirects included. The first call swaps the
				// progress view out; later calls leave the visibility as it is.
				showWebView();

				// leave the ad automatically a short delay after the last page finishes
				mHandler.removeMessages(MSG_TO_NEXT);
				mHandler.sendEmptyMessageDelayed(MSG_TO_NEXT, TO_NEXT_DELAY);
			}
		});

		webView.requestFocus(View.FOCUS_DOWN);
		// Takes focus on touch down and up if the view lacks it. Returning false lets the WebView
		// still process the touch itself.
		webView.setOnTouchListener(new View.OnTouchListener() {

			@SuppressLint("ClickableViewAccessibility")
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
			// Returning true marks the alert as handled here. The dialog cannot be cancelled, so
			// OK is the only way out; it confirms the JsResult and lets the page script resume.
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {

				new AlertDialog.Builder(getActivity())
				.setTitle("確認")
				.setMessage(message)
				.setPositiveButton(getResources().getIdentifier("ok", "string", "android"),
						new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						result.confirm();
					}
				}).setCancelable(false).create().show();
				return true;
			}

			// Cancelable confirm dialog; dismissing it by back cancels the JsResult.
			public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
				// OK confirms and Cancel cancels, so every way out of this dialog completes the
				// JsResult exactly once.
				new AlertDialog.Builder(getActivity())
				.setTitle("確認")
				.setMessage(message)
				.setPositiveButton(getResources().getIdentifier("ok", "string", "android"),
						new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						result.confirm();
					}
				}).setNegativeButton(getResources().getIdentifier("cancel", "string", "android"),
						new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						result.cancel();
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						result.cancel();
					}
				}).create().show();
				return true;
			}
		});

		return webView;
	}

	/**
	 * Resource ids are resolved by name on each click and compared with the tapped view's id.
	 * Tapping the root leaves the auto-advance timer running, while tapping close ends the ad at
	 * once.
	 */
	public void onClick(View v) {

		int viewId = v.getId();

		if (viewId == getResources().getIdentifier("dornetor_ad_root", "id", getActivity().getPackageName())) {
			if (getActivity() != null) {
				Intent intent = new Intent(Intent.ACTION_VIEW);

				String url = getArguments().getString(EXTRA_URL);

				intent.setData(Uri.parse(url));
				// If no installed app handles ACTION_VIEW for this URL, startActivity throws
				// ActivityNotFoundException.
				startActivity(intent);
			}
		}

		if (viewId == getResources().getIdentifier("dornetor_ad_close", "id", getActivity().getPackageName())) {
			toNextFragment();
		}
	}

	/**
	 * Removing MSG_TO_NEXT first stops the timer from calling loginFinish a second time after a
	 * close tap. The getActivity check skips the call once the fragment is detached.
	 */
	private void toNextFragment() {

		mHandler.removeMessages(MSG_TO_NEXT);

		if (getActivity() != null) {
			DornetorSDK.getInstance().loginFinish(getActivity());
		}
	}

	/**
	 * An inner class, so it can reach toNextFragment on this fragment; every message other than
	 * MSG_TO_NEXT is ignored.
	 */
	private class MyHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_TO_NEXT) {
				toNextFragment();
			}
		}
	}
}
