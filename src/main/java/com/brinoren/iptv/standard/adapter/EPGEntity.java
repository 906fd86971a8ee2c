/*
 * Represents one programme guide entry, whose start and end are a date string joined directly to a
 * time and parsed into epoch milliseconds. Entries built from JSON in order chain forward: each
 * new entry links from the one before and closes that entry's end at its own start, while the
 * newest ends at 23:59 of its date. getPlayType compares the span with the clock, and the entry
 * draws as a single text row that cannot be clicked.
 */
package com.brinoren.iptv.standard.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brinoren.iptv.standard.R;
import com.brinoren.iptv.standard.utils.APIHelper;
import com.brinoren.iptv.standard.view.listview.IListElement;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class EPGEntity implements IListElement {
	public static final int EPG_Nothing = 0;
	public static final int EPG_Current = 1;
	public static final int EPG_PlayBack = 2;

	/**
	 * The pattern has no gap between date and time, matching strings built as the date followed
	 * directly by "HH:mm".
	 */
	private static SimpleDateFormat sdf_time_long = new SimpleDateFormat("yyyy-MM-ddHH:mm");
	public int mIndex;
	public String Name;
	public String ID;
	public String DisplayTime;
	public String sStartTime;
	public String sEndTime;
	public Long lStartTime;
	public Long lEndTime;
	public EPGEntity mNext;

	/**
	 * An entry starting at 08:00 named News shows as "08:00 News".
	 */
	public String getContent() {
		return DisplayTime + " " + Name;
	}

	/**
	 * Placeholder entry spanning the whole given day under the epg_continue label.
	 */
	public EPGEntity(Context context, String date) {
		this.Name = context.getString(R.string.epg_continue);
		this.DisplayTime = "00:00";
		this.sStartTime = date + this.DisplayTime;
		this.lStartTime = getTimeStamp(this.sStartTime);

		this.sEndTime = date + "23:59";
		this.lEndTime = getTimeStamp(this.sEndTime);
	}

	public EPGEntity(JSONObject jsonObject, EPGEntity last) {
		this.Name = APIHelper.getJsonStringSafely(jsonObject, "name");
		this.DisplayTime = APIHelper.getJsonStringSafely(jsonObject, "epgtime");
		String date = APIHelper.getJsonStringSafely(jsonObject, "date");
		this.sStartTime = date + this.DisplayTime;
		this.lStartTime = getTimeStamp(this.sStartTime);

		this.sEndTime = date + "23:59";
		this.lEndTime = getTimeStamp(this.sEndTime);

		// If the entry before starts at 08:00 and this one at 09:30 on the same date, the earlier
		// entry now ends at 09:30.
		if (last != null) {
			last.mNext = this;
			last.sEndTime = this.sStartTime;
			last.lEndTime = this.lStartTime;
		}
	}

	public int getPlayType() {
		long currentTimeMillis = System.currentTimeMillis();
		// The bounds are strict, so at exactly the start or end time the entry counts as neither
		// current nor playback.
		if (lStartTime < currentTimeMillis && currentTimeMillis < lEndTime)
			return EPG_Current;
		else if (lEndTime < currentTimeMillis)
			return EPG_PlayBack;
		else
			return EPG_Nothing;
	}

	public String getStartTime() {
		return sStartTime;
	}

	public String getEndTime() {
		return sEndTime;
	}

	public long getLongStartTime() {
		return lStartTime;
	}

	public long getLongEndTime() {
		return lEndTime;
	}

	/**
	 * An unparseable string gives 0; with both ends at 0, getPlayType returns EPG_PlayBack.
	 */
	public static Long getTimeStamp(String time) {
		Long timeStamp = 0L;
		try {
			Date date = sdf_time_long.parse(time);
			timeStamp = date.getTime();
		} catch (ParseException e) {
		}
		return timeStamp;
	}

	@Override
	public int getLayoutId() {
		return R.layout.single_listitem;
	}

	@Override
	public boolean isClickable() {
		return false;
	}

	@Override
	public View getViewForListElement(LayoutInflater layoutInflater, Context context, View view) {
		// A new layout is inflated on each call, and its title is set to the start time and name.
		LinearLayout layout = (LinearLayout) layoutInflater.inflate(this.getLayoutId(), null);

		TextView textView = (TextView) layout.findViewById(R.id.text_title);
		textView.setText(this.getContent());

		return layout;
	}
}
