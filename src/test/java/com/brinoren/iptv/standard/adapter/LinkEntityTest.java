/*
 * Checks how LinkEntity reads one channel entry and uses it. It covers tag lookup, telling a
 * filmid channel from one with an address list, and judging a validation reply in tagged text,
 * which can replace the filmid and the video path. It also covers building the switch-channel
 * command address from the static FccsServer list and saved choice.
 */
package com.brinoren.iptv.standard.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brinoren.iptv.standard.Host;
import com.brinoren.iptv.standard.subscription.UserInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LinkEntityTest {
	@Test
	public void tagsAndKindOfChannel() throws Exception {
		// Only hd has a filmid, and only it counts as FYHD. The free entry has addresses but no
		// filmid, and its video path is empty.
		LinkEntity hd = new LinkEntity(new JSONObject("{tvid:1,filmid:'f1',format:'ts',tvtag:['News','Sport']}"));
		LinkEntity free = new LinkEntity(new JSONObject("{tvid:2,format:'m3u8',urls:['http://letv.example/live/one']}"));
		assertTrue(hd.ContailTag("Sport"));
		assertFalse(hd.ContailTag("Free"));
		assertFalse(free.ContailTag("News"));
		assertTrue(hd.isFYHD());
		assertFalse(free.isFYHD());
		assertEquals("", free.getVideoPath());
		// An entry without its id keeps no address list, and plays nothing.
		new LinkEntity(new JSONObject("{filmname:'No id'}")).PlayFree();
	}

	@Test
	public void validResultAndSwitchAddress() throws Exception {
		// A refusal is reported to the CMS: the stand-in takes it.
		Host.reset();
		LinkEntity hd = new LinkEntity(new JSONObject("{tvid:1,filmid:'f1',format:'ts'}"));
		assertFalse(hd.setValidResult("<result>0</result><filmid>f1</filmid><info>unpaid</info>"));
		assertFalse(hd.setValidResult("no reply"));
		assertTrue(hd.setValidResult("<result>1</result><filmid>f9</filmid><link></link><info>ok</info>"));
		assertEquals("http://127.0.0.1:9906/f9.ts", hd.getVideoPath());
		// The FCCS server: the saved choice when listed, else the first, else none.
		String head = "http://127.0.0.1:9906/cmd.xml?cmd=switch_chan&id=f9&server=";
		// The tail carries the empty link, the user's QID and HWID, and the key passed in, here K.
		String tail = "&link=&userid=$username=" + UserInfo.getQID() + "$mac=" + UserInfo.getHWID() + "$key=K";
		// The list holds 'a:1', an empty entry and 'b:2'. The saved b:2 is listed, so it is used;
		// c:3 is not, so the first entry a:1 is used; with an empty list, server= is left empty.
		FccsServer.setFccsServer(new JSONArray("['a:1','','b:2']"));
		FccsServer.setCurrentFccsServer("b:2");
		assertEquals(head + "b:2" + tail, hd.getSwitchChannelHost("K"));
		FccsServer.setCurrentFccsServer("c:3");
		assertEquals(head + "a:1" + tail, hd.getSwitchChannelHost("K"));
		FccsServer.setFccsServer(new JSONArray());
		assertEquals(head + tail, hd.getSwitchChannelHost("K"));
		// FccsServer keeps the saved choice in static state, so it is cleared here.
		FccsServer.setCurrentFccsServer(null);
	}
}
