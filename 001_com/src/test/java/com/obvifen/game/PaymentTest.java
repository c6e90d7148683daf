package com.obvifen.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.dornetor.publlw.R;
import com.dornetor.sdk.base.DornetorSdkActivity;
import com.dornetor.sdk.base.callback.DornetorPurchaseResult;
import com.dornetor.sdk.base.dex.DornetorSDK;
import com.dornetor.sdk.pgbase.utils.SDKUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The payment page: purchase calls of the facade, the page's ANDROID interface, its result. */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest extends GameTestBase {

    /**
     * Request code for the purchase calls that return through onActivityResult.
     */
    static final int RC = 7;

    /** The ids a login through the web login page leaves (doDornetorLogin). */
    static void login(Activity game) {
        // Saves the ids directly instead of going through the login page. Tests that skip this run
        // with no saved login.
        SDKUtils.saveInternalID(game, "100001");
        SDKUtils.saveAccessKey(game, "key-100001");
    }

    /** The SDK activity the purchase call started, once the rate and the page URL have come. */
    static ActivityController<DornetorSdkActivity> openPage(Intent intent) throws Exception {
        final ActivityController<DornetorSdkActivity> pc = Robolectric.buildActivity(DornetorSdkActivity.class, intent)
                .setup();
        // Waits for the pay rate and then either a loaded page or a finish. Without the finish
        // clause, a refused page URL would never satisfy the wait.
        waitUntil("the payment page", () -> SDKUtils.getPayRate(pc.get()) != null
                && (pageUrl(pc.get()) != null || pc.get().isFinishing()));
        return pc;
    }

    static WebView webView(Activity pay) {
        return (WebView) pay.findViewById(R.id.dornetor_payment_new_webview);
    }

    static String pageUrl(Activity pay) {
        return shadowOf(webView(pay)).getLastLoadedUrl();
    }

    static void assertPurchase(Intent result, int price, String orderId, String item) {
        // The virtual amount is ten times the price: a price of 60 gives 600.
        assertEquals(price, result.getIntExtra("Price", 0));
        assertEquals(orderId, result.getStringExtra("OrderId"));
        assertEquals(item, result.getStringExtra("ItemName"));
        assertEquals("TWD", result.getStringExtra("Currency"));
        assertEquals(price * 10, result.getIntExtra("VirtualAmount", 0));
    }

    @Test
    public void pageFinishReturnsThePurchaseToTheGame() throws Exception {
        login(game);
        DornetorSDK.purchaseWithExtraInfo(game, RC, "s1", new JSONObject().put("role", "r1"));
        IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(RC, started.requestCode);
        DornetorSdkActivity pay = openPage(started.intent).get();

        Map<String, String> ep = server.lastRequest("ep");
        assertEquals("100001", ep.get("internalId"));
        assertEquals("s1", ep.get("gameServerCode2"));
        assertEquals("{\"role\":\"r1\"}", ep.get("extraInfo"));
        // The message shows the actual URL when the prefix does not match.
        assertTrue(pageUrl(pay), pageUrl(pay).startsWith("http://localhost:18080/tw/page/payment/shushan.do?"));

        // Item, order id and price end the page with RESULT_OK and one PURCHASE event.
        callJavascript(webView(pay), "ANDROID", "mWebViewfinish", "gem60", "ORD-1", 60);
        assertTrue(pay.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pay).getResultCode());
        assertPurchase(shadowOf(pay).getResultIntent(), 60, "ORD-1", "gem60");
        assertEquals(1, tracked("PURCHASE", "amount=60", "item=gem60"));
    }

    @Test
    public void pageResultRetriesOrEndsAsSuccess() throws Exception {
        login(game);
        List<DornetorPurchaseResult> results = new ArrayList<>();
        DornetorSDK.purchase(game, "s2", new JSONObject().put("role", "r2"), results::add);
        DornetorSdkActivity pay = openPage(shadowOf(game).getNextStartedActivity()).get();
        String url = pageUrl(pay);
        Button button = (Button) pay.findViewById(R.id.dornetor_payment_new_webview_btn);

        // the page moves on: the fragment asks for its HTML, which holds the result between ###
        shadowOf(webView(pay)).getWebViewClient().shouldOverrideUrlLoading(webView(pay), url + "&done");
        // Any navigation away from the page makes the fragment load a javascript: URL that hands
        // its HTML to processHTML.
        assertTrue(pageUrl(pay).startsWith("javascript:ANDROID.processHTML("));
        // The result JSON sits between ### markers. Code 0 shows its message and offers a retry.
        callJavascript(webView(pay), "ANDROID", "processHTML",
                "<p>###{\"code\":0,\"message\":\"Declined\",\"orderNo\":\"\"}###</p>");
        assertEquals("Declined", ((TextView) pay.findViewById(R.id.dornetor_payment_new_webview_alert)).getText());
        assertEquals("Retry", button.getText());
        button.performClick();
        // Retry reloads the first page URL and shows the progress layout instead of the alert.
        assertEquals(url, pageUrl(pay));
        assertEquals(View.VISIBLE, pay.findViewById(R.id.dornetor_payment_new_webview_progress_layout).getVisibility());
        assertEquals(View.GONE, pay.findViewById(R.id.dornetor_payment_new_webview_alert_layout).getVisibility());
        assertFalse(pay.isFinishing());

        // Code 1 is success. The button then ends the page and the listener gets the orderNo as
        // the order id.
        callJavascript(webView(pay), "ANDROID", "processHTML",
                "<p>###{\"code\":1,\"message\":\"Paid\",\"orderNo\":\"ORD-2\"}###</p>");
        assertEquals("Back to the game", button.getText());
        button.performClick();
        assertTrue(pay.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pay).getResultCode());
        assertEquals(1, results.size());
        assertEquals(DornetorPurchaseResult.Status.SUCCESS, results.get(0).getStatus());
        assertEquals("ORD-2", results.get(0).getOrderId());
    }

    @Test
    public void pageClosesWithoutResultAndBackAsksFirst() throws Exception {
        login(game);
        DornetorSDK.purchase(game, RC, "s3");
        DornetorSdkActivity pay = openPage(shadowOf(game).getNextStartedActivityForResult().intent).get();
        assertEquals("s3", server.lastRequest("ep").get("gameServerCode2"));
        pay.onBackPressed();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(pay.getString(R.string.dornetor_check_user_leave_purchase), shadowOf(ask).getMessage());
        // The negative button keeps the purchase open.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ask.isShowing());
        assertFalse(pay.isFinishing());
        pay.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(pay.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(pay).getResultCode());

        List<DornetorPurchaseResult> results = new ArrayList<>();
        DornetorSDK.purchase(game, "s3", results::add);
        pay = openPage(shadowOf(game).getNextStartedActivity()).get();
        // Called with no arguments, the page ends as cancelled, with no result data and no
        // listener call.
        callJavascript(webView(pay), "ANDROID", "mWebViewfinish");
        assertTrue(pay.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(pay).getResultCode());
        assertNull(shadowOf(pay).getResultIntent());
        assertTrue(results.isEmpty());
    }

    @Test
    public void refusedPageUrlShowsTheFailureAndCloses() throws Exception {
        // No login here, so the page URL is refused: a toast, a finish, and no page loaded.
        DornetorSDK.purchase(game, RC, "s4");
        DornetorSdkActivity pay = openPage(shadowOf(game).getNextStartedActivityForResult().intent).get();
        assertTrue(pay.isFinishing());
        assertEquals(pay.getString(R.string.dornetor_purchase_view_fail), ShadowToast.getTextOfLatestToast());
        assertNull(pageUrl(pay));
    }

    @Test
    public void purchaseForEfunSendsItsFieldsAsExtraInfo() throws Exception {
        login(game);
        // Called on the base DornetorSDK instance. Its six fields go into extraInfo as JSON keys.
        com.dornetor.sdk.base.DornetorSDK.getInstance().purchaseForEfun(game, RC, "u1", "c1", "s5", "shushan", "l1", "o1");
        DornetorSdkActivity pay = openPage(shadowOf(game).getNextStartedActivityForResult().intent).get();
        Map<String, String> ep = server.lastRequest("ep");
        assertEquals("s5", ep.get("gameServerCode2"));
        JSONObject extra = new JSONObject(ep.get("extraInfo"));
        assertEquals("u1|c1|s5|shushan|l1|o1", extra.getString("userId") + "|" + extra.getString("creditId") + "|"
                + extra.getString("gsId") + "|" + extra.getString("gameCode") + "|" + extra.getString("lsId") + "|"
                + extra.getString("orderId"));
        // The server code also reaches the page URL.
        assertTrue(pageUrl(pay).contains("server=s5"));
    }
}
