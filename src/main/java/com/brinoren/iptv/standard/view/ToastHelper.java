/*
 * Shows a view in a long Toast, using the view's own context.
 */
package com.brinoren.iptv.standard.view;

import android.view.View;
import android.widget.Toast;

/**
 * Shows a view as a long Toast.
 */
public class ToastHelper {

	public static void showToast(View view) {
		Toast toast = new Toast(view.getContext());
		toast.setView(view);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.show();
	}
}
