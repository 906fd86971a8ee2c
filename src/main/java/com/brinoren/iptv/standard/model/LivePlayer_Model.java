/*
 * Drives the local P2P client and the session around it. StartSO starts the client on a worker
 * thread and reports 0 on a first start or 2 on a restart through the listener. It then fetches
 * the local key and re-arms a timer that sends a keep-alive to the CMS every five minutes.
 * checkNetIP compares the public IP with the last one seen and reports 3 when the network changes
 * or 1 when it is unchanged. Per-channel view counts are merged from preferences by
 * loadStatistics, added to by saveStatistics and reported by sendStatistics.
 */
package com.brinoren.iptv.standard.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.brinoren.iptv.standard.CMSInfoReport;
import com.brinoren.iptv.standard.IptvApplication;
import com.brinoren.iptv.standard.adapter.LinkEntity;
import com.brinoren.iptv.standard.net.NetHelper;
import com.brinoren.iptv.standard.subscription.UserInfo;
import com.brinoren.iptv.standard.utils.Const;
import com.brinoren.iptv.standard.utils.SystemHelper;
import com.forcetech.android.ForceTV;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LivePlayer_Model {

    /**
     * Both maps are static, so every instance shares them; keys are link ids and values are
     * accumulated counts.
     */
    public static Map<Integer, Long> mKeyMapStatisticsLast = new HashMap<>();
    public static Map<Integer, Long> mKeyMapStatistics = new HashMap<>();
    /**
     * The timer is created as a daemon, so its thread does not keep the process alive.
     */
    private Timer connectTimer = new Timer(true);
    private TimerTask connectServerTask;
    private Context mContext;
    private Thread mCheckNetIPTask = null;
    /**
     * "start" marks that no IP has been recorded yet; the first good check only stores the address
     * and fires no callback.
     */
    private String lastIP = "start";
    /**
     * Starts at 1 and is passed to the login request post-incremented, so attempts are numbered 1,
     * 2, 3 and so on.
     */
    private int mReloginCount = 1;
    private OnCallBackListener onCallBackListener;
    /**
     * Set while an IP check runs so that overlapping calls to checkNetIP return at once.
     */
    private boolean reloginLock = false;
    private IptvApplication app;

    public void setOnCallBackListener(OnCallBackListener l) {
        this.onCallBackListener = l;
    }

    public LivePlayer_Model(Context context) {
        mContext = context;
        app = (IptvApplication) mContext.getApplicationContext();
    }

    /**
     * The flag values used here are 0 (client started), 2 (client restarted), 3 (network changed)
     * and 1 (same network).
     */
    private void CallBack(int flag) {
        if (onCallBackListener != null)
            onCallBackListener.OnCallBack(flag);
    }

    public void StartSO(final boolean isRelogin) {

        // Each call creates a new ForceTV instance and initializes it again.
        final ForceTV forceTV = new ForceTV();

        // The callback fires from this worker thread, so listeners run off the caller's thread.
        new Thread() {
            @Override
            public void run() {
                forceTV.initForceClient();
                if (isRelogin == false) {
                    Log.i("xxx", "Force P2P started");
                    CallBack(0);
                } else {
                    Log.i("xxx", "Force P2P restarted");
                    CallBack(2);
                }
                // The local key is only requested after initForceClient returns and the callback
                // has fired.
                InitLocalKey();
            }
        }.start();

        // This runs on the caller's thread right away, not after init. Each call replaces the
        // repeating task of the timer.
        doKeepConnect();
    }

    /**
     * Reads the key from the local server's reply by skipping 14 characters past the start of
     * "localkey val=" (one more than its 13), then taking 32 characters. For example, with the
     * marker at index 100 the key is characters 114 to 145.
     */
    private void InitLocalKey() {
        String HD_GetLocalKey = IptvApplication.LOCAL_Server
                + "api?func=get_local_key";

        String result = NetHelper.HttpGet_Uncheck(HD_GetLocalKey);

        if (result.contains("success")) {
            int iStartPos = result.indexOf("localkey val=") + 14;
            result = result.substring(iStartPos, iStartPos + 32);
            IptvApplication.ForceSoLocalKey = result;
        }

    }

    private void doKeepConnect() {

        final String url = IptvApplication.CMS_Server + "api/NewFY/keepConnect"
                + "?sn=" + UserInfo.getSN() + "&mac=" + UserInfo.getSN();
        // The old task is cancelled so repeated StartSO calls leave only one keep-alive schedule
        // on the timer.
        if (connectServerTask != null)
            connectServerTask.cancel();
        connectServerTask = new TimerTask() {
            @Override
            public void run() {
                // The session id is read from the application at each run, so a new id stored by
                // reLogin is used on the next tick.
                NetHelper.HttpPost_UseCookie(url, null, app.sessionid);

                // The local query runs on its own thread so it does not hold up the timer thread.
                new Thread() {
                    @Override
                    public void run() {
                        query();
                    }
                }.start();
            }
        };

        // The first run is after 1 s, then every 5 minutes.
        connectTimer.schedule(connectServerTask, Const.SECOND, 5 * Const.MINUTE);
    }

    private void query() {
        String url = "http://127.0.0.1:9906/api?func=query_chan_data_info&id=";
        NetHelper.fastGet(url);

    }

    /**
     * Sends stop_chan with an empty id to the local server on a background thread, so the caller
     * does not wait for the reply.
     */
    public void StopPlay() {
        new Thread() {
            @Override
            public void run() {
                String HD_Local_Stop = IptvApplication.LOCAL_Server + "api?func=stop_chan" + "&id=";
                NetHelper.HttpGet_Uncheck(HD_Local_Stop);
            }
        }.start();
    }

    public void checkNetIP() {
        if (reloginLock == true)
            return;

        if (NetHelper.isNetworkConnected(mContext)) {

            // The lock is taken before the thread starts, so a second call made right after sees
            // it at once.
            reloginLock = true;

            mCheckNetIPTask = new Thread(new Runnable() {
                @Override
                public void run() {
                    String result = NetHelper.getNetIp();

                    // With no reply the lock is released and neither callback fires.
                    if (result == null || result.equals("")) {
                        reloginLock = false;
                        return;
                    }

                    String Pattern = "My IP Address is ";
                    int start = result.indexOf(Pattern)
                            + Pattern.length();


                    // If the marker is missing, indexOf gives -1, so start = 17 - 1 = 16 and the
                    // check fails. A marker at index 0 gives 17 and also fails. The IP is the text
                    // up to the next " <". A reply without it, or an address without two dots,
                    // ends this check only, so that later checks still run.
                    try {
                        if (start > Pattern.length()) {
                            String ip = result.substring(start,
                                    result.indexOf(" <", start));
                            ip = ip.trim();

                            if (lastIP.equals("start"))
                                lastIP = ip;
                            else if (!mostEquals(lastIP, ip)) {
                                Log.i("xxx", "Relogin " + mReloginCount + " lastIP :" + lastIP + "new IP :" + ip);
                                // The new network is the one later checks compare with.
                                lastIP = ip;
                                CallBack(3);
                            } else {
                                CallBack(1);
                            }

                        }
                    } catch (RuntimeException e) {
                        Log.i("xxx", "IP check: " + e);
                    }

                    reloginLock = false;
                }
            });

            mCheckNetIPTask.start();
        }
    }

    private boolean mostEquals(String ip1, String ip2) {

        boolean r = false;

        int start1 = ip1.indexOf(".");
        int start2 = ip2.indexOf(".");
        if (ip1.substring(0, start1)
                .equals(ip2.substring(0, start2))

                &&
                ip1.substring(start1 + 1, ip1.indexOf(".", start1 + 1))
                        .equals(ip2.substring(start2 + 1, ip2.indexOf(".", start2 + 1)))

                        ) {
            r = true;
        }

        return r;
    }

    /**
     * On result 0 it records the new IP and splits fykey at its first comma into the session id
     * and play key. For example, "abc,def" gives "abc" and "def". It then restarts the client with
     * StartSO(true). JSON errors are swallowed.
     */
    private void reLogin(String ip) {
        String cms = IptvApplication.CMS_Server + Const.api_CMS_UserLogin;

        String result = NetHelper.HttpPost_Json(cms,
                SystemHelper.getLoginPostJson(app, mReloginCount++));
        if (result != null && !result.equals("")) {

            try {
                JSONObject objJson = new JSONObject(result);
                int Result = objJson.getInt("result");

                if (Result == 0) {
                    lastIP = ip;
                    if (objJson.has("tvUserInfo")) {
                        JSONObject tvUserInfo = objJson
                                .getJSONObject("tvUserInfo");
                        if (tvUserInfo.has("fykey")) {
                            String fykey = tvUserInfo.getString("fykey");
                            app.sessionid = fykey.substring(0,
                                    fykey.indexOf(","));
                            app.playkey = fykey.substring(fykey.indexOf(",") + 1);
                            Log.i("xxx", "playkey update to " + app.playkey);
                            StartSO(true);
                        }
                    }
                }

            } catch (JSONException e) {
            }
        } else {
            Log.i("xxx", "relogin FAIL " + app.playkey);
        }
    }

    /**
     * Loads the saved totals from "statistics" and then folds in the counts from
     * "statistics_last". For example, totals {5:100} and last {5:20, 7:3} become totals {5:120,
     * 7:3}, which are written back, and the last file is then cleared. Keys must be integer
     * strings and values longs. Any other entry throws, and the exception is only logged, leaving
     * the maps partly filled.
     */
    public void loadStatistics() {

        try {
            SharedPreferences spStatistics = mContext.getSharedPreferences("statistics",
                    mContext.MODE_PRIVATE);
            if (null != spStatistics) {
                Map<String, ?> allContent = spStatistics.getAll();
                for (Map.Entry<String, ?> entry : allContent.entrySet()) {
                    int key = Integer.parseInt(entry.getKey());

                    long value = (Long) entry.getValue();

                    mKeyMapStatistics.put(key, value);
                }
            }

            SharedPreferences spStatisticsLast = mContext.getSharedPreferences("statistics_last",
                    mContext.MODE_PRIVATE);
            if (null != spStatisticsLast && null != spStatistics) {

                Map<String, ?> allContent;
                // 添加上次统计量
                SharedPreferences.Editor spEditor = spStatistics.edit();

                allContent = spStatisticsLast.getAll();
                for (Map.Entry<String, ?> entry : allContent.entrySet()) {
                    int key = Integer.parseInt(entry.getKey());

                    long value = (Long) entry
                            .getValue();

                    mKeyMapStatisticsLast.put(Integer.parseInt(entry.getKey()),
                            (Long) entry.getValue());

                    if (mKeyMapStatistics.containsKey(key)) {
                        value += mKeyMapStatistics.get(key);
                    }
                    mKeyMapStatistics.put(key, value);
                    spEditor.putLong(key + "", value);
                }


                spEditor.commit();

                // The last file is cleared only after the merged totals are committed, so its
                // counts are not added twice on the next load.
                spStatisticsLast.edit().clear().commit();

            }
        } catch (Exception ex) {
            Log.i("xxx", ex.getMessage());
        }

    }

    /**
     * Nothing is sent when no counts are held. If every count is 10 or less, "[]" is still sent.
     * The map is not cleared afterwards.
     */
    public void sendStatistics() {
        JSONArray jsonArray = new JSONArray();
        if (mKeyMapStatisticsLast.size() > 0) {

            for (Map.Entry<Integer, Long> entry : mKeyMapStatisticsLast.entrySet()) {
                JSONObject obj = new JSONObject();
                try {
                    // Counts of 10 or less add no entry. For example, {5:20, 7:3} becomes
                    // [{"5":20}].
                    if (entry.getValue() > 10)
                        jsonArray.put(obj.put(entry.getKey() + "", entry.getValue()));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            CMSInfoReport report = new CMSInfoReport();
            report.execute(UserInfo.getQID(),
                    UserInfo.getHWID(),
                    "Channel_Stat",
                    jsonArray.toString());

            report.setOnReportSentListener(new CMSInfoReport.OnReportSentListener() {
                @Override
                public void OnReportSent(String result) {

                }
            });
        }

    }


    /**
     * The in-memory map adds this link's current count to any earlier one, but the preference
     * stores only the current count for that id.
     */
    public void saveStatistics(LinkEntity link) {

        if (link != null) {
            link.refreshStatistics();

            if (mKeyMapStatisticsLast.containsKey(link.getId())) {
                mKeyMapStatisticsLast.put(link.getId(),
                        mKeyMapStatisticsLast.get(link.getId()) + link.StatisticsCurrent);
            } else
                mKeyMapStatisticsLast.put(link.getId(), link.StatisticsCurrent);


            SharedPreferences spStatisticsLast = mContext.getSharedPreferences("statistics_last",
                    mContext.MODE_PRIVATE);
            if (null != spStatisticsLast && null != link) {
                SharedPreferences.Editor spEditor = spStatisticsLast.edit();
                spEditor.putLong(link.getId() + "", link.StatisticsCurrent).commit();
            }
        }
    }

    public interface OnCallBackListener {
        public void OnCallBack(int flag);
    }

}
