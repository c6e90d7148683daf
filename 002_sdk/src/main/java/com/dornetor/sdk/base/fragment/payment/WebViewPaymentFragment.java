/*
 * Shows a payment web page inside the SDK activity and turns what that page reports into a
 * purchase result. While the view is being built, a background task sends a signed request for the
 * page address, stores the returned URL and loads it into a WebView. The WebView stays hidden
 * behind a progress panel until the page finishes loading. The page talks back through a
 * JavaScript bridge named ANDROID: a result block between ### markers switches the screen to an
 * alert panel, and other bridge calls fill in the shared purchase record and then either open
 * another payment fragment or close the activity. Each show helper makes one of three panels
 * (progress, web page, alert) visible and hides the other two.
 */
package com.dornetor.sdk.base.fragment.payment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Pair;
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
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.dornetor.sdk.base.DornetorSdkActivity;
import com.dornetor.sdk.base.consts.Consts;
import com.dornetor.sdk.base.consts.GameConsts;
import com.dornetor.sdk.base.task.PaymentRateTask;
import com.dornetor.sdk.pgbase.crypto.TripleDes;
import com.dornetor.sdk.pgbase.data.PaymentAccessResultVO;
import com.dornetor.sdk.pgbase.data.WebResultVO;
import com.dornetor.sdk.pgbase.data.payment.PurchaseInfo;
import com.dornetor.sdk.pgbase.utils.ApiException;
import com.dornetor.sdk.pgbase.utils.BaseApiAsyncTask;
import com.dornetor.sdk.pgbase.utils.ConvertUtils;
import com.dornetor.sdk.pgbase.utils.LogUtils;
import com.dornetor.sdk.pgbase.utils.SDKUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The purchase record comes from getPurchaseInfo, inherited from BasePaymentFragment. The bridge
 * fills that record, and the success path passes it to myFinish.
 */
public class WebViewPaymentFragment extends BasePaymentFragment implements View.OnClickListener {

    private static final String TAG = "DornetorSDK_" + WebViewPaymentFragment.class.getSimpleName();

    /**
     * These tags are stored on the alert button by showAlert, and onClick compares against them to
     * choose between finishing and retrying.
     */
    private static final String BUTTON_TAG_SUCCESS = "Success";
    private static final String BUTTON_TAG_FAILURE = "Failure";

    /**
     * Being static, this URL is shared by every instance of this fragment. It is written when the
     * access request succeeds and read again when the user presses Retry.
     */
    private static String mUrl;
    private WebView mWebView;

