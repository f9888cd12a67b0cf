/*
 * Runs the settings screen: onViewCreated registers the fragment as click handler for six rows,
 * and onClick dispatches on the view id to the favourite-channels screen, a support email, the
 * consent form, two web pages, or a night-mode picker. The consent row is shown only while
 * ConsentManager reports that ads can be requested, and it is rechecked when the view is created,
 * on resume, and on an activity result with request code 100. The night-mode choice is stored in
 * shared preferences, applied, and the activity is recreated.
 */
package cz.dornetix.tvprogram;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import cz.dornetix.tools.ConsentManager;

public class FragSettings extends BaseFragment {
	
	/**
	 * Preference key whose int value is the chosen index in the night-mode dialog.
	 */
	public static String nightModeKey = "night";

	/**
	 * Builds the email body from the package name, device model, Android release and API level,
	 * and device id, with the app name as subject. ACTION_SENDTO with a "mailto:" URI restricts
	 * the chooser to email apps, and a toast is shown if none is installed.
	 */
	private void sendSupportEmail(Context context) {
		String packageName = context.getPackageName();
		String deviceName = cz.dornetix.tools.Tools.getDeviceName();
		String androidVersion = Build.VERSION.RELEASE;
		int androidApi = Build.VERSION.SDK_INT;
		String deviceId = cz.dornetix.tools.Tools.getDeviceId(context);
		String subject = getString(R.string.app_name);

		// Build the body of the mail
		String body = "";
		body += "==============================\n";
		body += "ID: " + packageName;
		body += "\nVerze aplikace: 1.2.0 (23)";
		body += "\nModel: " + deviceName;
		body += "\nAndroid: " + androidVersion + " (" + androidApi + ")";
		body += "\nŽádost č.: " + deviceId;
		body += "\n==============================";
		body += "\n\n(Zde napište svůj dotaz)";
		// Send
		Intent intent = new Intent(Intent.ACTION_SENDTO);
		intent.setData(Uri.parse("mailto:"));
		intent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(cnc.R.string.cnc_support_email)});
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		try {
			startActivity(Intent.createChooser(intent, getString(R.string.select_email)));
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(context, cnc.R.string.error_no_email_client_installed, Toast.LENGTH_SHORT).show();
		}
	}

	public void updateConsentRow() {
		boolean consent = ConsentManager.getInstance().canRequestAds();
		// Shown only when canRequestAds is true, otherwise removed from the layout.
		findViewById(R.id.podminky0).setVisibility(consent ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 100 triggers a refresh of the consent row.
		if(requestCode == 100) {
			updateConsentRow();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_settings, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();
		updateConsentRow();
	}

	@Override
	public void onViewCreated(View fragmentView, Bundle savedInstanceState) {
		super.onViewCreated(fragmentView, null);
		setClickListenerById(R.id.settingsRow);
		setClickListenerById(R.id.supportRow);
		setClickListenerById(R.id.podminky0);
		setClickListenerById(R.id.podminky1);
		setClickListenerById(R.id.podminky2);
		setClickListenerById(R.id.nightRow);
		updateConsentRow();
	}

	@Override
	public void onClick(final View v) {
		try {
			final Activity activity = getActivity();
			// Every action needs a live activity, so clicks after detaching do nothing.
			if (activity != null) {
				if (v.getId() == R.id.settingsRow) {
					startActivity(new Intent(getActivity(), ActivityFavChannels.class));
				} else if (v.getId() == R.id.supportRow) {
					sendSupportEmail(v.getContext());
				} else if (v.getId() == R.id.podminky0) {
					ConsentManager.getInstance().showPrivacyForm();
				} else if (v.getId() == R.id.podminky1) {
					Tools.openIntentOrUrl("https://www.media-house.example/podminky-uzivani", activity);
				} else if (v.getId() == R.id.podminky2) {
					Tools.openIntentOrUrl("https://www.media-house.example/informace-o-zpracovani-aplikace", activity);
				} else if (v.getId() == R.id.nightRow) {
					SharedPreferences sharedPrefs = getPreferences();
					// The stored value indexes the options below in order: on, off, auto, system.
					// When unset it defaults to 2, which preselects auto.
					final int mode = sharedPrefs.getInt(nightModeKey, 2);
					final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setTitle(R.string.nightmodetitle);
					builder.setNegativeButton(getString(R.string.cancel), (dialog, i) -> dialog.dismiss());
					ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.select_dialog_singlechoice);
					adapter.add(getString(R.string.night_on));
					adapter.add(getString(R.string.night_off));
					adapter.add(getString(R.string.night_auto));
					adapter.add(getString(R.string.night_system));
					builder.setSingleChoiceItems(adapter, mode, (dialog, which) -> {
						dialog.dismiss();
						// Picking the current option only closes the dialog. Picking, say, index 3
						// stores 3, applies it and recreates the activity so the new mode is
						// drawn.
						if(which!=mode) {
							sharedPrefs.edit().putInt(nightModeKey, which).apply();
							MainActivity.applyNightMode(which);
							activity.recreate();
						}
					});
					builder.show();
				}
			}
		} catch (Exception e) {
		}
	}

}
