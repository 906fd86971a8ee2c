package com.brinoren.iptv.standard.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.brinoren.iptv.standard.Host;
import com.brinoren.iptv.standard.IptvApplication;
import com.brinoren.iptv.standard.IptvSettings;
import com.brinoren.iptv.standard.LaunchPage;
import com.brinoren.iptv.standard.NetTest;
import com.brinoren.iptv.standard.R;
import com.brinoren.iptv.standard.h5.Announcement_h5;
import com.brinoren.iptv.standard.h5.TrialDialog_h5;
import com.brinoren.iptv.standard.h5.dialog.AccountDialog_h5;
import com.brinoren.iptv.standard.h5.dialog.LoginDialog_h5;
import com.brinoren.iptv.standard.view.FirstTips;
import com.brinoren.iptv.standard.view.VolumeBar;

import java.io.File;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.ServerStandIn;

/**
 * The dialogs against the server stand-in, with a stand-in account stored as the app
 * stores it. The dialogs are shown on an app activity (NetTest, created only: it runs no check).
 */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
	private ServerStandIn server;
	private IptvApplication app;
	private Activity host;
	private String qid;
	/**
	 * Set by announcementKeys() and read by announcements(), so the first must run before the
	 * second.
	 */
	private View player;

	@Before
	public void signIn() {
		server = Host.reset();
		app = (IptvApplication) RuntimeEnvironment.getApplication();
		// The keys are static, so clearing them makes announcementKeys() wait for this test's
		// fetch instead of an earlier test's result.
		IptvApplication.AnnouncementKeys = null;
		host = Robolectric.buildActivity(NetTest.class).create().get();
		// account[0] is the id the dialogs show; both parts are passed to buildUserInfo as the app
		// would store them.
		String[] account = server.newAccount();
		qid = account[0];
		app.gUserInfo.buildUserInfo(host, qid, account[1]);
	}

	/**
	 * Casts the found view, so an id that is not an EditText throws ClassCastException.
	 */
	private static void type(Dialog d, int id, String text) {
		((EditText) d.findViewById(id)).setText(text);
	}

	private static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	@Test
	public void tvLogoUpdateUnpacksTheLogosWhereThePlayerReadsThem() throws Exception {
		app.setTvLogoPath(IptvApplication.gTV_Logo);
		// The logo file is deleted and the flag cleared, so both the wait and the length check can
		// only pass through this update.
		new File(IptvApplication.gTV_LogoPath + "tv_101.png").delete();
		IptvApplication.logoUpdated = false;
		SettingsDialog dialog = new SettingsDialog(host);
		dialog.show();
		dialog.findViewById(R.id.settings_update_tvlogo).performClick();
		// Polls for up to 10000 ms until the update marks the logos as updated.
		assertTrue(Host.until(new Callable<Boolean>() {
			public Boolean call() {
				return IptvApplication.logoUpdated;
			}
		}, 10000));
		assertTrue(new File(IptvApplication.gTV_LogoPath + "tv_101.png").length() > 0);
		assertEquals(host.getString(R.string.tvlogo_updated), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void settingsFromSplashSavedAndReloaded() throws Exception {
		Host.reset();
		Activity splash = Robolectric.buildActivity(LaunchPage.class).setup().get();
		// The splash finishes itself and starts IptvSettings, which shows the SettingsDialog.
		splash.findViewById(R.id.splash_settings_botton).performClick();
		assertTrue(splash.isFinishing());
		Activity settings = Host.next();
		assertTrue(settings instanceof IptvSettings);
		SettingsDialog dialog = Host.shown(SettingsDialog.class);
		ToggleButton selfStart = (ToggleButton) dialog.findViewById(R.id.settings_selfstart);
		// Self start begins unchecked, so one click turns it on before quit saves it.
		assertFalse(selfStart.isChecked());
		selfStart.performClick();
		dialog.findViewById(R.id.settings_quit).performClick();
		Host.settle(50);
		// Closed, it saves and the splash comes back; the next start reads the saved value.
		assertTrue(settings.isFinishing());
		assertEquals(LaunchPage.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// The field is cleared by hand so that loadSettings can only turn it on by reading the
		// saved value.
		app.selfStart = false;
		app.loadSettings();
		assertTrue(app.selfStart);
		// The splash's look-up, still running, ends on the trial page.
		Host.shown(TrialDialog_h5.class);
	}

	@Test
	public void accountShowsContractAndBindsEmailWithSentCode() {
		AccountDialog account = new AccountDialog(host);
		account.show();
		assertTrue(text(account, R.id.account_userinfo).contains(qid));
		assertEquals(app.getString(R.string.account_msg_unbind_email), text(account, R.id.account_tv_bind_email));
		account.findViewById(R.id.account_tr_email).performClick();
		BindDialog bind = Host.shown(BindDialog.class);
		String email = qid + "@example.com";
		type(bind, R.id.bind_input, email);
		bind.findViewById(R.id.bind_send_verifycode).performClick();
		for (int i = 0; i < 200 && server.sentCode(email) == null; i++)
			Host.settle(50);
		String code = server.sentCode(email);
		Host.settle(100);
		// The code without its first character is refused with the pin_validate toast, and the
		// dialog stays open.
		type(bind, R.id.bind_code, code.substring(1));
		bind.findViewById(R.id.bind_yes).performClick();
		assertEquals(app.getString(R.string.pin_validate), ShadowToast.getTextOfLatestToast());
		assertTrue(bind.isShowing());
		// A wrong code is refused and closes the dialog; shown again, the right one binds.
		type(bind, R.id.bind_code, (code.charAt(0) == '1' ? "2" : "1") + code.substring(1));
		bind.findViewById(R.id.bind_yes).performClick();
		for (int i = 0; i < 200 && bind.isShowing(); i++)
			Host.settle(50);
		assertEquals("Wrong verification code", ShadowToast.getTextOfLatestToast());
		// The wrong code closed the dialog, so it is shown again on its email page before the
		// right code is entered.
		bind.showDetail(BindDialog.BIND_EMAIL);
		type(bind, R.id.bind_code, code);
		bind.findViewById(R.id.bind_yes).performClick();
		for (int i = 0; i < 200 && bind.isShowing(); i++)
			Host.settle(50);
		assertEquals(app.getString(R.string.bind_success), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void rechargeByCardRefusedAndPayPageFromSysCodeList() throws Exception {
		AccountDialog account = new AccountDialog(host);
		account.show();
		account.findViewById(R.id.account_btn_recharge).performClick();
		// Recharge closes the account dialog and opens a selector that shows the account id.
		assertFalse(account.isShowing());
		SelectorDialog selector = Host.shown(SelectorDialog.class);
		assertTrue(text(selector, R.id.tv_user_recharge_id).endsWith(qid));
		selector.findViewById(R.id.btn_recharge_code).performClick();
		RechargeDialog recharge = Host.shown(RechargeDialog.class);
		recharge.findViewById(R.id.recharge_btn_alipay).performClick();
		Activity pay = Host.next();
		AlipayDialog alipay = Host.shown(AlipayDialog.class);
		WebView web = (WebView) alipay.findViewById(R.id.alipay_webview);
		// The pay page address arrives from a background reply, so the test polls for up to 10 s
		// until the WebView has loaded one.
		for (int i = 0; i < 200 && shadowOf(web).getLastLoadedUrl() == null; i++)
			Host.settle(50);
		String url = shadowOf(web).getLastLoadedUrl();
		// The pay page address must carry this account as qyid.
		assertTrue(url, url.startsWith(Host.CMS + "page/TBPayPageUrl.html?lang=") && url.contains("&qyid=" + qid + "&"));
		alipay.findViewById(R.id.alipay_quit).performClick();
		Host.settle(50);
		assertTrue(pay.isFinishing());
		// The card path uses the same recharge dialog after the Alipay page has been closed.
		recharge.findViewById(R.id.recharge_btn_card).performClick();
		type(recharge, R.id.rr_input, "1234-5678-9012");
		type(recharge, R.id.rr_code, "0000");
		recharge.findViewById(R.id.recharge_btn_recharge).performClick();
		RechargeResultDialog result = Host.shown(RechargeResultDialog.class);
		TextView tips = (TextView) result.findViewById(R.id.recharge_result_tips);
		assertTrue(tips.getText().toString().contains("refused"));
		assertNotNull(tips.getCompoundDrawables()[0]);
		assertTrue(recharge.findViewById(R.id.recharge_btn_recharge).isEnabled());
	}

	@Test
	public void creditExchangeTakesSixPointsAndIsOffBelowSix() {
		// Six points is exactly one exchange, so a paid account ends at 6 − 6 = 0.
		app.gUserInfo.setCredit(6);
		AccountDialog account = new AccountDialog(host);
		account.show();
		account.findViewById(R.id.account_btn_credit).performClick();
		CreditDialog credit = Host.shown(CreditDialog.class);
		View use = credit.findViewById(R.id.credit_btn_use);
		TextView result = (TextView) credit.findViewById(R.id.credit_result);
		use.performClick();
		// Use stays disabled while the request runs, and its return to enabled marks the reply.
		assertFalse(use.isEnabled());
		for (int i = 0; i < 200 && !use.isEnabled(); i++)
			Host.settle(50);
		// Unpaid: refused, the points stay.
		assertEquals(Color.RED, result.getCurrentTextColor());
		assertEquals(6, app.gUserInfo.getCredit());
		server.setPaid(qid, true);
		use.performClick();
		// Paid, the exchange goes through; the wait ends when the credit reaches 0.
		for (int i = 0; i < 200 && app.gUserInfo.getCredit() != 0; i++)
			Host.settle(50);
		assertEquals(Color.GREEN, result.getCurrentTextColor());
		// With 0 points, below six, Use stays off and the balance line ends with the
		// credit_balance_less message.
		assertFalse(use.isEnabled());
		assertTrue(text(credit, R.id.credit_userinfo).endsWith(app.getString(R.string.credit_balance_less)));
	}

	@Test
	public void giftCardRedeemedOnlyWhenPaidOrSkipped() {
		// The account's card as the login answer lists it (the stand-in names it G<id>).
		String cards = "[{\"cardNO\":\"G" + qid + "\",\"type\":\"30-day gift card\"}]";
		// An array so the anonymous listener can record which button was pressed; the skip button
		// reports 1.
		final int[] pressed = { -1 };
		GiftCardDialog skipped = new GiftCardDialog(host);
		skipped.setOnGiftCardUseListener(new GiftCardDialog.OnGiftCardListener() {
			public void OnGiftCard(int btnID, String result) {
				pressed[0] = btnID;
			}
		});
		skipped.Show(cards);
		skipped.findViewById(R.id.giftcard_btn_no).performClick();
		assertEquals(1, pressed[0]);
		assertFalse(skipped.isShowing());
		GiftCardDialog gift = new GiftCardDialog(host);
		gift.Show(cards);
		View use = gift.findViewById(R.id.giftcard_btn_yes);
		TextView result = (TextView) gift.findViewById(R.id.giftcard_result);
		use.performClick();
		// Waits until the unpaid reply writes a result, which shows in red.
		for (int i = 0; i < 200 && result.getText().length() == 0; i++)
			Host.settle(50);
		assertEquals(Color.RED, result.getCurrentTextColor());
		server.setPaid(qid, true);
		use.performClick();
		// Paid, a redeemed card hides Use and shows the quit button.
		for (int i = 0; i < 200 && use.getVisibility() == View.VISIBLE; i++)
			Host.settle(50);
		assertEquals(Color.GREEN, result.getCurrentTextColor());
		assertEquals(View.VISIBLE, gift.findViewById(R.id.giftcard_btn_quit).getVisibility());
		// No card could be read: Use has nothing to redeem.
		GiftCardDialog none = new GiftCardDialog(host);
		none.Show("[{\"cardNO\":\"G" + qid + "\"}]");
		none.findViewById(R.id.giftcard_btn_yes).performClick();
		assertTrue(none.isShowing());
	}

	/** The announcement keys, which the player's controller bar asks for when it is inflated. */
	private String[] announcementKeys() {
		// Inflating the player layout makes its controller bar request the keys; the view is kept
		// in player for announcements().
		player = LayoutInflater.from(host).inflate(R.layout.liveplayermain, null);
		for (int i = 0; i < 200 && IptvApplication.AnnouncementKeys == null; i++)
			Host.settle(50);
		// More than one key is needed, because the tests use the first and last keys separately.
		assertTrue(IptvApplication.AnnouncementKeys.length > 1);
		return IptvApplication.AnnouncementKeys;
	}

	/** The announcement page opened from the controller bar, once it has loaded a page. */
	private Activity announcements() throws Exception {
		player.findViewById(R.id.control_announcement).performClick();
		Activity page = Host.next();
		assertTrue(page instanceof Announcement_h5);
		WebView web = (WebView) page.findViewById(R.id.announcement_webview);
		// Polls for up to 10 s until the WebView has loaded an http address, which means a page
		// was opened.
		for (int i = 0; i < 200 && !shadowOf(web).getLastLoadedUrl().startsWith("http"); i++)
			Host.settle(50);
		return page;
	}

	@Test
	public void announcementKeysFromSysCodeListMarkedNewUntilRead() throws Exception {
		String[] keys = announcementKeys();
		Activity page = announcements();
		WebView web = (WebView) page.findViewById(R.id.announcement_webview);
		// The last one opens first and is read; the others keep their badge.
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(Host.CMS + "page/" + keys[keys.length - 1] + ".html?"));
		Host.settle(100);
		// badges counts the "new" marks, so after the last announcement is read, keys.length − 1
		// remain.
		assertEquals(keys.length - 1, badges(page));
		// The page's loader may still answer, and would open the last one again.
		assertTrue(Host.backgroundIdle(20000));
		((ListView) page.findViewById(R.id.announcement_list)).performItemClick(null, 0, 0);
		Host.settle(100);
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(Host.CMS + "page/" + keys[0] + ".html?"));
		assertEquals(keys.length - 2, badges(page));
		// The page's script closes it.
		Host.script(web, "obj_announcement", "quit");
		assertTrue(page.isFinishing());
	}

	@Test
	public void announcementWithoutPageLeavesTheOthersAtTheirKeys() throws Exception {
		String[] keys = announcementKeys();
		server.setPageWithdrawn(keys[0], true);
		try {
			Activity page = announcements();
			WebView web = (WebView) page.findViewById(R.id.announcement_webview);
			String last = keys[keys.length - 1];
			assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(Host.CMS + "page/" + last + ".html?"));
			SharedPreferences read = page.getSharedPreferences("announcement", Context.MODE_PRIVATE);
			// The "announcement" preferences record the keys that were opened, so only the last
			// key is marked read.
			assertTrue(read.contains(last));
			assertFalse(read.contains(keys[0]));
		} finally {
			server.setPageWithdrawn(keys[0], false);
		}
	}

	/**
	 * Counts the lines of the page's screen text that are exactly "new".
	 */
	private static int badges(Activity page) {
		int n = 0;
		for (String line : Host.screen(page).split("\n"))
			if (line.equals("new"))
				n++;
		return n;
	}

	@Test
	public void h5DialogsVolumeBarAndFirstTipsWork() throws Exception {
		AccountDialog_h5 account = new AccountDialog_h5(host);
		account.show();
		WebView web = (WebView) account.findViewById(R.id.webview_h5);
		assertEquals("file:///android_asset/account_info.html", shadowOf(web).getLastLoadedUrl());
		// The WebView loads nothing under Robolectric, so the page-finished callback is called by
		// hand; the client answers by loading a setUserInfo call with this account.
		shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("javascript:setUserInfo('" + qid + "', "));
		// The page's Recharge call closes the account dialog and opens RechargeDialog.
		Host.script(web, "obj_userinfo", "Recharge");
		assertFalse(account.isShowing());
		Host.shown(RechargeDialog.class);
		LoginDialog_h5 login = new LoginDialog_h5(host);
		login.show();
		web = (WebView) login.findViewById(R.id.webview_h5);
		assertEquals("file:///android_asset/login.html", shadowOf(web).getLastLoadedUrl());
		shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("javascript:setUserInfo('" + qid + "', "));
		// The page's Sign in closes it, and whoever opened it goes on.
		final boolean[] dismissed = { false };
		login.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface d) {
				dismissed[0] = true;
			}
		});
		Host.script(web, "obj_login", "Login");
		Host.settle(50);
		assertFalse(login.isShowing());
		assertTrue(dismissed[0]);
		// The volume bar's buttons step the music volume.
		AudioManager audio = (AudioManager) host.getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		// The bar is built in code rather than inflated, so the subclass calls the protected
		// onFinishInflate itself to set up its children.
		VolumeBar bar = new VolumeBar(host, null) {
			{
				onFinishInflate();
			}
		};
		// Child 1 steps the volume up and child 0 steps it down, so 5 becomes 6, and two steps
		// down give 4.
		bar.getChildAt(1).performClick();
		assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		bar.getChildAt(0).performClick();
		bar.getChildAt(0).performClick();
		assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		// Laid out, the seek bar sits between the two icons.
		bar.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
		// Children 0 and 1 are the two icons, and child 2 is the seek bar, which must fit between
		// them at 400 × 40.
		bar.layout(0, 0, 400, 40);
		assertTrue(bar.getChildAt(0).getRight() > 0);
		assertTrue(bar.getChildAt(2).getLeft() >= bar.getChildAt(0).getRight());
		assertTrue(bar.getChildAt(2).getRight() <= bar.getChildAt(1).getLeft());
		// A tip shows only with a message, placed by its location rule.
		RelativeLayout parent = new RelativeLayout(host);
		FirstTips tips = new FirstTips(host);
		tips.setVisibility(View.GONE);
		parent.addView(tips);
		// Without msg the tip stays hidden; with msg, location is applied as a RelativeLayout
		// rule.
		tips.show(new JSONObject().put("location", RelativeLayout.ALIGN_PARENT_BOTTOM));
		assertEquals(View.GONE, tips.getVisibility());
		tips.show(new JSONObject().put("msg", "Welcome").put("location", RelativeLayout.ALIGN_PARENT_BOTTOM));
		assertEquals(View.VISIBLE, tips.getVisibility());
		assertEquals("Welcome", tips.getText().toString());
		assertEquals(RelativeLayout.TRUE,
				((RelativeLayout.LayoutParams) tips.getLayoutParams()).getRule(RelativeLayout.ALIGN_PARENT_BOTTOM));
	}
}