    private View mProgressLayout;
    private View mAlertLayout;
    private TextView mAlert;
    private Button mAlertButton;
    private ImageButton mCloseButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stretch the container to the full screen size
        DisplayMetrics displaymetrics = new DisplayMetrics();
        // The container is forced to the display's pixel size, so on a 1080x1920 screen it gets
        // LayoutParams(1080, 1920).
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int height = displaymetrics.heightPixels;
        int width = displaymetrics.widthPixels;
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height);
        container.setLayoutParams(layoutParams);

        // Layouts, ids and strings are all looked up by name with getIdentifier, using the host
        // app's package name, so the resources must exist there under exactly these names.
        View view = inflater.inflate(getResources().getIdentifier("dornetor_payment_new_webview", "layout", getActivity().getPackageName()), container, false);

        // Started and not waited for; nothing in this class reads its result.
        new PaymentRateTask(getActivity()).execute();

        mWebView = (WebView) view.findViewById(getResources().getIdentifier("dornetor_payment_new_webview", "id", getActivity().getPackageName()));
        initWebView(mWebView);
        // The page stays invisible until onPageFinished reveals it. Until then, showProgress keeps
        // the progress panel in front.
        mWebView.setVisibility(View.INVISIBLE);
        // This request loads mUrl on success, or closes the activity on failure.
        new AccessPaymentURLTask(getActivity()).execute();

        mProgressLayout = view.findViewById(getResources().getIdentifier("dornetor_payment_new_webview_progress_layout", "id", getActivity().getPackageName()));
        mAlertLayout = view.findViewById(getResources().getIdentifier("dornetor_payment_new_webview_alert_layout", "id", getActivity().getPackageName()));
        mAlert = (TextView) view.findViewById(getResources().getIdentifier("dornetor_payment_new_webview_alert", "id", getActivity().getPackageName()));
        mAlertButton = (Button) view.findViewById(getResources().getIdentifier("dornetor_payment_new_webview_btn", "id", getActivity().getPackageName()));
        // This one listener serves both success and retry, told apart by the tag that showAlert
        // sets.
        mAlertButton.setOnClickListener(this);
        mAlertLayout.setVisibility(View.GONE);

        mCloseButton = (ImageButton) view.findViewById(getResources().getIdentifier("dornetor_payment_close_button", "id", getActivity().getPackageName()));
        mCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((DornetorSdkActivity) getActivity()).finish();
            }
        });
        mCloseButton.setVisibility(View.GONE);

        // This has to run after all three panels are looked up, because showProgress touches each
        // of them.
        showProgress();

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

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        // A Success tag finishes with the purchase record, whose order number processHTML has
        // already set. A Failure tag reloads the same mUrl behind the progress panel. An untagged
        // button does nothing.
        if (BUTTON_TAG_SUCCESS.equals(v.getTag())) {
            ((DornetorSdkActivity) getActivity()).myFinish(Consts.State.Success, getPurchaseInfo());
        } else if (BUTTON_TAG_FAILURE.equals(v.getTag())) {
            showProgress();
            mWebView.loadUrl(mUrl);
        }
    }

    /**
     * In BaseApiAsyncTask, getParameters and getApiURL describe the request, and onResponse parses
     * the body. onResponse throws ApiException when the server reports failure; otherwise it
     * stores mUrl for onSuccess to load.
     */
    private class AccessPaymentURLTask extends BaseApiAsyncTask {

        public AccessPaymentURLTask(Context context) {
            super(context);
        }

        @Override
        protected List<Pair<String, String>> getParameters() {
            String gameCode = SDKUtils.getGameCode(getContext());
            // The timestamp is in milliseconds since the epoch and goes inside the encrypted
            // payload, not as a separate parameter.
            String ts = String.valueOf(System.currentTimeMillis());
            String internalId = SDKUtils.getInternalID(getContext());
            String gameServerCode2 = SDKUtils.getGsId(getContext());
            String extraInfo = SDKUtils.getExtraInfo(getContext());

            String sig = null;

            JSONObject JObj = new JSONObject();
            try {
                JObj.put("gameCode", gameCode);
                JObj.put("ts", ts);
                JObj.put("internalId", internalId);
                JObj.put("gameServerCode2", gameServerCode2);
                JObj.put("extraInfo", extraInfo);

                // The five values are serialized as one JSON object and encrypted with TripleDes,
                // using the key after ConvertUtils.doReverse has processed it. If any step throws,
                // sig stays null and the pair is still sent with that null value.
                sig = TripleDes.encode(JObj.toString(), ConvertUtils.doReverse(GameConsts.KEY));

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            List<Pair<String, String>> result = new ArrayList<Pair<String, String>>();
            // The request carries exactly one parameter, named "sig".
            result.add(Pair.create("sig", sig));
            return result;
        }

        @Override
        protected String getApiURL() {
            // The endpoint is the configured base URL followed by "ep/", then GameConsts.GC, then
            // ".do".
            return SDKUtils.getApiURL(getContext()) + "ep/" + GameConsts.GC + ".do";
        }

        @Override
        protected void onResponse(String responseString) throws Exception {
            PaymentAccessResultVO resultVo = PaymentAccessResultVO.fromJson_2(responseString);
            LogUtils.e("TAG", "Resp: %s", responseString);
            if (!resultVo.isSuccess()) {
                throw new ApiException(resultVo.getCode(), resultVo.getMessage());
            } else {
                // Saved in the static field so that a Retry press reloads the same address without
                // a new request.
                mUrl = resultVo.getUrl();
            }
        }

        @Override
        protected void onSuccess() {
            // The first load of the payment page; from here on, page events drive the panels.
            mWebView.loadUrl(mUrl);
        }

        @Override
        protected void onFailure(ApiException e) {
            // The toast text comes from a string resource looked up by name. Closing the activity
            // afterwards means this failure path offers no retry.
            Toast.makeText(getContext(), getString(getResources().getIdentifier("dornetor_purchase_view_fail", "string", getActivity().getPackageName())), Toast.LENGTH_LONG).show();
            ((DornetorSdkActivity) getActivity()).finish();
        }

    }

    private void showProgress() {
        // INVISIBLE keeps the WebView's layout space, so the page can keep loading behind the
        // progress panel.
        mWebView.setVisibility(View.INVISIBLE);
        mProgressLayout.setVisibility(View.VISIBLE);
        mAlertLayout.setVisibility(View.GONE);
    }

    private void showWebView() {
        mWebView.setVisibility(View.VISIBLE);
        mProgressLayout.setVisibility(View.GONE);
        mAlertLayout.setVisibility(View.GONE);
    }

    private void showAlert(String alert, String buttonText, String tag) {
        // GONE here, unlike INVISIBLE in showProgress, takes the page out of layout while the
        // alert is shown.
        mWebView.setVisibility(View.GONE);
        mProgressLayout.setVisibility(View.GONE);
        mAlertLayout.setVisibility(View.VISIBLE);
        mAlert.setText(alert);
        mAlertButton.setText(buttonText);
        // The tag decides what the next press of the alert button does in onClick.
        mAlertButton.setTag(tag);
    }

    private WebView initWebView(WebView webView) {
        // JavaScript must be on both for the page's calls into the bridge and for the javascript:
        // URL that shouldOverrideUrlLoading injects.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        // Page scripts reach the bridge as ANDROID, and only methods marked @JavascriptInterface
        // are callable from them.
        webView.addJavascriptInterface(new HtmlOutJavaScriptInterface(), "ANDROID");
        //  限制WebView，不可唉嘎出新視窗
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        webView.getSettings().setSupportMultipleWindows(false);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Hand the current page's HTML to processHTML to read the embedded result
                view.loadUrl("javascript:ANDROID.processHTML(document.documentElement.outerHTML);");
                // Returning false lets the WebView go on to the requested URL by itself. The HTML
                // scan is started on every link navigation, so a result block on the page is
                // picked up as the user moves on.
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs after every finished load, including a Retry reload, so the page is
                // revealed again each time.
                showWebView();
                mProgressLayout.setVisibility(View.INVISIBLE);
            }
        });

        webView.requestFocus(View.FOCUS_DOWN);
        // Focus is requested on touch down and up so that input fields in the page can take focus.
        // Returning false leaves the WebView to handle the touch normally.
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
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
                // Script alerts become native dialogs, and returning true tells the WebView the
                // alert is handled. The dialog cannot be cancelled, so only the positive button
                // confirms the result and lets the script continue.
                new AlertDialog.Builder(getActivity())
                        .setTitle("OK")
                        .setMessage(message)
                        .setPositiveButton(getResources().getIdentifier("ok", "string", "android"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        })
                        .setCancelable(false)
                        .create()
                        .show();

                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {

                // Every way out of the dialog settles the JsResult exactly once: the positive
                // button confirms, and the negative button or a cancel (such as the back key)
                // cancels.
                new AlertDialog.Builder(getActivity())
                        .setTitle("OK")
                        .setMessage(message)
                        .setPositiveButton(getResources().getIdentifier("ok", "string", "android"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        })
                        .setNegativeButton(getResources().getIdentifier("cancel", "string", "android"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                result.cancel();
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                result.cancel();
                            }
                        })
                        .create()
                        .show();

                return true;
            }


        });
        return webView;
    }

    private class HtmlOutJavaScriptInterface {

        /**
         * The result JSON is read from the text between the first two occurrences of this marker
         * in the page HTML.
         */
        private static final String HTML_TAG = "###";

        @JavascriptInterface
        public void processHTML(String html) {

            try {
                // Worked example: for the HTML "ab###{\"x\":1}###", s is 2 plus 3, which is 5, e
                // is 12, and jsonStr is {"x":1}. With fewer than two markers nothing happens, and
                // any exception, including a parse failure, is swallowed.
                int s = html.indexOf(HTML_TAG);
                if (s != -1) {
                    s += HTML_TAG.length();
                    int e = html.indexOf(HTML_TAG, s);
                    if (e != -1) {
                        String jsonStr = html.substring(s, e);
                        LogUtils.d(TAG, "JSON: " + jsonStr);
                        final WebResultVO vo = WebResultVO.fromJson_2(jsonStr);
                        // The order number is recorded before branching, so the Success button
                        // later reports it through myFinish.
                        getPurchaseInfo().setOrderNo(vo.getOrdreNo());
                        if (vo.isSuccess()) {
                            // Bridge methods are called on a WebView background thread, so every
                            // view change is posted to the UI thread.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showAlert(vo.getMessage(), "Back to the game", BUTTON_TAG_SUCCESS);
                                }
                            });
                        } else {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showAlert(vo.getMessage(), "Retry", BUTTON_TAG_FAILURE);
                                }
                            });
                        }

                    }
                }
            } catch (Exception e) {
            }

        }

        @JavascriptInterface
        public void loadUrlFromBrowser(String Url) {

            // Hands the page-supplied URL to whatever app handles ACTION_VIEW for it, leaving this
            // WebView where it is.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.setData(Uri.parse(Url));
            getActivity().startActivity(browserIntent);

        }

        @JavascriptInterface
        public void showToast(String text) {
            Toast.makeText(getActivity(), text, Toast.LENGTH_LONG).show();
        }

        @JavascriptInterface
        public void showLog(String log) {
            LogUtils.d(TAG, log);
        }

        /**
         * The amount must be a plain integer string: "300" becomes 300, while a non-numeric value
         * throws NumberFormatException before any fragment change. The filled record is bundled
         * and shown in a new GooglePaymentFragment.
         */
        @JavascriptInterface
        public void setPurchaseInfo(String item, String email, String amount) {
            PurchaseInfo purchaseInfo = getPurchaseInfo();
            purchaseInfo.setPaymentMethodCode("google_play");
            purchaseInfo.setItemCode(item);
            purchaseInfo.setEmail(email);
            purchaseInfo.setPrice(Integer.valueOf(amount));

            Bundle bundle = makePurchaseBundle(purchaseInfo);
            GooglePaymentFragment googlePaymentFragment = new GooglePaymentFragment();
            googlePaymentFragment.setArguments(bundle);
            ((DornetorSdkActivity) getActivity()).toFragment(googlePaymentFragment);
        }

        /**
         * Same flow as the three-argument overload, but it records phone and gender instead of
         * email. The script chooses between the overloads by how many arguments it passes.
         */
        @JavascriptInterface
        public void setPurchaseInfo(String item, String phone, String gender, String amount) {
            PurchaseInfo purchaseInfo = getPurchaseInfo();
            purchaseInfo.setPaymentMethodCode("google_play");
            purchaseInfo.setItemCode(item);
            purchaseInfo.setPhone(phone);
            purchaseInfo.setGender(gender);
            purchaseInfo.setPrice(Integer.valueOf(amount));
            Bundle bundle = makePurchaseBundle(purchaseInfo);
            GooglePaymentFragment googlePaymentFragment = new GooglePaymentFragment();
            googlePaymentFragment.setArguments(bundle);
            ((DornetorSdkActivity) getActivity()).toFragment(googlePaymentFragment);
        }

        /**
         * Closes the activity without calling myFinish, so no purchase state is reported from
         * here.
         */
        @JavascriptInterface
        public void mWebViewfinish(){
            ((DornetorSdkActivity) getActivity()).finish();
        }

        /**
         * Reports Success using item code, order number and price supplied by the page, skipping
         * the alert panel entirely.
         */
        @JavascriptInterface
        public void mWebViewfinish(String pubId,String pubOrderId,int price) {
            Consts.State state = Consts.State.Success;
            PurchaseInfo purchaseInfo = getPurchaseInfo();
            purchaseInfo.setItemCode(pubId);
            purchaseInfo.setOrderNo(pubOrderId);
            purchaseInfo.setPrice(price);
            ((DornetorSdkActivity) getActivity()).myFinish(state,purchaseInfo);
        }





    }
}
