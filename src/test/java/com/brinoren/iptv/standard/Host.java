package com.brinoren.iptv.standard;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brinoren.iptv.standard.subscription.UserInfo;
import com.brinoren.iptv.standard.utils.Const;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.ServerStandIn;

/**
 * The host's part under Robolectric: real time for the app's background work, the main looper
 * idled, and each activity that the app starts created in turn.
 */
public final class Host {
	/** The CMS address that the DNS answer names. */
	public static final String CMS = "http://203.0.113.10:8013/";

	private Host() {
	}

	/** Starts the server stand-in, drops the stored account and points the app at the stand-in. */
	public static ServerStandIn reset() {
		ServerStandIn server = ServerStandIn.start();
		// Both the account file and UserInfo's copy are dropped, so no account carries over from
		// an earlier test.
		new File(Const.LocalPath_qyyjInfo).delete();
		UserInfo.remove();
		IptvApplication.CMS_Server = CMS;
		return server;
	}

	/** Settles until no AsyncTask work runs, then runs what it posted; returns whether none runs. */
	public static boolean backgroundIdle(long millis) throws Exception {
		// The cast relies on the AsyncTask pool being a ThreadPoolExecutor. Zero active threads
		// counts as idle.
		final ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		boolean idle = until(new Callable<Boolean>() {
			public Boolean call() {
				return pool.getActiveCount() == 0;
			}
		}, millis);
		// What the background threads posted to the main thread runs only when the looper is
		// idled, so this happens even when the wait timed out.
		shadowOf(Looper.getMainLooper()).idle();
		return idle;
	}

	/** Lets background work run for the given time, the main looper's clock keeping pace. */
	public static void settle(long millis) {
		// Each step moves the looper clock by the same 25 ms the thread sleeps, so delayed
		// main-thread messages come due at the pace of real background work. For example,
		// settle(100) makes about four steps.
		long end = System.currentTimeMillis() + millis;
		// The deadline is tested after the body, so settle(0) still makes one step.
		do {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(25));
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
				// An interrupt ends the settling early and skips the final idle.
				return;
			}
		} while (System.currentTimeMillis() < end);
		// Runs whatever is still queued without moving the clock further.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Settles until the condition holds or the time runs out; returns whether it holds. */
	public static boolean until(java.util.concurrent.Callable<Boolean> condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		// A condition that already holds returns at once. Each miss settles 50 ms, so the deadline
		// can be overshot by about one step.
		while (!condition.call()) {
			if (System.currentTimeMillis() > end)
				return false;
			settle(50);
		}
		return true;
	}

	/** The next activity that the app started, created and resumed as the host does; null if none. */
	@SuppressWarnings("unchecked")
	public static Activity next() throws ClassNotFoundException {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (intent == null || intent.getComponent() == null)
			return null;
		// The started intent names the class. setup with that intent runs create, start and
		// resume, as the system would.
		Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(c, intent).setup().get();
	}

	/** The dialog shown last, if it is still showing. */
	public static Dialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		// The latest dialog may already be dismissed, so only a showing one is returned.
		return d != null && d.isShowing() ? d : null;
	}

	/** The shown dialog of the class, waiting up to 10 s for it. */
	public static <T extends Dialog> T shown(Class<T> c) {
		// 200 rounds of 50 ms settling make the 10 s. The shown list is searched from its end, so
		// the latest showing dialog of the class wins.
		for (int i = 0; i < 200; i++) {
			java.util.List<Dialog> list = ShadowDialog.getShownDialogs();
			for (int j = list.size() - 1; j >= 0; j--)
				if (c.isInstance(list.get(j)) && list.get(j).isShowing())
					return c.cast(list.get(j));
			settle(50);
		}
		throw new AssertionError(c.getSimpleName() + " not shown");
	}

	/** Calls a method of a page's script interface as the page does: one marked @JavascriptInterface. */
	public static void script(android.webkit.WebView web, String name, String method, Object... args) throws Exception {
		Object js = shadowOf(web).getJavascriptInterface(name);
		// Every declared method with that name and the annotation is invoked with the same
		// arguments; if none matches, nothing happens.
		for (java.lang.reflect.Method m : js.getClass().getDeclaredMethods())
			if (m.getName().equals(method) && m.isAnnotationPresent(android.webkit.JavascriptInterface.class)) {
				// Without this, a class that is not public would make invoke throw
				// IllegalAccessException.
				m.setAccessible(true);
				m.invoke(js, args);
			}
	}

	/** The texts of the shown views of the activity and of the shown dialog. */
	public static String screen(Activity activity) {
		StringBuilder sb = new StringBuilder();
		if (activity != null)
			texts(activity.getWindow().getDecorView(), sb);
		Dialog d = dialog();
		if (d != null)
			texts(d.getWindow().getDecorView(), sb);
		return sb.toString();
	}

	private static void texts(View v, StringBuilder sb) {
		// A view that is not visible hides its whole subtree, so the walk stops there. Each
		// non-empty TextView adds its text and a newline, in depth-first order.
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			sb.append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i), sb);
	}
}
