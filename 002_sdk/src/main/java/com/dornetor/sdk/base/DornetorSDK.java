/*
 * Process-wide singleton through which the game sets up the SDK, logs in, switches account, buys,
 * checks version, controls the toolbar and shares text. Login and purchase calls first store their
 * inputs through SDKUtils or in static fields, then open DornetorSdkActivity on a page chosen by
 * an extra. Listener overloads use startActivity and replace the previous static listener.
 * Activity overloads post startActivityForResult with the caller's request code to the UI thread.
 * init must run first: it loads GameConsts and configures ApiUtils before starting the version
 * task.
 */
package com.dornetor.sdk.base;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Pair;
import android.widget.Toast;

import com.facebook.Session;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.dornetor.sdk.base.callback.DornetorLoginListener;
import com.dornetor.sdk.base.callback.DornetorPurchaseListener;
import com.dornetor.sdk.base.consts.GameConsts;
import com.dornetor.sdk.base.dex.IDornetorSDK;
import com.dornetor.sdk.base.fragment.auth.FacebookAuthFragment;
import com.dornetor.sdk.base.task.AddInstallCountTask;
import com.dornetor.sdk.base.task.CPACompleteTask;
import com.dornetor.sdk.base.task.CheckSdkVersionTask;
import com.dornetor.sdk.base.task.PlayerTask;
import com.dornetor.sdk.base.toolbar.DornetorWidgetService;
import com.dornetor.sdk.base.tracking.DornetorTracker;
import com.dornetor.sdk.pgbase.crypto.TripleDes;
import com.dornetor.sdk.pgbase.data.SdkVersionResultVO;
import com.dornetor.sdk.pgbase.utils.ApiUtils;
import com.dornetor.sdk.pgbase.utils.ConvertUtils;
import com.dornetor.sdk.pgbase.utils.LogUtils;
import com.dornetor.sdk.pgbase.utils.SDKUtils;
import com.dornetor.sdk.pgbase.utils.SysUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dornetor SDK <br>
 * 1. Private Constructor <br>
 * 2. Only create instance at current class <br>
 * 3. Provide {@link #getInstance()} to return single instance
 *
 */
public class DornetorSDK implements IDornetorSDK {

    /**
     * volatile so the double-checked locking in getInstance publishes a fully constructed instance
     * to other threads.
     */
    private static volatile DornetorSDK mInstance;

    public final static String TAG_PREFIX = "DornetorSDK_";
    private final static String TAG = TAG_PREFIX + "DornetorSDK.java";

    /**
     * SDK version number
     */
    public final static String VERSION = "v2.0";
    public final static int DORNETOR_VERSION_CODE = 20;

    /** Extra keys */
    public static final String EXTRA_CURRENCY = "Currency";
    public static final String EXTRA_ORDER_ID = "OrderId";
    public static final String EXTRA_PAYMENT_TYPE = "PaymentType";
    public static final String EXTRA_PRICE = "Price";
    public static final String EXTRA_ITEM_NAME = "ItemName";
    public static final String EXTRA_SERVER_NAME = "ServerName";
    public static final String EXTRA_SERVERID = "ServerID";
    public static final String EXTRA_VIRTUAL_AMOUNT = "VirtualAmount";
    public static final String EXTRA_PLAYERID = "PlayerID";
    public static final String EXTRA_UID = "UserID";
    public static final String EXTRA_LOGIN_TOKEN = "LoginToken";
    public static final String EXTRA_LOGIN_TYPE = "LoginType";
    public static final String EXTRA_FB_USER_ID = "facebookID";
    public static final String EXTRA_LOGIN_INFO = "ExtraLoginInfo";

    /**
     * Google+ login account
     */
    public static Account GOOGLE_PLUS_ACCOUNT;

    /** Login callback method */
    public static DornetorLoginListener loginCallback = null;

    /** Purchase callback method
     *  Not must to implement, may be null
     */
    public static DornetorPurchaseListener purchaseCallback = null;

    /**
     * Set only at the end of the first init, so every later init call returns without effect.
     */
    public static boolean INITIALED = false;
    /** login status */
    public static boolean IS_LOGIN = false;

    /**
     * RESULT_OK (-1) and RESULT_CANCEL (0) have the same values as Activity.RESULT_OK and
     * RESULT_CANCELED. RESULT_FAILURE (-2) is the SDK's own code.
     */
    public static final int RESULT_CANCEL = 0;
    public static final int RESULT_OK = -1;
    public static final int RESULT_FAILURE = -2;


    /**
     * Single DornetorSDK instance
     *
     * @return DornetorSDK single instance
     */
    public static DornetorSDK getInstance() {
        // The outer check skips the lock once the instance exists. The inner check stops two
        // threads that both saw null from creating two instances.
        if (mInstance == null) {
            synchronized (DornetorSDK.class) {
                if (mInstance == null) {
                    mInstance = new DornetorSDK();
                }
            }
        }
        return mInstance;
    }

    private DornetorSDK() {
    }

    /**
     * Init, it will check google ad id, SDK version
     * Only called once, otherwise not effect
     */
    @Override
    public void init(final Activity activity) {
        // Delegates to the Context overload, so both entry points share the single INITIALED
        // guard.
        init((Context) activity);
    }

    /**
     * Init, it will check google ad id, SDK version
     * Only called once, otherwise not effect
     */
    @Override
    public void init(final Context context) {
        if (!INITIALED) {

            // GameConsts is constructed with the context before any of its static fields are read
            // below; the instance itself is discarded.
            new GameConsts(context);

            /** log switch */
            LogUtils.init(true);

            DornetorTracker.init(context);

            // ApiUtils gets its country, region URL and API version here; CheckSdkVersionTask is
            // started only after this setup.
            SDKUtils.saveGameCode(context, GameConsts.GC);
            ApiUtils.setCountryCode(GameConsts.COUNTRY_CODE);
            ApiUtils.setRegionURL(GameConsts.AREA_URL);

            ApiUtils.setApiVersion(GameConsts.API_VERSION);
            LogUtils.d(TAG, "Api URL: " + ApiUtils.getApiURL());
            // Login type 1 is written on the first init; switchAccount later writes 2.
            SDKUtils.saveLoginType(context, 1);
            SDKUtils.setHideWidget(context, false);

            // getAdvertisingIdInfo blocks, so it runs on a separate thread. On failure the
            // exception is only printed and nothing is saved, so a later first init in a new
            // process checks again.
            if (SDKUtils.getGoogleAdId(context) == null) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                            SDKUtils.saveGoogleAdId(context, adInfo.getId());
                            LogUtils.d(TAG, adInfo.getId());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            } else {
                LogUtils.d(TAG, SDKUtils.getGoogleAdId(context));
            }

            LogUtils.d(TAG, "Initialize with %s", GameConsts.GC);

            new CheckSdkVersionTask(context).execute();
            // The flag is set once the version task has been launched, not when it finishes.
            INITIALED = true;
        }
    }

    /**
     * Builds a JSON of gameCode and the current millisecond timestamp and encodes it with
     * TripleDes under GameConsts.KEY passed through ConvertUtils.doReverse. It sends the result as
     * "sig" to vc/<GC>.do and waits for the response string. It returns a Play Store intent only
     * when the parsed result reports a new version; otherwise it returns null.
     */
    @Override
    public Intent checkVersion(Activity act){
        try {
            String gameCode = SDKUtils.getGameCode(act);
            String ts = String.valueOf(System.currentTimeMillis());

            String sig = null;
            JSONObject JObj = new JSONObject();

            try {
                JObj.put("gameCode", gameCode);
                JObj.put("ts", ts);

                // If encoding throws, sig stays null and the request is still sent with a null sig
                // value.
                sig = TripleDes.encode(JObj.toString(), ConvertUtils.doReverse(GameConsts.KEY));

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            List<Pair<String, String>> params = new ArrayList<>();
            params.add(Pair.create("sig", sig));

            LogUtils.d(TAG + "_checkVersion", "vc/" + GameConsts.GC + ".do");
            String response = ApiUtils.callApi(act, "vc/"+ GameConsts.GC + ".do", params);

            // Any exception from the call, parsing or intent building falls to the outer catch,
            // and the method returns null.
            SdkVersionResultVO vo = SdkVersionResultVO.fromJson_2(response);
            LogUtils.d(TAG + "_checkVersion", String.valueOf(vo.getCode()));
            LogUtils.d(TAG + "_checkVersion", String.valueOf(vo.getMessage()));

            if(vo.isHasNewVersion()){
                return SDKUtils.getGooglePlayIntent(act, act.getPackageName(), "Update",SysUtils.getVersionName(act));
            }

        }catch(Exception e){
            e.printStackTrace();
        }


        return null;
    }


    /**
     * Called by the install-referrer service only when no referrer was stored before; it starts
     * the task that adds to the install count.
     */
    public void FirstInstall(Context ctx){
        LogUtils.d(TAG, "first install");
        new AddInstallCountTask(ctx).execute();
    }

    /**
     * Both toActivity overloads open DornetorSdkActivity with the page name in EXTRA_PAGE. This
     * one reports back to the caller's onActivityResult under requestCode.
     */
    private void toActivity(Activity activity, int requestCode, String page) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.putExtra(DornetorSdkActivity.EXTRA_PAGE, page);
        i.setClass(activity, DornetorSdkActivity.class);
        activity.startActivityForResult(i, requestCode);
    }


    /**
     * Started without a request code, so the caller receives no onActivityResult.
     */
    private void toActivity(Context context, String page) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.putExtra(DornetorSdkActivity.EXTRA_PAGE, page);
        i.setClass(context, DornetorSdkActivity.class);
        context.startActivity(i);
    }


    @Override
    public void login(Context context, DornetorLoginListener callback) {
        // While the stored first-login flag is set, any earlier session is cleared and the flag is
        // saved false, so later calls skip this step.
        if(SDKUtils.getIsFirstLogin(context)){
            logoutForDirectLogin(context);
            SDKUtils.saveIsFirstLogin(context,false);
        }

        loginCallback = callback;
        toActivity(context, DornetorSdkActivity.EXTRA_PAGE_DIRECT_AUTH);
    }

    @Override
    public void login(Context context,JSONObject extraLoginInfo, DornetorLoginListener callback) {
        // A null extra info is stored as an empty string, so a value left from an earlier call is
        // overwritten rather than reused.
        SDKUtils.saveLoginExtraInfo(context, extraLoginInfo == null ? "":extraLoginInfo.toString());
        login(context,callback);
    }

    @Override
    public void switchAccount(Context context, DornetorLoginListener callback) {
        // Type 2 replaces the 1 written by init, then logout runs before the login page opens.
        SDKUtils.saveLoginType(context, 2);
        logout(context);
        login(context, callback);
    }

    /**
     * Games with a server list go to the server page after login; otherwise PlayerTask runs
     * directly.
     */
    public void loginFinish(Context context) {

        if (GameConsts.HAS_SERVER_LIST) {
            toActivity(context, DornetorSdkActivity.EXTRA_SERVER);
        } else {
            new PlayerTask(context).execute();
        }
    }

    @Override
    public void purchase(Context context, String gsId, DornetorPurchaseListener callback) {
        // The gs id is stored, and the extra info in the overload below, before the payment page
        // opens.
        SDKUtils.saveGsId(context, gsId);
        purchaseCallback = callback;
        toActivity(context, DornetorSdkActivity.EXTRA_PAGE_PAYMENT);
    }

    @Override
    public void purchase(Context context, String gsId, JSONObject extraPurchaseInfo, DornetorPurchaseListener callback) {

        SDKUtils.saveExtraInfo(context, extraPurchaseInfo == null ? "" :extraPurchaseInfo.toString());
        purchase(context, gsId, callback);
    }


    @Override
    public void login(final Activity activity, final int requestCode) {
        if(SDKUtils.getIsFirstLogin(activity)){
            logoutForDirectLogin(activity);
            SDKUtils.saveIsFirstLogin(activity,false);
        }
        // Clears the static Facebook user id so a value from an earlier login is not carried into
        // this one.
        FacebookAuthFragment.FB_USER_ID = "";
        // Posted to the UI thread so these Activity overloads can be called from any thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                toActivity(activity, requestCode, DornetorSdkActivity.EXTRA_PAGE_DIRECT_AUTH);
            }
        });
    }



    @Override
    public void login(final Activity activity, final int requestCode, JSONObject extraLoginInfo) {
        SDKUtils.saveLoginExtraInfo(activity, extraLoginInfo == null ? "":extraLoginInfo.toString());
        login(activity,requestCode);
    }



    @Override
    public void switchAccount(final Activity activity, final int requestCode) {
        SDKUtils.saveLoginType(activity, 2);
        logout(activity);
        login(activity, requestCode);
    }

    @Override
    public void purchase(final Activity activity,final int requestCode, String gsId) {
        SDKUtils.saveGsId(activity, gsId);

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                toActivity(activity, requestCode, DornetorSdkActivity.EXTRA_PAGE_PAYMENT);
            }
        });
    }

    @Override
    public void purchaseWithExtraInfo(final Activity activity,final int requestCode,  String gsId, JSONObject extraPurchaseInfo) {
        // Same as purchase(Activity, int, String) but stores the extra info first; null becomes an
        // empty string.
        SDKUtils.saveExtraInfo(activity, extraPurchaseInfo == null ? "":extraPurchaseInfo.toString());
        SDKUtils.saveGsId(activity, gsId);

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                toActivity(activity, requestCode, DornetorSdkActivity.EXTRA_PAGE_PAYMENT);
            }
        });
    }

    @Override
    public void purchaseForEfun(final Activity activity,final int requestCode, String userId, String creditId, String gsId, String gameCode,
                                String lsId, String orderId) {

        // The six order fields are packed into JSON and stored as the purchase extra info. A
        // JSONException is only printed, keeping whatever fields were put before it.
        JSONObject json = new JSONObject();
        try {
            json.put("userId", userId);
            json.put("creditId", creditId);
            json.put("gsId", gsId);
            json.put("gameCode", gameCode);
            json.put("lsId", lsId);
            json.put("orderId", orderId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String extraInfo = json.toString();

        SDKUtils.saveGsId(activity, gsId);
        SDKUtils.saveExtraInfo(activity, extraInfo);

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                toActivity(activity, requestCode, DornetorSdkActivity.EXTRA_PAGE_PAYMENT);
            }
        });
    }




    public void logoutForDirectLogin(Context context) {
        // Stores "0" as the last login internal id, then closes the active Facebook session and
        // clears its token. logout does nothing more than this.
        SDKUtils.saveLastLoginInternalID(context.getApplicationContext(), "0");

        /** Removed login status */
        Session session = Session.getActiveSession();
        if (session != null) {
            session.closeAndClearTokenInformation();
        }
    }

    @Override
    public void logout(Context context) {
        logoutForDirectLogin(context);
    }

    @Override
    public void CPAComplete(Activity activity, String gameServerCode) {
        // The create-role event is recorded before CPACompleteTask is started for the same server
        // code.
        DornetorTracker.getInstance().recordCreateRole(gameServerCode);
        new CPACompleteTask(activity, gameServerCode).execute();
    }


    //use Dornetor Toolbar
    @Override
    public void initPGTools(Activity activity) {
        // initPGTools starts the toolbar service and releasePGTools stops it. Show and hide go
        // through static methods of DornetorWidgetService.
        Intent intent = new Intent(activity, DornetorWidgetService.class);
        activity.startService(intent);
    }

    @Override
    public void releasePGTools(Activity activity) {
        Intent intent = new Intent(activity, DornetorWidgetService.class);
        activity.stopService(intent);
    }

    @Override
    public void showPGTools(Activity activity) {
        DornetorWidgetService.showToolbar();
    }

    @Override
    public void hidePGTools(Activity activity) {
        DornetorWidgetService.hideToolbar();
    }

    @Override
    public void lineShare(Activity activity,String message,String lineNotInstalledMessage){
        // When the target app is installed, the text goes straight to its chat selection activity.
        // Otherwise a short toast shows the given message, or a built-in default when that message
        // is null or empty.
        boolean installed = SysUtils.isPackageExist(activity, "jp.naver.line.android");
        if (installed) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setClassName("jp.naver.line.android", "jp.naver.line.android.activity.selectchat.SelectChatActivity");
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, message);
            activity.startActivity(intent);
        } else {
            Toast.makeText(activity, lineNotInstalledMessage == null || lineNotInstalledMessage.isEmpty() ? "請先安裝LINE後再行使用" : lineNotInstalledMessage , Toast.LENGTH_SHORT).show();
        }
    }
}
