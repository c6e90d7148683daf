/*
 * Bridges app code to an SDK implementation that ships as a raw resource and is loaded at runtime.
 * init copies the resource into the app-private dex directory when no copy exists or its size
 * differs from a saved length. It then loads the copy with a DexClassLoader, gets the
 * implementation's singleton through reflection and keeps it in a static field. Most methods pass
 * their arguments straight to that instance, so init must run first; before it, the field is null.
 * The EXTRA_ constants are key names.
 */
package com.dornetor.sdk.base.dex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dornetor.sdk.base.callback.DornetorLoginListener;
import com.dornetor.sdk.base.callback.DornetorPurchaseListener;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;

import org.json.JSONObject;

/**
 * A utility class for android developers.
 * Forwards every call to the SDK implementation loaded from the bundled dex.
 */
public class DornetorSDK {

    /** You can use DornetorSDK.EXTRA_PLAYERID for getExtraInfo **/
    public final static String EXTRA_PLAYERID = "PlayerID";

    /** You can use DornetorSDK.EXTRA_ORDER_ID for getExtraInfo **/
    public final static String EXTRA_ORDER_ID = "OrderId";

    /** You can use DornetorSDK.EXTRA_PRICE for getExtraInfo **/
    public final static String EXTRA_PRICE = "Price";

    /** You can use DornetorSDK.EXTRA_CURRENCY for getExtraInfo **/
    public final static String EXTRA_CURRENCY = "Currency";

    /** You can use DornetorSDK.EXTRA_ITEM_NAME for getExtraInfo **/
    public final static String EXTRA_ITEM_NAME = "ItemName";

    /** You can use DornetorSDK.EXTRA_VIRTUAL_AMOUNT for getExtraInfo **/
    public final static String EXTRA_VIRTUAL_AMOUNT = "VirtualAmount";

    /** You can use DornetorSDK.EXTRA_SERVERID for getExtraInfo **/
    public final static String EXTRA_SERVERID = "ServerID";

    /** You can use DornetorSDK.EXTRA_SERVER_NAME for getExtraInfo **/
    public final static String EXTRA_SERVER_NAME = "ServerName";

    /** You can use DornetorSDK.EXTRA_UID for getExtraInfo **/
    public final static String EXTRA_UID = "UserID";

    public final static String EXTRA_LOGIN_TOKEN = "LoginToken";

    public final static String EXTRA_LOGIN_TYPE = "LoginType";

    public final static String EXTRA_PAYMENT_TYPE = "PaymentType";

    /** You can use DornetorSDK.EXTRA_LOGIN_INFO for getExtraInfo **/
    public final static String EXTRA_LOGIN_INFO = "ExtraLoginInfo";

    public final static String EXTRA_FB_USER_ID = "facebookID";

    private static final String TAG = "DornetorDex";
    /**
     * Resource name looked up under the raw type when the dex is copied.
     */
    private static final String DORNETOR_DEX_RAW_NAME = "dornetor_dex";
    /**
     * File name inside the private dex directory. The copy step and the load step each build this
     * same path.
     */
    private static final String DORNETOR_DEX_NAME = "dornetor_dex.jar";
    /**
     * Holds the application context rather than the caller's, so keeping it in a static field does
     * not keep an Activity alive.
     */
    private static Context mContext;
    /**
     * Singleton returned by the loaded class's getInstance. It is null until init has loaded it.
     */
    private static IDornetorSDK DornetorSDKDex = null;


    /**
     * Set as the first step of init, so any later call, from a receiver or an activity, skips the
     * whole block.
     */
    private static boolean INIT = false;
    public static void init(Context context) {
        Log.d(TAG, "init");
        if (!INIT) {
            INIT = true;
            mContext = context.getApplicationContext();
            copyDexIfNotExists();
            DornetorSDKDex = loadDornetorDex();
            // Receives the caller's context as it was passed, not the application context stored
            // above.
            DornetorSDKDex.init(context);
        }
    }
    public static void init(Activity activity) {
       // The cast selects the Context overload; without it this method would call itself.
       init((Context) activity);
    }

