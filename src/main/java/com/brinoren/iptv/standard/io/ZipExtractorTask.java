package com.brinoren.iptv.standard.io;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Extracts a zip into a folder in the background, keeping the zip's folders, then tells the
 * listener (on the UI thread) the folder on success. Without overwrite, existing files are kept.
 */
public class ZipExtractorTask extends AsyncTask<Void, Void, Boolean> {

    public interface OnExtractListener {
        public void OnExtracted(String filepath);
    }

    private final String mZipPath;
    private final String mOutDir;
    private final boolean mOverwrite;
    private OnExtractListener onExtractListener;

    public ZipExtractorTask(String zipPath, String outDir, Context context, boolean overwrite) {
        mZipPath = zipPath;
        mOutDir = outDir;
        mOverwrite = overwrite;
    }

    public void setOnExtractListener(OnExtractListener listener) {
        this.onExtractListener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            ZipInputStream in = new ZipInputStream(new FileInputStream(mZipPath));
            try {
                byte[] buf = new byte[8192];
                ZipEntry entry;
                while ((entry = in.getNextEntry()) != null) {
                    File f = new File(mOutDir, entry.getName());
                    if (entry.isDirectory()) {
                        f.mkdirs();
                        continue;
                    }
                    f.getParentFile().mkdirs();
                    if (f.exists() && !mOverwrite)
                        continue;
                    OutputStream out = new FileOutputStream(f);
                    try {
                        int n;
                        while ((n = in.read(buf)) != -1)
                            out.write(buf, 0, n);
                    } finally {
                        out.close();
                    }
                }
            } finally {
                in.close();
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean ok) {
        if (ok && onExtractListener != null)
            onExtractListener.OnExtracted(mOutDir);
    }
}
