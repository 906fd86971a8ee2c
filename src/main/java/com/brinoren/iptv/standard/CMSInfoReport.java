/*
 * Reports device information to the CMS server off the main thread. The four execute arguments
 * fill the query template, which is appended to the CMS server address and fetched with NetHelper.
 * The response string, which may be null, is then handed to the listener on the main thread if one
 * was set.
 */
package com.brinoren.iptv.standard;

import android.os.AsyncTask;

import com.brinoren.iptv.standard.net.NetHelper;

public class CMSInfoReport extends AsyncTask<String, Void, String>
{
    public String InfoReportTemplate = "api/CMS/CMSInfoReport?qyid=%s&hwid=%s&key=%s&desc=%s";

    public interface OnReportSentListener {
        public void OnReportSent(String result);
    }

    private OnReportSentListener onReportSentListener;
    public void setOnReportSentListener(OnReportSentListener listener){
        this.onReportSentListener = listener;
    }

    @Override
    public String doInBackground(String... params) {
        // Needs at least four parameters in template order; fewer throws an index exception in the
        // background.
        String uri = String.format(InfoReportTemplate, params[0], params[1], params[2], params[3]);
        String urlString = IptvApplication.CMS_Server + uri;
        return NetHelper.HttpGet_Uncheck(urlString);
    }

    @Override
    public void onPostExecute(String response) {
        if (this.onReportSentListener != null) {
            this.onReportSentListener.OnReportSent(response);
        }
    }
}
