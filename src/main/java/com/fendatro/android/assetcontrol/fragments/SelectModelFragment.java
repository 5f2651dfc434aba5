/*
 * Lets the user choose a reader model from a set of buttons, each bound to one Device.MODEL when
 * the activity is created. A tap sets that model on Application.DEVICE_HANDLER, initializes the
 * handler, registers the activity as its listener, and then asks the host SettingsDetailActivity
 * to show the readers list. The emulator button is wired like the others but hidden. Back is
 * passed to the host's callBackPressed.
 */
package com.fendatro.android.assetcontrol.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.fendatro.android.assetcontrol.R;
import com.fendatro.android.assetcontrol.activities.SettingsDetailActivity;
import com.fendatro.android.assetcontrol.core.Application;
import com.fendatro.android.assetcontrol.devices.Device;

public class SelectModelFragment extends BackPressedFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.fragment_select_model, container,
				false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		final AppCompatActivity activity = (AppCompatActivity) getActivity();
		if (activity != null) {
			ActionBar actionBar = activity.getSupportActionBar();

			if (actionBar != null) {
				actionBar.setTitle(R.string.title_select_model);
			}
			setListener(activity, R.id.button_device_unknown,
					Device.MODEL.UNKNOWN);
			setListener(activity, R.id.button_device_rfd8500,
					Device.MODEL.RFD8500);
			setListener(activity, R.id.button_device_rfd2000,
					Device.MODEL.RFD2000);
			setListener(activity, R.id.button_device_mc333r, Device.MODEL.MC333R);
			setListener(activity, R.id.button_device_rfd40, Device.MODEL.RFD40);
			setListener(activity, R.id.button_device_mc3300xr,
					Device.MODEL.MC3300XR);
			setListener(activity, R.id.button_device_alrh450,
					Device.MODEL.ALRH450);
			setListener(activity, R.id.button_device_tc20, Device.MODEL.TC20);
			setListener(activity, R.id.button_device_emulator,
					Device.MODEL.EMULATOR);
			// GONE hides the emulator button and frees its space; its click listener is still set
			// above.
			getActivity().findViewById(R.id.button_device_emulator).setVisibility(View.GONE);
		}
	}

	private void setListener(final AppCompatActivity activity, int viewId,
			final Device.MODEL model) {
		// The id must exist in the activity's view hierarchy, or findViewById returns null and
		// setting the listener fails.
		activity.findViewById(viewId).setOnClickListener(
				v -> setModel(model));
	}

	private void setModel(Device.MODEL model) {
		// DEVICE_HANDLER is a static field of Application, so the chosen model is held app-wide,
		// not per screen.
		Application.DEVICE_HANDLER.setModel(model);
		Application.DEVICE_HANDLER.initialize();
		Application.DEVICE_HANDLER.setListener(getActivity());
		if (getActivity() != null)
			((SettingsDetailActivity) getActivity()).goToReadersList();
	}

	@Override
	public void onBackPressed() {
		if (getActivity() != null)
			((SettingsDetailActivity) getActivity()).callBackPressed();
	}

}
