package com.brinoren.iptv.standard.h5;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;

import com.brinoren.iptv.standard.dialog.AlipayDialog;

/**
 * Pay page screen: shows AlipayDialog and finishes when it closes.
 */
public class Alipay_h5 extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AlipayDialog dialog = new AlipayDialog(this);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				finish();
			}
		});
		dialog.show();
	}
}
