package com.brinoren.iptv.standard.update;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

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
        File dir = mContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (dir == null)
            dir = mContext.getFilesDir();
        dir.mkdirs();
        File dest = new File(dir.getAbsolutePath() + params[1]);
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(params[0]).openConnection();
            try {
                if (conn.getResponseCode() / 100 != 2)
                    return null;
                int length = conn.getContentLength();
                InputStream in = conn.getInputStream();
                OutputStream out = new FileOutputStream(dest);
                try {
                    byte[] buf = new byte[8192];
                    long done = 0;
                    int n;
                    while ((n = in.read(buf)) != -1) {
                        out.write(buf, 0, n);
                        done += n;
                        if (length > 0)
                            publishProgress((int) (done * 100 / length));
                    }
                } finally {
                    out.close();
                    in.close();
                }
            } finally {
                conn.disconnect();
            }
            return dest;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        mDialog.setProgress(values[0]);
    }

    @Override
    protected void onPostExecute(File file) {
        mDialog.dismiss();
        if (file == null)
            return;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            mContext.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
