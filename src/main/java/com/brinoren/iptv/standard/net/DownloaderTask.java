package com.brinoren.iptv.standard.net;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.brinoren.iptv.standard.R;

import java.io.File;

/**
 * Downloads url into destDir + its last path segment with a progress dialog, then tells the
 * listener the saved path (success only).
 */
public class DownloaderTask extends AsyncTask<Void, Integer, String> {

    public interface OnDownloadListener {
        public void OnDownloaded(String filepath);
    }

    private final String mUrl;
    private final String mDestDir;
    private final ProgressDialog mDialog;
    private OnDownloadListener onDownloadListener;

    public DownloaderTask(String url, String destDir, Context context) {
        mUrl = url;
        mDestDir = destDir;
        mDialog = new ProgressDialog(context);
        mDialog.setMessage(context.getString(R.string.downloading));
        mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mDialog.setMax(100);
        mDialog.setCancelable(false);
    }

    public void setOnDownloadListener(OnDownloadListener listener) {
        this.onDownloadListener = listener;
    }

    @Override
    protected void onPreExecute() {
        mDialog.show();
    }

    @Override
    protected String doInBackground(Void... params) {
        File dest = new File(mDestDir, mUrl.substring(mUrl.lastIndexOf("/") + 1));
        new File(mDestDir).mkdirs();
        return NetHelper.download(mUrl, dest, new NetHelper.OnProgress() {
            @Override
            public void onProgress(int percent) {
                publishProgress(percent);
            }
        }) ? dest.getAbsolutePath() : null;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        mDialog.setProgress(values[0]);
    }

    @Override
    protected void onPostExecute(String path) {
        mDialog.dismiss();
        if (path != null && onDownloadListener != null)
            onDownloadListener.OnDownloaded(path);
    }
}
