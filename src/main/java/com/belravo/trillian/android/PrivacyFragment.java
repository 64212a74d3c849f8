/*
 * Edits how one contact sees the user's presence. openPrivacyScreen stores the contact in a static
 * field and then navigates here, and onViewCreated reads that field. For a contact in the ASTRA
 * group on server protocol 12 or later, three checkboxes act as one choice and start from
 * ContactList's "allow" and "block" lists. Any other contact gets a status label plus a
 * ContactlistSettings request. When the view is torn down, savePrivacySettings either edits the
 * privacy lists through the first ASTRA connection or submits the generic options as XML under
 * resultId.
 */
package com.belravo.trillian.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Hashtable;
import java.util.Vector;

public class PrivacyFragment extends BaseFragment {

	/**
	 * Set in onViewCreated and cleared in onDestroyView, so it is non-null only while this
	 * screen's view exists.
	 */
	public static PrivacyFragment currentInstance;
	/**
	 * Written by openPrivacyScreen before navigation and read in onViewCreated; when null, the
	 * screen renders no options and saving has no contact to act on.
	 */
	public static ContactList.Contact target = null;
	/**
	 * -1 means there is no generic interface request to answer; savePrivacySettings submits
	 * options only when this is 0 or more, and onViewCreated resets it to -1.
	 */
	public static int resultId = -1;

	public LinearLayout optionsGroup;

	// Views cache
	public com.google.android.material.checkbox.MaterialCheckBox defaultCheckBox;
	/**
	 * These three stay null unless the ASTRA branch ran, and savePrivacySettings uses a null
	 * defaultCheckBox to choose the generic path.
	 */
	public com.google.android.material.checkbox.MaterialCheckBox offlineBlockCheckBox;
	public com.google.android.material.checkbox.MaterialCheckBox onlineAlwaysCheckBox;

	/**
	 * The target is stored before navigating because the new fragment reads it in onViewCreated; a
	 * navigation failure is logged and the target stays set.
	 */
	public static void openPrivacyScreen(Activity activity, ContactList.Contact target) {
		PrivacyFragment.target = target;
		try {
			androidx.navigation.NavController nc = androidx.navigation.Navigation.findNavController(activity, R.id.nav_host_fragment);
			// -1 for every animation means none is played when AnimationFlags.enabled is false.
			int enter = -1, exit = -1, popEnter = -1, popExit = -1;
			if (AnimationFlags.enabled) {
				enter = R.anim.m3_shared_axis_x_enter;
				exit = R.anim.m3_shared_axis_x_exit;
				popEnter = R.anim.m3_shared_axis_x_pop_enter;
				popExit = R.anim.m3_shared_axis_x_pop_exit;
			}
			nc.navigate(R.id.privacyFragment, null,
					new androidx.navigation.NavOptions(false, false, -1, false, false,
							enter, exit, popEnter, popExit));
		} catch (Throwable th) {
			ErrorLogger.log(th, new StringBuilder("::Display: nav exception: "), "Trillian/UI");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.privacy_screen, container, false);
	}

	@Override
	public void onDestroyView() {
		try {
			// Saving runs on view teardown, and any exception is dropped so that currentInstance
			// is still cleared and the superclass call still runs.
			savePrivacySettings();
		} catch (Throwable e) {
			// ignore
		}
		currentInstance = null;
		super.onDestroyView();
	}


	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setUpView();
		androidx.appcompat.app.ActionBar ab = ((androidx.appcompat.app.AppCompatActivity) requireActivity()).getSupportActionBar();
		if (ab != null) ab.setTitle(R.string.privacy_title);
		
		setHasOptionsMenu(false);
		currentInstance = this;
		
		optionsGroup = (LinearLayout) view.findViewById(R.id.PrivacyScreen_OptionsGroup);
		resultId = -1;
		
