/*
 * Shows the Wi-Fi signal as an image level. It recomputes the level on attach and on each Wi-Fi
 * broadcast received between attach and detach.
 */
package com.brinoren.iptv.standard.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.brinoren.iptv.standard.R;
import com.brinoren.iptv.standard.net.NetHelper;

/**
 * Wi-Fi signal as the level of wifi_level: 0 not connected, 1 to 6 weakest to strongest; updated
 * from Wi-Fi broadcasts while attached.
 */
public class WifiStateView extends ImageView {

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Every action re-reads the full state, so the action type is not checked.
			refresh();
		}
	};

	public WifiStateView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (getDrawable() == null)
			setImageResource(R.drawable.wifi_level);
	}

	private void refresh() {
		int level = 0;
		if (NetHelper.isWifiConnected(getContext())) {
			// The application context is used to get the WifiManager.
			WifiManager wm = (WifiManager) getContext().getApplicationContext()
					.getSystemService(Context.WIFI_SERVICE);
			// calculateSignalLevel with 6 returns 0 to 5, and adding 1 moves it to 1 to 6 so that
			// 0 stays for "not connected".
			level = 1 + WifiManager.calculateSignalLevel(wm.getConnectionInfo().getRssi(), 6);
		}
		setImageLevel(level);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		IntentFilter filter = new IntentFilter();
		filter.addAction(WifiManager.RSSI_CHANGED_ACTION);
		filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		getContext().registerReceiver(mReceiver, filter);
		// Refreshing right away shows the current state without waiting for a broadcast.
		refresh();
	}

	@Override
	protected void onDetachedFromWindow() {
		// Pairs with the register in onAttachedToWindow. Unregistering a receiver that is not
		// registered throws.
		getContext().unregisterReceiver(mReceiver);
		super.onDetachedFromWindow();
	}
}
