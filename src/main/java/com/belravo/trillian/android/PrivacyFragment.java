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

/**
 * Privacy screen for one contact. The contact is passed in the static target before navigation.
 * With server protocol 12 or newer and an ASTRA contact, it shows three checkboxes. Otherwise it
 * shows a loading label and requests the contact's settings. currentInstance is non-null only
 * while the view exists.
 */
public class PrivacyFragment extends BaseFragment {

	public static PrivacyFragment currentInstance;
	public static ContactList.Contact target = null;
	public static int resultId = -1;

	public LinearLayout optionsGroup;

	// Views cache
	public widget.ThemedCheckBox defaultCheckBox;
	public widget.ThemedCheckBox offlineBlockCheckBox;
	public widget.ThemedCheckBox onlineAlwaysCheckBox;

	public static void openPrivacyScreen(Activity activity, ContactList.Contact target) {
		// Stored statically because navigate is given null arguments, and onViewCreated reads the
		// contact from here.
		PrivacyFragment.target = target;
		try {
			ViewHelpers.NavigationController nc = ViewHelpers.NavigationHelper.get(activity);
			// Each slot stays -1 when animations are disabled.
			int enter = -1, exit = -1, popEnter = -1, popExit = -1;
			if (AnimationFlags.enabled) {
				enter = R.anim.m3_shared_axis_x_enter;
				exit = R.anim.m3_shared_axis_x_exit;
				popEnter = R.anim.m3_shared_axis_x_pop_enter;
				popExit = R.anim.m3_shared_axis_x_pop_exit;
			}
			nc.navigate(R.id.privacyFragment, null,
					new ViewHelpers.NavigationOptions(false, false, -1, false, false,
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
			// Leaving the screen commits the choice. A failure is swallowed so currentInstance is
			// still cleared and super.onDestroyView still runs.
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
		setupViews();
		androidx.appcompat.app.ActionBar ab = ((androidx.appcompat.app.AppCompatActivity) requireActivity()).getSupportActionBar();
		if (ab != null) ab.setTitle(R.string.TEXT__PrivacyScreen__AppBar__Title);
		
		setHasOptionsMenu(false);
		currentInstance = this;
		
		optionsGroup = (LinearLayout) view.findViewById(R.id.PrivacyScreen_OptionsGroup);
		// Reset on every view creation, so the generic branch of savePrivacySettings submits
		// nothing until a result id of 0 or more is set.
		resultId = -1;
		
		if (target != null) {
			if (TrillianAPI.GetInstance().GetServerProtocolVersion() >= 12 && "ASTRA".equalsIgnoreCase(target.protocol)) {
				
				defaultCheckBox = view.findViewById(R.id.PrivacyScreen_Checkbox_Default);
				offlineBlockCheckBox = view.findViewById(R.id.PrivacyScreen_Checkbox_Appear_Offline_and_Block);
				onlineAlwaysCheckBox = view.findViewById(R.id.PrivacyScreen_Checkbox_Appear_Online_Always);

				// The three listeners keep at most one box checked. Unchecking a box checks no
				// other, so all three can end unchecked, and then savePrivacySettings sends
				// nothing.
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
				// A missing "allow" or "block" list counts as the contact not being listed.
				boolean isAllowed = allowList != null && allowList.contains(target.id);
				boolean isBlocked = blockList != null && blockList.contains(target.id);
				
				// A contact found in both lists shows as always online, because the allow test
				// comes first.
				if (!isAllowed && !isBlocked) {
					defaultCheckBox.setChecked(true);
				} else if (isAllowed) {
					onlineAlwaysCheckBox.setChecked(true);
				} else if (isBlocked) {
					offlineBlockCheckBox.setChecked(true);
				}
				
			} else {
				// Otherwise show a loading label and request the contact's settings
				TextView statusLabel = (TextView) LayoutInflater.from(requireContext()).inflate(R.layout.interface_ui_header, optionsGroup, false);
				statusLabel.setText(ThemeManager.resolve(R.string.TEXT__AccountScreen__Label__Loading));
				statusLabel.setTextColor(ThemeManager.getTextColor());
				
				optionsGroup.removeAllViews();
				optionsGroup.addView(statusLabel);
				
				TrillianAPI.GetInstance().ContactlistSettings(target.accountId, target.protocol, target.id);
			}
		}
	}

	public void savePrivacySettings() {
		if (defaultCheckBox != null) {
			// List changes always go through the ASTRA account, not target.accountId. Without an
			// ASTRA account, nothing is saved.
			PresenceManager.AccountInfo acct = PresenceManager.instance.getAccount("ASTRA");
			if (acct != null) {
				if (defaultCheckBox.isChecked()) {
					// Each choice first removes the contact from the opposing list, so it never
					// stays in both.
					TrillianAPI.GetInstance().PrivacyListRemove(acct.id, "allow", target.id);
					TrillianAPI.GetInstance().PrivacyListRemove(acct.id, "block", target.id);
				} else if (offlineBlockCheckBox.isChecked()) {
					TrillianAPI.GetInstance().PrivacyListRemove(acct.id, "allow", target.id);
					TrillianAPI.GetInstance().PrivacyListAdd(acct.id, "block", target.id);
				} else if (onlineAlwaysCheckBox.isChecked()) {
					TrillianAPI.GetInstance().PrivacyListRemove(acct.id, "block", target.id);
					TrillianAPI.GetInstance().PrivacyListAdd(acct.id, "allow", target.id);
				}
			}
		} else {
			// submit the (updated/changed) settings if generic settings were rendered
			if (optionsGroup != null && optionsGroup.getChildCount() > 0 && resultId >= 0) {
				TrillianAPI.GetInstance().InterfaceResult(resultId, InterfaceSerializer.serialize(optionsGroup));
			}
		}
	}
}
