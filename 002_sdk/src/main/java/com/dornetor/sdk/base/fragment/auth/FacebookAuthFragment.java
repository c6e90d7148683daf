/*
 * Runs a Facebook login inside a retained support fragment and then exchanges the resulting
 * profile for a game account. onCreateView clears any cached Facebook token and opens a read
 * session asking for the email permission, and UiLifecycleHelper is fed each lifecycle event so
 * the session can complete. When the session opens, SessionStatusCallback issues a Graph "me"
 * request, stores the user id and starts FacebookLoginTask, which signs a JSON payload with
 * TripleDes and sends it to the server. On a good reply the task stores the internal id and
 * session key, then either finishes login or shows an ad fragment. The accessToken field is
 * written by the Graph callback and read when the task builds its parameters, so the task starts
 * only after that callback.
 */
package com.dornetor.sdk.base.fragment.auth;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.dornetor.sdk.base.DornetorSDK;
import com.dornetor.sdk.base.DornetorSdkActivity;
import com.dornetor.sdk.base.consts.GameConsts;
import com.dornetor.sdk.pgbase.crypto.TripleDes;
import com.dornetor.sdk.pgbase.data.BaseAuthResultVO;
import com.dornetor.sdk.pgbase.data.FacebookProfileVO;
import com.dornetor.sdk.pgbase.utils.ApiException;
import com.dornetor.sdk.pgbase.utils.BaseApiAsyncTask;
import com.dornetor.sdk.pgbase.utils.ConvertUtils;
import com.dornetor.sdk.pgbase.utils.LogUtils;
import com.dornetor.sdk.pgbase.utils.SDKUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookAuthFragment extends Fragment {
    private static final String TAG = "DornetorSDK_" + FacebookAuthFragment.class.getSimpleName();
    /**
     * One callback instance is shared by the lifecycle helper and both session-opening paths, so
     * every state change reaches the same handler.
     */
    private final Session.StatusCallback statusCallback = new SessionStatusCallback();
    private UiLifecycleHelper fbUiLifecycleHelper;
    /**
     * True only between onResume and onPause; the status callback drops events that arrive outside
     * that window.
     */
    private boolean isResumed = false;
    private String accessToken;
    private View mProgress;
    private View mAlertLayout;
    private TextView mAlert;
    /**
     * Static and public, so the last Facebook user id outlives fragment instances; it starts empty
     * and is overwritten on each successful me request, then persisted through SDKUtils.saveFbId.
     */
    public static String FB_USER_ID = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Retaining the instance keeps the helper, the token and any pending callbacks across
        // configuration changes instead of recreating them.
        setRetainInstance(true);
        fbUiLifecycleHelper = new UiLifecycleHelper(getActivity(), statusCallback);
        // The helper gets onCreate before any session is opened, so it can restore and track
        // session state from the saved bundle.
        fbUiLifecycleHelper.onCreate(savedInstanceState);

        // Always start from a fresh login
        Session session = Session.getActiveSession();
        session.closeAndClearTokenInformation();
        // An opened or closed session cannot be reopened in place, so a new active session is
        // created; otherwise the existing unopened session is opened for read with the email
        // permission.
        if (session.isOpened() || session.isClosed()) {
            Session.openActiveSession(
                    getActivity(), this, true,
                    Arrays.asList("email"), statusCallback);
        } else {
            session.openForRead(
                    new Session.OpenRequest(this)
                            .setCallback(statusCallback)
                            .setPermissions(Arrays.asList("email")));
        }
        // Layout and view ids are resolved by name at runtime through getIdentifier, so these
        // resource names must exist in the host app's package.
        View v = inflater.inflate(getActivity().getResources().getIdentifier("dornetor_facebook_auth", "layout", getActivity().getPackageName()), container, false);
        mProgress = v.findViewById(getResources().getIdentifier("dornetor_facebook_auth_progress", "id", getActivity().getPackageName()));
        mProgress.setVisibility(View.VISIBLE);

        mAlertLayout = v.findViewById(getResources().getIdentifier("dornetor_facebook_auth_alert_layout", "id", getActivity().getPackageName()));
        mAlert = (TextView) v.findViewById(getResources().getIdentifier("dornetor_facebook_auth_alert", "id", getActivity().getPackageName()));
        mAlertLayout.setVisibility(View.GONE);
        return v;
    }

    /**
     * Shows a message and hides the progress indicator; showProgress does the reverse, so only one
     * of the two is visible at a time.
     */
    private void showAlert(final String alert) {
        mAlert.setText(alert);
        mAlertLayout.setVisibility(View.VISIBLE);
        mProgress.setVisibility(View.GONE);
    }

    private void showProgress() {
        mAlertLayout.setVisibility(View.GONE);
        mProgress.setVisibility(View.VISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set before the helper resumes, so callbacks fired during the helper's resume pass the
        // isResumed check.
        isResumed = true;
        fbUiLifecycleHelper.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        isResumed = false;
        fbUiLifecycleHelper.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarding the result lets the Facebook SDK finish the login activity and update the
        // active session before its state is checked below.
        fbUiLifecycleHelper.onActivityResult(requestCode, resultCode, data);

        Session session = Session.getActiveSession();

        LogUtils.d(TAG, "onActivityResult: " + session.isOpened() + ", Closed: " + session.isClosed());

        // A session that is still not open after the login activity returns is treated as a
        // cancelled login and reported with a toast.
        if (!session.isOpened()) {
            Toast.makeText(getActivity(),
                    getString(getResources().getIdentifier("dornetor_fb_login_cancel", "string",
                            this.getActivity().getPackageName())),
                    Toast.LENGTH_LONG).show();
        }
    }

    private class SessionStatusCallback implements Session.StatusCallback {
        @Override
        public void call(final Session session, SessionState state, Exception exception) {
            LogUtils.d(TAG, "Session 1, Opened: " + session.isOpened() + ", Closed: " + session.isClosed());

            // Events received while paused are ignored; login proceeds only from a callback
            // received while resumed.
            if (!isResumed) {
                LogUtils.e(TAG, "Not Resumed");
                return;
            }

            // Any state that is not open, such as a failed or cancelled login, removes this
            // fragment from the back stack.
            if (!session.isOpened()) {
                LogUtils.e(TAG, "Not Opened");
                getFragmentManager().popBackStack();
                return;
            }

            Request req = Request.newMeRequest(session, new Request.GraphUserCallback() {
                @Override
                public void onCompleted(final GraphUser user, final Response response) {
                    if (session != null) {
                        accessToken = session.getAccessToken();
                    }

                    // If the fragment is detached there is nothing to update, so it returns
                    // silently; otherwise a missing user shows error 501 in the alert area.
                    if (user == null || getActivity() == null) {
                        if (getActivity() == null) {
                            return;
                        }
                        showAlert("(501)" + getString(getResources().getIdentifier("dornetor_fb_login_cannot_get_playerinfo", "string",
                                FacebookAuthFragment.this.getActivity().getPackageName())));
                        return;
                    }

                    try {
                        String jsonDump = user.getInnerJSONObject().toString();
                        // The id is saved before the profile is parsed, so it is kept even if
                        // parsing below throws.
                        FB_USER_ID = user.getId();
                        SDKUtils.saveFbId(getActivity(), FB_USER_ID);

                        // Email is read from the response's graph object first and falls back to
                        // the user object's own property when absent.
                        String email = (String) response.getGraphObject().getProperty("email");
                        if (email == null) {
                            email = (String) user.getProperty("email");
                        }

                        LogUtils.d(TAG, "Facebook JSON: %s", jsonDump);
                        LogUtils.d(TAG, "Facebook JSON email: %s", email);
                        // The profile sent to the server is built from the raw JSON dump of the
                        // user; any exception in this block is only logged.
                        FacebookProfileVO fbVO = FacebookProfileVO.fromJson(jsonDump);

                        new FacebookLoginTask(FacebookAuthFragment.this.getActivity(), fbVO).execute();
                    } catch (Exception exception) {
                        LogUtils.e(TAG, "", exception);
                    }
                }
            });
            // Pins the Graph API version used for this request.
            req.setVersion("v2.0");
            LogUtils.d(TAG, "version is: " + req.getVersion());
            req.executeAsync();
        }
    }

    /**
     * Supplies the request parameters and URL to BaseApiAsyncTask, parses the reply in onResponse,
     * and reacts in onSuccess and onFailure.
     */
    private class FacebookLoginTask extends BaseApiAsyncTask {
        private final FacebookProfileVO mProfileVo;
        private String mInternalId = null;
        /**
         * Filled by onResponse and read by onSuccess; a null or empty value means login finishes
         * without the ad screen.
         */
        private String mAdUrl = null;

        public FacebookLoginTask(final Context context, final FacebookProfileVO profileVo) {
            super(context);
            this.mProfileVo = profileVo;
        }

        @Override
        protected void onPreExecute() {
            // Switches back to the progress indicator in case an alert was showing.
            showProgress();
        }

        @Override
        protected List<Pair<String, String>> getParameters() {
            String gameCode = SDKUtils.getGameCode(getContext());
            String ts = String.valueOf(System.currentTimeMillis());
            String fbUserId = mProfileVo.getId();
            String email = mProfileVo.getEmail();
            String gender = toGender();
            String name = mProfileVo.getName();

            String sig = null;
            JSONObject jsonObj = new JSONObject();

            try {
                // build payload
                jsonObj.put("gameCode", gameCode);
                jsonObj.put("ts", ts);
                jsonObj.put("fbUserId", fbUserId);
                jsonObj.put("email", email);
                jsonObj.put("gender", gender);
                jsonObj.put("name", name);
                // If accessToken is null, JSONObject.put removes the key, so the payload then
                // carries no accessToken entry.
                jsonObj.put("accessToken", accessToken);

                // build sig
                sig = TripleDes.encode(jsonObj.toString(), ConvertUtils.doReverse(GameConsts.KEY));

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Only the encrypted payload is sent, as the single sig parameter; if building it
            // threw, sig is still null here.
            List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
            params.add(Pair.create("sig", sig));
            return params;
        }

        private String toGender() {
            // Anything other than female, compared case-insensitively, maps to M: Female gives F,
            // while male, an empty string or null all give M.
            return "female".equalsIgnoreCase(mProfileVo.getGender()) ? "F" : "M";
        }

        @Override
        protected String getApiURL() {
            // The path is concatenated directly onto the base URL from SDKUtils, with
            // GameConsts.GC as the last segment before .do.
            return SDKUtils.getApiURL(getContext()) + "fbauth/" + GameConsts.GC + ".do";
        }

        @Override
        protected void onResponse(String result) throws Exception {
            BaseAuthResultVO authResult = BaseAuthResultVO.fromJson_2(result);
            // A rejected result becomes an ApiException carrying the server code and message, so
            // nothing below is stored.
            if (!authResult.isSuccess()) {
                throw new ApiException(authResult.getCode(), authResult.getMessage());
            }
            mInternalId = authResult.getInternalId();
            mAdUrl = authResult.getAdUrl();
            // The internal id and session key are persisted here, before onSuccess chooses between
            // finishing and the ad screen.
            SDKUtils.saveInternalID(getContext(), mInternalId);
            SDKUtils.saveAccessKey(getContext(), authResult.getSessionKey());
        }

        @Override
        protected void onSuccess() {
            // The task can outlive the fragment's attachment, so with no activity the result is
            // dropped silently.
            if (FacebookAuthFragment.this.getActivity() != null) {
                // Without an ad URL the SDK login completes at once; otherwise AdFragment gets the
                // URL in its arguments, and the host activity must be a DornetorSdkActivity for
                // the cast.
                if (TextUtils.isEmpty(mAdUrl)) {
                    DornetorSDK.getInstance().loginFinish(FacebookAuthFragment.this.getActivity());
                } else {
                    Fragment f = new AdFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString(AdFragment.EXTRA_URL, mAdUrl);
                    f.setArguments(bundle);
                    ((DornetorSdkActivity) FacebookAuthFragment.this.getActivity()).toFragment(f);
                }
            }
        }

        @Override
        protected void onFailure(ApiException e) {
            // A failed login removes this fragment and shows the API error text in a toast.
            FacebookAuthFragment.this.getFragmentManager().popBackStack();
            Toast.makeText(getContext(), DornetorSdkActivity.getApiErrorText(getContext(), e), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The null check covers calls made before onCreateView created the helper.
        if (fbUiLifecycleHelper != null) {
            fbUiLifecycleHelper.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Same null guard as in onSaveInstanceState, for destruction before onCreateView ran.
        if (fbUiLifecycleHelper != null) {
            fbUiLifecycleHelper.onDestroy();
        }
    }
}
