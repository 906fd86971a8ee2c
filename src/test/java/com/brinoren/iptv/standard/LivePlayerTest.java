package com.brinoren.iptv.standard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.brinoren.iptv.standard.adapter.CatagoryAdapter;
import com.brinoren.iptv.standard.adapter.CategoryEntity;
import com.brinoren.iptv.standard.adapter.FccsServer;
import com.brinoren.iptv.standard.adapter.LinkEntity;
import com.brinoren.iptv.standard.dialog.SelectorDialog;
import com.brinoren.iptv.standard.model.LivePlayer_Model;
import com.brinoren.iptv.standard.model.Login_Model;
import com.brinoren.iptv.standard.model.iModel;
import com.brinoren.iptv.standard.net.NetHelper;
import com.brinoren.iptv.standard.subscription.Suppiler;
import com.brinoren.iptv.standard.subscription.UserInfo;
import com.brinoren.iptv.standard.view.ChannelListBar;
import com.brinoren.iptv.standard.view.EPGView;
import com.brinoren.iptv.standard.view.VideoView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.ServerStandIn;

/**
 * LivePlayer started as LaunchPage starts it, once Login_Model has signed in a stand-in
 * account and read its channels (the bind prompt, as when it is closed, goes on to the channels).
 */
@RunWith(RobolectricTestRunner.class)
public class LivePlayerTest {
	private ServerStandIn server;
	private IptvApplication app;
	/**
	 * The running player's controller. tearDown closes it and sets it to null, so there is never
	 * more than one player.
	 */
	private ActivityController<LivePlayer> controller;
	private LivePlayer player;

	@Before
	public void setUp() throws Exception {
		server = Host.reset();
		app = (IptvApplication) RuntimeEnvironment.getApplication();
		// The supplier id and both key statistics maps are static, so they are cleared before each
		// test.
		Suppiler.setId(0);
		LivePlayer_Model.mKeyMapStatistics.clear();
		LivePlayer_Model.mKeyMapStatisticsLast.clear();
		// The FCCS list of the DNS answer, as LaunchPage leaves it.
		FccsServer.setFccsServer(new JSONArray().put("fccs1.example:9000"));
		// No current FCCS server is chosen yet, as at a fresh start.
		FccsServer.setCurrentFccsServer(null);
		// The system player: Robolectric's shadow keeps the address it is given.
		IptvApplication.useIjk = false;
	}

	@After
	public void tearDown() {
		// Taking the player through pause, stop and destroy keeps its work from running into the
		// next test. With no player, nothing happens.
		if (controller != null)
			controller.pause().stop().destroy();
		controller = null;
	}

	private void start(boolean paid) throws Exception {
		String[] account = server.newAccount();
		if (paid)
			server.setPaid(account[0], true);
		app.gUserInfo.buildUserInfo(app, account[0], account[1]);
		restart();
	}

	/** Signs in with the stored account and starts LivePlayer; a running one is closed first. */
	private void restart() throws Exception {
		tearDown();
		final Login_Model login = new Login_Model(app);
		final boolean[] done = { false };
		login.setOnPreparedListener(new iModel.OnPreparedListener() {
			public void onPrepared(String mode) {
				done[0] = true;
			}
		});
		// The BIND prompt is answered with getChannels, as a closed prompt does. onPrepared then
		// marks the channels as read.
		login.setOnInfoListener(new iModel.OnInfoListener() {
			public boolean onInfo(String arg, int what, int extra) {
				if (what == Login_Model.BIND)
					login.getChannels();
				return false;
			}
		});
		// Called with only the app, this reads the stored account and must find one.
		assertTrue(app.gUserInfo.buildUserInfo(app));
		login.Login();
		until(new Callable<Boolean>() {
			public Boolean call() {
				return done[0];
			}
		});
		// The player is built only after the channels are read, as LaunchPage starts it. The wait
		// ends once it has chosen a current channel.
		controller = Robolectric.buildActivity(LivePlayer.class, new Intent(app, LivePlayer.class)).setup();
		player = controller.get();
		until(new Callable<Boolean>() {
			public Boolean call() {
				return player.mCurrentLink != null;
			}
		});
	}

