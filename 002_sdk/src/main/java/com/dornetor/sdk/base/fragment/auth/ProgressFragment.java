/*
 * Shows an indeterminate progress spinner, inflating the dornetor_progress layout and finding its
 * ProgressBar by that same name in the host app's package.
 */
package com.dornetor.sdk.base.fragment.auth;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

public class ProgressFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(getResources().getIdentifier("dornetor_progress", "layout", this.getActivity().getPackageName()), container, false);
		ProgressBar progressBar = (ProgressBar)view.findViewById(getResources().getIdentifier("dornetor_progress", "id", this.getActivity().getPackageName()));
		// Indeterminate mode makes the bar spin with no progress value.
		progressBar.setIndeterminate(true);
		
		return view;
	}
	@Override 
	public void onResume() { 
		super.onResume();
	} 
}
