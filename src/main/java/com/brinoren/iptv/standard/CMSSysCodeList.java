package com.brinoren.iptv.standard;

import android.os.AsyncTask;

import com.brinoren.iptv.standard.net.NetHelper;
import com.brinoren.iptv.standard.utils.Const;

import org.json.JSONArray;

/**
 * Asks the CMS for the values of the given SysCodeList keys (a JSON array body, as StringLoader
 * does) and hands the raw response, "" on failure, to the listener.
 */
public class CMSSysCodeList extends AsyncTask<String, Void, String>
{
    public interface OnSystemInfoListener {
        public void OnReportSent(String result);
    }

    private OnSystemInfoListener onSystemInfoListener;
    public void setOnSystemInfoListener(OnSystemInfoListener listener){
        this.onSystemInfoListener = listener;
    }

    @Override
    public String doInBackground(String... keys) {
        JSONArray jArray = new JSONArray();
        for (String key : keys)
            jArray.put(key);
        return NetHelper.HttpPost_Json(IptvApplication.CMS_Server + Const.api_CMS_SysCodeList, jArray.toString());
    }

    @Override
    public void onPostExecute(String response) {
        // The listener is read here, so it may be set after execute().
        if (this.onSystemInfoListener != null) {
            this.onSystemInfoListener.OnReportSent(response);
        }
    }
}
