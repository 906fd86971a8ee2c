/*
 * Serves a list of channels to a list view and links them into a ring. The constructor sorts the
 * given list in place and then sets each channel's previous and next neighbours, so stepping past
 * the last channel reaches the first. Rows show a one-based number, the name and a favourite mark,
 * with the current channel highlighted. setCurrent picks the current channel and getItemById finds
 * a channel by id.
 */
package com.brinoren.iptv.standard.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinoren.iptv.standard.BuildConfig;
import com.brinoren.iptv.standard.IptvApplication;
import com.brinoren.iptv.standard.R;

import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class ChannelAdapter extends BaseAdapter {
	private List<LinkEntity> mList;
	private LayoutInflater mInflater;
	private LinkEntity mCurrent = null;
	private Context mContext;
	private IptvApplication app;
	public boolean isHide = true;

	/**
	 * The caller's list itself is reordered by Order, since the adapter keeps the same list
	 * reference.
	 */
	public ChannelAdapter(Context context, List<LinkEntity> list) {
		mContext = context;
		app = (IptvApplication) mContext.getApplicationContext();
		mInflater = LayoutInflater.from(context);
		mList = list;
		Order();
	}

	/**
	 * 频道排序,并把频道首尾相连成环形链表
	 */
	public void Order() {

		// 按观看数量排序,如果有相同的观众数量的频道,在用名称排序
		if (IptvApplication.orderByStatistics) {
			Comparator<LinkEntity> comp = new Comparator<LinkEntity>() {
				public int compare(LinkEntity p1, LinkEntity p2) {
					// A higher Statistics value sorts first: 10 against 3 returns -1, so the
					// channel with 10 comes ahead, and equal counts fall back to Chinese collation
					// of the names.
					return p1.Statistics == p2.Statistics ? Collator.getInstance(Locale.CHINESE).compare(p1.getDisplayName(), p2.getDisplayName())
							: p1.Statistics > p2.Statistics ? -1 : 1;
				}
			};
			Collections.sort(mList, comp);
		} else {
			// 按名称排序
			Comparator<LinkEntity> comp = new Comparator<LinkEntity>() {
				public int compare(LinkEntity p1, LinkEntity p2) {
					// 渠道为 hwzb 时根据频道顺序号排序
					if (BuildConfig.FLAVOR.equals("hwzb")) {
						// Lower sequence numbers come first, and channels with equal sequence
						// numbers are ordered by name.
						return p1.getSequence() == p2.getSequence() ? Collator.getInstance(Locale.CHINESE).compare(p1.getDisplayName(), p2.getDisplayName())
								: p1.getSequence() <= p2.getSequence() ? -1 : 1;
					} else {
						return Collator.getInstance(Locale.CHINESE).compare(p1.getDisplayName(), p2.getDisplayName());
					}
				}
			};
			Collections.sort(mList, comp);
		}
		// 设置上下临链接
		if (mList != null && mList.size() > 0) {
			LinkEntity head = mList.get(0);
			LinkEntity last = head;
			// A single channel closes the ring on itself.
			LinkEntity next = head;
			// For channels A, B and C, the loop links A with B and B with C, and the lines after
			// it set C.next to A and A.previous to C.
			for (int i = 1; i < mList.size(); i++) {
				last = mList.get(i - 1);
				next = mList.get(i);
				next.setPrevious(last);
				last.setNext(next);
			}
			if (next != null) {
				next.setNext(head);
				head.setPrevious(next);
			}
		}
	}

	/**
	 * Linear search; an unknown id gives the first channel, and an empty list gives null.
	 */
	public LinkEntity getItemById(int id) {
		for (LinkEntity e : mList) {
			if (e.getId() == id)
				return e;
		}
		return mList != null && mList.size() > 0 ? mList.get(0) : null;
	}

	@Override
	public int getCount() {
		return mList != null ? mList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			ViewHolder holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.channel_listitem, null);
			holder.favorite = (ImageView) convertView.findViewById(R.id.cl_item_favorite);
			holder.index = (TextView) convertView.findViewById(R.id.cl_item_index);
			holder.name = (TextView) convertView.findViewById(R.id.cl_item_name);
			convertView.setTag(holder);
		} else {
			// While isHide is true, only newly inflated rows are filled in, and a reused row comes
			// back showing what it showed before.
			if (isHide) {
				return convertView;
			}
		}

		LinkEntity link = mList.get(position);
		if (mCurrent == link)
			convertView.setBackgroundResource(R.drawable.category_cover);
		else
			convertView.setBackgroundColor(Color.TRANSPARENT);
		ViewHolder holder = (ViewHolder) convertView.getTag();
		// Numbers are one-based, so position 0 shows "1 ".
		holder.index.setText((position + 1) + " ");
		holder.name.setText(link.getDisplayName());
		holder.favorite.setVisibility(link.mIsFavorite ? View.VISIBLE : View.GONE);
		return convertView;
	}

	/**
	 * A position out of range leaves the current channel as it was and returns it, which may be
	 * null.
	 */
	public LinkEntity setCurrent(int pos) {
		if (0 <= pos && pos < mList.size()) {
			mCurrent = mList.get(pos);
			this.notifyDataSetChanged();
		}
		return mCurrent;
	}

	public int indexOf(LinkEntity link) {
		return mList.indexOf(link);
	}

	class ViewHolder {
		ImageView favorite;
		TextView index;
		TextView name;
	}
}