    public static void login(Context context, DornetorLoginListener callback) {
        // Like the other forwarding methods, this throws NullPointerException if init has not yet
        // set DornetorSDKDex.
        DornetorSDKDex.login(context, callback);
    }

    public static void login(Context context,JSONObject extraLoginInfo, DornetorLoginListener callback) {
        DornetorSDKDex.login(context, extraLoginInfo, callback);
    }

    public static void switchAccount(Context context, DornetorLoginListener callback) {
        DornetorSDKDex.switchAccount(context, callback);
    }

    public static void purchase(Context context,String gsId,  DornetorPurchaseListener callback) {
        DornetorSDKDex.purchase(context, gsId, callback);
    }

    public static void purchase(Context context, String gsId, JSONObject extraPurchaseInfo, DornetorPurchaseListener callback) {
        DornetorSDKDex.purchase(context, gsId, extraPurchaseInfo, callback);
    }


    public static void switchAccount(Activity activity, final int requestCode) {
        DornetorSDKDex.switchAccount(activity, requestCode);
    }

    public static void directLogin(final Activity activity, final int requestCode) {
        // Forwards to the same login(activity, requestCode) as login below, so the two names
        // behave identically.
        DornetorSDKDex.login(activity, requestCode);
    }

    public static void login(final Activity activity, final int requestCode) {
        DornetorSDKDex.login(activity, requestCode);
    }

    public static void login(final Activity activity, final int requestCode, JSONObject extraLoginInfo) {
        DornetorSDKDex.login(activity, requestCode, extraLoginInfo);
    }

    public static void purchase(final Activity activity, final int requestCode, String gsId) {
        DornetorSDKDex.purchase(activity, requestCode, gsId);
    }

    public static void purchaseWithExtraInfo(final Activity activity, final int requestCode, String gsId, JSONObject extraPurchaseInfo) {
        DornetorSDKDex.purchaseWithExtraInfo(activity, requestCode, gsId, extraPurchaseInfo);
    }

    /**
     * Package-private and non-static, so unlike the static methods around it, it can only be
     * called on an instance from inside this package.
     */
    void purchaseForEfun(final Activity activity, final int requestCode,
                         final String userId, final String creditId,
                         final String gsId, final String gameCode, final String lsId,final String orderId) {
        DornetorSDKDex.purchaseForEfun(activity, requestCode, userId, creditId, gsId, gameCode, lsId,orderId);
    }

    public static void logout(final Context context) {
        DornetorSDKDex.logout(context);
    }

    public static void logoutForDirectLogin(Context context) {
        // Calls the same logout as logout(Context); there is no separate direct-login path.
        DornetorSDKDex.logout(context);
    }


    public static void CPAComplete(Activity activity, final String gameServerCode) {
        DornetorSDKDex.CPAComplete(activity, gameServerCode);
    }

    /**
     * Empty body: ext is ignored and nothing is forwarded.
     */
    public static void CPALVComplete(Activity activity, String ext) {}

    public static void initPGTools(Activity activity) {
        DornetorSDKDex.initPGTools(activity);
    }

    public static void releasePGTools(Activity activity) {
        DornetorSDKDex.releasePGTools(activity);
    }

    public static void showPGTools(Activity activity) {
        DornetorSDKDex.showPGTools(activity);
    }

    public static void hidePGTools(Activity activity) {
        DornetorSDKDex.hidePGTools(activity);
    }

    public static void lineShare(Activity activity, final String message, String lineNotInstalledMessage){
        DornetorSDKDex.lineShare(activity, message, lineNotInstalledMessage);
    }

    public static Intent checkVersion(Activity activity) {
        // Returns whatever Intent the loaded implementation builds; nothing is added here.
        return DornetorSDKDex.checkVersion(activity);
    }


