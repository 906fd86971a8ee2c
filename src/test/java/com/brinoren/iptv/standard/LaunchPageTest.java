package com.brinoren.iptv.standard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.brinoren.iptv.standard.adapter.FccsServer;
import com.brinoren.iptv.standard.dialog.BindDialog;
import com.brinoren.iptv.standard.dialog.ComfirmNewUserDialog;
import com.brinoren.iptv.standard.dialog.GiftCardDialog;
import com.brinoren.iptv.standard.dialog.LoginDialog;
import com.brinoren.iptv.standard.dialog.ResultDialog;
import com.brinoren.iptv.standard.dialog.UpdateDialog;
import com.brinoren.iptv.standard.dialog.VipCodeDialog;
import com.brinoren.iptv.standard.h5.TrialDialog_h5;
import com.brinoren.iptv.standard.subscription.UserInfo;
import com.brinoren.iptv.standard.view.SecurityCheckView;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.ServerStandIn;

/** The start, the update offer, sign-in with a stored account, a new account. */
@RunWith(RobolectricTestRunner.class)
public class LaunchPageTest {
	private IptvApplication app;
	private ServerStandIn server;

	@Before
	public void reset() {
		server = Host.reset();
		app = (IptvApplication) RuntimeEnvironment.getApplication();
		LoginDialog.setCode(0);
		// The start's DNS look-up sets it; a cold start has the declared default.
		IptvApplication.CMS_Server = "unset";
		// These statics outlive a test, so they are put back as a cold start has them: the first
		// CMS, no security-check path and an empty FCCS list.
		IptvApplication.useCMS_Server2 = false;
		SecurityCheckView.CheckPath = null;
		FccsServer.setFccsServer(new JSONArray());
	}

	private Activity start() {
		// setup runs create, start and resume, so the start's background work has begun when this
		// returns.
		return Robolectric.buildActivity(LaunchPage.class).setup().get();
	}

	private static void click(Dialog d, int id) {
		d.findViewById(id).performClick();
		// The click's handler may post work, so 50 ms of settling lets it run before the next
		// step.
		Host.settle(50);
	}

	/** Calls the trial page's script interface as its page does. */
	private static void trialPage(String method, Object... args) throws Exception {
		// Waits for the trial dialog, then calls its WebView's "obj_trial" interface by
		// reflection.
		Host.script((WebView) Host.shown(TrialDialog_h5.class).findViewById(R.id.webview_h5), "obj_trial", method, args);
		Host.settle(50);
	}

	@Test
	public void startFindsServersAndOpensTrialPage() {
		Activity page = start();
		Host.shown(TrialDialog_h5.class);
		assertEquals(Host.CMS, IptvApplication.CMS_Server);
		assertEquals("fccs1.example:9000", FccsServer.getFccsServer());
		assertEquals("api/Client/SecurityCheck", SecurityCheckView.CheckPath);
		assertEquals("tv_20140628.zip", IptvApplication.gTV_LogoPackageName);
		assertTrue(Host.screen(page).contains("[ijk] decoder is on"));

		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the start opens NetTest instead and finishes.
		shadowOf(cm).setActiveNetworkInfo(null);
		// Drops the activities the first start opened, so the next one read comes from the second
		// start.
		shadowOf(app).clearNextStartedActivities();
		page = start();
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(NetTest.class.getName(), next.getComponent().getClassName());
		assertTrue(page.isFinishing());
	}

