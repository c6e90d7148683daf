package com.dornetor.sdk.base.task;

import android.content.Context;
import android.util.Pair;

import com.dornetor.sdk.base.consts.GameConsts;
import com.dornetor.sdk.pgbase.crypto.TripleDes;
import com.dornetor.sdk.pgbase.data.CPACompleteResultVO;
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
 * 回報 CPA 完成
 */
public class CPACompleteTask extends BaseApiAsyncTask {

    private static final String TAG = "DornetorSDK_CPACompleteTask";
    private String gameServerCode;

    public CPACompleteTask( Context context, String gameServerCode) {
        super( context );
        this.gameServerCode = gameServerCode;
    }

    /**
     * Same sig scheme as the other tasks, with the internal id and the server code added to the
     * JSON.
     */
    @Override
    protected List<Pair<String, String>> getParameters() {

        String gameCode = SDKUtils.getGameCode( getContext() );
        String ts = String.valueOf( System.currentTimeMillis() );
        String internalId = SDKUtils.getInternalID( getContext() );
        String serverCode = this.gameServerCode;
        
        JSONObject JObj = new JSONObject();
        String sig = null;
        try {
			JObj.put( "gameCode", gameCode );
			JObj.put( "ts", ts );
			JObj.put( "internalId", internalId );
			// The server code is sent under the key gameServerCode2, not the field's name.
			JObj.put( "gameServerCode2", serverCode );
        	sig = TripleDes.encode( JObj.toString(), ConvertUtils.doReverse( GameConsts.KEY ) );
		} catch ( JSONException e ) {
			e.printStackTrace();
		} catch ( Exception e ) {
			e.printStackTrace();
		}
        
        
        List<Pair<String, String>> result = new ArrayList<Pair<String, String>>();
        result.add( Pair.create( "sig", sig ) );

        return result;
    }

    @Override
    protected String getApiURL() {
        return SDKUtils.getApiURL( getContext() ) + "ncr/" + GameConsts.GC +".do";
    }

    @Override
    protected void onResponse( String responseString ) throws Exception {
        CPACompleteResultVO resultVo = CPACompleteResultVO.fromJson_2( responseString );
        // A response not marked success becomes an ApiException carrying the server's code and
        // message, thrown to the base task rather than returned.
        if ( !resultVo.isSuccess() )
            throw new ApiException( resultVo.getCode(), resultVo.getMessage() );
           
        // This is reached only for successful responses.
        LogUtils.d(TAG, "CPAComplete %s / Result %s", resultVo.getMessage(), resultVo.getCode());
    }

    @Override
    protected void onSuccess() {
    }

    @Override
    protected void onFailure(ApiException e) {
    }

}
