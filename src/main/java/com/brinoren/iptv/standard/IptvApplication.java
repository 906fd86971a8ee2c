/*
 * Holds state for the whole process. Static fields carry server addresses, logo locations and
 * player choices. Instance fields carry display flags and user data. onCreate prepares the local
 * storage path. loadSettings then fills most fields from the "settings" preferences, and
 * clearSettings wipes those stored preferences. Other code reaches the instance through
 * getApplicationContext and reads or writes these fields directly.
 */
package com.brinoren.iptv.standard;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.brinoren.iptv.standard.adapter.CatagoryAdapter;
import com.brinoren.iptv.standard.adapter.FccsServer;
import com.brinoren.iptv.standard.io.FileHelper;
import com.brinoren.iptv.standard.subscription.UserInfo;
import com.brinoren.iptv.standard.utils.Const;
import com.brinoren.iptv.standard.utils.SystemHelper;

import java.util.Locale;

public class IptvApplication extends Application{
    public  static  boolean isSupportAD    = false;
    public  static  String  DefaultADUrl   = "http://devimages.apple.com/iphone/samples/bipbop/bipbopall.m3u8";
    public  static  String  CMS_Server    = "http://203.0.113.10:8013/";
    public  static  String  LOCAL_Server   = "http://127.0.0.1:9906/";
    public static   String  gTV_Logo       = "http://logos.example:90/Images/iptvimage/tv_20140628.zip";
    public static   String gTV_LogoPackageName = "tv_20140628.zip";
    public static   String gTV_LogoPath    = "";
    public  static  boolean    useIjk      = true;
    public  static  boolean    logoUpdated = false;
    public  static  boolean    useCMS_Server2 = false;
    public  static  boolean    fccsAuto    = false;

    public static boolean      orderByStatistics = false;

    public static String       Foo = "Foo";
    public static String       ForceSoLocalKey = null;
    public static String       Language  = Locale.getDefault().toString();
    public static String       fccsCurrent = null;
    public static String[]     AnnouncementKeys = null;

    public String sessionid;
    public  String             playkey = null;
    public  boolean            isSupportSMS = true;
    public  boolean            isAllowClearUser = false;
    public  String             gTipMessage = null;
    public  String             gADMessage1 = null;
    public  String             gADMessage2 = null;
    public  CatagoryAdapter    gCatagoryAdapter = null;
    public  boolean            display_DigitalClock = true;
    public  boolean            display_BitRate = true;
    public  boolean            display_EPG = true;
    public  boolean            display_Logo = true;
    public  boolean            display_Free = true;
    public  boolean            display_favouriteUp = false;
    public  boolean            hide_expire_date = false;
    public  boolean            selfStart = false;
    public  int                ratio = 0;
    public  UserInfo gUserInfo = new UserInfo();

    @Override
    public void onCreate() {
        super.onCreate();
        FileHelper.createLocalPath();
        // Builds the account info file path from the base path and a string resource; this must
        // run after the local path is created.
        Const.LocalPath_qyyjInfo = Const.LocalPath_Base  + this.getString(R.string.AcountInfoFileName);
   }

    /**
     * Derives the logo package name and its unpacked directory from the URL. For the default URL
     * this gives tv_20140628.zip and filesDir/tv_20140628/. A last segment without a dot makes the
     * second substring throw.
     */
    public void setTvLogoPath(String logoPath)
    {
        if(logoPath != null && !logoPath.equals("")) {
            gTV_Logo = logoPath;
            gTV_LogoPackageName = logoPath.substring(logoPath.lastIndexOf("/") + 1);
            String name = gTV_LogoPackageName.substring(0, gTV_LogoPackageName.lastIndexOf("."));
            gTV_LogoPath = getFilesDir().getAbsolutePath() + "/" + name + "/";
        }
    }

    /**
     * Defaults apply when a key is absent: mostly true for display flags and false for options,
     * with FreeChannels and the player choice defaulting to resource values.
     */
    public void loadSettings()
    {
        Resources res = this.getResources();
        SharedPreferences sp = getSharedPreferences("settings", MODE_PRIVATE);
        if(sp != null) {
            display_DigitalClock = sp.getBoolean("DigitalClock", true);
            display_BitRate = sp.getBoolean("BitRate", true);
            display_EPG = sp.getBoolean("EPG", true);
            display_Logo = sp.getBoolean("Logo", true);
            display_Free = sp.getBoolean("FreeChannels", res.getBoolean(R.bool.is_show_free_channels));
            display_favouriteUp = sp.getBoolean("FavouriteUp", false);
            hide_expire_date = sp.getBoolean("HideExpireDate", false);
            ratio = sp.getInt("RatioInfo", 0);
            selfStart = sp.getBoolean("SelfStart", false);
            useIjk = sp.getBoolean("UseIlk", res.getBoolean(R.bool.use_ijk));
            useCMS_Server2 = sp.getBoolean("UseCMSServer2", false);
            fccsAuto = sp.getBoolean("FccsAuto", false);
            fccsCurrent = sp.getString("FccsCurrent", null);
            // Passes the stored server id, or null when none was saved, so FccsServer reflects the
            // same current server.
            FccsServer.setCurrentFccsServer(fccsCurrent);
            orderByStatistics = sp.getBoolean("OrderBy", false);
            // Calls switchLanguage only when the stored locale differs, ignoring case, from
            // Language, which starts as the system default, so repeated loads do not reapply an
            // unchanged language.
            String curUiLocal = sp.getString("Locale", Locale.getDefault().toString());
            if(!Language.equalsIgnoreCase(curUiLocal)) {
                Language = curUiLocal;
                SystemHelper.switchLanguage(this, curUiLocal);
            }
        }
    }

    /**
     * Clears only the stored preferences with a synchronous commit; fields already loaded keep
     * their values until loadSettings runs again.
     */
    public void clearSettings()
    {
        SharedPreferences sp = getSharedPreferences("settings", MODE_PRIVATE);
        if(sp != null) {
            sp.edit().clear().commit();
        }
    }
}
