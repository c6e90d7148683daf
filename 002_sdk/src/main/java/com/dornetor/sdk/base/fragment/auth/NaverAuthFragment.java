/*
 * Signs a user in through the Naver OAuth login library and then with the SDK server. onCreate
 * sets up the shared OAuthLogin object and starts its login activity. On success, the handler
 * starts RequestApiTask, which fetches the profile XML and parses it into a NaverAuthResultVO.
 * That profile goes to NaverLoginTask, which sends an encrypted sig, stores the session values the
 * server returns, and then either ends login or shows an ad page. A failed OAuth login pops the
 * back stack, while a profile or server failure finishes the activity. mOAuthLoginInstance and
 * mAccessToken are static, so every instance shares them.
 */
package com.dornetor.sdk.base.fragment.auth;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.nhn.android.naverlogin.OAuthLogin;
import com.nhn.android.naverlogin.OAuthLoginDefine;
import com.nhn.android.naverlogin.OAuthLoginHandler;
import com.dornetor.sdk.base.DornetorSDK;
import com.dornetor.sdk.base.DornetorSdkActivity;
import com.dornetor.sdk.base.consts.GameConsts;
import com.dornetor.sdk.pgbase.crypto.TripleDes;
import com.dornetor.sdk.pgbase.data.BaseAuthResultVO;
import com.dornetor.sdk.pgbase.utils.ApiException;
import com.dornetor.sdk.pgbase.utils.BaseApiAsyncTask;
import com.dornetor.sdk.pgbase.utils.ConvertUtils;
import com.dornetor.sdk.pgbase.utils.LogUtils;
import com.dornetor.sdk.pgbase.utils.SDKUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class NaverAuthFragment extends Fragment{
	
	private static final String TAG = "DornetorSDK_" + NaverAuthFragment.class.getSimpleName();
	/**
	 * These client settings from GameConsts are passed unchanged to OAuthLogin.init.
	 */
	private static final String OAUTH_CLIENT_ID = GameConsts.NAVER_ID ;
	private static final String OAUTH_CLIENT_SECRET = GameConsts.NAVER_SECRET ;
	private static final String OAUTH_CLIENT_NAME = GameConsts.NAVER_NAME ;
	private static final String OAUTH_CALLBACK_INTENT = GameConsts.NAVER_INTENT;

	private static String mAccessToken;

	private Context mContext;
	static private OAuthLogin mOAuthLoginInstance;
	private ProgressBar mProgressBar;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        OAuthLoginDefine.DEVELOPER_VERSION = true;
        
        mContext = getActivity();
        
        // initData has to run first, because it assigns the static mOAuthLoginInstance that the
        // next call uses.
        initData();
        mOAuthLoginInstance.startOauthLoginActivity((Activity)mContext, mOAuthLoginHandler);
        // The handler calls setVisibility on this bar when login succeeds, so it must exist before
        // the login result comes back.
        mProgressBar = new ProgressBar(mContext);
        
	} 
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private void initData() {
		
        mOAuthLoginInstance = OAuthLogin.getInstance();
		mOAuthLoginInstance.init(mContext, OAUTH_CLIENT_ID, OAUTH_CLIENT_SECRET, OAUTH_CLIENT_NAME, OAUTH_CALLBACK_INTENT);
	}

	/**
	 * Runs when the OAuth login activity reports success or failure.
	 */
	private OAuthLoginHandler mOAuthLoginHandler = new OAuthLoginHandler() {
		@Override
		public void run(boolean success) {
			if (success) {
				mProgressBar.setVisibility(View.GONE);
				LogUtils.d("mOAuthLoginHandler", "success"); 
				mAccessToken = mOAuthLoginInstance.getAccessToken(mContext);
				mOAuthLoginInstance.getRefreshToken(mContext);
				mOAuthLoginInstance.getExpiresAt(mContext);
				mOAuthLoginInstance.getTokenType(mContext);
				// RequestApiTask reads the access token again from the library instead of using
				// mAccessToken.
				new RequestApiTask().execute();
				
				
			} else {
				mOAuthLoginInstance.getLastErrorCode(mContext).getCode();
				mOAuthLoginInstance.getLastErrorDesc(mContext);
				// Login failed or cancelled: back to the login page
				getFragmentManager().popBackStack();
			}
		};
	};

	 /**
	  * Two passes over the profile XML: one checks the result status and one copies the profile
	  * fields. Returning null in either pass makes onPostExecute abort the login.
	  */
	 private class RequestApiTask extends AsyncTask<Void, Void, NaverAuthResultVO> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected NaverAuthResultVO doInBackground(Void... params) {
			String url = "https://apis.naver.com/nidlogin/nid/getUserProfile.xml";
			String accessToken = mOAuthLoginInstance.getAccessToken(mContext);

			// requestApi performs a blocking network call that returns the XML body as a string,
			// which is why it runs in doInBackground.
			String resultXML = mOAuthLoginInstance.requestApi(mContext, accessToken, url);

			NaverAuthResultVO naverProfile = new NaverAuthResultVO();

	        try {
	            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
	            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
	            // The string is encoded back to UTF-8 bytes so the parser reads it as an input
	            // stream.
	            Document doc = dBuilder.parse(new InputSource(new ByteArrayInputStream(resultXML.getBytes("utf-8"))));

	            Element root = doc.getDocumentElement();
	            root.normalize();

		        // Each result element must have message text exactly "success". Any other text,
		        // even with different case or extra spaces, returns null at once.
		        NodeList nList = root.getElementsByTagName("result");
		        for (int temp = 0; temp < nList.getLength(); temp++) {

	                Node nNode = nList.item(temp);

	                if (nNode.getNodeType() == Node.ELEMENT_NODE) {

	                    Element eElement = (Element) nNode;

	                    NodeList resultcodeList = eElement.getElementsByTagName("resultcode").item(0).getChildNodes();           
	                    Node resultcode = resultcodeList.item(0);

	                    NodeList messageList = eElement.getElementsByTagName("message").item(0).getChildNodes();           
	                    Node message = messageList.item(0);

	                    if(!message.getNodeValue().equals("success")){
	                    	//API Exception 처리: onPostExecute tells the user
	                    	return null;
	                    }
	                }
	            }

	            // Each field takes the first child text node of the first matching tag. If there
	            // are several response elements, the last one's values overwrite the earlier ones.
	            nList = root.getElementsByTagName("response");
	            for (int temp = 0; temp < nList.getLength(); temp++) {

	                Node nNode = nList.item(temp);

	                if (nNode.getNodeType() == Node.ELEMENT_NODE) {

	                    Element eElement = (Element) nNode;

	                    NodeList emailList = eElement.getElementsByTagName("email").item(0).getChildNodes();           
	                    Node email = emailList.item(0);

	                    NodeList nicknameList = eElement.getElementsByTagName("nickname").item(0).getChildNodes();           
	                    Node nickname = nicknameList.item(0);

	                    NodeList idList = eElement.getElementsByTagName("id").item(0).getChildNodes();           
	                    Node id = idList.item(0);

	                    NodeList ageList = eElement.getElementsByTagName("age").item(0).getChildNodes();           
	                    Node age = ageList.item(0);

	                    NodeList genderList = eElement.getElementsByTagName("gender").item(0).getChildNodes();           
	                    Node gender = genderList.item(0);

	                    NodeList birthdayList = eElement.getElementsByTagName("birthday").item(0).getChildNodes();           
	                    Node birthday = birthdayList.item(0);

	                    // The profile's name comes from the nickname tag, not from a name tag.
	                    naverProfile.setName(nickname.getNodeValue());
	                    naverProfile.setEmail(email.getNodeValue());
	                    naverProfile.setId(id.getNodeValue());
	                    naverProfile.setAge(age.getNodeValue());
	                    naverProfile.setGender(gender.getNodeValue());
	                    naverProfile.setBirthday(birthday.getNodeValue());

	                }
	            }
	    
	        } catch (SAXException e) {
	            // Any parser setup, XML or I/O failure prints the trace and returns null, which
	            // onPostExecute handles like a failed status.
	            e.printStackTrace();
	            return null;
	        } catch (IOException e) {
	            e.printStackTrace();
	            return null;
	        } catch (ParserConfigurationException e) {
	            e.printStackTrace();
	            return null;
	        } catch (FactoryConfigurationError e) {
	            e.printStackTrace();
	            return null;
	        } 

			return naverProfile;
		}

		@Override
		protected void onPostExecute(NaverAuthResultVO naverProfile) {
			// A null profile shows a long toast and finishes the hosting activity. Otherwise the
			// profile moves on to the server login.
			if (naverProfile == null) {
				Toast.makeText(mContext, "네이버는 플레이어의 정보를 얻을 수 없습니다", Toast.LENGTH_LONG).show();
				((Activity) mContext).finish();
			} else {
				new NaverLoginTask(mContext, naverProfile).execute();
			}
		}

	}

	/**
	 * Fills BaseApiAsyncTask's hooks: the parameter list, the endpoint, response parsing, and the
	 * success and failure handlers.
	 */
	private class NaverLoginTask extends BaseApiAsyncTask {
		
		private String mInternalId = null;
		private String mAdUrl = null;
		private final NaverAuthResultVO mProfileVo;
		
		public NaverLoginTask(Context context, NaverAuthResultVO vo) {
			super(context);
			this.mProfileVo = vo;
		}
		
		@Override
		protected void onPreExecute() {	
		}
		
		@Override
		protected List<Pair<String, String>> getParameters() {
			
			String gameCode = SDKUtils.getGameCode(getContext());
			// The timestamp in milliseconds goes into the signed JSON together with the profile
			// fields.
			String ts = String.valueOf(System.currentTimeMillis());
			String id = mProfileVo.getId();
			String birthday = mProfileVo.getBirthday();
			String age = mProfileVo.getAge();
			String email = mProfileVo.getEmail();
			String gender = mProfileVo.getGender();
			String name = mProfileVo.getName();
			String accessToken = mOAuthLoginInstance.getAccessToken(mContext);

			JSONObject jsonObj = new JSONObject();
			String sig = null;
			try {
				jsonObj.put("gameCode", gameCode);
				jsonObj.put("ts", ts);
				jsonObj.put("id", id);
				jsonObj.put("birthday", birthday);
				jsonObj.put("age", age);
				jsonObj.put("email", email);
				jsonObj.put("gender", gender);
				jsonObj.put("name", name);
				jsonObj.put("accessToken", accessToken);
				// The JSON text is encrypted with TripleDes, using the GameConsts key after
				// ConvertUtils.doReverse, and the result becomes the sig value.
				sig = TripleDes.encode(jsonObj.toString(), ConvertUtils.doReverse(GameConsts.KEY));
				// Log the request without the access token
				JSONObject logObj = new JSONObject(jsonObj.toString());
				logObj.remove("accessToken");
				LogUtils.d(TAG + "_NaverLoginTask", logObj.toString());
				
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			List<Pair<String, String>> result = new ArrayList<Pair<String, String>>();
			// The request carries a single parameter, sig. All profile data and the token travel
			// only inside it.
			result.add(Pair.create("sig", sig));
			return result;
		}
		
		@Override
		protected String getApiURL() {

			String requestUrl = SDKUtils.getApiURL(getContext());  
			// The endpoint is the configured API base followed by "nvauth/", GameConsts.GC and
			// ".do". For a base of "B/" and GC "X", the result is "B/nvauth/X.do".
			return requestUrl + "nvauth/" + GameConsts.GC + ".do";
		}

		@Override
		protected void onResponse(String responseString) throws Exception {

			BaseAuthResultVO authResult = BaseAuthResultVO.fromJson_2(responseString);
			
			// A failed result becomes an ApiException carrying the server's code and message.
			if (!authResult.isSuccess()) {
				throw new ApiException(authResult.getCode(), authResult.getMessage());
			} 	
			else {
				// On success, the session key is saved as the access key, any saved Facebook id is
				// blanked, and mAdUrl is kept for onSuccess.
				mInternalId = authResult.getInternalId();
				mAdUrl = authResult.getAdUrl();
				SDKUtils.saveAccessKey(getContext(), authResult.getSessionKey());
				SDKUtils.saveFbId(getContext(), "");
				SDKUtils.saveInternalID(getContext(), mInternalId);
			}
		}
		
		@Override
		protected void onSuccess() {

			// Nothing happens if the fragment is no longer attached to an activity when the task
			// ends.
			if(getActivity() != null) {
				Log.d(TAG, "Naver auth");
				// As in the web login, an empty ad URL finishes login, while a non-empty one opens
				// AdFragment with that URL.
				if (TextUtils.isEmpty(mAdUrl)) {
					DornetorSDK.getInstance().loginFinish(getActivity());
				} else {
					Fragment f = new AdFragment();
					Bundle bundle = new Bundle();
					bundle.putString(AdFragment.EXTRA_URL, mAdUrl);
					f.setArguments(bundle);
					((DornetorSdkActivity) getActivity()).toFragment(f);
				}
			}
		}
		
		@Override
		protected void onFailure(ApiException e) {	
			if (getActivity() != null) {
				// The activity is finished first, but the toast still shows because it uses the
				// task's own context.
				getActivity().finish();
			}
			Toast.makeText(getContext(), DornetorSdkActivity.getApiErrorText(getContext(), e), Toast.LENGTH_LONG).show();
		}
	}
}