    /**
     * Keeps the private dex copy in line with the length saved under the dexLength preference.
     * With no saved length, dexLength is 0. An existing file of equal size returns early;
     * otherwise the raw resource is copied over it. Example: with a saved "51200", a 51200-byte
     * file is kept, but a 40960-byte file is recopied.
     */
    private static void copyDexIfNotExists() {
        File internalDexFile = new File(mContext.getDir("dex", Context.MODE_PRIVATE), DORNETOR_DEX_NAME);

        SharedPreferences pref =
                PreferenceManager.getDefaultSharedPreferences(mContext);
        String dexLengthText = pref.getString("dexLength", null);
        int dexLength = 0;
        // Check if dex is corrupted
        if (dexLengthText != null )
           dexLength = Integer.valueOf(dexLengthText, 10);
        if (internalDexFile.exists()) {
            // With no saved length this compares against 0, so any non-empty existing file counts
            // as mismatched and is recopied.
            if (internalDexFile.length() != dexLength) {
                Log.d(TAG, "dex corrupted, load old dex.");
            } else {
                Log.d(TAG, "dex exists.");
                return;
            }

        }
        Log.d(TAG, "copy dex to folder");
        // The resource is found by name at runtime. If no raw resource has that name,
        // getIdentifier gives 0 and openRawResource throws Resources.NotFoundException before the
        // try starts.
        InputStream ins = mContext.getResources().openRawResource(
                mContext.getResources()
                        .getIdentifier(DORNETOR_DEX_RAW_NAME, "raw",
                                mContext.getPackageName())
        );
        // Both streams are closed when the block exits. FileOutputStream truncates an existing
        // file, so an old copy is replaced rather than appended to.
        try (ins; FileOutputStream fout = new FileOutputStream(internalDexFile)) {
            byte[] buffer = new byte[1024];
            int length;
            // Copies in 1 KB chunks; read returns -1 at the end of the stream, which ends the
            // loop.
            while ((length = ins.read(buffer)) > 0) {
                fout.write(buffer,0,length);
            }
        } catch (Exception e) {
            // A failed copy is only logged and does not reach init as an exception.
            Log.d(TAG, "copy dex fail.");
            e.printStackTrace();
        }
    }

    /**
     * Loads the copied dex and calls the static getInstance of its
     * com.dornetor.sdk.base.DornetorSDK class by reflection. It returns that object as
     * IDornetorSDK, or null if any step throws.
     */
    private static IDornetorSDK loadDornetorDex() {
        Log.d(TAG, "load dornetor dex");
        IDornetorSDK dornetorDex = null;
        // One private directory serves both as the loader's optimized-output directory and as the
        // home of the dex file itself.
        final File optimizedDexOutputPath = mContext.getDir("dex", Context.MODE_PRIVATE);
        final File dexInternalStoragePath = new File(mContext.getDir("dex", Context.MODE_PRIVATE), DORNETOR_DEX_NAME);

        // The parent is the app's class loader, so IDornetorSDK and the listener types resolve to
        // the app's own classes. That is what makes the cast below possible.
        final DexClassLoader DEX_LOADER = new DexClassLoader(
                dexInternalStoragePath.getAbsolutePath(),
                optimizedDexOutputPath.getAbsolutePath(),
                null, /* library path */
                mContext.getClassLoader()
        );

        try {
            // Called with the same path before the class lookup and inside the try, so its
            // failures are also caught and logged.
            DexInjector.inject(mContext, dexInternalStoragePath.getAbsolutePath());
            final Class<?> LIB_PROVIDER_CLAZZ =
                    DEX_LOADER.loadClass("com.dornetor.sdk.base.DornetorSDK");
            final Method GET_INSTANCE_METHOD =
                    LIB_PROVIDER_CLAZZ.getDeclaredMethod("getInstance");
            // Lets the call succeed even when getInstance is not public.
            GET_INSTANCE_METHOD.setAccessible(true);
            // The receiver is null because getInstance is static; a null argument array is
            // accepted for a method with no parameters.
            final Object LIB_PROVIDER_INSTANCE = GET_INSTANCE_METHOD.invoke(null, null);

            // The loaded class must implement this app's IDornetorSDK; a mismatch raises
            // ClassCastException, which is caught and leaves the result null.
            dornetorDex = ((IDornetorSDK)LIB_PROVIDER_INSTANCE);
        } catch (Exception e) {
            Log.d(TAG, "load dex fail");
            e.printStackTrace();
        }
        return dornetorDex;
    }

}