	/** LivePlayer created as the host creates it, before its model's start message is handled. */
	private void open() {
		tearDown();
		assertTrue(app.gUserInfo.buildUserInfo(app));
		// Only create runs, so the model's start message is not yet handled. The caller runs
		// start, resume and visible itself.
		controller = Robolectric.buildActivity(LivePlayer.class, new Intent(app, LivePlayer.class)).create();
		player = controller.get();
	}

	/**
	 * True while the latest showing dialog is the recharge selector.
	 */
	private static final Callable<Boolean> RECHARGE_SELECTOR = new Callable<Boolean>() {
		public Boolean call() {
			return Host.dialog() instanceof SelectorDialog;
		}
	};

	private static void until(Callable<Boolean> condition) throws Exception {
		// Settles for up to 20 s and fails the test with "timed out" if the condition never holds.
		assertTrue("timed out", Host.until(condition, 20000));
	}

	private ChannelListBar list() {
		return (ChannelListBar) player.findViewById(R.id.channelList);
	}

	private Callable<Boolean> current(final int id) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return player.mCurrentLink != null && player.mCurrentLink.getId() == id;
			}
		};
	}

	private String path() {
		// Robolectric's VideoView shadow keeps the path the player set.
		return shadowOf((VideoView) player.findViewById(R.id.vv)).getVideoPath();
	}

	private String text(int id) {
		return ((TextView) player.findViewById(id)).getText().toString();
	}

	/** Clicks the category, then the channel of the list, as a user does. */
	private void click(int category, int channel) {
		ListView c = list().getCatagory();
		// A null view is passed, and the position doubles as the id. The category click fills the
		// channel list clicked next.
		c.performItemClick(null, category, category);
		list().getList().performItemClick(null, channel, channel);
	}

	@Test
	public void watchFreeChannelThenRefusedHdChannelOpensRecharge() throws Exception {
		start(false);
		// A trial account starts on a free channel: the player gets the address LetvParser read.
		assertEquals(203, player.mCurrentLink.getId());
		until(new Callable<Boolean>() {
			public Boolean call() {
				return "http://letv.example/stream/three.ts".equals(path());
			}
		});
		// Position 3 of category 0 is the HD channel, which a trial account may not play.
		click(0, 3);
		assertEquals("News One HD", player.mCurrentLink.getDisplayName());
		until(RECHARGE_SELECTOR);
	}

	@Test
	public void refusedHdChannelSwitchedAgainGetsNoStream() throws Exception {
		IptvApplication.useIjk = true;
		start(false);
		// The free channel first plays, so that no late report of its stream lands on the next.
		final LinkEntity free = player.mCurrentLink;
		until(new Callable<Boolean>() {
			public Boolean call() {
				return free.mIsPlaying;
			}
		});
		click(0, 3);
		final LinkEntity hd = player.mCurrentLink;
		until(RECHARGE_SELECTOR);
		// The IP re-check's "same network" switches the current channel again.
		player.modelHandler.sendEmptyMessage(1);
		until(new Callable<Boolean>() {
			public Boolean call() {
				// The local server must report f101 bound to the FCCS server with no bytes.
				// String.valueOf turns a null answer into "null", so the check does not throw
				// while the server is not up.
				return String.valueOf(NetHelper.fastGet(IptvApplication.LOCAL_Server + "api?func=query_chan_data_info"))
						.contains("<id>f101</id>\n<server>fccs1.example:9000</server>\n<health>1</health>\n<bytes>0</bytes>");
			}
		});
		// One more second of settling, and the refused HD channel must still not be playing.
		Host.settle(1000);
		assertFalse(hd.mIsPlaying);
	}

	@Test
	public void watchPaidHdChannelPlaysLocalStream() throws Exception {
		IptvApplication.useIjk = true;
		start(true);
		click(0, 3);
		final LinkEntity hd = player.mCurrentLink;
		// The paid account plays channel 101 from the local server on port 9906.
		assertEquals(101, hd.getId());
		until(new Callable<Boolean>() {
			public Boolean call() {
				return hd.mIsPlaying;
			}
		});
		assertEquals("http://127.0.0.1:9906/f101.ts", hd.getVideoPath());
		// No dialog is shown, so no recharge is asked for.
		assertEquals(null, Host.dialog());
	}

	@Test
	public void browseSwitchesByKeyAndRestoresLastChannel() throws Exception {
		start(false);
		ListView categories = list().getCatagory();
		// Four categories: "All", "News", "Free", then "Favourites".
		assertEquals(4, categories.getCount());
		String[] names = { "All", "News", "Free", "Favourites" };
		for (int i = 0; i < names.length; i++)
			assertEquals(names[i], ((CategoryEntity) categories.getItemAtPosition(i)).getDisplayName());
		// A trial account starts in the default category (the last tag), on its first channel.
		assertEquals(3, list().getList().getCount());
		assertEquals(203, player.mCurrentLink.getId());
		// From 203, down moves to 202 when the key is released.
		player.onKeyUp(KeyEvent.KEYCODE_DPAD_DOWN, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN));
		until(current(202));
		// restart signs in again and builds a new player, which goes back to the last channel,
		// 202.
		restart();
		assertEquals(202, player.mCurrentLink.getId());
		// With no channels at all, down finds none to switch to.
		app.gCatagoryAdapter = new CatagoryAdapter(app, app, new JSONObject("{\"tag\":\"News\",\"tvlist\":[]}"));
		open();
		// The rest of the lifecycle runs by hand. The wait ends once the channel list view exists.
		controller.start().resume().visible();
		until(new Callable<Boolean>() {
			public Boolean call() {
				return player.findViewById(R.id.channelList) != null;
			}
		});
		player.onKeyUp(KeyEvent.KEYCODE_DPAD_DOWN, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN));
		Host.settle(1500);
		// After 1.5 s there is still no current channel.
		assertEquals(null, player.mCurrentLink);
	}

	@Test
	public void numberKeysPickTheChannelOfTheList() throws Exception {
		start(false);
		// The digits build the number shown in program_number. "02" marks the list's second
		// channel, 202, in the list.
		press(new int[] { KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_2 });
		assertEquals("02", text(R.id.program_number));
		assertEquals(202, list().getCurrentChannel().getId());
		// A fourth digit starts again; numbers outside the list select nothing.
		press(new int[] { KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_4 });
		// After 0 and 2, the 9 makes "029", which is outside the three-channel list. The 4 is a
		// fourth digit, so the entry starts over at "4", also outside, and 202 stays marked.
		assertEquals("4", text(R.id.program_number));
		assertEquals(202, list().getCurrentChannel().getId());
		// DEL clears the entry, and 3 picks the third channel, 201.
		press(new int[] { KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_3 });
		assertEquals("3", text(R.id.program_number));
		// The switch comes after a delay, so right after the keys the current channel is still
		// 203. Once 201 is current, the number box is hidden.
		assertEquals(203, player.mCurrentLink.getId());
		until(current(201));
		assertEquals(View.GONE, player.findViewById(R.id.program_number).getVisibility());
		// A digit while the channel list is still loading, before the model's start message, is
		// ignored.
		open();
		press(new int[] { KeyEvent.KEYCODE_5 });
		controller.start().resume().visible();
		// Without a login, the player goes back to the last channel, 201, and the early digit
		// leaves no number.
		until(current(201));
		assertEquals(View.GONE, player.findViewById(R.id.program_number).getVisibility());
	}

	private void press(int[] keys) {
		for (int key : keys)
			player.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
		// Key handling posts work, so the looper is idled after all the keys.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The current and next of the stand-in's programmes for channels without their own (epg.txt, "*"). */
	private static String programmes(Date at) {
		// Nine times bound eight programmes: programme i runs from times[i] up to times[i+1].
		String[] times = { "00:00", "06:00", "09:00", "12:00", "14:00", "18:00", "20:00", "23:00", "23:59" };
		String[] names = { "Night Music", "Morning News", "Documentary", "Midday News", "Afternoon Film",
				"Evening News", "Prime Time Show", "Late News" };
		// "HH:mm" strings sort in time order, so a string comparison finds the slot. For example,
		// 13:05 is at least "12:00" and below "14:00", which gives "12:00 Midday News\n14:00
		// Afternoon Film".
		String now = new SimpleDateFormat("HH:mm").format(at);
		String expected = "";
		for (int i = 0; i < names.length; i++)
			if (now.compareTo(times[i]) >= 0 && now.compareTo(times[i + 1]) < 0)
				expected = times[i] + " " + names[i] + "\n" + (i + 1 < names.length ? times[i + 1] + " " + names[i + 1] : "");
		return expected;
	}

	@Test
	public void epgShowsCurrentAndNextProgrammeAndNoneWithoutGuide() throws Exception {
		// Taken before the start, so the programmes of either moment count.
		final Date started = new Date();
		start(false);
		// A programme may end during the wait: the ones of the start or of now.
		Callable<Boolean> shown = new Callable<Boolean>() {
			public Boolean call() {
				String line = text(R.id.epg_short);
				return line.equals(programmes(started)) || line.equals(programmes(new Date()));
			}
		};
		until(shown);
		// 202 has no guide (the EPG host answers 404). Its fetch, ending after the switch back to
		// 203, blacklists 202 alone.
		View epg = player.findViewById(R.id.epgview);
		((EPGView) epg).refreshEPG(list().getChannelById(202));
		((EPGView) epg).refreshEPG(player.mCurrentLink);
		// Waits until no AsyncTask work runs, so both fetches are done before the next refresh.
		assertTrue(Host.backgroundIdle(20000));
		((EPGView) epg).refreshEPG(player.mCurrentLink);
		until(shown);
		// No guide for 202 on later visits either.
		for (int visit = 0; visit < 2; visit++) {
			player.onKeyUp(KeyEvent.KEYCODE_DPAD_DOWN, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN));
			until(current(202));
			until(new Callable<Boolean>() {
				public Boolean call() {
					return text(R.id.epg_short).equals("");
				}
			});
			// The EPG button leaves the guide hidden for a channel that has none.
			player.findViewById(R.id.control_epg).performClick();
			assertEquals(View.GONE, epg.getVisibility());
			player.onKeyUp(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP));
			until(current(203));
			until(shown);
		}
	}

	@Test
	public void infoBarShowsChannelAndDealerMessages() throws Exception {
		start(true);
		TextSwitcher name = (TextSwitcher) player.findViewById(R.id.control_programinfo);
		// The paid account starts on "Free Movies", shown in the info bar's switcher.
		assertEquals("Free Movies", ((TextView) name.getCurrentView()).getText().toString());
		final String qid = UserInfo.getQID();
		until(new Callable<Boolean>() {
			public Boolean call() {
				// The dealer line names the signed-in account and comes after sign-in, so the test
				// waits for it.
				return text(R.id.ad1).equals("Dealer 7 welcomes account " + qid);
			}
		});
		assertEquals("Your plan is active", text(R.id.ad2));
	}

	@Test
	public void controllerBarFavouriteRatioAndEpg() throws Exception {
		start(false);
		// Center opens the controller bar before its buttons are clicked.
		player.onKeyUp(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
		player.findViewById(R.id.control_favourite).performClick();
		assertTrue(player.mCurrentLink.mIsFavorite);
		// Each click moves app.ratio on by one and wraps after 3, so clicks 1 to 4 give 1, 2, 3,
		// 0.
		for (int i = 1; i <= 4; i++) {
			player.findViewById(R.id.control_vratio).performClick();
			assertEquals(i % 4, app.ratio);
		}
		View epg = player.findViewById(R.id.epgview);
		player.findViewById(R.id.control_epg).performClick();
		assertEquals(View.VISIBLE, epg.getVisibility());
		player.findViewById(R.id.control_epg).performClick();
		assertEquals(View.GONE, epg.getVisibility());
		// The favourite survives a restart, then is removed.
		restart();
		assertTrue(player.mCurrentLink.mIsFavorite);
		// The favourites category holds exactly the one marked channel.
		assertEquals(1, app.gCatagoryAdapter.getFavorite().getLinkList().size());
		player.onKeyUp(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
		player.findViewById(R.id.control_favourite).performClick();
		// Removing the mark also survives a restart, which leaves the favourites empty.
		restart();
		assertFalse(player.mCurrentLink.mIsFavorite);
		assertEquals(0, app.gCatagoryAdapter.getFavorite().getLinkList().size());
	}
}
