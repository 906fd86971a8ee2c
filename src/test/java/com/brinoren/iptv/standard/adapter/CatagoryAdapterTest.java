/*
 * Builds CatagoryAdapter from a fixed reply whose tag field "News|Free" names the categories, and
 * checks the category names and order, the channels each holds, lookups by name and the default.
 * It also checks how the saved "favorite" preference and the application flags display_Free and
 * display_favouriteUp change these.
 */
package com.brinoren.iptv.standard.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.brinoren.iptv.standard.IptvApplication;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CatagoryAdapterTest {
	private final IptvApplication app = (IptvApplication) RuntimeEnvironment.getApplication();

	/**
	 * Channel 1 is tagged News, channel 2 is tagged Free and News and carries an address list, and
	 * channel 3 has no tags.
	 */
	private CatagoryAdapter adapter() throws Exception {
		return new CatagoryAdapter(app, app, new JSONObject("{tag:'News|Free',tvlist:["
				+ "{tvid:1,filmname:'One',filmid:'f1',tvtag:['News']},"
				+ "{tvid:2,filmname:'Two',urls:['u'],tvtag:['Free','News']},"
				+ "{tvid:3,filmname:'Three',filmid:'f3'}]}"));
	}

	/**
	 * Joins the display names of every category in adapter order, space-separated.
	 */
	private static String names(CatagoryAdapter a) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < a.getCount(); i++)
			sb.append(((CategoryEntity) a.getItem(i)).getDisplayName()).append(' ');
		return sb.toString().trim();
	}

	/**
	 * Concatenates the ids of a category's channels, so channels 1, 2 and 3 give "123".
	 */
	private static String ids(CategoryEntity e) {
		StringBuilder sb = new StringBuilder();
		for (LinkEntity l : e.getLinkList())
			sb.append(l.getId());
		return sb.toString();
	}

	@Test
	public void categoriesOfTheTagsAndSavedFavourites() throws Exception {
		// Favourites are stored as comma-separated ids with a trailing comma, so "2,3," marks
		// channels 2 and 3.
		app.getSharedPreferences("favorite", Context.MODE_PRIVATE).edit().putString("favorite", "2,3,").commit();
		CatagoryAdapter a = adapter();
		assertEquals("All News Free Favourites", names(a));
		assertEquals("123", ids(a.getAll()));
		assertEquals("12", ids(a.getByName("News")));
		// An unknown name such as "Sport" falls back to the All category itself, not to an empty
		// one.
		assertSame(a.getAll(), a.getByName("Sport"));
		assertSame(a.getByName("Free"), a.getDefault());
		assertEquals("23", ids(a.getFavorite()));
		assertTrue(a.getFavorite().getLinkList().get(0).mIsFavorite);
	}

	@Test
	public void freeChannelsLeftOutAndFavouritesFirst() throws Exception {
		// Channel 2 is the only one tagged Free. Hiding free channels therefore drops it from All
		// and News, removes the Free category, and makes News the default; Favourites moves up to
		// second place.
		app.display_Free = false;
		app.display_favouriteUp = true;
		CatagoryAdapter a = adapter();
		assertEquals("All Favourites News", names(a));
		assertEquals("13", ids(a.getAll()));
		assertEquals("1", ids(a.getByName("News")));
		assertSame(a.getByName("News"), a.getDefault());
		// No favourites are saved in this test, so the category is empty.
		assertEquals("", ids(a.getFavorite()));
	}
}