	@Test
	public void newerVersionIsOfferedDownloadedAndInstalled() throws Exception {
		server.addVersion(20170215, "2.1");
		try {
			Activity page = start();
			UpdateDialog update = Host.shown(UpdateDialog.class);
			assertTrue(Host.screen(null).contains("Version 2.1"));
			TextView cancel = (TextView) update.findViewById(R.id.update_btn_cancel);
			// The cancel button counts down from 60.
			assertTrue(cancel.getText().toString().endsWith("(60)"));
			// Moving the looper 61 s lets the countdown reach zero, and the dialog closes itself.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
			assertFalse("cancel clicks itself at 0", update.isShowing());

			start();
			update = Host.shown(UpdateDialog.class);
			click(update, R.id.update_btn_ok);
			Intent install = null;
			// The download runs in the background, so this settles for up to 10 s while it waits
			// for the install intent.
			for (int i = 0; i < 200 && install == null; i++) {
				Host.settle(50);
				install = shadowOf(app).getNextStartedActivity();
			}
			assertEquals(Intent.ACTION_VIEW, install.getAction());
			assertEquals("application/vnd.android.package-archive", install.getType());
			File apk = new File(install.getData().getPath());
			// The file name is built from the offer's package and version number.
			assertTrue(apk.getName().equals("com.beiketv_20170215.apk") && apk.length() > 0);
			// An offer without an address has nothing to download: only cancel shows.
			UpdateDialog bare = new UpdateDialog(page, "{\"Package\":\"com.beiketv\",\"Version\":20170215}");
			bare.show();
			assertEquals(View.GONE, bare.findViewById(R.id.update_btn_ok).getVisibility());
		} finally {
			server.removeVersion(20170215);
		}
	}

	@Test
	public void storedAccountSignsInAndStartsPlayer() throws Exception {
		String[] account = server.newAccount();
		// With an account stored before the start, LaunchPage signs in with it instead of opening
		// the trial page.
		app.gUserInfo.buildUserInfo(app, account[0], account[1]);
		start();
		GiftCardDialog gift = Host.shown(GiftCardDialog.class);
		// Choosing later on the bind prompt lets the sign-in go on to load the channels.
		click(Host.shown(BindDialog.class), R.id.bind_later);
		// After sign-in, the stored password differs from the one used, and the one used is kept
		// as the last password.
		assertFalse(UserInfo.getQPWD().equals(account[1]));
		assertEquals(account[1], app.gUserInfo.getLastQPWD());
		String tip = null;
		// The last toast whose view holds a tipmsg text gives the tip, which names the account and
		// its trial state.
		for (Toast t : shadowOf(app).getShownToasts())
			if (t.getView() != null && t.getView().findViewById(R.id.tipmsg) != null)
				tip = ((TextView) t.getView().findViewById(R.id.tipmsg)).getText().toString();
		assertEquals(account[0] + " (trial)", tip);
		assertTrue(Host.until(new Callable<Boolean>() {
			public Boolean call() {
				return app.gCatagoryAdapter != null;
			}
		}, 20000));
		assertEquals(6, app.gCatagoryAdapter.getAll().getLinkList().size());
		// Nothing starts while the gift card dialog is open; declining it opens the player.
		assertEquals(null, shadowOf(app).peekNextStartedActivity());

		click(gift, R.id.giftcard_btn_no);
		Activity player = Host.next();
		assertTrue(player instanceof LivePlayer);
	}

	@Test
	public void savedAccountServerIsUsedFromAColdStart() throws Exception {
		String[] account = server.newAccount();
		app.gUserInfo.buildUserInfo(app, account[0], account[1]);
		// With "UseCMSServer2" stored, a cold start uses the second CMS instead of the DNS
		// address.
		app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("UseCMSServer2", true).commit();
		start();
		GiftCardDialog gift = Host.shown(GiftCardDialog.class);
		assertEquals("http://cms2.example:8013/", IptvApplication.CMS_Server);
		click(Host.shown(BindDialog.class), R.id.bind_later);
		assertTrue(Host.until(new Callable<Boolean>() {
			public Boolean call() {
				return app.gCatagoryAdapter != null;
			}
		}, 20000));
		click(gift, R.id.giftcard_btn_no);
		assertTrue(Host.next() instanceof LivePlayer);

		// The setting is turned off and the statics are reset as on a cold start, so the DNS
		// address comes back.
		app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("UseCMSServer2", false).commit();
		IptvApplication.CMS_Server = "unset";
		IptvApplication.useCMS_Server2 = false;
		start();
		Host.shown(GiftCardDialog.class);
		assertEquals(Host.CMS, IptvApplication.CMS_Server);
	}

