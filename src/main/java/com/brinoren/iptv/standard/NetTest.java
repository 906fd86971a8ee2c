/*
 * Shows the device's network state and checks whether given servers answer over HTTP. onCreate
 * binds the views, points both settings buttons at the system Wi-Fi settings, and builds three
 * UT_HttpGet checkers. Each checker owns one URL, the text its response must contain, a result
 * text and a button. onResume resets the connection labels, fills them from NetHelper, and starts
 * all three checks when a network is connected. Each check runs through an AwaitTask: the pre step
 * locks its button, the parse step fetches and matches, and the post step unlocks the button and
 * shows success or failure; UT_IpAddress does the same with a ping command instead of a fetch.
 */
package com.brinoren.iptv.standard;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinoren.iptv.standard.net.NetHelper;
import com.brinoren.iptv.standard.utils.AsyncResult;
import com.brinoren.iptv.standard.utils.AwaitTask;
import com.brinoren.iptv.standard.view.WifiStateView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class NetTest extends Activity {

    private WifiStateView mNetStateWifiImage;
    private Button mNetStateSettings1;
    private Button mNetStateSettings2;
    private TextView mNetStateTitle;
    private TextView mNetStateWifiResult;
    private TextView mNetStateLanResult;
     private ImageView mNetStateLanImage;
    private ImageView mNetStateLocation1;
    private ImageView mNetStateLocation2;
    private ImageView mNetStateLocation4;
    private ImageView mNetStateLocation3;
    private TextView mNetStateBaseNetwork;
    private TextView mNetStateLine1;
    private Button mNetStateBaseNetworkButton;
    private Button mNetStatePing1;
    private TextView mNetStateChannel;
    private Button mBtNetStateChannel;
    private Button mQuit;
    /**
     * The checkers are created in onCreate and started from onResume and from their own buttons,
     * so onResume relies on onCreate having assigned them first.
     */
    private UT_HttpGet ut_channel,ut_g1,ut_g2 ;
    private UT_IpAddress ut3;

    /**
     * Both settings buttons share this listener, and the action string opens the system Wi-Fi
     * settings screen.
     */
    View.OnClickListener mSettingsOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent("android.settings.WIFI_SETTINGS");
            NetTest.this.startActivity(intent);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, which otherwise find nothing
        // and return null.
        setContentView(R.layout.net_status);

        mNetStateTitle = (TextView)findViewById(R.id.net_title);
        mNetStateWifiResult = (TextView)findViewById(R.id.net_state_wifi_result);
        mNetStateLanResult = (TextView)findViewById(R.id.net_state_lan_result);
        mNetStateLanImage =(ImageView) findViewById(R.id.net_state_lan_image);
        mNetStateWifiImage = (WifiStateView)findViewById(R.id.net_state_wifi_image);
        mNetStateBaseNetwork = (TextView)findViewById(R.id.net_state_basenetwork_result);
        mNetStateLine1 = (TextView)findViewById(R.id.net_state_line1);
        mNetStateChannel = (TextView)findViewById(R.id.net_state_channel);
        mNetStateSettings1 = (Button)findViewById(R.id.net_state_settings1);
        mNetStateSettings2 = (Button)findViewById(R.id.net_state_settings2);
        mNetStateBaseNetworkButton = (Button) findViewById(R.id.net_state_basenetwork_btn_test);
        mNetStatePing1 = (Button)findViewById(R.id.net_state_ping_btn_test1);
        mBtNetStateChannel = (Button)findViewById(R.id.net_state_channel_btn);
		this.mQuit = (Button) findViewById(R.id.net_state_quit);

        mNetStateSettings1.setOnClickListener(mSettingsOnClickListener);
        mNetStateSettings2.setOnClickListener(mSettingsOnClickListener);
        mNetStateBaseNetworkButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ut_g1.Test_HttpGet();

            }
        });

		// The quit button ends this activity, returning to whatever screen started it.
		this.mQuit.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				NetTest.this.finish();
			}
		});

        getIntent().getStringExtra("fccs");

        // Each checker's constructor installs its own click listener on the button passed in,
        // replacing any listener that button had before.
        ut_g1 = new UT_HttpGet(0,"http://www.baidu.com","baidu",mNetStateBaseNetwork,mNetStateBaseNetworkButton);
        Log.i("xxxtest",IptvApplication.CMS_Server+"test.txt");
        // The server address is joined to the relative path with no separator added, so
        // IptvApplication.CMS_Server has to end with one for the URL to be well formed.
        ut_g2 = new UT_HttpGet(1,IptvApplication.CMS_Server+"test.txt","Framework",mNetStateLine1,mNetStatePing1);
        ut_channel = new UT_HttpGet(5,IptvApplication.CMS_Server+"tvlist/Net_Test.txt","[Done]",mNetStateChannel,mBtNetStateChannel);


    }

    /**
     * The checks run only while a network is connected. Every resume first shows the offline
     * state, so a link that went down meanwhile no longer shows as connected; when offline, the
     * result texts go back to their layout defaults. Every connected resume runs the three checks
     * again, each unless it is still running.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Connectivity is read once, before the labels are reset, and that single value decides
        // both branches below.
        boolean isConnected = NetHelper.isNetworkConnected(this);
        mNetStateTitle.setText(R.string.net_test_disconnect);
        mNetStateLanImage.setImageResource(R.drawable.lan_disconnect);
        mNetStateLanResult.setText(R.string.net_test_disconnect);
        mNetStateWifiResult.setText(R.string.net_test_disconnect);
        if(isConnected){
            mNetStateTitle.setText(R.string.net_test_connected);
            // LAN and Wi-Fi are tested independently, so both labels can show connected at once,
            // and one that is not connected keeps the offline text set above.
            if(NetHelper.isLanConnected(this)){
                mNetStateLanImage.setImageResource(R.drawable.lan_connected);
                mNetStateLanResult.setText(R.string.net_test_connected);//显示已经连接
            }
            if(NetHelper.isWifiConnected(this)){
                mNetStateWifiResult.setText(R.string.net_test_connected);
            }
            // The checks start one after another, but each call returns once it has handed its
            // work to an AwaitTask, and a call whose button is still disabled does nothing.
            ut_g1.Test_HttpGet();		//百度
            ut_g2.Test_HttpGet();
            ut_channel.Test_HttpGet();
        }else{
            mNetStateBaseNetwork.setText(R.string.net_test_basenetwork);
            mNetStateLine1.setText(R.string.net_test_ping_line1);
            mNetStateChannel.setText(R.string.net_state_channel);
        }
    }

    /**
     * One HTTP reachability check: it fetches mUrl and counts as passed when the body contains
     * mExpectedString, reporting on mView and locking mButton while it runs.
     */
    public class UT_HttpGet{
        private String mUrl = null;
        private String mExpectedString = null;

        private TextView mView = null;
        private Button mButton = null;

        public UT_HttpGet(int tid,String url, String expectedString, TextView view, Button button){
            mUrl = url;
            mExpectedString = expectedString;
            mView = view;
            mButton = button;

            // Any listener the button had before is replaced, so a click always reruns this check.
            mButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Test_HttpGet();
                }
            });

        }

       /**
        * The button is disabled in preExecute and enabled again in onPost, so neither a click nor
        * a resume starts a second run of this check while one is in progress.
        */
       public void Test_HttpGet(){
            if(!mButton.isEnabled())
                return;
            new AwaitTask<AsyncResult>(new AwaitTask.PreExecute(){
                public void preExecute() {
                    // Both the button and the result text show the testing label until onPost
                    // replaces them.
                    mButton.setEnabled(false);
                    mButton.setText(R.string.net_test_btn_testing);
                    mView.setText(R.string.net_test_btn_testing);
                }
            },new AwaitTask.ParseCallBack<AsyncResult>(){
                public AsyncResult onParse() {
                    String result = null;
                     // A null body from fastGet leaves result null, the same as a body without the
                     // expected text; for example, a body containing "[Done]" passes the channel
                     // check, whose expected text is "[Done]".
                     String s =  NetHelper.fastGet(mUrl);
                    if(s != null){
                        if(s.contains(mExpectedString)){
                            result = "success";
                        }

                    }
                    // The raw body is carried along in the AsyncResult, but onPost looks only at
                    // the verdict.
                    return new AsyncResult(result,s);
                }
            },new AwaitTask.PostCallBack<AsyncResult>(){

                public void onPost(AsyncResult aResult) {
                    // The button is enabled again whatever the outcome, which lets the next click
                    // or resume run the check again.
                    mButton.setEnabled(true);
                    mButton.setText(R.string.net_test_btn_test);
                    if(aResult.isResultValid() && aResult.getResult().equals("success")){
                        mView.setText(R.string.net_test_success);
                    }else{
                        mView.setText(R.string.net_test_failed);
                    }
                }
            }).execute();
        }
    }

    /**
     * Ping-based counterpart of UT_HttpGet: it checks whether mIp answers echo requests and
     * reports on mView and mButton.
     */
    public class UT_IpAddress{
        private String mIp = null;
        private TextView mView = null;
        private Button mButton = null;

        public UT_IpAddress(int tid,String ip, String expectedString, TextView view, Button button) {
            mIp = ip;
            mView = view;
            mButton = button;
            mButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Test_Ping();
                }
            });
        }

        public void Test_Ping() {
            new AwaitTask<AsyncResult>(new AwaitTask.PreExecute() {
                @Override
                public void preExecute() {
                    mButton.setEnabled(false);
                    mButton.setText(R.string.net_test_btn_testing);
                    mView.setText(R.string.net_test_ping);
                }
            }, new AwaitTask.ParseCallBack<AsyncResult>() {
                @Override
                public AsyncResult onParse() {
                    String result = null;

                    Runtime runtime = Runtime.getRuntime();
                    StringBuilder PingInfo = new StringBuilder();
                    try {
                        // "-c 3" sends three echo requests from a separate process, and waitFor
                        // blocks until that process exits, so the verdict is known only after all
                        // requests have finished.
                        Process ping = runtime.exec("/system/bin/ping -c 3 " + mIp);
                        int tag = ping.waitFor();
                        // Exit code 0 means ping received replies; any other code, such as when
                        // the host never answers, gives "failed".
                        if (tag == 0) {
                            result = "success";
                        } else {
                            result = "failed";
                        }
                        String inLine;
                        // The output is read only after the process has ended, each line stored
                        // with a CRLF ending, and onPost uses only the verdict, not this text.
                        BufferedReader buf = new BufferedReader(new InputStreamReader(ping.getInputStream()));
                        while((inLine = buf.readLine()) != null){
                            inLine += "\r\n";
                            PingInfo.append(inLine);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return new AsyncResult(result, PingInfo);
                }
            }, new AwaitTask.PostCallBack<AsyncResult>() {

                public void onPost(AsyncResult aResult) {
                    mButton.setEnabled(true);
                    mButton.setText(R.string.net_test_btn_test);
                    if (aResult.isResultValid() && aResult.getResult().equals("success")) {
                        mView.setText(R.string.net_test_success);
                    } else {
                        mView.setText(R.string.net_test_failed);
                    }

                }
            }).execute();
        }
    }
}
