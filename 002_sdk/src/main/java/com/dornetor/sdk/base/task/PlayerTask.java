package com.dornetor.sdk.base.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.util.Pair;
import android.widget.Toast;

import com.facebook.Session;
import com.dornetor.sdk.base.DornetorSDK;
import com.dornetor.sdk.base.DornetorSdkActivity;
import com.dornetor.sdk.base.callback.DornetorLoginResult;
import com.dornetor.sdk.base.consts.Consts;
import com.dornetor.sdk.base.consts.GameConsts;
import com.dornetor.sdk.base.tracking.DornetorTracker;
import com.dornetor.sdk.pgbase.crypto.TripleDes;
import com.dornetor.sdk.pgbase.data.BaseResultVO;
import com.dornetor.sdk.pgbase.data.ServerVO;
import com.dornetor.sdk.pgbase.utils.ApiException;
import com.dornetor.sdk.pgbase.utils.BaseApiAsyncTask;
import com.dornetor.sdk.pgbase.utils.ConvertUtils;
import com.dornetor.sdk.pgbase.utils.LogUtils;
import com.dornetor.sdk.pgbase.utils.SDKUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayerTask extends BaseApiAsyncTask {
    private final String mInternalServerId;
    private final String mGameServerId;
    private final String mServerName;

    private static String mPlayerId;
    private static String mUid;
    private static String mLoginToken;
    private static String mLoginInfo;
    private static String mAdUrl;

    private Context mctx;

    private ProgressDialog progress;

    private static class GameResultVO extends BaseResultVO {
        private static final long serialVersionUID = 1L;

        public static BaseResultVO fromJson(String s) {
            return fromJson_2(s);
        }

        private String playerId, loginToken, loginInfo, uid, adUrl, sessionKey;

        public String getAdUrl() {
            return adUrl;
        }

        public void setAdUrl(String adUrl) {
            this.adUrl = adUrl;
        }

        public String getSessionKey() {
            return sessionKey;
        }

        public void setSessionKey(String sessionKey) {
            this.sessionKey = sessionKey;
        }


        public String getLoginInfo() {
            return loginInfo;
        }

        public void setLoginInfo(String loginInfo) {
            this.loginInfo = loginInfo;
        }


        public String getPlayerId() {
            return playerId;
        }

        public void setPlayerId(String playerId) {
            this.playerId = playerId;
        }

        public String getLoginToken() {
            return loginToken;
        }


        public void setLoginToken(String loginToken) {
            this.loginToken = loginToken;
        }

        public void setUserId(String userId) {
            this.uid = userId;
        }

        public String getUserId() {
            return uid;
        }


        public static GameResultVO fromJson_2(String jsonstr) {
            GameResultVO vo = new GameResultVO();
            try {
                JSONObject json = new JSONObject(jsonstr);
                vo.fromJSON(json);

                vo.playerId = json.optString("playerId");
                vo.loginToken = json.optString("token");
                vo.sessionKey = json.optString("accessKey");
                vo.adUrl = json.optString("adUrl");

                if (!json.optString("loginInfo").equals("")) {

                    JSONObject loginInfo = new JSONObject(json.optString("loginInfo"));
                    if (!loginInfo.optString("uid").equals(""))
                        vo.uid = loginInfo.optString("uid");
                    else if (!loginInfo.optString("userID").equals(""))
                        vo.uid = loginInfo.optString("userID");
                }

                vo.loginInfo = json.optString("loginInfo");
                vo.fromJSON(json);
            } catch (JSONException e) {

                e.printStackTrace();
            }
            return vo;
        }
    }

    public PlayerTask(Context context, ServerVO sVo) {
        super(context);
        mctx = context;
        new GcmUpdateUserTask(context).execute();

        mInternalServerId = sVo.getCode();
        mGameServerId = sVo.getCode2();
        mServerName = sVo.getName();
        SDKUtils.saveServerCode(getContext(), mInternalServerId);
        SDKUtils.saveServerCode2(getContext(), mGameServerId);
        SDKUtils.saveServerName(getContext(), mServerName);
    }

    public PlayerTask(Context context, String serverCode) {
        super(context);
        mctx = context;
        new GcmUpdateUserTask(context).execute();

        mInternalServerId = SDKUtils.getServerCode(context);
        mGameServerId = SDKUtils.getServerCode2(context);
        mServerName = SDKUtils.getServerName(context);
    }

    public PlayerTask(Context context) {
        super(context);
        mctx = context;
        new GcmUpdateUserTask(context).execute();
        mInternalServerId = "1";
        mGameServerId = "1";
        mServerName = "1";
    }


    @Override
    protected List<Pair<String, String>> getParameters() {

        String gameCode = SDKUtils.getGameCode(getContext());
        String ts = String.valueOf(System.currentTimeMillis());
        String internalId = SDKUtils.getInternalID(getContext());
        String extraInfo = SDKUtils.getLoginExtraInfo(getContext());
        String serverId = mInternalServerId;

        String sig = null;
        JSONObject JObj = new JSONObject();

        try {
            JObj.put("gameCode", gameCode);
            JObj.put("ts", ts);
            JObj.put("internalId", internalId);
            JObj.put("extraInfo", extraInfo);
            JObj.put("serverId", serverId);
            sig = TripleDes.encode(JObj.toString(), ConvertUtils.doReverse(GameConsts.KEY));

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        List<Pair<String, String>> result = new ArrayList<Pair<String, String>>();
        result.add(Pair.create("sig", sig));
        return result;

    }

    @Override
    protected String getApiURL() {
        return SDKUtils.getApiURL(getContext()) + "qplayer/" + GameConsts.GC + ".do";
    }

    @Override
    protected void onPreExecute() {
        progress = new ProgressDialog(mctx);
        progress.setTitle("Loading...");
        progress.show();
    }

    @Override
    protected void onResponse(String responseString) throws Exception {
        LogUtils.i("TAG", "Resp: %s", responseString);
        GameResultVO grVO = GameResultVO.fromJson_2(responseString);
        if (!grVO.isSuccess()) {

            throw new ApiException(grVO.getCode(), grVO.getMessage());
        }

        mPlayerId = grVO.getPlayerId();
        mLoginToken = grVO.getLoginToken();
        mUid = grVO.getUserId();
        mLoginInfo = grVO.getLoginInfo();
        mAdUrl = grVO.getAdUrl();
        SDKUtils.savePlayerID(getContext(), mPlayerId);
        SDKUtils.saveServerCode(getContext(), mInternalServerId);
        SDKUtils.saveServerName(getContext(), mServerName);
        SDKUtils.saveAccessKey(getContext(), grVO.getSessionKey());

    }

    @Override
    protected void onSuccess() {
//		DORNETOR Tracker start
        progress.dismiss();
        DornetorTracker.getInstance().recordLogin();
//		DORNETOR Tracker end
        int type = SDKUtils.getLoginType(mctx);
        Intent i = new Intent();
        i.putExtra(DornetorSDK.EXTRA_LOGIN_INFO, mLoginInfo);
        i.putExtra(DornetorSDK.EXTRA_PLAYERID, mPlayerId);
        i.putExtra(DornetorSDK.EXTRA_UID, mUid);
        i.putExtra(DornetorSDK.EXTRA_SERVERID, mGameServerId);
        i.putExtra(DornetorSDK.EXTRA_SERVER_NAME, mServerName);
        i.putExtra(DornetorSDK.EXTRA_LOGIN_TOKEN, mLoginToken);
        i.putExtra(DornetorSDK.EXTRA_LOGIN_TYPE, type);

        String fbId = SDKUtils.getFbId(mctx);
        if (fbId != null && !fbId.equals(""))
            i.putExtra(DornetorSDK.EXTRA_FB_USER_ID, fbId);


        DornetorLoginResult result = new DornetorLoginResult();
        result.setType(type);
        result.setExtraInfo(mLoginInfo);
        result.setPlayerId(mPlayerId);
        result.setUid(mUid);
        result.setGameServerId(mGameServerId);
        result.setServerName(mServerName);
        result.setLoginToken(mLoginToken);
        SDKUtils.saveLoginType(mctx, 1);
        if (mctx != null)
            ((DornetorSdkActivity) mctx).myAuthFinish(Consts.State.Success, i, result);

    }

    @Override
    protected void onFailure(ApiException e) {
        progress.dismiss();

        Toast.makeText(getContext(), DornetorSdkActivity.getApiErrorText(mctx, e),
                Toast.LENGTH_LONG).show();

        SDKUtils.saveLastLoginInternalID(mctx.getApplicationContext(), "0");

        Session session = Session.getActiveSession();
        if (session != null) {
            session.closeAndClearTokenInformation();
        }
        if (mctx != null) {
            ((DornetorSdkActivity) mctx).myAuthFinish(Consts.State.Failure, null, null);
        }
    }
}
