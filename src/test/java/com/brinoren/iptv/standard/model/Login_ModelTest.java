package com.brinoren.iptv.standard.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brinoren.iptv.standard.Host;
import com.brinoren.iptv.standard.IptvApplication;
import com.brinoren.iptv.standard.subscription.UserInfo;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ServerStandIn;

/** Login_Model's login results and its password rotation and rollback. */
@RunWith(RobolectricTestRunner.class)
public class Login_ModelTest {
	private IptvApplication app;
	private ServerStandIn server;
	private final List<String> events = new ArrayList<String>();
	private HttpServer cms;
	private String loginReply, changeReply;

	@Before
	public void reset() {
		server = Host.reset();
		app = (IptvApplication) RuntimeEnvironment.getApplication();
	}

	@After
	public void stop() {
		if (cms != null)
			cms.stop(0);
	}

	/** A CMS giving replies the stand-in never gives; the app is pointed at it. */
	private void localCms() throws IOException {
		cms = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 5);
		cms.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				String path = ex.getRequestURI().getPath();
				String s = path.endsWith("UserLogin") ? loginReply : path.endsWith("ChangePwd") ? changeReply : "{}";
				byte[] b = s.getBytes("UTF-8");
				ex.sendResponseHeaders(200, b.length == 0 ? -1 : b.length);
				ex.getResponseBody().write(b);
				ex.close();
			}
		});
		cms.start();
		IptvApplication.CMS_Server = "http://127.0.0.1:" + cms.getAddress().getPort() + "/";
	}

	private void account(String qid, String pwd) {
		app.gUserInfo.buildUserInfo(app, qid, pwd);
		app.gUserInfo.saveShowStartUpBind(false);
	}

	/** Signs in with a new model, as the start does; the events that end the flow. */
	private String login() {
		return flow(false);
	}

	/** The events that end a new model's sign-in, or with create its account creation. */
	private String flow(boolean create) {
		Login_Model m = new Login_Model(app);
		m.setOnPreparedListener(new iModel.OnPreparedListener() {
			public void onPrepared(String mode) {
				events.add("prepared");
			}
		});
		m.setOnErrorListener(new iModel.OnErrorListener() {
			public boolean onError(String mode, int what, int extra) {
				events.add("error " + what + "." + extra);
				return false;
			}
		});
		m.setOnInfoListener(new iModel.OnInfoListener() {
			public boolean onInfo(String mode, int what, int extra) {
				if (what != Login_Model.RATING && what != Login_Model.GIFTCARD)
					events.add("info " + what + " " + mode);
				return false;
			}
		});
		events.clear();
		if (create)
			m.UserCreate();
		else
			m.Login();
		for (int i = 0; i < 300 && events.isEmpty(); i++)
			Host.settle(50);
		Host.settle(200);
		return events.toString();
	}

	@Test
	public void loginResults() throws Exception {
		String[] a = server.newAccount();
		account(a[0], a[1]);
		app.gUserInfo.updateQPWD("stale"); // a new password whose confirmation was lost
		assertEquals("3, retried with the previous password, then 0", "[prepared]", login());
		assertEquals(a[1], app.gUserInfo.getLastQPWD());

		account(a[0], "wrong");
		assertEquals("3 again: retried once only", "[error 25.3]", login());

		localCms();
		for (String reply : new String[] { "{\"result\":-1,\"msg\":\"busy\"}", "<html>busy</html>", "" }) {
			loginReply = reply;
			assertEquals(reply, "[error 1.0]", login());
		}
		// An account-creation reply that can't be read says that the creation failed.
		assertEquals("[info 5 null]", flow(true));
	}

	@Test
	public void passwordRotationAndRollback() throws Exception {
		String[] a = server.newAccount();
		account(a[0], a[1]);
		assertEquals("[prepared]", login());
		String p1 = UserInfo.getQPWD();
		assertFalse(p1.equals(a[1]));
		assertEquals(a[1], app.gUserInfo.getLastQPWD());
		assertEquals("[prepared]", login());
		assertEquals("the stand-in took p1 at the first confirmation", p1, app.gUserInfo.getLastQPWD());
		String p2 = UserInfo.getQPWD();
		UserInfo.remove();
		assertTrue(app.gUserInfo.buildUserInfo(app));
		assertEquals("saved", p2, UserInfo.getQPWD());

		localCms();
		loginReply = "{\"result\":0,\"msg\":\"ok\",\"newpwd\":\"n3\",\"deviceno\":\"SN\","
				+ "\"hasSimNo\":false,\"hasEmail\":false,\"hasWeixin\":false}";
		changeReply = "{\"result\":4,\"msg\":\"refused\"}";
		assertEquals("[info 5 Server error 26 (4)]", login());
		assertEquals(p2, UserInfo.getQPWD());
		UserInfo.remove();
		app.gUserInfo.buildUserInfo(app);
		assertEquals("rolled back in the file", p2, UserInfo.getQPWD());
		// A confirmation that failed or can't be read is a network error.
		for (String reply : new String[] { "<html>busy</html>", "" }) {
			changeReply = reply;
			assertEquals(reply, "[error 1.0]", login());
		}
	}
}
