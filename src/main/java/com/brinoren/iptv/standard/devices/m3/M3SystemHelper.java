package com.brinoren.iptv.standard.devices.m3;

import com.brinoren.iptv.standard.chiphelper.ChipHelper;

import java.io.FileWriter;
import java.io.IOException;

public class M3SystemHelper {

    /** On an Amlogic M3 writes the mode to /sys/class/video/screen_mode; elsewhere does nothing. */
    public static void setScreenMode(int mode) {
        if (!ChipHelper.isM3())
            return;
        try {
            FileWriter writer = new FileWriter("/sys/class/video/screen_mode");
            try {
                writer.write(String.valueOf(mode));
            } finally {
                writer.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
