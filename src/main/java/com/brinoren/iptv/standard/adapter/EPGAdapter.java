package com.brinoren.iptv.standard.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The programme guide of the current channel; the guides already read are kept per channel id.
 */
public class EPGAdapter extends BaseAdapter {
	private Context mContext;
	private LayoutInflater mInflater;
	private Map<Integer, List<EPGEntity>> mEPGs = new HashMap<Integer, List<EPGEntity>>();
	private List<EPGEntity> mCurrent = new ArrayList<EPGEntity>();

	public EPGAdapter(Context context) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
	}

	/**
	 * Reads a JSON array of {"name", "epgtime", "date"} in time order into a chain of entries.
	 */
	public void setEPG(LinkEntity link, String text) {
		List<EPGEntity> list = new ArrayList<EPGEntity>();
		try {
			JSONArray array = new JSONArray(text);
			EPGEntity last = null;
			for (int i = 0; i < array.length(); i++) {
				EPGEntity e = new EPGEntity(array.getJSONObject(i), last);
				e.mIndex = i;
				list.add(e);
				last = e;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mEPGs.put(link.getId(), list);
		mCurrent = list;
		notifyDataSetChanged();
	}

	/** A channel whose guide is not held becomes the current one with an empty list; false then. */
	public boolean setCurrent(int channelId) {
		List<EPGEntity> list = mEPGs.get(channelId);
		mCurrent = list != null ? list : new ArrayList<EPGEntity>();
		notifyDataSetChanged();
		return list != null;
	}

	public EPGEntity getCurrentEPG() {
		for (EPGEntity e : mCurrent) {
			if (e.getPlayType() == EPGEntity.EPG_Current)
				return e;
		}
		return null;
	}

	@Override
	public int getCount() {
		return mCurrent.size();
	}

	@Override
	public Object getItem(int position) {
		return mCurrent.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean isEnabled(int position) {
		return mCurrent.get(position).isClickable();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return mCurrent.get(position).getViewForListElement(mInflater, mContext, convertView);
	}
}
