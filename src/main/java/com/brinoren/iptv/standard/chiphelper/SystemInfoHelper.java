package com.brinoren.iptv.standard.chiphelper;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Reads the CPU lines of /proc/cpuinfo.
 */
public class SystemInfoHelper {

    /** The Hardware line, upper case; "" when absent. */
    public static String getCPU_Hardware() {
        return getCpuInfo("Hardware").toUpperCase();
    }

    /** The Serial line; "" when absent. */
    public static String getCPU_Serial() {
        return getCpuInfo("Serial");
    }

    /** The CPU serial as a chip id (upper case). */
    public static String getCPU_Serial_asKey() {
        return getCPU_Serial().toUpperCase();
    }

    private static String getCpuInfo(String name) {
        try {
            BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    int colon = line.indexOf(':');
                    if (colon > 0 && line.substring(0, colon).trim().equals(name))
                        return line.substring(colon + 1).trim();
                }
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            // no cpuinfo
        }
        return "";
    }
}
