/*
 * Declares what a list row must supply: its layout id, whether it takes clicks, and its own view,
 * built or refilled from the one passed in.
 */
package com.brinoren.iptv.standard.view.listview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

/**
 * A row of a list that builds its own view.
 */
public interface IListElement {
	int getLayoutId();

	boolean isClickable();

	View getViewForListElement(LayoutInflater layoutInflater, Context context, View view);
}
