package com.brinoren.iptv.standard.parser.letv;

import com.brinoren.iptv.standard.parser.BaseParser;
import com.brinoren.iptv.standard.utils.Const;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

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
                    HttpURLConnection conn = (HttpURLConnection) new URL(pageUrl).openConnection();
                    conn.setConnectTimeout(Const.TVPARSER_TIMEOUT);
                    conn.setReadTimeout(Const.TVPARSER_TIMEOUT);
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    InputStream in = conn.getInputStream();
                    try {
                        byte[] buf = new byte[4096];
                        int n;
                        while ((n = in.read(buf)) != -1)
                            body.write(buf, 0, n);
                    } finally {
                        in.close();
                        conn.disconnect();
                    }
                    String url = new JSONObject(body.toString("UTF-8")).optString("url", "");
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
