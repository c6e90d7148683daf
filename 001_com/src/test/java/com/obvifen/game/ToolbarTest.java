package com.obvifen.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.dornetor.publlw.R;
import com.dornetor.sdk.base.DornetorSdkActivity;
import com.dornetor.sdk.base.dex.DornetorSDK;
import com.dornetor.sdk.base.toolbar.DornetorWidgetService;
import com.dornetor.sdk.base.widget.ActivityForDialog;
import com.dornetor.sdk.pgbase.utils.ApiUtils;
import com.dornetor.sdk.pgbase.utils.SDKUtils;
import com.netpub.pubtracesdk.PubtraceAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Toolbar checks: when it shows and hides, what its page loads, and which events each page call
 * tracks.
 */
@RunWith(RobolectricTestRunner.class)
public class ToolbarTest extends GameTestBase {

    /** Creates the toolbar the game's resume started. */
    static void startToolbar() {
        Robolectric.buildService(DornetorWidgetService.class, nextStartedService(DornetorWidgetService.class)).create();
    }

    /**
     * The toolbar's root is the icon's grandparent; visibility is checked on that root, not on the
     * icon.
     */
    static View toolbar() {
        return (View) DornetorWidgetService.mImageView.getParent().getParent();
    }

    static View badge() {
        return ((View) DornetorWidgetService.mImageView.getParent()).findViewById(R.id.numberOnWidget);
    }

    /** A tap on the toolbar's icon, and the activity it starts; earlier tracked events are dropped. */
    private ActivityForDialog tap() {
        // Clears earlier events so the tracked counts in each test see only what follows this tap.
        PubtraceAPI.reset();
        View icon = DornetorWidgetService.mImageView;
        // A down then an up at the same point, with no move between them.
        icon.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        icon.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        Intent open = shadowOf(game.getApplication()).getNextStartedActivity();
        assertEquals(ActivityForDialog.class.getName(), open.getComponent().getClassName());
        return Robolectric.buildActivity(ActivityForDialog.class, open).setup().get();
    }

    @Test
    public void gameAndSdkScreenShowHideAndReleaseTheToolbar() throws Exception {
        startToolbar();
        assertTrue(toolbar().isAttachedToWindow());
        assertEquals(View.VISIBLE, toolbar().getVisibility());
        DornetorSDK.hidePGTools(game);
        assertEquals(View.GONE, toolbar().getVisibility());
        DornetorSDK.showPGTools(game);
        assertEquals(View.VISIBLE, toolbar().getVisibility());
        controller.pause();
        assertEquals(View.GONE, toolbar().getVisibility());
        controller.resume();
        assertEquals(View.VISIBLE, toolbar().getVisibility());

        // Login opens the SDK screen for a result. The toolbar stays up while either screen is in
        // front, and hides once both are paused.
        DornetorSDK.login(game, 1);
        controller.pause();
        ActivityController<DornetorSdkActivity> sdk = Robolectric.buildActivity(DornetorSdkActivity.class,
                shadowOf(game).getNextStartedActivityForResult().intent).setup();
        controller.stop();
        assertEquals(View.VISIBLE, toolbar().getVisibility());
        sdk.pause();
        assertEquals(View.GONE, toolbar().getVisibility());
        controller.restart().resume();
        assertEquals(View.VISIBLE, toolbar().getVisibility());
        sdk.stop().destroy();

        // With no SDK screen open, stopping the game also stops the widget service.
        controller.pause().stop();
        assertEquals(DornetorWidgetService.class.getName(),
                shadowOf(game.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void widgetPageLoadsWithRedDotAndKeyAndItsCallsWork() throws Exception {
        startToolbar();
        // With both notice kinds set, the page URL carries reddot=both, followed by the saved
        // access key.
        SDKUtils.setNotificationStatus(game, "SYSTEM", true);
        SDKUtils.setNotificationStatus(game, "PERSON", true);
        SDKUtils.saveAccessKey(game, "key-1");
        ActivityForDialog dialogActivity = tap();
        WebView page = ShadowDialog.getLatestDialog().findViewById(R.id.web);
        // The page path is resolved against the API URL with "../", so it sits one level above it.
        assertEquals(ApiUtils.getApiURL() + "../page/widget/shushan.do?reddot=both&accessKey=key-1",
                shadowOf(page).getLastLoadedUrl());
        assertEquals(1, tracked("WIDGET", "action=open"));

        // Each call clears only its own notice kind: notify clears SYSTEM, message clears PERSON.
        callJavascript(page, "ANDROID_WIDGET", "loadUrl", "notify", "http://news.example/1");
        Dialog browser = ShadowDialog.getLatestDialog();
        assertEquals("http://news.example/1", shadowOf((WebView) browser.findViewById(R.id.web)).getLastLoadedUrl());
        assertFalse(SDKUtils.getNotificationStatus(game, "SYSTEM"));
        assertTrue(SDKUtils.getNotificationStatus(game, "PERSON"));
        assertEquals(1, tracked("WIDGET", "action=notify", "url=http://news.example/1"));

        // loadUrlFromBrowser hands the URL to an outside activity instead of the in-app browser
        // dialog.
        callJavascript(page, "ANDROID_WIDGET", "loadUrlFromBrowser", "message", "http://mail.example/2");
        assertEquals(Uri.parse("http://mail.example/2"), shadowOf(dialogActivity).getNextStartedActivity().getData());
        assertFalse(SDKUtils.getNotificationStatus(game, "PERSON"));
        assertEquals(1, tracked("WIDGET", "action=message", "url=http://mail.example/2"));

        callJavascript(page, "ANDROID_WIDGET", "openFacebook", "fanpage", "99");
        assertNull(shadowOf(dialogActivity).getNextStartedActivity());
        Intent fb = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/99"));
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "com.facebook.katana";
        shadowOf(game.getPackageManager()).addResolveInfoForIntent(fb, app);
        callJavascript(page, "ANDROID_WIDGET", "openFacebook", "fanpage", "99");
        assertEquals(fb.getData(), shadowOf(dialogActivity).getNextStartedActivity().getData());
        assertEquals(1, tracked("WIDGET", "action=fanpage", "url=fb://page/99"));

        callJavascript(page, "ANDROID_WIDGET", "mWebViewfinish");
        assertEquals(1, tracked("WIDGET", "action=close"));
        assertTrue(dialogActivity.isFinishing());
    }

    @Test
    public void cancelClosesAndAToolbarHiddenByTheUserStaysHidden() throws Exception {
        startToolbar();
        ActivityForDialog dialogActivity = tap();
        // The close is handled on the main looper, so it must be idled before the tracked event
        // and the finish show up.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, tracked("WIDGET", "action=close"));
        assertTrue(dialogActivity.isFinishing());

        dialogActivity = tap();
        // hideWidget only asks; nothing changes until the positive button of the confirmation is
        // pressed.
        callJavascript(ShadowDialog.getLatestDialog().findViewById(R.id.web), "ANDROID_WIDGET", "hideWidget");
        assertFalse(SDKUtils.isHideWidget(game));
        assertEquals(View.VISIBLE, toolbar().getVisibility());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(SDKUtils.isHideWidget(game));
        assertEquals(View.GONE, toolbar().getVisibility());
        assertEquals(1, tracked("WIDGET", "action=hide"));
        assertTrue(dialogActivity.isFinishing());
        // A toolbar the user hid stays hidden even when the game asks to show it.
        DornetorSDK.showPGTools(game);
        assertEquals(View.GONE, toolbar().getVisibility());
    }
}
