package com.dornetor.sdk.base.task;

import android.content.Context;
import android.util.Pair;

import com.dornetor.sdk.base.consts.GameConsts;
import com.dornetor.sdk.pgbase.utils.ApiException;
import com.dornetor.sdk.pgbase.utils.BasePartnerApiAsyncTask;
import com.dornetor.sdk.pgbase.utils.CodeUtils;
import com.dornetor.sdk.pgbase.utils.LogUtils;
import com.dornetor.sdk.pgbase.utils.SDKUtils;

import java.util.ArrayList;
import java.util.List;

public class UpdatePubcastTask extends BasePartnerApiAsyncTask {
    private static final String TAG = "DornetorSDK_UpdatePubcastTask";

    private Context mContext;
    private String msgId;
    private String msgType;
    private String action;
    public UpdatePubcastTask(Context context, String msgId, String msgType, String action){
        super(context);
        mContext = context;
        this.msgId = msgId;
        this.msgType = msgType;
        this.action = action;

    }
    
	@Override
	protected void onPreExecute() {
		
	}

	@Override
	protected List<Pair<String, String>> getParameters() {
        String client = GameConsts.GCM_TASK_CLIENT;
        String userid = SDKUtils.getInternalID(getContext());
        String timestamp = String.valueOf(System.currentTimeMillis());
        String secret = GameConsts.GCM_TASK_SECRET;
		
		String sig = CodeUtils.md5(client + "|" + msgId + "|" + userid + "|" + timestamp + "|" + secret);
		
		List<Pair<String, String>> result = new ArrayList<Pair<String, String>>();
        result.add(Pair.create("client", client));
        result.add(Pair.create("message_id", msgId));
        result.add(Pair.create("userid", userid));
        result.add(Pair.create("event_name", action));
        result.add(Pair.create("event_type", msgType));
		result.add(Pair.create("timestamp", timestamp));
		result.add(Pair.create("sig", sig));
		
		return result;
	}

	@Override
	protected String getApiURL() {
		return "http://api.notify-service.example/api/v1/messages/updateCustomEvent";
	}

	@Override
	protected void onResponse(String responseString) throws Exception {
        LogUtils.d(TAG, "Resp: %s", responseString);
	}

	@Override
	protected void onSuccess() {
        LogUtils.d(TAG, "UpdatePubcastTask Success");
	}

	@Override
	protected void onFailure(ApiException e) {
        LogUtils.d(TAG, "UpdatePubcastTask onFailure");
	}
}
