package com.brinoren.iptv.standard.parser.letv;

import com.brinoren.iptv.standard.net.NetHelper;
import com.brinoren.iptv.standard.parser.BaseParser;
import com.brinoren.iptv.standard.utils.Const;

import org.json.JSONObject;

/**
 * Resolves a letv page to its stream address within Const.TVPARSER_TIMEOUT.
 */
public class LetvParser extends BaseParser {
    // The page reply read here: JSON {"url": "<stream address>"}.

    @Override
    public void Parse(final String pageUrl) {
        new Thread() {
            @Override
            public void run() {
                long deadline = System.currentTimeMillis() + Const.TVPARSER_TIMEOUT;
                try {
                    String url = new JSONObject(NetHelper.HttpGet_Uncheck(pageUrl)).optString("url", "");
                    // A late or empty answer plays nothing.
                    if (!url.equals("") && System.currentTimeMillis() <= deadline)
                        callBack(url);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }
}
