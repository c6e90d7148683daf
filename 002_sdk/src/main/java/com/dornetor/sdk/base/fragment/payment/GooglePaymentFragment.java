/*
 * Runs one Google Play in-app purchase for the item held in the shared PurchaseInfo and reports
 * the outcome to the hosting SDK activity. When its view is created, two things start at the same
 * time: billing setup, which then consumes any purchase already owned, and a pre-order request to
 * the game server. A successful pre-order stores the server's order number and launches the
 * purchase flow. A completed purchase is consumed and then posted to the server, whose reply
 * decides whether myFinish reports Success or Failure. Purchase results arrive through
 * onActivityResult, which the host must forward here.
 */
package com.dornetor.sdk.base.fragment.payment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dornetor.sdk.base.DornetorSdkActivity;
import com.dornetor.sdk.base.consts.Consts;
import com.dornetor.sdk.base.consts.GameConsts;
import com.dornetor.sdk.pgbase.crypto.TripleDes;
import com.dornetor.sdk.pgbase.data.GooglePostOrderResultVO;
import com.dornetor.sdk.pgbase.data.GooglePreOrderResultVO;
import com.dornetor.sdk.pgbase.data.payment.PurchaseInfo;
import com.dornetor.sdk.pgbase.google.util.IabHelper;
import com.dornetor.sdk.pgbase.google.util.IabResult;
import com.dornetor.sdk.pgbase.google.util.Inventory;
import com.dornetor.sdk.pgbase.google.util.Purchase;
import com.dornetor.sdk.pgbase.utils.ApiException;
import com.dornetor.sdk.pgbase.utils.BaseApiAsyncTask;
import com.dornetor.sdk.pgbase.utils.ConvertUtils;
import com.dornetor.sdk.pgbase.utils.LogUtils;
import com.dornetor.sdk.pgbase.utils.SDKUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePaymentFragment extends BasePaymentFragment {

	private static final String TAG = "DornetorSDK_" + GooglePaymentFragment.class.getSimpleName();

	private View mProgressLayout;
	private TextView mAlert;
	/**
	 * Created afresh in each onCreateView; every billing listener below calls back through this
	 * same helper.
	 */
	private IabHelper mHelper;
	/**
	 * Assigned only in onActivityResult, so myFinish can report a result only after the host has
	 * forwarded an activity result.
	 */
	private Activity mActivity;

	private boolean mIsRunning = false;
	/**
	 * Set when the purchase flow fails, which includes the user cancelling; onResume then pops
	 * this fragment.
	 */
	private boolean mIsCancel = false;
	// (arbitrary) request code for the purchase flow
	private static final int RC_REQUEST = 10001;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Layout and view ids are looked up by name at runtime in the activity's package, not
		// through generated R constants.
		View view = inflater.inflate(getResources().getIdentifier("dornetor_payment_google", "layout", getActivity().getPackageName()), container, false);
		final String googleInAppId = SDKUtils.getGoogleInAppId(getActivity());
		mHelper = new IabHelper(getActivity(), googleInAppId);
		// Setup is asynchronous; on success IabSetupFinishedListener queries inventory and
		// consumes a leftover owned purchase.
		mHelper.startSetup(new IabSetupFinishedListener());

		mProgressLayout = view.findViewById(getResources().getIdentifier("dornetor_payment_google_progress_layout", "id", getActivity().getPackageName()));
		mProgressLayout.setVisibility(View.VISIBLE);

		mAlert = (TextView) view.findViewById(getResources().getIdentifier("dornetor_payment_google_alert", "id", getActivity().getPackageName()));
		mAlert.setVisibility(View.GONE);

		// Runs alongside billing setup; its onSuccess is what launches the purchase flow.
		new PrePurchaseTask(getActivity()).execute();

		return view;
	}

	private void showProgress() {
		mProgressLayout.setVisibility(View.VISIBLE);
		mAlert.setVisibility(View.GONE);
	}

	private void showAlert(String alert) {
		mProgressLayout.setVisibility(View.GONE);

		mAlert.setVisibility(View.VISIBLE);
		mAlert.setText(alert);
	}

	/**
	 * Not an override, because it takes the activity as an extra first argument. The helper routes
	 * RC_REQUEST results to PurchaseFinishedListener, and the activity is stored for the later
	 * myFinish call.
	 */
	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {

		LogUtils.d(TAG, "Request Code: " + requestCode + ", Result Code: " + resultCode);
		super.onActivityResult(requestCode, resultCode, data);

		if (mHelper.handleActivityResult(requestCode, resultCode, data)) {
			LogUtils.d(TAG, "onActivityResult handled by IABUtil.");
		}

		mActivity = activity;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Returning from a failed or cancelled purchase flow closes this fragment instead of
		// leaving the progress view showing.
		if (this.mIsCancel) {
			getFragmentManager().popBackStack();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Maps the boolean to a Consts.State and hands the shared PurchaseInfo, whose order number the
	 * pre-order set, to the host activity.
	 */
	private void myFinish(boolean isSuccess, Purchase purchase) {
		LogUtils.d(TAG, "myFinish work!");
		PurchaseInfo info = getPurchaseInfo();
		LogUtils.d(TAG, "[purchase info price] : " + info.getPrice());

		final Consts.State state;
		if (isSuccess) {
			state = Consts.State.Success;
		} else {
			state = Consts.State.Failure;
		}

		// If onActivityResult never ran, mActivity is null and no result is reported at all.
		if (mActivity != null) {
			((DornetorSdkActivity) mActivity).myFinish(state, info);
		}
	}

	// Listener that's called when we finish querying the items and subscriptions we own
	private class QueryInventoryListener implements IabHelper.QueryInventoryFinishedListener {
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			LogUtils.d(TAG, "Query inventory finished.");
			if (result.isFailure()) {
				LogUtils.d(TAG, "Failed to query inventory: " + result);
				return;
			}
			LogUtils.d(TAG, "Query inventory was successful.");
			final List<Purchase> purchaseList = inventory.getAllPurchases();

			// only the first owned purchase is consumed
			for (Purchase p : purchaseList) {
				if (p != null) {
					LogUtils.d(TAG, "Consuming " + p.getSku());
					mHelper.consumeAsync(p, new ConsumeFinishedListener());
					break;
				}
			}

		}
	}

	/**
	 * Handles consumption of the purchase just made; both outcomes still go to the server, and the
	 * success flag decides the final state.
	 */
	private class PurchaseConsumeFinishedListener implements IabHelper.OnConsumeFinishedListener {
		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			LogUtils.d(TAG, "Purchase Consumption finished. Purchase: " + purchase + ", result: " + result);
			if (result.isSuccess()) {
				LogUtils.d(TAG, "Purchase Consumption successful. Provisioning.");

				new PostPurchaseTask(mActivity, purchase, true).execute();
			} else {
				LogUtils.d(TAG, "Purchase Error While Google Play Consuming, Purchase: " + purchase + ", Result: " + result);

				// The failure path passes no purchase and false, so a successful server reply
				// still ends in Failure.
				new PostPurchaseTask(mActivity, null, false).execute();
			}

		}
	}

	// Called when we finish purchasing.
	private class PurchaseFinishedListener implements IabHelper.OnIabPurchaseFinishedListener {

		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			LogUtils.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
			if (result.isFailure()) {
				LogUtils.e(TAG, "Error Google Play Purchasing, Purchase: " + purchase + ", Result: " + result);
				// Only the flag is set here; the fragment closes in onResume and myFinish is not
				// called.
				mIsCancel = true;
				return;
			}

			// The item is consumed before the server is told, so that it can be bought again.
			mHelper.consumeAsync(purchase, new PurchaseConsumeFinishedListener());
		}

	}

	private class ConsumeFinishedListener implements IabHelper.OnConsumeFinishedListener {
		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			LogUtils.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);
			if (result.isSuccess()) {
				LogUtils.d(TAG, "Consumption successful. Provisioning.");
			} else {
				LogUtils.d(TAG, "Error While Google Play Consuming, Purchase: " + purchase + ", Result: " + result);
			}

		}
	}

	// Callback for when IAB setup is finished
	private class IabSetupFinishedListener implements IabHelper.OnIabSetupFinishedListener {

		@Override
		public void onIabSetupFinished(IabResult result) {
			LogUtils.d(TAG, "Setup finished.");

			// A setup failure is only logged; no alert is shown to the user.
			if (!result.isSuccess()) {
				// Oh noes, there was a problem.
				LogUtils.d(TAG, "Problem setting up in-app billing: " + result);
				return;
			} else {
				// Hooray, IAB is fully set up. Now, let's get an inventory of stuff we own.
				LogUtils.d(TAG, "Setup successful. Querying inventory.");
				mHelper.queryInventoryAsync(new QueryInventoryListener());
			}

		}
	}

	/**
	 * Posts the completed purchase to the server's post-order endpoint and ends the payment flow
	 * through myFinish.
	 */
	private class PostPurchaseTask extends BaseApiAsyncTask {
		private final Purchase mPurchase;
		private final boolean mIsSuccess;

		private PostPurchaseTask(Activity activity, Purchase purchase, boolean isSuccess) {
			super(activity);
			mPurchase = purchase;
			mIsSuccess = isSuccess;
		}

		@Override
		protected void onPreExecute() {
			showProgress();
		}

		@Override
		protected List<Pair<String, String>> getParameters() {
			ConvertUtils CUtil = new ConvertUtils();
			final String gameCode = SDKUtils.getGameCode(getContext());
			final String ts = String.valueOf(System.currentTimeMillis());
			final String orderNo = getPurchaseInfo().getOrderNo();
			final String googleOrderId = mPurchase.getOrderId();
			final int purchaseState = mPurchase.getPurchaseState();
			final String packageName = mPurchase.getPackageName();
			final String productId = mPurchase.getSku();
			final long purchaseTime = mPurchase.getPurchaseTime();
			final String developerPayload = mPurchase.getDeveloperPayload();
			final String purchaseToken = mPurchase.getToken();
			String sig = null;
			JSONObject JObj = new JSONObject();
			try {
				JObj.put("gameCode", gameCode);
				JObj.put("ts", ts);
				JObj.put("orderNo", orderNo);
				JObj.put("orderId", googleOrderId);
				JObj.put("purchaseState", purchaseState);
				JObj.put("packageName", packageName);
				JObj.put("productId", productId);
				JObj.put("purchaseTime", purchaseTime);
				JObj.put("developerPayload", developerPayload);
				JObj.put("purchaseToken", purchaseToken);
				// The JSON is TripleDes-encoded with the reversed KEY and sent as the only
				// parameter, "sig". If any exception occurs, sig stays null and is still added.
				sig = TripleDes.encode(JObj.toString(), CUtil.doReverse(GameConsts.KEY));
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			final List<Pair<String, String>> result = new ArrayList<>();
			result.add(Pair.create("sig", sig));
			return result;
		}

		@Override
		protected String getApiURL() {
			// The URL is the configured API base followed by "gppde/", then GC, then ".do".
			return new StringBuilder(String.valueOf(SDKUtils.getApiURL(getContext()))).append("gppde/").append(GameConsts.GC)
					.append(".do").toString();
		}

		@Override
		protected void onResponse(String responseString) throws Exception {

			final GooglePostOrderResultVO grVo = GooglePostOrderResultVO.fromJson_2(responseString);
			// A non-success reply becomes an ApiException carrying the server's code and message.
			if (!grVo.isSuccess()) {
				throw new ApiException(grVo.getCode(), grVo.getMessage());
			}

			LogUtils.d(TAG, "Message: %s", grVo.getMessage());

		}

		@Override
		protected void onSuccess() {

			// mIsSuccess comes from the consume result, so the reported state reflects both
			// consumption and the server's acceptance.
			if (mIsSuccess) {
				myFinish(true, mPurchase);
			} else {
				myFinish(false, null);
			}
		}

		@Override
		protected void onFailure(ApiException e) {

			// The text reads "(" + code + ":" + API error text + purchase-fail string; for
			// example, code 500 gives "(500:" followed by both texts.
			showAlert("(" + e.getErrorCode() + ":" + DornetorSdkActivity.getApiErrorText(getContext(), e)
					+ getString(getResources().getIdentifier("dornetor_purchase_fail", "string", getActivity().getPackageName())));
			myFinish(false, null);
		}

	}

	private class PrePurchaseTask extends BaseApiAsyncTask {

		/**
		 * Kept from onResponse so that onSuccess can pass the order number to the purchase flow.
		 */
		private GooglePreOrderResultVO grVo;

		private PrePurchaseTask(Activity activity) {
			super(activity);
		}

		@Override
		protected void onPreExecute() {
			showProgress();
		}

		@Override
		protected List<Pair<String, String>> getParameters() {
			final PurchaseInfo info = getPurchaseInfo();
			final String gameCode = SDKUtils.getGameCode(getContext());
			final String ts = String.valueOf(System.currentTimeMillis());
			final String internalId = SDKUtils.getInternalID(getContext());
			final String gameServerCode = SDKUtils.getGsId(getContext());
			final String itemcode = info.getItemCode();
			final String email = info.getEmail();
			final String extraInfo = SDKUtils.getExtraInfo(getContext());
			String sig = null;
			JSONObject JObj = new JSONObject();
			try {
				JObj.put("gameCode", gameCode);
				JObj.put("ts", ts);
				JObj.put("internalId", internalId);
				JObj.put("gameServerCode", gameServerCode);
				JObj.put("itemcode", itemcode);
				JObj.put("email", email);
				JObj.put("extraInfo", extraInfo);
				// Same signing scheme as PostPurchaseTask: TripleDes over the JSON string with the
				// reversed KEY.
				sig = TripleDes.encode(JObj.toString(), ConvertUtils.doReverse(GameConsts.KEY));
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			final List<Pair<String, String>> result = new ArrayList<>();
			result.add(Pair.create("sig", sig));
			return result;
		}

		@Override
		protected String getApiURL() {
			// Same URL shape as the post task, using "gpcoe/" in place of "gppde/".
			return new StringBuilder(String.valueOf(SDKUtils.getApiURL(getContext()))).append("gpcoe/").append(GameConsts.GC)
					.append(".do").toString();
		}

		@Override
		protected void onResponse(String responseString) throws Exception {

			grVo = GooglePreOrderResultVO.fromJson_2(responseString);
			if (!grVo.isSuccess()) {
				throw new ApiException(grVo.getCode(), grVo.getMessage());
			}

			LogUtils.d(TAG, "OrderNo: %s", grVo.getOrderNo());
			// Stored on the shared PurchaseInfo; PostPurchaseTask later sends it as orderNo, and
			// myFinish passes it to the host.
			getPurchaseInfo().setOrderNo(grVo.getOrderNo());
		}

		@Override
		protected void onSuccess() {
			// The order number goes in as the developer payload and returns inside the Purchase,
			// which PostPurchaseTask sends back.
			final PurchaseInfo mInfo = getPurchaseInfo();
			// launch the purchase UI flow.
			// We will be notified of completion via PurchaseFinishedListener
			mHelper.launchPurchaseFlow(getActivity(), mInfo.getItemCode(), RC_REQUEST,
					new PurchaseFinishedListener(), grVo.getOrderNo());

		}

		@Override
		protected void onFailure(ApiException e) {

			// A pre-order failure only shows the alert: no purchase flow starts and myFinish is
			// not called.
			showAlert(e.getErrorCode() + ":" + DornetorSdkActivity.getApiErrorText(getContext(), e));
		}
	}
}
