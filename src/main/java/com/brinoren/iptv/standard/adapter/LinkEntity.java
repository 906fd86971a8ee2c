/*
 * Holds one channel parsed from JSON, its neighbours in a linked list, and its playback state.
 * Playback goes through static player fields shared by every entry: PlayHD plays a local server
 * path built from the film id set by setValidResult, while PlayFree hands a letv URL to
 * LetvParser, whose callback calls play. setValidResult reads tag-delimited values from a
 * validation response and reports failures. Stop halts the active player and adds the watched
 * seconds to StatisticsCurrent.
 */
package com.brinoren.iptv.standard.adapter;

import android.util.Log;

import com.brinoren.iptv.standard.CMSInfoReport;
import com.brinoren.iptv.standard.IptvApplication;
import com.brinoren.iptv.standard.parser.BaseParser;
import com.brinoren.iptv.standard.parser.letv.LetvParser;
import com.brinoren.iptv.standard.security.TripleDES2;
import com.brinoren.iptv.standard.subscription.UserInfo;
import com.brinoren.iptv.standard.utils.Const;
import com.brinoren.iptv.standard.utils.JsonHelper;
import com.brinoren.iptv.standard.view.VideoView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import tv.danmaku.ijk.media.sample.widget.media.IjkVideoView;

public class LinkEntity {
    /**
     * Shared by all entries; play writes to vv or vv_soft depending on IptvApplication.useIjk, so
     * that one must be set before any playback.
     */
    public static VideoView vv = null;
    public static IjkVideoView vv_soft = null;
    public static String UserName = null;
    public static String LocalServer = IptvApplication.LOCAL_Server;

    private String filmname;
    private String mIconUrl;
    private String mLogo_res;
    private String mMediaFormat;
    private String filmid;
    private String videoid;
    public String mValidFilmId;
    public String mValidLink;
    private List<String> mNON_FY_Url;
    private List<String> mTagList;
    public boolean mIsFavorite;
    private int mId;
    private LinkEntity mNext;
    private LinkEntity mPrevious;
    private LetvParser mLetvParser = null;
    private int sequence = 99999;

    public boolean mIsPlaying = false;
    private long mLastStamp = 0;
    public long Statistics = 0;
    public long StatisticsCurrent = 0;
    private long mStartTime = 0;

    /**
     * Receives the URL that LetvParser resolves and plays it, which finishes the PlayFree path.
     */
    private BaseParser.OnCallBackListener mOnCallBackListener = new BaseParser.OnCallBackListener() {
        @Override
        public void OnCallBack(String url) {
            play(url);
        }
    };


    public LinkEntity(JSONObject json) {
        // If "tvid" is missing, getInt throws and no later field is read, so the other fields stay
        // null and sequence stays 99999.
        try {
            setId(json.getInt("tvid"));
            filmname = JsonHelper.getString(json, "filmname", "no name");
            mMediaFormat = JsonHelper.getString(json, "format");
            filmid = JsonHelper.getString(json, "filmid", null);
            mNON_FY_Url = JsonHelper.getStringList(json, "urls");
            mTagList = JsonHelper.getStringList(json, "tvtag");
            sequence = JsonHelper.getInt(json, "sequence", 99999, 1);
        } catch (JSONException e) {
            Log.i("xxx", "JSONException = " + e.getMessage());
            e.printStackTrace();
        }
    }

    public void setId(int id) {
        mId = id;
        // The logo name comes from the id, e.g. id 12 gives "tv_12.png".
        setLogoRes("tv_" + id + ".png");
    }

    public int getId() {
        return mId;
    }

    public String getDisplayName() {
        return filmname != null ? filmname : "No Name";
    }

    public String getFilmid() {
        return filmid;
    }

    public String getIconUrl() {
        return mIconUrl;
    }

    public String getLogoRes() {
        return mLogo_res;
    }

    public LinkEntity setLogoRes(String res) {
        mLogo_res = res;
        return this;
    }

    public LinkEntity getNext() {
        return mNext;
    }

    public LinkEntity setNext(LinkEntity link) {
        mNext = link;
        // Returns the linked entry, not this, so a chained call continues on that entry.
        return mNext;
    }

    public LinkEntity getPrevious() {
        return mPrevious;
    }

    public LinkEntity setPrevious(LinkEntity link) {
        mPrevious = link;
        return mPrevious;
    }

    public String getSwitchChannelHost(String playKey) {
        String fccs = FccsServer.getFccsServer();
        // mValidLink is reset here, so the link parameter below is always sent empty.
        mValidLink = "";
        // The userid parameter packs name, MAC and key with "$" separators, as
        // "$username=<qid>$mac=<hwid>$key=<playKey>".
        return LocalServer + "cmd.xml?cmd=switch_chan&id=" + mValidFilmId
                + "&server=" + fccs
                + "&link=" + mValidLink
                + "&userid=" + "$username=" + UserInfo.getQID() + "$mac=" + UserInfo.getHWID()
                + "$key=" + playKey;
    }

    public String getVideoPath() {
        // Entries without a filmid get an empty path; otherwise the path is LocalServer followed
        // by the validated film id, a dot and the format, e.g. "abc" and "ts" give "abc.ts".
        if (isFYHD())
            return LocalServer + mValidFilmId + "." + mMediaFormat;
        else
            return "";
    }

