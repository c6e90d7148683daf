/*
 * Shows a full-screen, transparent dialog whose WebView loads the server's widget page, with the
 * notification red-dot state and the access key added to its query. Links that stay on the widget
 * path of the API host load in place. Every other link, and each page the page's JavaScript asks
 * for through the ANDROID_WIDGET bridge, opens in a second, browser-style dialog that has its own
 * WebView, progress bar, and close and open-externally buttons. The bridge can also hide the
 * widget, open links in outside apps and finish the hosting activity. Closing the browser dialog
 * sets a flag, and its history is wiped once the blank page that follows finishes loading.
 */
package com.dornetor.sdk.base.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dornetor.sdk.base.consts.GameConsts;
import com.dornetor.sdk.base.toolbar.DornetorWidgetService;
import com.dornetor.sdk.base.tracking.DornetorTracker;
import com.dornetor.sdk.base.tracking.TrackingConsts;
import com.dornetor.sdk.pgbase.crypto.TripleDes;
import com.dornetor.sdk.pgbase.utils.ApiException;
import com.dornetor.sdk.pgbase.utils.ApiUtils;
import com.dornetor.sdk.pgbase.utils.BaseApiAsyncTask;
import com.dornetor.sdk.pgbase.utils.ConvertUtils;
import com.dornetor.sdk.pgbase.utils.LogUtils;
import com.dornetor.sdk.pgbase.utils.SDKUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CircleDialog extends Dialog implements View.OnClickListener {
    public static final String TASK_CLIENT = "dornetor";
    public static final String TASK_SECRET = "pubsecret";

    private static final String TAG = CircleDialog.class.getSimpleName();
    /**
     * mWidgetWebView shows the widget page inside this dialog; myWebView is the browser view
     * inside mWebViewDialog.
     */
    private WebView mWidgetWebView;

    private Context mContext;
    private ProgressDialog mProgress;

    private WidgetAdapter mAdapter;
    private String mNewsUrl;
    /**
     * Set when the browser dialog closes; the next onPageFinished of myWebView, for the
     * about:blank load, empties its back stack and resets this to false.
     */
    private boolean clearHistory = false;
    int[] mResources = new int[4];
    private Activity mActivity;
    private WebView myWebView = null;
    private Dialog mWebViewDialog = null;
    private TextView mCloseBtn;
    private TextView mOpenBtn;
    private ProgressBar mWebProgress;

    /**
     * The activity is kept twice: as mActivity for the JavaScript bridge and as mContext for
     * resource lookups, dialogs and intents.
     */
    public CircleDialog(Activity act) {
        super(act);
        mActivity = act;
        mContext = act;
    }

    public CircleDialog(Activity act, int theme) {
        super(act, theme);
        mActivity = act;
        mContext = act;
    }

    /**
     * Runs on the first show(). The layout and view IDs are looked up by name in the host app's
     * package, so the host must provide dornetor_widget with the IDs content and web.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(mContext.getResources().getIdentifier("dornetor_widget", "layout", mContext.getPackageName()));
        LinearLayout layout = (LinearLayout) findViewById(mContext.getResources().getIdentifier("content", "id", mContext.getPackageName()));
        // A tap on the content area goes to onClick, which cancels this dialog;
        // ActivityForDialog's cancel listener then records CLOSE and finishes the activity.
        layout.setOnClickListener(this);

        // initUI must come first, because setWebView uses mWidgetWebView, myWebView and mProgress,
        // which initUI assigns.
        initUI();

        /* Configure the web views and load the widget page */
        setWebView();
    }

    private void initUI() {
        /* Set the layout attributes and background  */

        getWindow().setBackgroundDrawable(new ColorDrawable(mContext.getResources().getColor(mContext.getResources().getIdentifier("transparent", "color", "android"))));
        // FILL_PARENT in both directions lets the transparent window cover the whole screen.
        getWindow().setLayout(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.FILL_PARENT);
        mWidgetWebView = (WebView) findViewById(mContext.getResources().getIdentifier("web", "id", mContext.getPackageName()));
        // Shown while the widget's first page loads; it cannot be cancelled, so the back key does
        // not dismiss it.
        mProgress = new ProgressDialog(mContext, AlertDialog.THEME_HOLO_DARK);
        mProgress.setMessage("網頁處理中...");
        mProgress.setCancelable(false);

        // The browser dialog is built once here and reused by every showDialogWebView call.
        mWebViewDialog = new Dialog(mContext);
        mWebViewDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mWebViewDialog.setContentView(mContext.getResources().getIdentifier("dornetor_widget_browser", "layout", mContext.getPackageName()));
        mWebViewDialog.getWindow().setLayout(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.FILL_PARENT);
        mCloseBtn = (TextView) mWebViewDialog.findViewById(mContext.getResources().getIdentifier("close_browser", "id", mContext.getPackageName()));
        mOpenBtn = (TextView) mWebViewDialog.findViewById(mContext.getResources().getIdentifier("open_browser", "id", mContext.getPackageName()));
        myWebView = (WebView) mWebViewDialog.findViewById(mContext.getResources().getIdentifier("web", "id", mContext.getPackageName()));
        mWebProgress = (ProgressBar) mWebViewDialog.findViewById(mContext.getResources().getIdentifier("webviewProgress", "id", mContext.getPackageName()));
        // Matches the 0 to 100 range that WebChromeClient.onProgressChanged reports.
        mWebProgress.setMax(100);

        mWebViewDialog.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                Log.d(TAG, "onKeyPress");
                Log.d(TAG, "code:" + keyCode);
                // Acts only on the non-DOWN (release) event, so one press goes back one page; the
                // DOWN event is still consumed by the return below.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() != KeyEvent.ACTION_DOWN)
                {
                    // With no page to go back to, the dialog closes and about:blank loads with
                    // clearHistory set, so the next link opened starts without the old pages
                    // behind it.
                    if (myWebView == null || !myWebView.canGoBack()) {
                        dialog.cancel();
                        clearHistory = true;
                        myWebView.loadUrl("about:blank");
                    } else {
                        myWebView.goBack();
                    }
                }
                // True for every back event, down or up, so the dialog's default back handling
                // never cancels it while the WebView can still go back.
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });

        mCloseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same close path as the back key with no history left.
                mWebViewDialog.cancel();
                clearHistory = true;
                myWebView.loadUrl("about:blank");
            }
        });

        mOpenBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getOriginalUrl is the URL the current page was first requested with, before any
                // redirects; it goes to whichever app handles ACTION_VIEW.
                mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(myWebView.getOriginalUrl())));
            }
        });
    }

    /* Configure the web views and load the widget page */
    private void setWebView() {

            /* The background is transparent */
        mWidgetWebView.setBackgroundColor(Color.TRANSPARENT);

        // JavaScript is needed for the widget page itself and for its calls into the
        // ANDROID_WIDGET bridge added below.
        mWidgetWebView.getSettings().setJavaScriptEnabled(true);
        mWidgetWebView.getSettings().setUseWideViewPort(true);
        mWidgetWebView.getSettings().setLoadWithOverviewMode(true);

            /* Set Javascript interface */
        mWidgetWebView.addJavascriptInterface(new DornetorWidgetJavaScriptInterface(mActivity), "ANDROID_WIDGET");

            /* Set WebViewClient to callback when loading a URL in the WebView and override the URL loading. */
        mWidgetWebView.setWebViewClient(new WebViewClient() {
            // mLoadingFinished tracks whether a load is in progress, mRedirect marks a navigation
            // that began before the previous one finished, and mSuccessive turns true after the
            // first full load.
            private Boolean mLoadingFinished = true;
            private Boolean mRedirect = false;
            private Boolean mSuccessive = false;

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A new navigation before the last one finished counts as a redirect, so the next
                // onPageFinished is not taken as the end of loading.
                if (!mLoadingFinished) {
                    mRedirect = true;
                }

                mLoadingFinished = false;
                // Widget pages load in this view. Any other URL opens in the browser dialog, and
                // returning true keeps this view on the widget page.
                if (!isWidgetPage(url)) {
                  /* Pages outside the widget open in the browser dialog */
                    showDialogWebView(url, mProgress);
                    return true;
                }

                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                mLoadingFinished = false;
                // show progress dialog only for the first page load
                if (!mSuccessive)
                    mProgress.show();
            }

            @Override
            public void onPageFinished(WebView view, String url) {

                // While mRedirect is set, mLoadingFinished stays false, so the page that
                // redirected does not end the progress.
                if (!mRedirect) {
                    mLoadingFinished = true;
                }

                if (mLoadingFinished && !mRedirect) {
                    // From here on, onPageStarted no longer shows the progress dialog for later
                    // widget navigations.
                    mSuccessive = true;
                    if (mProgress != null)
                        mProgress.dismiss();
                } else {
                    mRedirect = false;
                }
            }
        });

        // Combines the two notification flags: none, only PERSON gives person, only SYSTEM gives
        // system, and both flags give both.
        String redDot ="none";
        if (SDKUtils.getNotificationStatus(mContext, "PERSON")) {
            redDot = "person";
        }

        if (SDKUtils.getNotificationStatus(mContext, "SYSTEM")) {
            if (redDot.equals("person")) {
                redDot = "both";
            } else {
                redDot = "system";
            }
        }

        // Built from ApiUtils.getApiURL() with "../page/widget/" and GameConsts.GC appended as
        // text; the "../" is left for the URL to resolve when loaded.
        String widgetUrl = ApiUtils.getApiURL() + "../page/widget/" + GameConsts.GC + ".do";
        mWidgetWebView.loadUrl(widgetUrl + "?reddot=" + redDot + "&accessKey=" + SDKUtils.getAccessKey(mContext));

        myWebView.getSettings().setJavaScriptEnabled(true);
        myWebView.getSettings().setBuiltInZoomControls(true);
        myWebView.getSettings().setSupportZoom(true);
        myWebView.getSettings().setDisplayZoomControls(false);
        myWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Each link loads in myWebView itself, so browsing stays inside the browser
                // dialog.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
            }

            public void onPageFinished(WebView view, String url) {
                // One-shot: only the first page finish after a close clears the history, and then
                // the flag resets.
                if (clearHistory) {
                    clearHistory = false;
                    myWebView.clearHistory();
                }
            }
        });

        myWebView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                // Drives mWebProgress, whose maximum was set to 100 in initUI.
                mWebProgress.setProgress(progress);
            }
        });
    }

    /**
     * Null or a URL without "/page/widget/" gives false. Otherwise scheme and host must match the
     * API base ignoring case, and the ports must be equal.
     */
    private static boolean isWidgetPage(String url) {
        if (url == null || !url.contains("/page/widget/")) {
            return false;
        }
        Uri target = Uri.parse(url);
        Uri base = Uri.parse(ApiUtils.getApiURL());
        return target.getScheme() != null && target.getHost() != null
                && target.getScheme().equalsIgnoreCase(base.getScheme())
                && target.getHost().equalsIgnoreCase(base.getHost())
                && target.getPort() == base.getPort();
    }

    /**
     * If the browser dialog is already open, the new URL replaces the current page and the old
     * page stays in the back history.
     */
    public void showDialogWebView(String url, ProgressDialog progress) {
        if (!mWebViewDialog.isShowing()) {
            mWebViewDialog.show();
        }

        myWebView.loadUrl(url);
    }

    /**
     * On code 1, stores the data array and the news URL, then wraps the array in a new
     * WidgetAdapter kept in mAdapter.
     */
    private WidgetAdapter handleRes(String response) {
        JSONArray jArray = null;
        try {
            JSONObject jObject = new JSONObject(response);
            int code = jObject.getInt("code");
            Log.d("response", String.valueOf(code));
            if (code == 1) {
                jArray = jObject.getJSONArray("data");
                mNewsUrl = jObject.getString("news");

                Log.d("response", jArray.toString());
                Log.d("response", mNewsUrl);
            }
        } catch (JSONException se) {
            se.printStackTrace();
        }

        // If code is not 1 or the JSON fails to parse, jArray stays null and the adapter is given
        // null.
        mAdapter = new WidgetAdapter(mContext, jArray);
        Log.d(TAG, "test" + mAdapter.getItem(0).getDescription());
        return mAdapter;
    }

    @Override
    public void onClick(View v) {
        Log.d("Dornetor", "click");
        // Dialog.onBackPressed cancels the dialog when it is cancelable, which fires the cancel
        // listener set by ActivityForDialog.
        super.onBackPressed();
    }


    /**
     * API task whose request carries one signed parameter and whose response goes to handleRes.
     * Its mContext field hides the dialog's field of the same name.
     */
    private class QueryToolbarTask extends BaseApiAsyncTask {

        Context mContext;

        public QueryToolbarTask(Context context) {
            super(context);
            mContext = context;
        }

        @Override
        protected List<Pair<String, String>> getParameters() {

            // Makes sure an internal ID exists, with "0" as the default, before it is read below.
            if (SDKUtils.getInternalID(mContext) == null) {
                SDKUtils.saveInternalID(mContext, "0");
            }

            String gameCode = SDKUtils.getGameCode(getContext());
            // The timestamp is in milliseconds since the epoch, as text.
            String ts = String.valueOf(System.currentTimeMillis());
            String internalId = SDKUtils.getInternalID(mContext);

            String sig = null;
            JSONObject JObj = new JSONObject();

            try {
                JObj.put("gameCode", gameCode);
                JObj.put("ts", ts);
                JObj.put("internalId", internalId);

                // The JSON of gameCode, ts and internalId is TripleDes-encoded with GameConsts.KEY
                // after ConvertUtils.doReverse.
                sig = TripleDes.encode(JObj.toString(), ConvertUtils.doReverse(GameConsts.KEY));
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // sig is the only parameter; if building or encoding threw, it is added as null.
            List<Pair<String, String>> result = new ArrayList<Pair<String, String>>();
            result.add(Pair.create("sig", sig));
            return result;
        }

        @Override
        protected String getApiURL() {
            return SDKUtils.getApiURL(getContext()) + "widget/" + GameConsts.GC + ".do";
        }

        @Override
        protected void onResponse(String responseString) throws Exception {
            LogUtils.d(TAG, responseString);
            // handleRes replaces mAdapter and mNewsUrl with the values from this response.
            handleRes(responseString);
        }

        @Override
        protected void onSuccess() {
            Log.d(TAG, "onSuccess");
        }

        @Override
        protected void onFailure(ApiException e) {
            LogUtils.d("TAG", "(" + e.getErrorCode() + ") " + e.getErrorText());
        }
    }

    private class DornetorWidgetJavaScriptInterface {

        private Activity mActivity;
        private String TAG = DornetorWidgetJavaScriptInterface.class.getSimpleName();

        public DornetorWidgetJavaScriptInterface(Activity activity) {
            mActivity = activity;
        }

        @JavascriptInterface
        public void hideWidget() {
            // The confirmation dialog must be built and shown on the main thread, hence the post.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setTitle("隱藏");
                    builder.setMessage("Widget 會在下次登入的時候顯示，確定要隱藏嗎？");
                    builder.setPositiveButton("是",
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    // On confirm: store the hide flag, record HIDE, hide the
                                    // toolbar, close this prompt, then record CLOSE and finish the
                                    // activity.
                                    SDKUtils.setHideWidget(mContext, true);
                                    DornetorTracker.getInstance().recordWidget(TrackingConsts.WidgetAction.HIDE);
                                    DornetorWidgetService.hideToolbar();
                                    dialog.dismiss();
                                    mWebViewfinish();
                                }
                            });
                    builder.setNegativeButton("否",
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.dismiss();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            });
        }

        @JavascriptInterface
        public void loadUrl(final String action, final String url) {
            // Only opening the browser dialog is posted; the tracking and flag updates below run
            // at once on the bridge thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    showDialogWebView(url, mProgress);
                }
            });

            DornetorTracker.getInstance().recordWidget(action, url);

            // Clearing a flag changes the red dot the next time the widget opens. Example: with
            // both flags set, action "notify" clears SYSTEM, so the next URL carries
            // reddot=person.
            if (action.equals("notify")) {
                SDKUtils.setNotificationStatus(mContext, "SYSTEM", false);
            } else if (action.equals("message")) {
                SDKUtils.setNotificationStatus(mContext, "PERSON", false);
            }
        }

        @JavascriptInterface
        public void loadUrlFromBrowser(String action, String url) {

            // Started directly from the bridge thread, with no post to the main looper.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.setData(Uri.parse(url));
            mActivity.startActivity(browserIntent);

            DornetorTracker.getInstance().recordWidget(action, url);

            if (action.equals("notify")) {
                SDKUtils.setNotificationStatus(mContext, "SYSTEM", false);
            } else if (action.equals("message")) {
                SDKUtils.setNotificationStatus(mContext, "PERSON", false);
            }
        }

        @JavascriptInterface
        public void openFacebook(String action, String appId) {
            boolean isIntentSafe = false;
            Uri uri = Uri.parse("fb://page/" + appId);
            Intent fbPageIntent = new Intent(Intent.ACTION_VIEW, uri);
            PackageManager packageManager = mContext.getPackageManager();
            List<ResolveInfo> activities = packageManager.queryIntentActivities(fbPageIntent, 0);
            isIntentSafe = activities.size() > 0;
            if (isIntentSafe) {
                mContext.startActivity(fbPageIntent);
                DornetorTracker.getInstance().recordWidget(action, "fb://page/" + appId);
            }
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
            // mActivity must be an ActivityForDialog or the cast throws. Calling finish this way
            // skips the dialog's cancel listener, so CLOSE is recorded here instead.
            DornetorTracker.getInstance().recordWidget(TrackingConsts.WidgetAction.CLOSE);
            ((ActivityForDialog)mActivity).finish();
        }

    }
}
