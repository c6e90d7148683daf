/*
 * Signs a player in with a Google account on the device and exchanges it for a game session. The
 * fragment lists the accounts that AccountManager holds, or takes the only one, and connects a
 * Plus-enabled GoogleApiClient for that account. On connection, it reads the account name and
 * current profile into fields. GetGoogleTokenAsyncTask then fetches an OAuth token into
 * accessToken and starts GooglePlusAuthTask, which reads those same fields, posts them encrypted
 * to the login API and saves the returned internal id and session key. The chosen account is also
 * kept in the static DornetorSDK.GOOGLE_PLUS_ACCOUNT so onResume can reconnect after a connection
 * resolution screen returns.
 */
package com.dornetor.sdk.base.fragment.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.dornetor.sdk.base.DornetorSDK;
import com.dornetor.sdk.base.DornetorSdkActivity;
import com.dornetor.sdk.base.consts.GameConsts;
import com.dornetor.sdk.pgbase.crypto.TripleDes;
import com.dornetor.sdk.pgbase.data.BaseAuthResultVO;
import com.dornetor.sdk.pgbase.data.GoogleProfileVO;
import com.dornetor.sdk.pgbase.utils.ApiException;
import com.dornetor.sdk.pgbase.utils.BaseApiAsyncTask;
import com.dornetor.sdk.pgbase.utils.ConvertUtils;
import com.dornetor.sdk.pgbase.utils.LogUtils;
import com.dornetor.sdk.pgbase.utils.SDKUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlusAuthFragment extends Fragment implements AdapterView.OnItemClickListener,
		GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
	private static final String TAG = "DornetorSDK_" + GooglePlusAuthFragment.class.getSimpleName();

	private static final String EXTRA_ACCOUNT = "Account";
	/**
	 * Request code for starting a connection resolution. onActivityResult does not check it,
	 * because the reconnect after a resolution happens in onResume through hasResolution.
	 */
	private static final int REQUEST_CODE_RESOLVE_ERR = 9000;
	  
	/**
	 * Set when onConnectionFailed starts a resolution screen, and cleared by the next onResume, so
	 * each resolution leads to one reconnect.
	 */
	private boolean hasResolution = false;

	private ListView mList;
	private View mProgress;
	private View mAlertLayout;
	private TextView mAlert;
	private Account mAccount;
	private Account[] mAccounts;
	private GoogleApiClient mGoogleApiClient;
	private ConnectionResult mConnectionResult;
	private ProgressDialog mConnectionProgressDialog;
	/**
	 * Account name read from the connected client in onConnected; both the token request and the
	 * login request use it.
	 */
	private String accountName;
	/**
	 * OAuth token written by GetGoogleTokenAsyncTask on its worker thread and read by
	 * GooglePlusAuthTask when it builds its parameters.
	 */
	private String accessToken;
	Person mCurrentPerson;
	  
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Layouts, views and strings are looked up by name through getIdentifier in the host
		// package, so those resource names must exist in the app that embeds the SDK.
		View retVal = inflater.inflate(getResources().getIdentifier("dornetor_googleplus_auth", "layout",
                getActivity().getPackageName()), container, false);

		this.mList = (ListView) retVal.findViewById(getResources().getIdentifier("dornetor_googleplus_auth_list", "id",
                getActivity().getPackageName()));
		// 轉圈圈
		this.mProgress = retVal.findViewById(getResources().getIdentifier("dornetor_googleplus_auth_progress", "id",
                getActivity().getPackageName()));
		// Spinner starts hidden; showProgress turns it on when a single account connects at once.
		this.mProgress.setVisibility(View.GONE);
		
		// 外殼的layout
		this.mAlertLayout = retVal.findViewById(getResources().getIdentifier("dornetor_googleplus_auth_alert_layout", "id",
                getActivity().getPackageName()));
		// 外殼的文字
		this.mAlert = (TextView) retVal.findViewById(getResources().getIdentifier("dornetor_googleplus_auth_alert", "id",
                getActivity().getPackageName()));

		mAlertLayout.setVisibility(View.GONE);
		
		mConnectionProgressDialog = new ProgressDialog(getActivity());
	    mConnectionProgressDialog.setMessage(getString(getResources().getIdentifier("Loading", "string",
                getActivity().getPackageName())));
		
		if (savedInstanceState != null) {
			final Account account = this.getArguments().getParcelable("plus_account");
		}

		// get google account by account manager.
		mAccounts = getGoogleAccounts(getActivity().getApplicationContext());
		// With no Google account on the device neither branch runs, so no client is created and
		// the screen keeps its inflated state with progress and alert hidden.
		if (mAccounts != null && mAccounts.length != 0) {
			// A single account skips the chooser: mAccounts[0] is saved and connected straight
			// away.
			if (mAccounts.length == 1) { // 只有一個帳號，不用選
				// show progress first.
				showProgress();

				mAccount = mAccounts[0];
				DornetorSDK.GOOGLE_PLUS_ACCOUNT = mAccount; // save google plus account
				connectClient(mAccount);

			} else {
				// Names are copied in the same order as mAccounts, so a row position maps back to
				// the same index; with three accounts, tapping the second row selects
				// mAccounts[1].
				String[] accountArray = new String[mAccounts.length];
				for (int i = 0; i < mAccounts.length; ++i) {
					accountArray[i] = mAccounts[i].name;
				}
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
						getResources().getIdentifier("dornetor_google_auth_list_item", "layout",
	                            getActivity().getPackageName()),
						accountArray);
				mList.setAdapter(adapter);
				mList.setOnItemClickListener(this);
				showList();
			}
		}
        return retVal;
    }

	
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onResume(){
	  super.onResume();
	  // Runs only after onConnectionFailed started a resolution screen; the flag is cleared first
	  // so later resumes do not reconnect again.
	  if (hasResolution && DornetorSDK.GOOGLE_PLUS_ACCOUNT != null) {
		  hasResolution = false;
		  mAccount = DornetorSDK.GOOGLE_PLUS_ACCOUNT;
		  connectClient(mAccount);
	  }
	}
	
	public void onStop() {
		super.onStop();
	}

	/**
	 * Returns every account of the Google type that AccountManager holds; the array can be empty.
	 */
	public static Account[] getGoogleAccounts(final Context aContext) {
		final AccountManager manager = AccountManager.get(aContext);
		return manager.getAccountsByType("com.google");
	}

	/**
	 * choose google plus account.
	 */
	public void onItemClick(AdapterView<?> aParent, View rView, int aPosition,
			long aID) {
		// The position indexes mAccounts directly because the adapter was filled in that order.
		mAccount = mAccounts[aPosition];
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			DornetorSDK.GOOGLE_PLUS_ACCOUNT = mAccount; // save google plus account
			connectClient(mAccount);
		}
		
		mGoogleApiClient.connect();
	}
	
	@Override
	public void onSaveInstanceState(final Bundle saveInstanceState) {
		super.onSaveInstanceState(saveInstanceState);
		saveInstanceState.putParcelable(EXTRA_ACCOUNT, mAccount);
	}

	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The user gave the consent that the token asked for: ask again
        if (requestCode == 9001 && resultCode == Activity.RESULT_OK) {
            // Matches the 9001 request code used for the consent intent in
            // GetGoogleTokenAsyncTask; the new task reuses accountName and mCurrentPerson still
            // held from onConnected.
            new GetGoogleTokenAsyncTask().execute();
        }
    }

	/**
	 * Login request sent once a token exists. It packs the account name, gender, display name and
	 * token into one encrypted sig parameter, and on success stores the session the server
	 * returns.
	 */
	public class GooglePlusAuthTask extends BaseApiAsyncTask {
		private GoogleProfileVO mProfileVo = null;
		private String mInternalId = null;
		private String mAdUrl = null;

		private String mAccountName;
		private String mGender;
		
		
		private String mName;

		GooglePlusAuthTask(Context context, String aAccountName, int aGender, String aName) {
			super(context);
			mAccountName = aAccountName;
			// Converts the Plus gender code and stores it in mGender; the returned string is not
			// used here.
			toGender(aGender);
			
			mName = aName;
		}
		
		private String toGender(int aGender) {
			// Code 0 becomes M and any other value becomes F, so both 1 and 2 map to F.
			if (aGender== 0) {
				mGender = "M";
			} else {
				mGender = "F";
			}
			return mGender;
		}
		
		/**
		 * Overridden with an empty body, so nothing runs before the request; the connection dialog
		 * is closed in onSuccess and onFailure.
		 */
		@Override
		protected void onPreExecute() {
			
		}

		@Override
		protected List<Pair<String, String>> getParameters() {

			String gCode = SDKUtils.getGameCode(getContext());
			// Current time in milliseconds as a decimal string, sent inside the encrypted JSON.
			String ts = String.valueOf(System.currentTimeMillis());
			String email = mAccountName;
			String gender = mGender;
			String name = mName;
							

			String sig = null;
			JSONObject jsonObj = new JSONObject();
			try {
				jsonObj.put("gameCode", gCode);
				jsonObj.put("ts", ts);
				jsonObj.put("email", email);
				jsonObj.put("gender", gender);
				jsonObj.put("name", name);
				
				// The JSON is logged before the token is added, so the logged text holds gameCode,
				// ts, email, gender and name but no token.
				LogUtils.d(TAG + "_" + "GooglePlusAuthTask: ", jsonObj.toString());
				jsonObj.put("accessToken", accessToken);
				// The whole JSON, token included, is encrypted with TripleDes using GameConsts.KEY
				// passed through ConvertUtils.doReverse, and the result becomes the only request
				// parameter.
				sig = TripleDes.encode(jsonObj.toString(), ConvertUtils.doReverse(GameConsts.KEY));

			} catch (JSONException e) {
				// On any error sig stays null, and the list below still carries a sig pair with a
				// null value.
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			List<Pair<String, String>> retVal = new ArrayList<Pair<String, String>>();
			retVal.add(Pair.create("sig", sig));
			
			return retVal;
		}

		@Override
		protected String getApiURL() {
			// Builds the endpoint from the configured base URL; a base of B and a GC of g give
			// Bgauth/g.do.
			return  SDKUtils.getApiURL(getContext()) + "gauth/" + GameConsts.GC + ".do";
		}

		@Override
		protected void onResponse(String aResponseString) throws Exception {
			BaseAuthResultVO authResult = BaseAuthResultVO.fromJson_2(aResponseString);
			LogUtils.d(TAG + "_" +"g+ resp: ", aResponseString);
			if (authResult.isSuccess() == true) {
		        // login success
				
				mInternalId = authResult.getInternalId();
				mAdUrl = authResult.getAdUrl();
				
				// 清除本地快取的FB id
				SDKUtils.saveFbId(getActivity(), "");
				// The cached Facebook id is emptied as the Google session is saved, so the stored
				// ids come from this login.
				SDKUtils.saveInternalID(getContext(), mInternalId);
				SDKUtils.saveAccessKey(getContext(), authResult.getSessionKey());

			} else {
				// On failure the server's code and message are carried in an ApiException, and
				// nothing is saved.
				throw new ApiException(authResult.getCode(), authResult.getMessage());
			}

		}

		@Override
		protected void onSuccess() {
			mConnectionProgressDialog.dismiss();
			// The activity may be gone by the time the request finishes, and then no navigation
			// happens.
			if (getActivity() != null) {
				// With no ad URL the login ends here; otherwise an AdFragment is opened with the
				// URL in its arguments.
				if (TextUtils.isEmpty(mAdUrl)) {
					DornetorSDK.getInstance().loginFinish(getActivity());
				} else {
					Fragment retVal = new AdFragment();
					Bundle bundle = new Bundle();
					bundle.putString(AdFragment.EXTRA_URL, mAdUrl);
					retVal.setArguments(bundle);

					((DornetorSdkActivity) getActivity()).toFragment(retVal);
				}
			}
		}

		@Override
		protected void onFailure(ApiException aE) {
			mConnectionProgressDialog.dismiss();
			Toast.makeText(getContext(),
					DornetorSdkActivity.getApiErrorText(getContext(), aE),
					Toast.LENGTH_LONG).show();
			
			// Pops this fragment off the back stack so the user returns to the previous screen.
			getFragmentManager().popBackStack();
		}
	}

	// AsyncTask to retrieve a Google Auth Token.
	public class GetGoogleTokenAsyncTask extends AsyncTask<Void, Void, Void> {

		/**
		 * Space-separated scopes; getToken receives them with an oauth2: prefix, so one token
		 * covers both.
		 */
		String SCOPES = "https://www.googleapis.com/auth/plus.login https://www.googleapis.com/auth/drive.file";
		private ApiException mError;

		@Override
		protected void onPreExecute() {
			if (isCancelled()) {
				return;
			}
			mProgress.setVisibility(View.VISIBLE);
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (isCancelled()) {
				return null;
			}
			// Runs on a worker thread: it fetches the token for accountName, stores it in the
			// shared field, then starts the login task so the request carries this token.
			// mCurrentPerson must already be set, which onConnected ensures before starting this
			// task.
			try {
				// 用這種方法來拿Access Token
				accessToken = GoogleAuthUtil.getToken(
						getActivity(),
		    		    accountName, "oauth2:"+SCOPES);

				// 直接從這裡call webservice，不從onActiveResult call
				new GooglePlusAuthTask(getActivity(),
						accountName, mCurrentPerson.getGender(), mCurrentPerson.getDisplayName()).execute();


			} catch (IOException transientEx) {
				// A network failure is kept in mError so onPostExecute can report it on the UI
				// thread.
				LogUtils.e(TAG, transientEx.toString());
				mError = new ApiException(ApiException.NETWORK_ERROR, transientEx);
			} catch (final UserRecoverableAuthException e) {
				LogUtils.e(TAG, e.toString());

				// Starts the consent screen with request code 9001, and onActivityResult runs this
				// task again when the user accepts. mError stays null on this path, so
				// onPostExecute shows no error.
				Intent recover = e.getIntent();
				startActivityForResult(recover, 9001);

			} catch (GoogleAuthException authEx) {
				LogUtils.e(TAG, authEx.toString());
				// Other auth failures become a client exception, reported the same way.
				mError = new ApiException(ApiException.CLIENT_EXCEPTION, authEx);
			}
			return null;

		}

		@Override
		protected void onPostExecute(Void result) {
			LogUtils.e("AsyncTask", "onPostExecute");
			mProgress.setVisibility(View.GONE);
			// No token: tell the user and go back, as a refused login does
			if (mError != null && getActivity() != null) {
				Toast.makeText(getActivity(), DornetorSdkActivity.getApiErrorText(getActivity(), mError),
						Toast.LENGTH_LONG).show();
				getFragmentManager().popBackStack();
			}
		}

	}
	
	@Override
	public void onConnected(Bundle connectionHint) {
		// The dialog is shown only on the path where connectClient connects directly, so it is
		// dismissed only if it is showing.
		if (mConnectionProgressDialog != null && mConnectionProgressDialog.isShowing()) {
			mConnectionProgressDialog.dismiss();
		}
		
		Plus.PeopleApi.loadVisible(mGoogleApiClient, null);
		// Retrieve the account name and profile information.
        accountName = Plus.AccountApi.getAccountName(mGoogleApiClient);

		// If no profile is available no token is requested, and the flow stops here with the
		// dialog already closed.
		if (Plus.PeopleApi.getCurrentPerson(mGoogleApiClient) != null) {
		    mCurrentPerson = Plus.PeopleApi.getCurrentPerson(mGoogleApiClient);
		    LogUtils.i(TAG, String.valueOf(mCurrentPerson.getGender()));
		    LogUtils.i(TAG, String.valueOf(mCurrentPerson.getDisplayName()));

		    new GetGoogleTokenAsyncTask().execute();
		}
	}

	@Override
	public void onConnectionSuspended(int cause) {
		
	}


	@Override
	public void onConnectionFailed(ConnectionResult result) {
		mConnectionProgressDialog.dismiss();

		  // Only failures that have a resolution are acted on; others just close the dialog. The
		  // return from the resolution screen is caught in onResume through hasResolution.
		  if (result.hasResolution()) {
		    try {
		      result.startResolutionForResult(getActivity(), REQUEST_CODE_RESOLVE_ERR);
		      
		      hasResolution = true;
		    } catch (IntentSender.SendIntentException e) {
		      // If the resolution intent cannot be sent, the client reconnects at once.
		      mGoogleApiClient.disconnect();
		      mGoogleApiClient.connect();
		    }
		  }
	}
	
	/**
	 * Replaces any existing client with one bound to the given account and the Plus login scope,
	 * then connects; results come back through onConnected or onConnectionFailed.
	 */
	public void connectClient(Account aAccount) {
		if (mGoogleApiClient != null) {
			mGoogleApiClient.disconnect();
		}
		// Create a GoogleApiClient instance.
		mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
	    .addConnectionCallbacks(this)
	    .addOnConnectionFailedListener(this)
	    .setAccountName(aAccount.name)
	    .addApi(Plus.API)
	    .addScope(Plus.SCOPE_PLUS_LOGIN)
	    .build();
		
		if (!mGoogleApiClient.isConnected()) {
	        // With no stored failure the dialog is shown and a connection starts. With one, its
	        // resolution is started instead, and if that fails the stored result is cleared and a
	        // plain connect is tried.
	        if (mConnectionResult == null) {
	        	mConnectionProgressDialog.show();
	            mGoogleApiClient.connect();
	        } else {
	            try {
	                mConnectionResult.startResolutionForResult(getActivity(), REQUEST_CODE_RESOLVE_ERR);
	            } catch (IntentSender.SendIntentException e) {
	                // Error with resolution intent, try again.
	                mConnectionResult = null;
	                mGoogleApiClient.connect();
	            }
	        }
	    }
	}
	
	/**
	 * Each show method makes one of the three areas visible and hides the other two.
	 */
	private void showAlert(final String aAlert) {
		mAlert.setText(aAlert);
		mAlertLayout.setVisibility(View.VISIBLE);
		mProgress.setVisibility(View.GONE);
		mList.setVisibility(View.GONE);
	}

	private void showProgress() {
		mAlertLayout.setVisibility(View.GONE);
		mProgress.setVisibility(View.VISIBLE);
		mList.setVisibility(View.GONE);
	}

	private void showList() {
		mAlertLayout.setVisibility(View.GONE);
		mProgress.setVisibility(View.GONE);
		mList.setVisibility(View.VISIBLE);
	}
}
