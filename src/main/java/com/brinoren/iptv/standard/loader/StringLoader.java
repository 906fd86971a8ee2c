package com.brinoren.iptv.standard.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.brinoren.iptv.standard.IptvApplication;
import com.brinoren.iptv.standard.net.NetHelper;
import com.brinoren.iptv.standard.subscription.UserInfo;
import com.brinoren.iptv.standard.utils.Const;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 加载主页的下载的链接
 */
public class StringLoader extends AsyncTaskLoader<List<String>> {
    List<String> mData;
    IptvApplication app;

    public StringLoader(Context context) {
        super(context);
        app = (IptvApplication) context.getApplicationContext();
    }

    /**
     * This is where the bulk of our work is done. This function is called in a
     * background thread and should generate a new set of data to be published
     * by the loader.
     */
    @Override
    public List<String> loadInBackground() {
        // Create an empty list that we will fill with the urls
        // and eventually return.
        mData = new LinkedList<String>();

        String baseurl = IptvApplication.CMS_Server + Const.api_CMS_SysCodeList;

        // The literal is split on commas into the announcement keys. The same keys go into the
        // request and are looked up in the reply.
        String keys = "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd,\ufffd\ufffd\u0279\u06ff\ufffd\ufffd\ufffd\ufffd\ufffd\u052d\ufffd\ufffd";
        // The static field is overwritten on every load, and other code reading AnnouncementKeys
        // sees the new array.
        IptvApplication.AnnouncementKeys = keys.split(",");

        if (IptvApplication.AnnouncementKeys == null)
            return mData;
        if (IptvApplication.AnnouncementKeys.length <= 0)
            return mData;

        // 拼装请求数据
        JSONArray jArray = new JSONArray();
        for (int i = 0; i < IptvApplication.AnnouncementKeys.length; i++) {
            jArray.put(IptvApplication.AnnouncementKeys[i]);
        }

        // The request body is a JSON array of the keys, for example ["k1","k2"].
        String str = NetHelper.HttpPost_Json(baseurl, jArray.toString());
        JSONObject json = null;
        // Any JSONException, such as a missing result or a non-object data, ends parsing and keeps
        // whatever URLs were already added.
        try {
            json = new JSONObject(str);
            int result = json.getInt("result");
            if (result == 0) {
                JSONObject jData = (JSONObject) json.get("data");
                for (int i = 0; i < IptvApplication.AnnouncementKeys.length; i++) {
                    String key = IptvApplication.AnnouncementKeys[i];
                    // Keys missing from data are skipped, so the list follows key order, not reply
                    // order.
                    if (jData.has(key)) {
                        JSONArray jUrl = jData.getJSONArray(key);
                        // Only the first URL per key is used. An empty array throws, which ends
                        // the loop and keeps earlier entries.
                        String url = (String) jUrl.get(0); // 只取第一个
                        url += "?lang=" + IptvApplication.Language;
                        url += "&qyid=" + UserInfo.getQID();
                        // The random number makes every load produce a different URL, for example
                        // "...?lang=en&qyid=123&random=0.417".
                        url += "&random=" + Math.random();
                        mData.add(url);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // At least one entry is always returned. An empty string means an empty home page.
        if (mData.size() == 0) {
            mData.add("");// 显示空主页
        }

        return mData;
    }

    @Override
    public void deliverResult(List<String> listOfData) {
    }

    /**
     * Handles a request to start the Loader.
     */
    @Override
    protected void onStartLoading() {
    }

    /**
     * Handles a request to stop the Loader.
     */
    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    /**
     * Handles a request to cancel a load.
     */
    @Override
    public void onCanceled(List<String> listOfData) {
        super.onCanceled(listOfData);

        // At this point we can release the resources associated with the data
        // if needed.
        releaseResources(listOfData);
    }

    /**
     * Handles a request to completely reset the Loader.
     */
    @Override
    protected void onReset() {
        // Ensure the loader is stopped
        onStopLoading();

        // At this point we can release the resources associated with the data
        // if needed.
        if (mData != null) {
            releaseResources(mData);
            mData = null;
        }
    }

    /**
     * Helper function to take care of releasing resources associated with an
     * actively loaded data set.
     */
    private void releaseResources(List<String> apps) {
        // For a simple List<> there is nothing to do. For something
        // like a Cursor, we would close it here.
    }
}
