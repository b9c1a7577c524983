package com.calrenix.myfami.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calrenix.myfami.R;

/**
 * Not written yet (see README): shows that the service is not available.
 */
public class S2SFragment extends BasicFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.initView(inflater, container, savedInstanceState);
		changeView(createSubView(R.layout.fragment_stop_service));
		return view;
	}

	@Override
	public boolean backStep() {
		return false;
	}
}
