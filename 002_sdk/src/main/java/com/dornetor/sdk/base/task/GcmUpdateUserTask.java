package com.dornetor.sdk.base.task;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.dornetor.sdk.base.consts.GameConsts;
import com.dornetor.sdk.pgbase.utils.ApiException;
import com.dornetor.sdk.pgbase.utils.BasePartnerApiAsyncTask;
import com.dornetor.sdk.pgbase.utils.CodeUtils;
import com.dornetor.sdk.pgbase.utils.LogUtils;
import com.dornetor.sdk.pgbase.utils.SDKUtils;

import java.util.ArrayList;
import java.util.List;

public class GcmUpdateUserTask extends BasePartnerApiAsyncTask {
    private static final String TAG = "DornetorSDK_GcmUpdateUserTask";

    private Context mContext;

    public GcmUpdateUserTask(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected List<Pair<String, String>> getParameters() {
        String client = GameConsts.GCM_TASK_CLIENT;
        String gamecode = GameConsts.GC;
        String packagename = mContext.getPackageName();
        String registerId = SDKUtils.getRegId(getContext());

        String internalId = SDKUtils.getInternalID(getContext());
        String timestamp = String.valueOf(System.currentTimeMillis());
        String secret = GameConsts.GCM_TASK_SECRET;

        String sig = CodeUtils.md5(client + "|" + packagename + "|"
                + gamecode + "|" + registerId + "|" + internalId + "|"
                + timestamp + "|" + secret);

        Log.d(TAG, "id:" + internalId);

        List<Pair<String, String>> result = new ArrayList<Pair<String, String>>();
        result.add(Pair.create("client", client));
        result.add(Pair.create("gamecode", gamecode));
        result.add(Pair.create("packagename", packagename));
        result.add(Pair.create("registerId", registerId));
        result.add(Pair.create("internalId", internalId));
        result.add(Pair.create("timestamp", timestamp));
        result.add(Pair.create("sig", sig));

        return result;
    }

    @Override
    protected String getApiURL() {
        return "http://api.notify-service.example/m/gcmuser/v1/updateUser";
    }

    @Override
    protected void onResponse(String responseString) throws Exception {
        LogUtils.d(TAG, "Resp: %s", responseString);
    }

    @Override
    protected void onSuccess() {
        LogUtils.d(TAG, "GcmUpdateUserTask Success");
    }

    @Override
    protected void onFailure(ApiException e) {
        LogUtils.d(TAG, "GcmUpdateUserTask onFailure");
    }
}
