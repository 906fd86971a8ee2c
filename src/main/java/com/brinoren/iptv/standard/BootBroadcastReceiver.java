/*
 * Starts LaunchPage after the device finishes booting, but only when the stored SelfStart
 * preference is on. onReceive checks the preference and the action, then Launch polls for a
 * network connection through a Runnable that reschedules itself on a Handler. mContext, mIntent
 * and mRetry are set before polling and read by each tick. mTickerStopped ends the loop either
 * after the activity starts or once the retries are spent.
 */
package com.brinoren.iptv.standard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.SystemClock;

import com.brinoren.iptv.standard.net.NetHelper;
import com.brinoren.iptv.standard.utils.Const;

public class BootBroadcastReceiver extends BroadcastReceiver {
       static final String ACTION = "android.intent.action.BOOT_COMPLETED";
       private Context mContext = null;
       private Intent    mIntent;
       private Handler     mHandler;
       private Runnable mTicker;
       private boolean   mTickerStopped = false;
       private int mRetry = 10;

       @Override
      public void onReceive(Context context, Intent intent) {
        mContext = context;
        SharedPreferences sp = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        if(sp != null) {
            IptvApplication app = (IptvApplication)context.getApplicationContext();
            // Copies the preference into the application object as well, so that state matches
            // what this receiver acts on.
            app.selfStart = sp.getBoolean("SelfStart", false);
           if (app.selfStart && intent.getAction().equals(ACTION)) {                   
               mIntent = new Intent(mContext, LaunchPage.class);   //要启动的Activity
               mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);              
               Launch();
            }
        }
    }

    private void Launch()
    {
        mTickerStopped = false;
        // The Handler binds to the Looper of the thread running onReceive, so every retry runs on
        // that thread.
        mHandler = new Handler();
        mTicker = new Runnable() {
            public void run() {
                // Wait for the network, retrying once per second before giving up
                if (mTickerStopped) return;
                else {
                    if(NetHelper.isNetworkConnected(mContext)) {
                        mTickerStopped = true;
                        mContext.startActivity(mIntent);
                    }
                    else if(mRetry-- > 0) {
                        long now = SystemClock.uptimeMillis();
                        // Rounds up to the next whole multiple of Const.SECOND on the uptime
                        // clock; with a value of 1000 and now at 12345, next is 13000.
                        long next = now + (Const.SECOND - now % Const.SECOND);
                        mHandler.postAtTime(mTicker, next);
                    }
                    else
                        mTickerStopped = true;
                }
            }
        };
        mTicker.run();
    }
}