		if (target != null) {
			if (TrillianAPI.GetInstance().GetServerProtocolVersion() >= 12 && "ASTRA".equalsIgnoreCase(target.getGroup())) {
				
				defaultCheckBox = view.findViewById(R.id.PrivacyScreen_Checkbox_Default);
				offlineBlockCheckBox = view.findViewById(R.id.PrivacyScreen_Checkbox_Appear_Offline_and_Block);
				onlineAlwaysCheckBox = view.findViewById(R.id.PrivacyScreen_Checkbox_Appear_Online_Always);

				// The three listeners make the boxes behave like a radio group: checking one
				// clears the other two. Unchecking one re-checks nothing, so all three can end up
				// unchecked.
				defaultCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
					if (isChecked) {
						offlineBlockCheckBox.setChecked(false);
						onlineAlwaysCheckBox.setChecked(false);
					}
				});

				offlineBlockCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
					if (isChecked) {
						defaultCheckBox.setChecked(false);
						onlineAlwaysCheckBox.setChecked(false);
					}
				});

				onlineAlwaysCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
					if (isChecked) {
						defaultCheckBox.setChecked(false);
						offlineBlockCheckBox.setChecked(false);
					}
				});

				ContactList css = ContactList.getInstance();
				Hashtable<String, Vector<String>> privacyLists = css.getPrivacyLists();
				Vector<String> allowList = privacyLists.get("allow");
				Vector<String> blockList = privacyLists.get("block");
				// A name present in both lists counts as allowed, because isAllowed is tested
				// first; for example, a name in "allow" and "block" checks onlineAlwaysCheckBox.
				boolean isAllowed = allowList != null && allowList.contains(target.getName());
				boolean isBlocked = blockList != null && blockList.contains(target.getName());
				
				if (!isAllowed && !isBlocked) {
					// setChecked fires the listeners above, which also clear the other two boxes.
					defaultCheckBox.setChecked(true);
				} else if (isAllowed) {
					onlineAlwaysCheckBox.setChecked(true);
				} else if (isBlocked) {
					offlineBlockCheckBox.setChecked(true);
				}
				
			} else {
				// Otherwise show a loading label and request the contact's settings
				TextView statusLabel = (TextView) LayoutInflater.from(requireContext()).inflate(R.layout.interface_header_field, optionsGroup, false);
				statusLabel.setText(ThemeResources2.getInstance().getString2(R.string.privacy_not_supported));
				statusLabel.setTextColor(ThemeResources2.getInstance().getColor2(R.color.contacts_primary_text));
				
				optionsGroup.removeAllViews();
				optionsGroup.addView(statusLabel);
				
				TrillianAPI.GetInstance().ContactlistSettings(target.getAccountName(), target.getGroup(), target.getName());
			}
		}
	}

	public void savePrivacySettings() {
		if (defaultCheckBox != null) {
			// List changes always go through the ASTRA account, not the contact's own account. Without an
			// ASTRA account, nothing is saved.
			ConnectionManager.Connection2 acct = ConnectionManager.getInstance().getFirstConnection("ASTRA");
			if (acct != null) {
				// With default checked the name is removed from both lists; each other choice
				// removes it from the opposite list and adds it to its own. If no box is checked,
				// no call is made.
				if (defaultCheckBox.isChecked()) {
					TrillianAPI.GetInstance().PrivacyListRemove(acct.getDisplayName(), "allow", target.getName());
					TrillianAPI.GetInstance().PrivacyListRemove(acct.getDisplayName(), "block", target.getName());
				} else if (offlineBlockCheckBox.isChecked()) {
					TrillianAPI.GetInstance().PrivacyListRemove(acct.getDisplayName(), "allow", target.getName());
					TrillianAPI.GetInstance().PrivacyListAdd(acct.getDisplayName(), "block", target.getName());
				} else if (onlineAlwaysCheckBox.isChecked()) {
					TrillianAPI.GetInstance().PrivacyListRemove(acct.getDisplayName(), "block", target.getName());
					TrillianAPI.GetInstance().PrivacyListAdd(acct.getDisplayName(), "allow", target.getName());
				}
			}
		} else {
			// submit the (updated/changed) settings if generic settings were rendered
			if (optionsGroup != null && optionsGroup.getChildCount() > 0 && resultId >= 0) {
				TrillianAPI.GetInstance().InterfaceResult(resultId, InterfaceXmlProcessor.getInstance().toXml(optionsGroup));
			}
		}
	}
}
