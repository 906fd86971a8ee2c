package com.brinoren.iptv.standard.adapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * The FCCS servers ("host:port") from the DNS answer and the one in use.
 */
public class FccsServer {
	private static List<String> mServers = new ArrayList<String>();
	private static String mCurrent = null;

	public static void setFccsServer(JSONArray servers) {
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < servers.length(); i++) {
			String s = servers.optString(i, "");
			if (!s.equals(""))
				list.add(s);
		}
		mServers = list;
	}

	public static void setCurrentFccsServer(String server) {
		mCurrent = server;
	}

	/**
	 * The saved choice when it is in the list, else the first server, else "".
	 */
	public static String getFccsServer() {
		if (mCurrent != null && mServers.contains(mCurrent))
			return mCurrent;
		return mServers.size() > 0 ? mServers.get(0) : "";
	}
}
