/*
 * Builds a read-only settings screen that shows one device entry's name, description, IP address
 * and login time. The entry comes from the static deviceInfo field, so a caller must set it before
 * navigating here. If it is null, the screen navigates up without building anything. onCreateView
 * wraps the preference list in the settings_screen layout. onViewCreated colors the view, turns
 * the toolbar into the support action bar, registers a back handler and then builds the
 * preferences. getThemeColors is also used from outside.
 */
package com.belravo.trillian.android;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.ColorUtils;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import com.google.android.material.appbar.AppBarLayout;

import java.text.DateFormat;

import androidx.navigation.Navigation;

public class TrillianDeviceInfoFragment extends PreferenceFragmentCompatThemed
{
	/**
	 * Read only in onViewCreated. Null there makes the fragment leave via navigateUp.
	 */
	public static AstraAccountsStorage.AstraAccount.DeviceEntry deviceInfo;

	/**
	 * Returns the background color resolved from R.attr.GroupedSettings_backgroundColor,
	 * followed by two colors derived from it.
	 */
	public static int[] getThemeColors(Context ctx)
	{
		int bg = 0xfff2f2f2;
		try
		{
			TypedValue tv = new TypedValue();
			// With resolveRefs true, a color attribute arrives as an inline color int. Otherwise a
			// resourceId is looked up through getColor. If nothing resolves, or anything throws,
			// the fallback color stays.
			if (ctx.getTheme().resolveAttribute(R.attr.GroupedSettings_backgroundColor, tv, true))
			{
				if (tv.type >= TypedValue.TYPE_FIRST_COLOR_INT && tv.type <= TypedValue.TYPE_LAST_COLOR_INT)
					bg = tv.data;
				else if (tv.resourceId != 0)
					bg = ctx.getColor(tv.resourceId);
			}
		}
		catch (Throwable ignored)
		{
		}
		// Average channel brightness picks the light or dark branch. For example, the fallback
		// 0xfff2f2f2 gives an average of 242, so groups are white and dividers 0xffe0e0e0. Darker
		// backgrounds derive both colors with ColorUtils.blendARGB against white, at 0.07 and 0.16.
		int avg = (Color.red(bg)
		+ Color.green(bg)
		+ Color.blue(bg)) / 3;
		int grp = (avg > 127) ? 0xffffffff
		: ColorUtils.blendARGB(bg, 0xffffffff, 0.07f);
		int div = (avg > 127) ? 0xffe0e0e0
		: ColorUtils.blendARGB(bg, 0xffffffff, 0.16f);
		return new int[]{ bg, grp, div };
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View root = inflater.inflate(R.layout.settings_screen, container, false);
		// The list is inflated against content_frame so it gets that parent's layout params. It is
		// then attached to the frame by hand below.
		View pref = super.onCreateView(inflater, root.findViewById(R.id.content_frame), savedInstanceState);
		ViewGroup contentFrame = root.findViewById(R.id.content_frame);
		contentFrame.addView(pref);
		return root;
	}

	@Override
	public final void onPause()
	{
		super.onPause();

		// Keeps the keyboard hidden and the window resizing for soft input.
		requireActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}

	@Override
	public final void onResume()
	{
		super.onResume();

		// Sets the same soft input mode when the screen becomes active again.
		requireActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}

	@Override
	public final void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		view.setBackgroundColor(getThemeColors(requireActivity())[0]);

		// Only below API 30 are insets applied by LegacyWindowInsets, with a follow-up pass posted
		// after layout.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
			LegacyWindowInsets.apply(view);
			view.post(new ViewPostRunnable(view, 2));
		}

		Toolbar toolbar = view.findViewById(R.id.toolbar);
		if (toolbar != null)
		{
			((AppCompatActivity)requireActivity()).setSupportActionBar(toolbar);
			ActionBar ab = ((AppCompatActivity)requireActivity()).getSupportActionBar();
			if (ab != null) {
				ab.setDisplayHomeAsUpEnabled(true);
				ab.show();
				ab.setTitle(R.string.app_name);
			}

			// Clearing the toolbar and app bar backgrounds, and setting elevation to zero, lets
			// the themed root background show through without a shadow.
			toolbar.setBackground(null);
			AppBarLayout appbar = view.findViewById(R.id.toolbar_group);
			if (appbar != null) {
				appbar.setBackground(null);
				appbar.setTargetElevation(0f);
			}

			toolbar.setNavigationOnClickListener(new ToolbarNavigationListener(this));
		}

		// The callback is bound to the view lifecycle, so it is removed with the view. It disables
		// itself before re-dispatching, so the next handler or the default back action runs
		// instead of this callback again.
		requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), new OnBackPressedCallback(true) {
			@Override
			public void handleOnBackPressed()
			{
				setEnabled(false);
				requireActivity().getOnBackPressedDispatcher().onBackPressed();
			}
		});

		// This check runs after the toolbar and back handler are set up but before any preference
		// is built.
		if (deviceInfo == null)
		{
			Navigation.findNavController(view).navigateUp();
			return;
		}

		setHasOptionsMenu(false);

		PreferenceManager manager = getPreferenceManager();
		Context context = manager.getContext();
		PreferenceScreen screen = manager.createPreferenceScreen(context);

		Preference name = new Preference(context);
		name.setTitle(R.string.TEXT__SettingsTrillian__Device__Name);
		name.setSummary(deviceInfo.deviceName);
		// Keys are prefixed with the screen name to keep them distinct from other screens.
		name.setKey("device_info_screen.name");
		screen.addPreference(name);

		Preference description = new Preference(context);
		description.setTitle(R.string.TEXT__SettingsTrillian__Device__Description);
		description.setSummary(deviceInfo.description);
		description.setKey("device_info_screen.description");
		screen.addPreference(description);

		Preference ipAddress = new Preference(context);
		ipAddress.setTitle(R.string.TEXT__SettingsTrillian__Device__IP_Address);
		ipAddress.setSummary(deviceInfo.ipAddress);
		ipAddress.setKey("device_info_screen.ipaddress");
		screen.addPreference(ipAddress);

		Preference connected = new Preference(context);
		connected.setTitle(R.string.TEXT__SettingsTrillian__Device__Connected);
		long time = deviceInfo.loginTime;
		String[] timeStrings = TimeStrings.values;
		// DateFormat.format accepts a Number as epoch milliseconds. The value shows as a medium
		// date with a short time in the default locale.
		connected.setSummary(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Long.valueOf(time)));
		connected.setKey("device_info_screen.logintime");
		screen.addPreference(connected);

		// The screen is built here rather than in onCreatePreferences because it depends on
		// deviceInfo being present.
		setPreferenceScreen(screen);

		// Apply theme bg to the fragment's list view
		try
		{
			// The list view exists only once the view is created. Any failure leaves the default
			// background in place.
			View lv = getListView();
			if (lv != null)
				lv.setBackgroundColor(getThemeColors(context)[0]);
		}
		catch (Throwable ignored)
		{
		}
	}

	/**
	 * Left empty because the preference screen is built in onViewCreated.
	 */
	@Override
	public final void onCreatePreferences(Bundle savedInstanceState, String rootKey)
	{

	}
}
