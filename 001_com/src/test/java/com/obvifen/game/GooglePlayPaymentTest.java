package com.obvifen.game;

import static com.obvifen.game.PaymentTest.RC;
import static com.obvifen.game.PaymentTest.assertPurchase;
import static com.obvifen.game.PaymentTest.login;
import static com.obvifen.game.PaymentTest.openPage;
import static com.obvifen.game.PaymentTest.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.android.vending.billing.BillingServiceStandIn;
import com.dornetor.publlw.R;
import com.dornetor.sdk.base.DornetorSdkActivity;
import com.dornetor.sdk.base.callback.DornetorPurchaseResult;
import com.dornetor.sdk.base.dex.DornetorSDK;
import com.dornetor.stub.PlatformServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentSenderRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Google Play from the payment page: pre-order, the billing service's buy screen, post-order. */
@RunWith(RobolectricTestRunner.class)
public class GooglePlayPaymentTest extends GameTestBase {

    private final List<DornetorPurchaseResult> results = new ArrayList<>();
    private ActivityController<DornetorSdkActivity> pc;
    private DornetorSdkActivity pay;

    /** Google Play serves its billing service for the billing action. */
    @Before
    public void installGooglePlay() {
        // Without this binding, the SDK's billing connection has no service to bind to.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                BillingServiceStandIn.bindIntent(), BillingServiceStandIn.componentName(),
                Robolectric.setupService(BillingServiceStandIn.class).onBind(BillingServiceStandIn.bindIntent()));
        // Logged in before each test, since the orders carry the player's internal id.
        login(game);
    }

    /** The page hands the purchase to Google Play; returns the buy screen's start. */
    private IntentSenderRequest buy(Intent started, Object... purchaseInfo) throws Exception {
        pc = openPage(started);
        pay = pc.get();
        callJavascript(webView(pay), "ANDROID", "setPurchaseInfo", purchaseInfo);
        // The pre-order is answered off the main thread, so the test waits for the buy screen.
        waitUntil("the buy screen", () -> shadowOf(pay).getLastIntentSenderRequest() != null);
        PlatformServer.Order order = server.orders().get(0);
        assertEquals(purchaseInfo[0], order.itemCode);
        // This is the logged-in player's internal id.
        assertEquals("100001", order.internalId);
        assertEquals(purchaseInfo[0], BillingServiceStandIn.getPendingSku());
        // The order number goes to billing as the developer payload, which ties the paid purchase
        // to its order.
        assertEquals(order.orderNo, BillingServiceStandIn.getPendingPayload());
        return shadowOf(pay).getLastIntentSenderRequest();
    }

    /** The buy screen closes with its result: the SDK activity gets it, then resumes. */
    private void buyScreenAnswers(int requestCode, int resultCode, Intent data) {
        // Android delivers the result between pause and resume, and the SDK activity is driven in
        // that order.
        pc.pause();
        pay.onActivityResult(requestCode, resultCode, data);
        pc.resume();
    }

    @Test
    public void unpaidPurchaseFailsAndGoesBackToThePage() throws Exception {
        // This callback variant starts the SDK activity without a request code. The RC variant
        // further down starts it for a result.
        DornetorSDK.purchase(game, "s1", results::add);
        IntentSenderRequest req = buy(shadowOf(game).getNextStartedActivity(), "gem60", "p@example.tw", "60");
        assertEquals("p@example.tw", server.orders().get(0).email);

        // Without payPending, the billing service's answer is an unpaid one.
        buyScreenAnswers(req.requestCode, BillingServiceStandIn.getBuyResultCode(), BillingServiceStandIn.getBuyResultData());
        waitUntil("back to the page", () -> pay.getSupportFragmentManager().findFragmentByTag("GooglePaymentFragment") == null);
        assertNotNull(pay.getSupportFragmentManager().findFragmentByTag("WebViewPaymentFragment"));
        assertFalse(pay.isFinishing());
        // Back on the payment page, with no callback result and the order left open.
        assertTrue(results.isEmpty());
        assertFalse(server.orders().get(0).settled);
    }

    @Test
    public void purchaseWhoseSignatureDoesNotVerifyFails() throws Exception {
        DornetorSDK.purchase(game, "s1", results::add);
        IntentSenderRequest req = buy(shadowOf(game).getNextStartedActivity(), "gem60", "p@example.tw", "60");
        BillingServiceStandIn.payPending();
        // the paid answer, altered on its way to the app
        Intent data = BillingServiceStandIn.getBuyResultData();
        // Changing the purchase data after signing means the signature no longer matches it.
        data.putExtra("INAPP_PURCHASE_DATA", data.getStringExtra("INAPP_PURCHASE_DATA").replace("gem60", "gem600"));
        buyScreenAnswers(req.requestCode, Activity.RESULT_OK, data);
        waitUntil("back to the page", () -> pay.getSupportFragmentManager().findFragmentByTag("GooglePaymentFragment") == null);
        // Settles because the check is that no consume and no gppde request happen.
        settle();
        assertTrue(BillingServiceStandIn.getConsumedSkus().isEmpty());
        assertNull(server.lastRequest("gppde"));
        assertFalse(server.orders().get(0).settled);
        assertTrue(results.isEmpty());
    }

    @Test
    public void paidPurchaseIsConsumedSettledAndReturned() throws Exception {
        // An item already owned from before. It is consumed before the new purchase, so both
        // appear in the consumed list, the left-over first.
        BillingServiceStandIn.seedOwned(game.getPackageName(), "gem30", "left-over");
        DornetorSDK.purchase(game, RC, "s1");
        IntentSenderRequest req = buy(shadowOf(game).getNextStartedActivityForResult().intent, "gem60", "0912345678", "M", "60");
        waitUntil("the left-over consumed", () -> !BillingServiceStandIn.isOwned("gem30"));

        BillingServiceStandIn.payPending();
        buyScreenAnswers(req.requestCode, BillingServiceStandIn.getBuyResultCode(), BillingServiceStandIn.getBuyResultData());
        waitUntil("the purchase ends", pay::isFinishing);
        assertEquals(Arrays.asList("gem30", "gem60"), BillingServiceStandIn.getConsumedSkus());
        PlatformServer.Order order = server.orders().get(0);
        assertTrue(order.settled);
        // The order id comes from the billing purchase, whose ids start with "GPA.".
        assertTrue(order.orderId.startsWith("GPA."));
        assertEquals(Activity.RESULT_OK, shadowOf(pay).getResultCode());
        assertPurchase(shadowOf(pay).getResultIntent(), 60, order.orderNo, "gem60");
    }

    @Test
    public void refusedPostOrderShowsTheFailureAndFails() throws Exception {
        DornetorSDK.purchase(game, "s1", results::add);
        IntentSenderRequest req = buy(shadowOf(game).getNextStartedActivity(), "gem60", "p@example.tw", "60");
        // Google Play answers with a purchase made for another order
        String other = BillingServiceStandIn.seedOwned(game.getPackageName(), "gem60", "another-order");
        buyScreenAnswers(req.requestCode, Activity.RESULT_OK,
                new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", other)
                        .putExtra("INAPP_DATA_SIGNATURE", BillingServiceStandIn.signature(other)));
        waitUntil("the purchase ends", pay::isFinishing);
        assertFalse(server.orders().get(0).settled);
        assertTrue(((TextView) pay.findViewById(R.id.dornetor_payment_google_alert)).getText().toString()
                .endsWith(pay.getString(R.string.dornetor_purchase_fail)));
        // -2 is the SDK activity's result code for a failed purchase. The callback gets FAILURE
        // with no order id.
        assertEquals(-2, shadowOf(pay).getResultCode());
        assertEquals(1, results.size());
        assertEquals(DornetorPurchaseResult.Status.FAILURE, results.get(0).getStatus());
        assertNull(results.get(0).getOrderId());
    }
}
