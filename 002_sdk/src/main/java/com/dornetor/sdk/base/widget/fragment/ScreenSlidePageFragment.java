package com.dornetor.sdk.base.widget.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class ScreenSlidePageFragment extends Fragment {

	public static final String ARG_PAGE = "page";
	static Context mContext;

	static LayoutInflater mLayoutInflater;

	private int mPageNumber;

	/**
	 * Stores the context and its inflater in static fields shared by every page. The page number
	 * travels in the arguments bundle.
	 */
	public static ScreenSlidePageFragment create(int pageNumber, Context ctx) {
		mContext = ctx;
		mLayoutInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ScreenSlidePageFragment fragment = new ScreenSlidePageFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_PAGE, pageNumber);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read from the arguments so the value survives the fragment being recreated. A fragment
		// built without create() has no arguments here.
		mPageNumber = getArguments().getInt(ARG_PAGE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The layout is looked up by name so the SDK works without its own R class.
		return inflater.inflate(getActivity()
				.getResources().getIdentifier("pager_item", "layout",
						getActivity().getPackageName()), container, false);
	}

	public int getPageNumber() {
		return mPageNumber;
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		Log.d("13", "setUserVisibleHint: "+isVisibleToUser);
	}

}
