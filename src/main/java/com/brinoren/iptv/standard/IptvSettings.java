package com.brinoren.iptv.standard;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.brinoren.iptv.standard.dialog.SettingsDialog;

/**
 * Settings opened from the splash: shows SettingsDialog and, when it closes, starts LaunchPage
 * again.
 */
public class IptvSettings extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The dialog shows and saves the app's fields, so they hold the saved settings first.
		((IptvApplication) getApplication()).loadSettings();

		SettingsDialog dialog = new SettingsDialog(this);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				Intent intent = new Intent();
				intent.setClass(IptvSettings.this, LaunchPage.class);
				startActivity(intent);
				finish();
			}
		});
		dialog.show();
	}
}
