/*
 * Shows the reader's regulatory region in a spinner and its channels as checkboxes, all fed from
 * static Application fields, and sends changes when the user goes back. On start the region list
 * is loaded and the stored REGION is selected. If REGION matches REGION_CODE, the boxes are built
 * from ENABLED_CHANNELS at once; otherwise, and after each later spinner choice, the host's
 * getRegionDetails is called for that region. setSelectedChannels is public and rebuilds the boxes
 * from the Application fields. onBackPressed compares the screen with the stored values and calls
 * either sendRegulatoryCommand or callBackPressed on the host, which is cast to
 * SettingsDetailActivity without a check.
 */
package com.fendatro.android.assetcontrol.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.fendatro.android.assetcontrol.R;
import com.fendatro.android.assetcontrol.activities.SettingsDetailActivity;
import com.fendatro.android.assetcontrol.core.Application;

import java.util.ArrayList;
import java.util.Arrays;

public class RegulatorySettingsFragment extends BackPressedFragment implements
		AdapterView.OnItemSelectedListener, View.OnClickListener {

	/**
	 * Holds only the channel checkboxes; onBackPressed walks every child and counts just the
	 * CheckBox ones.
	 */
	private LinearLayout scrollView;
	private Spinner currentRegionSpinner;
	private ArrayAdapter<String> currentRegionAdapter;
	/**
	 * Backing list for the spinner adapter, filled from Application.SUPPORTED_REGIONS;
	 * deviceConnected refills this same list.
	 */
	private ArrayList<String> supportedRegions;
	/**
	 * Copied from Application.HOPPING_CONFIGURABLE when the boxes are built and sent with the
	 * channels; false until setSelectedChannels runs.
	 */
	private boolean hoppingConfigurable;
	/**
	 * Checked channel labels joined by commas, rebuilt on each back press, e.g. "1,5,9".
	 */
	private String selectedChannels;
	/**
	 * Only ever set to true in this class, so once a change is seen every later back press sends
	 * the command.
	 */
	private boolean isselectedChannelsChanged = false;



	public RegulatorySettingsFragment() {
		supportedRegions = new ArrayList<String>();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.fragment_regulatory_settings,
				container, false);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		AppCompatActivity activity = (AppCompatActivity) getActivity();
		ActionBar actionBar = activity.getSupportActionBar();

		if (actionBar != null) {
			actionBar.setIcon(R.drawable.dl_reg);
			actionBar.setTitle(R.string.title_regulatory_settings);
		}
		
		// Views are looked up on the activity, so the inflated layout must already be attached,
		// which holds once onActivityCreated runs.
		scrollView = activity.findViewById(R.id.regChannelCheckBoxes);
		currentRegionSpinner = activity.findViewById(R.id.currentRegionSpinner);
		if(Application.SUPPORTED_REGIONS != null) {
			supportedRegions.addAll(Application.SUPPORTED_REGIONS);
		}
		currentRegionAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, supportedRegions);
		currentRegionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		currentRegionSpinner.setAdapter(currentRegionAdapter);
		if(Application.REGION != null && !Application.REGION.isEmpty()) {
			// The false argument selects without animating. indexOf compares case-sensitively,
			// while the region checks below ignore case.
			currentRegionSpinner.setSelection(supportedRegions.indexOf(Application.REGION), false);
			// A region equal to REGION_CODE means the stored channel data describes this region,
			// so the boxes are built at once; otherwise the activity is asked for that region's
			// details.
			if(Application.REGION_CODE != null && Application.REGION_CODE.equalsIgnoreCase(Application.REGION)) {
				selectedChannels ="";
				setSelectedChannels();
			} else {
				if(activity != null && currentRegionSpinner.getSelectedItem() != null) {
					((SettingsDetailActivity) activity).getRegionDetails(currentRegionSpinner.getSelectedItem().toString());
				}
			}

		}
		currentRegionSpinner.setOnItemSelectedListener(this);
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		if(currentRegionSpinner != null && currentRegionSpinner.getSelectedItem() != null) {
			// Old boxes are cleared first, so the previous region's channels are not shown while
			// the new details are fetched.
			scrollView.removeAllViews();
			((SettingsDetailActivity) getActivity()).getRegionDetails(currentRegionSpinner.getSelectedItem().toString());
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	/**
	 * Joins the checked channel labels with commas, e.g. checked "1", "5" and "9" give "1 5 9 ",
	 * then "1,5,9". A different region always counts as a change. For the same region, a change is
	 * a different string length or a label not among the comma-separated ENABLED_CHANNELS. With no
	 * checkboxes and the same region, or a null ENABLED_CHANNELS, the flag keeps its value.
	 */
	@Override
	public void onBackPressed() {
		selectedChannels ="";
		if(currentRegionSpinner.getSelectedItem() != null) {
			if(scrollView.getChildCount() > 0 || !currentRegionSpinner.getSelectedItem().toString().equalsIgnoreCase(Application.REGION)) {
				for (int i = 0; i < scrollView.getChildCount(); i++) {
					// Other child views are skipped, so only checkbox labels reach the channel
					// string.
					if (scrollView.getChildAt(i) instanceof CheckBox) {
						CheckBox checkBox = (CheckBox)scrollView.getChildAt(i);
						if(checkBox.isChecked()) {
							selectedChannels += checkBox.getText()+" ";
						}
					}
				}
				selectedChannels = selectedChannels.trim();
				selectedChannels = selectedChannels.replaceAll(" ", ",");

				if(!currentRegionSpinner.getSelectedItem().toString().equalsIgnoreCase(Application.REGION)) {
					isselectedChannelsChanged = true;
				} else {
					if(Application.ENABLED_CHANNELS != null) {
						// Equal length plus every selected label found in the stored list counts
						// as unchanged: stored "1,5,9" with selected "1,9,5" passes, while
						// selected "1,5" has length 3 against 5 and is a change.
						if(Application.ENABLED_CHANNELS.length() == selectedChannels.length()) {
							String[] tempenabledChannel = selectedChannels.split(",");
							for (String channel : tempenabledChannel) {
								if(!Arrays.asList(Application.ENABLED_CHANNELS.split(",")).contains(channel)) {
									isselectedChannelsChanged = true;
									break;
								}
							}
						} else {
							isselectedChannelsChanged = true;
						}
					}
				}
			}
		}

		if(currentRegionSpinner.getSelectedItem() != null && isselectedChannelsChanged) {
			((SettingsDetailActivity) getActivity()).sendRegulatoryCommand(hoppingConfigurable, selectedChannels);
		} else {
			((SettingsDetailActivity) getActivity()).callBackPressed();
		}

	}
	
	/**
	 * Builds one checkbox per supported channel. If hopping is not configurable, every box is
	 * checked and disabled. If it is configurable, a box is checked when its label is one of the
	 * comma-separated ENABLED_CHANNELS, and only when REGION equals REGION_CODE.
	 */
	public void setSelectedChannels() {
		if(Application.SUPPORTED_CHANNELS != null) {
			// Old boxes are removed first, so repeated calls do not stack duplicate checkboxes.
			scrollView.removeAllViews();
			hoppingConfigurable = Application.HOPPING_CONFIGURABLE;
			String enabledChannels = null;
			// Application.REGION must be non-null here because it is dereferenced before the
			// comparison.
			if(Application.REGION.equalsIgnoreCase(Application.REGION_CODE) && Application.ENABLED_CHANNELS != null) {
				enabledChannels = Application.ENABLED_CHANNELS;
			}
			for (String channel : Application.SUPPORTED_CHANNELS) {
				CheckBox checkbox = new CheckBox(getActivity());
				checkbox.setText(channel);
				checkbox.setEnabled(hoppingConfigurable);
				if(hoppingConfigurable) {
					if(enabledChannels != null && Arrays.asList(enabledChannels.split(",")).contains(channel)) {
						checkbox.setChecked(true);
					}
				} else {
					checkbox.setChecked(true);
				}
				// onClick is empty; box states are read only when back is pressed.
				checkbox.setOnClickListener(this);
				scrollView.addView(checkbox);
			}
		}
	}

	public void deviceConnected() {
		//Atualizar UI assim que o device conectar
		getActivity().runOnUiThread(() -> {
			if (Application.SUPPORTED_REGIONS != null) {
				// Clearing before adding avoids duplicate regions; a null SUPPORTED_REGIONS leaves
				// the previous list in place.
				supportedRegions.clear();
				supportedRegions.addAll(Application.SUPPORTED_REGIONS);
			}
			currentRegionAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, supportedRegions);
			currentRegionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			currentRegionSpinner.setAdapter(currentRegionAdapter);
			if(Application.REGION != null && !Application.REGION.isEmpty()) {
				// Only the region list and its selection are refreshed here; the channel boxes
				// stay as they are.
				currentRegionSpinner.setSelection(supportedRegions.indexOf(Application.REGION), false);
			}
		});
	}

	@Override
	public void onClick(View view) { }
}
