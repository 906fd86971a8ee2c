/*
 * Builds a chip identifier once and caches it for the process. On CPUs whose hardware name is in
 * the fixed A10 list it uses the CPU serial; otherwise it uses the Ethernet MAC in upper case with
 * the colons removed, or "NONE" when there is no MAC.
 */
package com.brinoren.iptv.standard.chiphelper;

import com.brinoren.iptv.standard.net.NetHelper;

import java.util.ArrayList;

public class ChipHelper {
    private static String ChipID = null;

    public static boolean isA10(){
    	String cpuType = SystemInfoHelper.getCPU_Hardware();
		return mA10List.contains(cpuType);
    }

    public static boolean isM3(){
	String cpuType = SystemInfoHelper.getCPU_Hardware();
		// Matches any hardware name containing "MESON", unlike isA10, which needs an exact list
		// entry.
		return cpuType.contains("MESON");
    }
    
    private static ArrayList<String> mA10List = new ArrayList<String>(){
    	{
    		add("SUN4I");
    		add("SUN5I");
    		add("SUN6I");
    		add("SUN7I");
    		add("SUN8I");
    		add("AUVIEW_V20");
    		add("UPDA20");
    	}
    };
    
    public static String getChipID() {
    	if(ChipID == null){
    		if(isA10()){
    			 ChipID = SystemInfoHelper.getCPU_Serial_asKey();
    		}else{
    			ChipID = NetHelper.getEthMacWithColon();
    			if(ChipID == null || ChipID.equals("")){
    				ChipID = "NONE";
    			}else{
    				// e.g. "00:1a:2b:3c:4d:5e" becomes "001A2B3C4D5E".
    				ChipID = ChipID.toUpperCase().replace(":", "");
    			}
    		}
    	}
    	
    	return ChipID;
    }
}
