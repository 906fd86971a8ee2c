/*
 * Downloads an update package on a background thread and forwards NetHelper's percent callbacks
 * through publishProgress to the dialog on the UI thread. When it finishes it starts the package
 * installer on the saved file.
 */
package com.brinoren.iptv.standard.update;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;

import com.brinoren.iptv.standard.net.NetHelper;

import java.io.File;

/**
 * execute(url, fileName): downloads url into the app's download folder + fileName (which starts
 * with "/"), showing 0..100 on the dialog, dismisses it and opens the package installer.
 */
public class DownloadFileTask extends AsyncTask<String, Integer, File> {
    private final ProgressDialog mDialog;
    private final Context mContext;

    public DownloadFileTask(ProgressDialog dialog) {
        mDialog = dialog;
        mContext = dialog.getContext();
    }

    @Override
    protected File doInBackground(String... params) {
        // mkdirs does nothing when the folder already exists.
        File dir = mContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        dir.mkdirs();
        // The name is appended to the path string as is, which is why it must begin with a
        // separator.
        File dest = new File(dir.getAbsolutePath() + params[1]);
        return NetHelper.download(params[0], dest, new NetHelper.OnProgress() {
            @Override
            public void onProgress(int percent) {
                publishProgress(percent);
            }
        }) ? dest : null;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        mDialog.setProgress(values[0]);
    }

    @Override
    protected void onPostExecute(File file) {
        // The dialog is dismissed whether or not the download worked. A null file means failure,
        // and then no installer starts.
        mDialog.dismiss();
        if (file == null)
            return;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        // NEW_TASK lets the start work from a context that is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }
}