	@Test
	public void newAccountFromLoginDialogOrTrialCard() throws Exception {
		Activity page = start();
		// Skipping the trial page leads to the login dialog.
		trialPage("Skip");
		LoginDialog login = Host.shown(LoginDialog.class);
		// An empty password is refused with a toast, and the dialog stays open.
		click(login, R.id.login_yes);
		assertTrue(login.isShowing());
		assertEquals(app.getString(R.string.login_error_empty_pwd), ShadowToast.getTextOfLatestToast());

		click(login, R.id.login_no);
		BindDialog retrieve = Host.shown(BindDialog.class);
		assertEquals(app.getString(R.string.retrieve), ((TextView) retrieve.findViewById(R.id.bind_title)).getText());
		// A refused retrieve closes, and the app stays on the login dialog.
		click(retrieve, R.id.bind_email);
		((EditText) retrieve.findViewById(R.id.bind_input)).setText("nobody@example.com");
		((EditText) retrieve.findViewById(R.id.bind_code)).setText("123456");
		// The retrieve runs in the background, so this settles for up to 10 s until its dialog
		// closes.
		click(retrieve, R.id.bind_yes);
		for (int i = 0; i < 200 && retrieve.isShowing(); i++)
			Host.settle(50);
		assertTrue(login.isShowing());

		click(login, R.id.login_new);
		ComfirmNewUserDialog yes = Host.shown(ComfirmNewUserDialog.class);
		// The confirm dialog's yes creates the account only after the y, e and s buttons are
		// pressed.
		click(yes, R.id.account_create_btn_y);
		click(yes, R.id.account_create_btn_e);
		click(yes, R.id.account_create_btn_s);
		click(yes, R.id.account_create_btn_yes);
		Host.shown(BindDialog.class);
		String created = UserInfo.getQID();
		assertTrue(created.startsWith("8000"));
		assertFalse(login.findViewById(R.id.login_new).isEnabled());

		VipCodeDialog vip = new VipCodeDialog(page);
		vip.show();
		// The keys are 1, 2, back, 9, 0. back removes the 2, which leaves "190", and yes closes
		// the dialog.
		for (int id : new int[] { R.id.vipcode_btn_1, R.id.vipcode_btn_2, R.id.vipcode_btn_back, R.id.vipcode_btn_9,
				R.id.vipcode_btn_0, R.id.vipcode_btn_yes })
			click(vip, id);
		assertEquals("190", vip.VipCode);
		assertFalse(vip.isShowing());

		// A fresh reset drops the created account, so the start shows the trial page again.
		Host.reset();
		start();
		trialPage("Trial", "1234-5678-90");
		ResultDialog result = Host.shown(ResultDialog.class);
		assertEquals("The card is not valid", ((TextView) result.findViewById(R.id.result_content)).getText());
		// Sent without dashes, a 10-digit number padded with "00".
		server.setCardValid("123456789000", true);
		start();
		trialPage("Trial", "1234-5678-90");
		// The trial card makes and stores an account in the background, so the wait ends once an
		// ID is stored.
		assertTrue(Host.until(new Callable<Boolean>() {
			public Boolean call() {
				return UserInfo.getQID().length() > 0;
			}
		}, 20000));
		String trial = UserInfo.getQID();
		assertFalse(trial.equals(created));
		UserInfo.remove();
		// Clearing the account and then rebuilding it from storage shows that the trial account
		// was saved, not only held in memory.
		assertTrue(app.gUserInfo.buildUserInfo(app));
		assertEquals("stored", trial, UserInfo.getQID());
	}
}
