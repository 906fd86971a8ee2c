package com.brinoren.iptv.standard.io;

import com.brinoren.iptv.standard.utils.Const;

import java.io.File;

public class FileHelper {

    public static void createLocalPath() {
        new File(Const.LocalPath_Base).mkdirs();
        new File(Const.LocalPath_Splash).mkdirs();
        new File(Const.LocalPath_Webvod).mkdirs();
    }

    /** Deletes everything inside dir, recursively; dir itself stays. */
    public static void deleteAllFiles(File dir) {
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null)
            return;
        for (File f : files) {
            if (f.isDirectory())
                deleteAllFiles(f);
            f.delete();
        }
    }

    public static boolean fileIsExists(String path) {
        return path != null && new File(path).exists();
    }
}