    public boolean setValidResult(String sResult) {
        boolean ret = true;
        // The film id and link are stored even when the result below is a failure.
        mValidFilmId = getValueByKey(sResult, "filmid");
        mValidLink = getValueByKey(sResult, "link");
        if (mValidLink != null && !mValidLink.equals(""))
            mValidLink = TripleDES2.decrypt(mValidLink, "newiptv");
        // Any result other than "1" sends a "valid_error" report with "id:name:info" URL-encoded,
        // e.g. "5:News:expired", and returns false.
        if (!getValueByKey(sResult, "result").equals("1")) {
            String sTmp = getValueByKey(sResult, "info");
            sTmp = getId() + ":" + getDisplayName() + ":" + sTmp;

            try {
                sTmp = URLEncoder.encode(sTmp, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            CMSInfoReport CMSinfo = new CMSInfoReport();
            CMSinfo.execute(UserInfo.getQID(), UserInfo.getHWID(), "valid_error", sTmp);
            ret = false;
        }
        return ret;
    }

    /**
     * Returns the text between the first opening tag and the first closing tag, e.g.
     * "<result>1</result>" with key "result" gives "1"; a missing closing tag makes substring
     * throw and yields "".
     */
    private String getValueByKey(String content, String key) {
        String start = "<" + key + ">";
        String end = "</" + key + ">";
        String result = "";
        try {
            result = content.substring(content.indexOf(start) + start.length(),
                    content.indexOf(end));
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * Only entries that carry a filmid (HD channels) count.
     */
    public boolean isFYHD() {
        return (filmid != null);
    }

    public boolean ContailTag(String tag) {
        if (mTagList != null) {
            return mTagList.contains(tag);
        }
        return false;
    }

    private String getTVieUrl() {
        String url = null;
        for (String link : mNON_FY_Url) {
            if (link.startsWith("tvie://")) {
                url = link;
                break;
            }
        }

        return url;
    }

    /**
     * Prefers the first URL containing "letv", else the first URL, else "" when the list is null
     * or empty.
     */
    private String getLetvUrl() {
        String url = null;
        for (int i = 0; mNON_FY_Url != null && i < mNON_FY_Url.size(); i++) {
            String link = mNON_FY_Url.get(i);
            if (link.contains("letv")) {
                url = link;
                break;
            }
        }

        if (url == null)
            url = mNON_FY_Url != null && mNON_FY_Url.size() > 0 ? mNON_FY_Url.get(0) : "";

        return url;
    }

    public int getSequence() {
        return sequence;
    }

    public void PlayHD() {
        // Marks the start of the watch span that refreshStatistics measures.
        mStartTime = System.currentTimeMillis();
        play(getVideoPath());
    }

    public void PlayFree() {
        mStartTime = System.currentTimeMillis();
        String url = getLetvUrl();
        // Only a letv URL starts parsing; playback then starts later, when the parser's callback
        // fires.
        if (url != null && url.contains("letv")) {
            mLetvParser = new LetvParser();
            mLetvParser.setOnCallBackListener(mOnCallBackListener);
            mLetvParser.Parse(url);
        }
    }

    private void play(String uri) {
        // useIjk selects the software player vv_soft instead of vv.
        if (!IptvApplication.useIjk) {
            vv.setVideoPath(uri);
        } else {
            vv_soft.setVideoPath(uri);
        }
    }

    /**
     * The parameter hides the static vv; the player is stopped only while playing, but elapsed
     * seconds are added either way.
     */
    public long Stop(VideoView vv) {
        if (vv != null && vv.isPlaying()) {
            vv.stopPlayback();
            mIsPlaying = false;
        }
        return refreshStatistics();
    }

    public long Stop(VideoView vv, IjkVideoView vv_soft) {
        Log.i("xxx", "On stop mIsPlaying = " + mIsPlaying);

        // Flags any pending letv parse as cancelled before the players are stopped.
        sendCancel();
        if (vv != null && vv.isPlaying()) {
            vv.stopPlayback();
            mIsPlaying = false;
        }
        if (IptvApplication.useIjk)
            if (vv_soft != null)
                try {
                    if (vv_soft.isPlaying()) {
                        // With background play disabled the player is stopped, released and taken
                        // out of background play; otherwise it only moves to the background.
                        if (!vv_soft.isBackgroundPlayEnabled()) {
                            //stop player
                            vv_soft.stopPlayback();
                            vv_soft.release(true);
                            vv_soft.stopBackgroundPlay();
                        } else {
                            vv_soft.enterBackground();
                        }

                        mIsPlaying = false;
                    }
                } catch (Exception e) {
                    // Errors from the software player are logged, and the statistics are still
                    // refreshed.
                    Log.i("xxx", "mpeg error" + e.getMessage());
                }
        return refreshStatistics();
    }

    /**
     * Adds the whole seconds since the last PlayHD/PlayFree or the last call, e.g. 90500 ms adds
     * 90; the start moves on by the seconds added, so no span is counted twice. Nothing is added
     * if nothing has played.
     */
    public long refreshStatistics() {
        if (mStartTime > 0) {
            long val = System.currentTimeMillis();
            long sVal = (val - mStartTime) / Const.SECOND;
            StatisticsCurrent += sVal;
            mStartTime += sVal * Const.SECOND;
        }
        return StatisticsCurrent;
    }

    /**
     * Has no effect when PlayFree never created a parser; otherwise flags the most recent one.
     */
    public void sendCancel() {
        if (mLetvParser != null) {
            mLetvParser.isCancel = true;
        }
    }
}
