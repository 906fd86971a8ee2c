/*
 * Builds the category list for the channel screen from a JSON object with a pipe-separated "tag"
 * string and a "tvlist" array, and shows one name per row. The constructor fixes the order: the
 * all entry except under the hwzb flavour, favourites first or last depending on
 * display_favouriteUp, then each tag in input order. Every channel is then filed into each listed
 * category whose name its tags contain, into the all list, and into favourites when its id is
 * among the comma-separated ids kept in shared preferences. setCurrent marks the row that is drawn
 * with the highlight.
 */
package com.brinoren.iptv.standard.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brinoren.iptv.standard.BuildConfig;
import com.brinoren.iptv.standard.IptvApplication;
import com.brinoren.iptv.standard.R;
import com.brinoren.iptv.standard.utils.Const;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CatagoryAdapter extends BaseAdapter {

	private List<CategoryEntity> mList;
	private LayoutInflater mInflater;
	private CategoryEntity mCurrent;
	private CategoryEntity mAll;
	private CategoryEntity mFavorite;
	private CategoryEntity mDefault;
	private SharedPreferences mPreferences;
	private IptvApplication app;



	public CatagoryAdapter(IptvApplication app,Context context, JSONObject data) {
		this.app=app;
		mInflater = LayoutInflater.from(context);
		mAll = new CategoryEntity(context.getString(R.string.catagory_all));
		mFavorite = new CategoryEntity(context.getString(R.string.catagory_favourite));

		mList = new LinkedList<CategoryEntity>();
		// 渠道为 hwzb 时不显示全部频道
		if(!BuildConfig.FLAVOR.equals("hwzb")) {
			mList.add(mAll);
		}
		if (app.display_favouriteUp) {
			mList.add(mFavorite);
		}
		try {
			// split takes a regular expression, so the bar is escaped; "news|sports" yields two
			// categories.
			String[] tagarr = data.getString("tag").split("\\|");
			for (int i = 0; i < tagarr.length; i++) {
				CategoryEntity e = new CategoryEntity(tagarr[i]);
				// 按配置决定免费频道显示不显示
				if (!app.display_Free & e.getDisplayName().equals(context.getString(R.string.catagory_free))) {
					continue;
				} else {
					mList.add(e);
					// Each added tag is flagged default, so mDefault ends as the last tag added,
					// or stays null when none is added.
					e.setDefault(true);
					mDefault = e;
				}

			}

			JSONArray tvlist = data.getJSONArray("tvlist");
			List<LinkEntity> listAllChannels = new LinkedList<LinkEntity>();
			List<LinkEntity> listFavoriteChannels = new LinkedList<LinkEntity>();
			String[] sFavoriteChannelArr = this.LoadFavoritChannels(context).split(",");
			List<String> listFC = Arrays.asList(sFavoriteChannelArr);

			/** get all channels, all categories **/
			for (int i = 0; i < tvlist.length(); i++) {
				LinkEntity link = new LinkEntity((JSONObject) tvlist.get(i));

				// 按配置决定免费频道显示不显示
				if (!app.display_Free & !link.isFYHD()) {
					continue;
				}

				listAllChannels.add(link);
				// 获取链接放如容器
				for (CategoryEntity category : mList) {
					if (link.ContailTag(category.getDisplayName()))
						category.getLinkList().add(link);
				}
				// 标记收藏频道
				if (listFC.contains("" + link.getId())) {
					link.mIsFavorite = true;
					listFavoriteChannels.add(link);
				}

			}
			mAll.setLinkList(listAllChannels);
			mFavorite.setLinkList(listFavoriteChannels);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		// When favourites are not placed first, they are appended last, even after a JSON error.
		if (!app.display_favouriteUp) {
			mList.add(mFavorite);
		}
	}



	/**
	 * Opens the preferences only on the first call and returns an empty string when nothing is
	 * stored.
	 */
	private String LoadFavoritChannels(Context context) {
		if (mPreferences == null)
			mPreferences = context.getSharedPreferences(Const.FILE_Favorite, Context.MODE_PRIVATE);
		String fav = mPreferences.getString("favorite", "");
		return fav;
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
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.catagory_listitem, null);
			holder.name = (TextView) convertView.findViewById(R.id.channelList_catagory_text);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		CategoryEntity column = mList.get(position);
		if (column == mCurrent)
			holder.name.setBackgroundResource(R.drawable.category_cover);
		else
			holder.name.setBackgroundResource(android.R.color.transparent);

		holder.name.setText(column.getDisplayName());

		return convertView;
	}

	/**
	 * Only entries whose isCatagory() is true become current; otherwise the previous current is
	 * kept and returned, and an index out of range throws from the list.
	 */
	public CategoryEntity setCurrent(int pos) {
		CategoryEntity e = mList.get(pos);
		if (e.isCatagory()) {
			mCurrent = e;
			this.notifyDataSetChanged();
		}
		return mCurrent;
	}

	public boolean isAll(CategoryEntity e) {
		return mAll == e;
	}

	public boolean isFavorite(CategoryEntity e) {
		return mFavorite == e;
	}

	public void setAll(CategoryEntity column) {
		mAll = column;
	}

	public CategoryEntity getAll() {
		return mAll;
	}

	public CategoryEntity getFavorite() {
		return mFavorite;
	}

	public CategoryEntity getDefault() {
		return mDefault;
	}

	/**
	 * Falls back to the all entry when no name matches, even under hwzb, where that entry is not
	 * in the list.
	 */
	public CategoryEntity getByName(String name) {
		for (CategoryEntity e : mList) {
			if (e.getDisplayName().equals(name))
				return e;
		}
		return mAll;
	}
	class ViewHolder {
		TextView name;
	}

}
