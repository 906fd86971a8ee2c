/*
 * Shows one category's links as numbered rows in a list, with a favorite icon for each link marked
 * as favorite and a highlighted background for the link held in mCurrent. Every row read goes
 * straight to the category's own link list, so the adapter keeps no copy of the data. getView
 * reuses recycled rows through a ViewHolder stored as the view's tag.
 */
package com.brinoren.iptv.standard.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinoren.iptv.standard.R;
import com.brinoren.iptv.standard.utils.Const;

public class FavouriteAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	/**
	 * The category whose link list is the data source; a null category reports a count of zero.
	 */
	private CategoryEntity mFavorite;
	private SharedPreferences mPreferences;

	public FavouriteAdapter(Context context, CategoryEntity favorite) {
		mInflater = LayoutInflater.from(context);
		mFavorite = favorite;
	}

	/**
	 * Appends to the category's own list, so anything else holding that category sees the new link
	 * too.
	 */
	public void Add(LinkEntity item) {
		mFavorite.getLinkList().add(item);
	}

	/**
	 * Compared by reference in getView to choose the highlighted row; null highlights none.
	 */
	private LinkEntity mCurrent = null;

	/**
	 * Opens the "favorite" preferences once, in private mode, and returns the stored string. A
	 * missing or empty value both come back as null.
	 */
	private String LoadFavoritChannels(Context context) {
		if (mPreferences == null) {
			mPreferences = context.getSharedPreferences(Const.FILE_Favorite, Context.MODE_PRIVATE);
		}

		String result = mPreferences.getString("favorite", "");
		if (result.equals("")) {
			result = null;
		}

		return result;
	}

	public int getCount() {
		return (mFavorite != null) ? mFavorite.getLinkList().size() : 0;
	}

	public Object getItem(int position) {
		return mFavorite.getLinkList().get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Only a new row is inflated and looked up; a recycled row gets its holder back from the
		// tag.
		if (convertView == null) {
			holder = new ViewHolder();

			convertView = mInflater.inflate(R.layout.channel_listitem, null);
			holder.favorite = (ImageView) convertView
					.findViewById(R.id.cl_item_favorite);
			holder.name = (TextView) convertView
					.findViewById(R.id.cl_item_name);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		LinkEntity entity = mFavorite.getLinkList().get(position);
		// Both branches set the background, so a recycled row that was highlighted loses the
		// highlight when it shows another link.
		if (mCurrent == entity) {
			convertView.setBackgroundResource(R.drawable.category_cover);
		} else {
			convertView.setBackgroundColor(Color.TRANSPARENT);
		}
		// Rows are numbered from 1, e.g. position 0 with name "News" shows "1 News".
		holder.name.setText((position + 1) + " " + entity.getDisplayName());
		holder.favorite.setVisibility(entity.mIsFavorite ? View.VISIBLE
				: View.GONE);
		return convertView;
	}

	class ViewHolder {
		ImageView favorite;
		TextView name;
	}
}
