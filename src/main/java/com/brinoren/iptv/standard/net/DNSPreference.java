package com.brinoren.iptv.standard.net;

import android.os.AsyncTask;

import com.brinoren.iptv.standard.utils.Const;

/**
 * Starts on construction: fetches Const.DNSUrls in order and hands the first good answer (not
 * empty, no "result":-1) to the listener on the UI thread, "" when none answers.
 */
public class DNSPreference extends AsyncTask<Void, Void, String> {

    public interface OnPreferenceListener {
        public void OnResult(String result);
    }

    private OnPreferenceListener onPreferenceListener;

    public DNSPreference() {
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void setOnPreferenceListener(OnPreferenceListener listener) {
        this.onPreferenceListener = listener;
    }

    @Override
    protected String doInBackground(Void... params) {
        for (String url : Const.DNSUrls) {
            String result = NetHelper.HttpGet_Uncheck(url);
            if (!result.equals("") && !result.contains("\"result\":-1"))
                return result;
        }
        return "";
    }

    @Override
    protected void onPostExecute(String result) {
        if (onPreferenceListener != null)
            onPreferenceListener.OnResult(result);
    }
}
