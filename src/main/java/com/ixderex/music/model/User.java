/*
 * Holds a signed-in member's account data. parse fills the member id, nickname, library id, first
 * subscription plan and monthly download limit from a JSON reply. The seven-argument constructor
 * rebuilds the same data from stored values. The download count (spaceUsed) is fetched through the
 * BehaviorManager from OnlineManagerEngine, either blocking or by callback. A valid count is
 * written back to the user row keyed by member id. isVip combines the plan id with the expiry
 * text, parsed as "yyyy-MM-dd HH:mm:ss" and compared with the current time.
 */
package com.ixderex.music.model;

import android.content.ContentValues;
import android.content.Context;

import com.ixderex.music.login.db.DBConfig;
import com.ixderex.music.login.db.DBHelper;
import com.ixderex.music.onlinedata.BehaviorManager;
import com.ixderex.music.onlinedata.OnlineManagerEngine;
import com.ixderex.utils.LogUtil;
import com.ixderex.utils.TextUtil;
import com.ixderex.utils.TimeUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class User extends BaseObject {
    private static final String TAG = User.class.getSimpleName();
    
    /**
     * Receives the download count once getSpaceUsedAsync finishes. When the fetch gives no valid
     * count, it receives the previously held value.
     */
    public interface GetSpaceUsedListener{
        void onResult(final int spaceUsed);
    }
    
    private String uid;
    private String name;
    private String portrait;
    private String avatarBig;
    private String avatarSmall;

    private int songCollectNum;
    private int userGedanNum;
    
    private String vipStartTime;
    private String vipEndTime;
    
    private int level;
    private int userId;
    
    private String memberId;
    private String libraryID;
    private int subscriptionplanId;
    private int spaceTotal;
    private int spaceUsed;

    public User() {
	}
    
    public User(final String uid) {
        this.uid = uid;
    }
    
    /**
     * Fills only the fields that saveSpaceUsed and isVip rely on. Name, avatars, level and the
     * other counts keep their defaults.
     */
    public User(final String uid, final String memberId, final String libraryID,
            final int subscriptionplanId, final int spaceTotal, final int spaceUsed,
            final String vipEndTime) {
        this.uid = uid;
        this.memberId = memberId;
        this.libraryID = libraryID;
        this.subscriptionplanId = subscriptionplanId;
        this.spaceTotal = spaceTotal;
        this.spaceUsed = spaceUsed;
        this.vipEndTime = vipEndTime;
    }
    
    @Override
    public String toString() {
        return "User [mErrorCode=" + mErrorCode
                + ", mErrorDescription=" + mErrorDescription + ", uid=" + uid
                + ", name=" + name + ", portrait=" + portrait + ", avatarBig="
                + avatarBig + ", avatarSmall=" + avatarSmall
                + ", songCollectNum=" + songCollectNum
                + ", vipEndTime=" + vipEndTime + ", memberId="+ memberId+", libraryID="+libraryID+", subscriptionplanId="+subscriptionplanId+ "]\r\n";
    }

    /**
     * Adds 4 for each of eight int slots plus one unit per character of each non-null string. For
     * example, with uid "abc" and every other string null, the result is 32 + 3 = 35.
     */
    public long calculateMemSize() {
        long memCount = 0;
        //basic int
        memCount += 4;
        memCount += 4;
                           
        memCount += 4;
        memCount += 4;
        memCount += 4;
        
        memCount += uid == null ? 0 : uid.length();
        memCount += name == null ? 0 : name.length();
        memCount += portrait == null ? 0 : portrait.length();
        memCount += avatarBig == null ? 0 : avatarBig.length();
        memCount += avatarSmall == null ? 0 : avatarSmall.length();
        memCount += vipStartTime == null ? 0 : vipStartTime.length();
        memCount += vipEndTime == null ? 0 : vipEndTime.length();
        memCount += 4;
        memCount += null == memberId ? 0 : memberId.length();
        memCount += null == libraryID ? 0 : libraryID.length();
        memCount += 4;
        memCount += 4;
        return memCount;
    }
    
    @Override
    protected void parse(JSONObject response) {
        // A true header result ends parsing and leaves every field unchanged.
        if (parserResponseHeader(response)) {
            return;
        }
        
        // The get* calls throw JSONException on a missing key, which is caught and only logged.
        // Fields assigned before the failing key keep their new values, and later ones keep their
        // old values.
        try {
            JSONObject itemsObj = response.getJSONObject("response");
            JSONObject docsObj = itemsObj.getJSONObject("docs");
            JSONObject meberObj = docsObj.getJSONObject("member");
            memberId = meberObj.getString("memberID");
            name = meberObj.getString("nickname");
            libraryID = meberObj.getString("libraryID");
            JSONArray subscriptionPlansArray = docsObj.getJSONArray("subscriptionPlans");
            // Only the first plan is read. An empty array throws and falls into the catch, so no
            // plan fields are set.
            JSONObject item = subscriptionPlansArray.getJSONObject(0);
            // optInt gives 0 when the key is missing, and 0 is not above the isVip threshold of 2.
            subscriptionplanId = item.optInt("subscriptionplanID");
            vipEndTime = item.optString("expiryDate");
            final JSONObject condition = item.optJSONObject("condition");
            if (null != condition) {
                final JSONObject planProfileObj = condition.optJSONObject("PlanProfile");
                if (null != planProfileObj) {
                    final JSONObject downloadingObj = planProfileObj.optJSONObject("Downloading");
                    if (null != downloadingObj) {
                        final String limitStr = downloadingObj.optString("MonthlyDLLimitCount");
                        // spaceTotal changes only when the limit is numeric text. Otherwise it
                        // keeps its earlier value, which is 0 on a fresh object.
                        if (TextUtil.isNumeric(limitStr)) {
                            spaceTotal = Integer.parseInt(limitStr);
                        }
                    }
                }
            }
        } catch (final JSONException e){
            LogUtil.d(TAG, "User Parse Exception");
        }
    }
    
    /**
     * 用户的id
     */
    public String getUid() {
        return uid;
    }

    /**
     * 用户的昵称
     */
    public String getName() {
        return name;
    }

    /**
     * 用户头像
     */
    public String getPortrait() {
        return portrait;
    }

    /**
     * 大头像
     */
    public String getAvatarBig() {
        return avatarBig;
    }

    /**
     * 小头像
     */
    public String getAvatarSmall() {
        return avatarSmall;
    }

    /**
     * 用户收藏歌曲数
     */
    public int getSongCollectNum() {
        return songCollectNum;
    }

    /**
     * 用户套餐每月可下载歌曲数
     */
    public int getSpaceTotal() {
        return spaceTotal;
    }
    
    /**
     * Writes spaceUsed to the user row whose member_id equals getMemberId. No other column is
     * changed.
     */
    private void saveSpaceUsed(final Context context) {
        final ContentValues values = new ContentValues();
        values.put("space_used", spaceUsed);
        final DBHelper dbHelper = DBHelper.getInstance(context);
        dbHelper.update(DBConfig.UserItemColumns.getContentUri(), values, "member_id=?",
                new String[] {
                    getMemberId()
                });
    }
    
    /**
     * 该用户已下载歌曲数
     */
    public int getSpaceUsed(final Context context) {
        
        // This blocks the calling thread until the manager returns the count for the period ending
        // at vipEndTime.
        final BehaviorManager manager = OnlineManagerEngine.getInstance().getBehaviorManager();
        final int downloadMusicCount = manager.getDownloadedMusicCountSync(vipEndTime);
        // A negative count means no result, so the cached value is returned and nothing is
        // written. Zero or more replaces spaceUsed and is saved first.
        if (downloadMusicCount >= 0) {
            spaceUsed = downloadMusicCount;
            saveSpaceUsed(context);
        }
        return spaceUsed;
    }
    
    public void getSpaceUsedAsync(final Context context ,final GetSpaceUsedListener listener) {
        
        final BehaviorManager manager = OnlineManagerEngine.getInstance().getBehaviorManager();
        // The callback updates and saves spaceUsed under the same non-negative rule as
        // getSpaceUsed. The listener is called either way, but only if it is not null.
        manager.getDownloadedMusicCountAsync(vipEndTime,
                new BehaviorManager.OnGetDownloadedMusicCountListener() {

                    @Override
                    public void onResult(final int count) {
                        if (count >= 0) {
                            spaceUsed = count;
                            saveSpaceUsed(context);
                        }
                        if (null != listener) {
                            listener.onResult(spaceUsed);
                        }
                    }
                });
    }

    /**
     * 用户歌单数
     */
    public int getUserGedanNum() {
        return userGedanNum;
    }

    /**
     * vip开始时间
     */
    public String getVipStartTime() {
        return vipStartTime;
    }

    /**
     * vip到期时间("yyyy-MM-dd HH:mm:ss")
     */
    public String getVipEndTime() {
        return vipEndTime;
    }

    /**
     * 用户等级
     */
    public int getLevel() {
        return level;
    }

    /**
     * 用户id
     */
    public int getUserIdCode() {
        return userId;
    }

    public String getMemberId() {
        return memberId;
    }

    public String getLibraryID() {
        return libraryID;
    }

    public int getSubscriptionplanId() {
        return subscriptionplanId;
    }
    
    /**
     * The plan id must be above 2 and the end time still in the future. A plan id of 3 with a
     * future end time gives true. A plan id of 2 gives false whatever the date.
     */
    public boolean isVip() {
        if (getSubscriptionplanId() > 2 && valVipEndTime()) {
            return true;
        } else {
            return false;
        }
    }
    
    private boolean valVipEndTime() {
        final long vipEndTime = TimeUtil.parse(getVipEndTime(),
                "yyyy-MM-dd HH:mm:ss");
        LogUtil.i(TAG, "valVipEndTime vipEndTime=" + vipEndTime);
        // A parse result of 0 is taken as having no end time and counts as not VIP.
        if (0 == vipEndTime) {
            return false;
        }
        final long currentTime = TimeUtil.currentTimeMillis();
        LogUtil.i(TAG, "valVipEndTime vipEndTime=" + currentTime);
        if (currentTime < vipEndTime) {
            return true;
        }
        return false;
    }
}
