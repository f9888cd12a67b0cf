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
	
	public static String nightModeKey = "night";

	private void sendSupportEmail(Context context) {
		String packageName = context.getPackageName();
		String deviceName = cz.dornetix.tools.Tools.getDeviceName();
		String androidVersion = Build.VERSION.RELEASE;
		int androidApi = Build.VERSION.SDK_INT;
		String deviceId = cz.dornetix.tools.Tools.getDeviceId(context);
		String subject = j0(R.string.app_name);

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
		// ACTION_SENDTO with a bare "mailto:" limits the chooser to mail apps. The recipient
		// travels in EXTRA_EMAIL.
		intent.setData(Uri.parse("mailto:"));
		intent.putExtra(Intent.EXTRA_EMAIL, new String[]{j0(cnc.R.string.cnc_support_email)});
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		try {
			g2(Intent.createChooser(intent, j0(R.string.select_email)));
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(context, cnc.R.string.error_no_email_client_installed, Toast.LENGTH_SHORT).show();
		}
	}

	public void updateConsentRow() {
		boolean consent = ConsentManager.getInstance().canRequestAds();
		// The privacy form row is shown only while ConsentManager reports that ads can be
		// requested.
		findViewById2(R.id.podminky0).setVisibility(consent ? View.VISIBLE : View.GONE);
	}

	@Override
	public void H0(int requestCode, int resultCode, Intent data) {
		super.H0(requestCode, resultCode, data);
		// Request code 100 refreshes the consent row, so that form can change its visibility on
		// return.
		if(requestCode == 100) {
			updateConsentRow();
		}
	}

	@Override
	public View Q0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_settings, container, false);
	}

	@Override
	public void i1() {
		super.i1();
		updateConsentRow();
	}

	@Override
	public void n1(Bundle savedInstanceState) {
		super.n1(null);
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
			final Activity activity = x();
			if (activity != null) {
				if (v.getId() == R.id.settingsRow) {
					g2(new Intent(x(), ActivityFavChannels.class));
				} else if (v.getId() == R.id.supportRow) {
					sendSupportEmail(v.getContext());
				} else if (v.getId() == R.id.podminky0) {
					ConsentManager.getInstance().showPrivacyForm();
				} else if (v.getId() == R.id.podminky1) {
					Tools.openIntentOrUrl("https://www.media-house.example/podminky-uzivani", activity);
				} else if (v.getId() == R.id.podminky2) {
					Tools.openIntentOrUrl("https://www.media-house.example/informace-o-zpracovani-aplikace", activity);
				} else if (v.getId() == R.id.nightRow) {
					SharedPreferences sharedPrefs = getPreferences2();
					// The stored int is the row index in the list below: 0 on, 1 off, 2 auto, 3
					// system. The default 2 selects "auto". Reordering the entries changes the
					// meaning of saved values.
					final int mode = sharedPrefs.getInt(nightModeKey, 2);
					final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.k(R.string.nightmodetitle);
					builder.g(j0(R.string.cancel), (dialog, i) -> dialog.dismiss());
					ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.select_dialog_singlechoice);
					adapter.add(j0(R.string.night_on));
					adapter.add(j0(R.string.night_off));
					adapter.add(j0(R.string.night_auto));
					adapter.add(j0(R.string.night_system));
					builder.j(adapter, mode, (dialog, which) -> {
						dialog.dismiss();
						// Choosing the current mode does nothing. Otherwise the choice is saved,
						// applied and the activity is recreated so the theme takes effect.
						if(which!=mode) {
							sharedPrefs.edit().putInt(nightModeKey, which).apply();
							MainActivity.applyNightMode(which);
							activity.recreate();
						}
					});
					builder.m();
				}
			}
		} catch (Exception e) {
		}
	}

}
