package com.dornetor.sdk.base.task;

import android.content.Context;
import android.content.Intent;
import android.util.Pair;

import com.dornetor.sdk.base.consts.GameConsts;
import com.dornetor.sdk.pgbase.crypto.TripleDes;
import com.dornetor.sdk.pgbase.data.SdkVersionResultVO;
import com.dornetor.sdk.pgbase.utils.ApiException;
import com.dornetor.sdk.pgbase.utils.BaseApiAsyncTask;
import com.dornetor.sdk.pgbase.utils.ConvertUtils;
import com.dornetor.sdk.pgbase.utils.SDKUtils;
import com.dornetor.sdk.pgbase.utils.SysUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 檢查遊戲版本
 */
public class CheckVersionTask extends BaseApiAsyncTask {

    private SdkVersionResultVO vo;
    private Context ctx;

    public CheckVersionTask( Context context ) {
        super( context );
        ctx = context;
    }

    /**
     * The sig holds JSON {gameCode, ts} encrypted with TripleDes under the reversed
     * GameConsts.KEY. A failed encoding leaves sig null, and it is still sent.
     */
    @Override
    protected List<Pair<String, String>> getParameters() {

        String gameCode = SDKUtils.getGameCode( getContext() );
        String ts = String.valueOf( System.currentTimeMillis() );

        String sig = null;
        JSONObject JObj = new JSONObject();
        try {
        	JObj.put( "gameCode", gameCode );
        	JObj.put( "ts", ts );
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
        // The "vc" endpoint checks the game's version, while "pgsdkvc" checks the SDK's.
        return SDKUtils.getApiURL( getContext() ) + "vc/" + GameConsts.GC +".do";
    }

    @Override
    protected void onResponse( String responseString ) throws Exception {
        vo = SdkVersionResultVO.fromJson_2( responseString );
    }

    @Override
    protected void onSuccess() {
    	// Opens Google Play for the host package, passing the installed version name. vo is set in
    	// onResponse.
    	if ( vo.isHasNewVersion()) {
    		Intent intentToGooglePlay = SDKUtils.getGooglePlayIntent( ctx, ctx.getPackageName(), "Update", SysUtils.getVersionName( ctx ) );
        	ctx.startActivity( intentToGooglePlay );
    	}
    }

    @Override
    protected void onFailure(ApiException e) {
    }

}
