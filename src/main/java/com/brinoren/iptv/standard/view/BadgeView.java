/*
 * Red badge text that wraps its target, at construction, in a new FrameLayout placed where the
 * target was. The badge is pinned to the frame's top right corner and starts hidden until show().
 */
package com.brinoren.iptv.standard.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A small mark on the top right corner of a target view: the target is wrapped in a frame that
 * holds both.
 */
public class BadgeView extends TextView {

	public BadgeView(Context context, View target) {
		super(context);
		setTextColor(Color.WHITE);
		setBackgroundColor(Color.RED);
		setTextSize(10);
		setPadding(4, 0, 4, 0);
		setVisibility(View.GONE);

		// With no parent nothing is wrapped, and the badge belongs to no layout until a caller
		// adds it.
		ViewGroup parent = (ViewGroup) target.getParent();
		if (parent != null) {
			int index = parent.indexOfChild(target);
			ViewGroup.LayoutParams lp = target.getLayoutParams();
			// The target must leave its parent before it can go into the frame, because a view has
			// only one parent. The frame takes the old index and layout params, so the layout
			// keeps its shape.
			parent.removeView(target);
			FrameLayout frame = new FrameLayout(context);
			parent.addView(frame, index, lp);
			frame.addView(target, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			frame.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
		}
	}

	public void show() {
		setVisibility(View.VISIBLE);
	}

	public void hide() {
		setVisibility(View.GONE);
	}
}
