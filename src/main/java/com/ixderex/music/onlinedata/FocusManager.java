/*
 * Fetches focus lists, category menus and category nodes from the server through DataAcquirer, via
 * a lazily created shared instance. Each Sync method builds a parameter map starting at offset 0
 * and returns what DataAcquirer gives back, with caching set by
 * DataAcquirer.getCacheTime(useCache). Each matching Async method runs it in a Job on
 * DataRequestThreadPool and passes the result stored during run() to one FocusListener callback in
 * onPostRun().
 */
package com.ixderex.music.onlinedata;

import android.content.Context;
import android.support.annotation.Keep;

import com.ixderex.music.helper.DataAcquirer;
import com.ixderex.music.helper.MusicHelper;
import com.ixderex.music.manager.DataRequestThreadPool;
import com.ixderex.music.manager.Job;
import com.ixderex.music.model.BaseObject;
import com.ixderex.music.model.FocusCategory;
import com.ixderex.music.model.FocusCategoryList;
import com.ixderex.music.model.FocusList;
import com.ixderex.utils.TextUtil;

import java.util.HashMap;

@Keep
public class FocusManager {
    private static volatile FocusManager instance;

    protected FocusManager(Context context) {
    }

    /**
     * The volatile field lets the fast path skip the lock once the instance is set. The second
     * null check inside the lock stops two threads from both constructing it. The context goes to
     * a constructor that ignores it.
     */
    protected static FocusManager getInstance(Context context) {
        if (null != instance) {
            return instance;
        }

        synchronized (FocusManager.class) {
            if (null == instance) {
                instance = new FocusManager(context);
            }
        }
        return instance;
    }

    /**
     * Public category codes; the getFocusListSync overload without a category always requests
     * CATEGORY_STATION.
     */
    public static final String CATEGORY_MENU = "Group_KV";
    public static final String CATEGORY_STATION = "NL_KV_Newest";

    /**
     * Delivers through onGetFocusList, the same callback as the categoryId overload, so a listener
     * cannot tell which call produced the list.
     */
    public void getFocusListAsync(final Context context, final boolean useCache, final FocusListener listener) {

        DataRequestThreadPool.submit(new Job() {
            FocusList focusList;

            @Override
            protected void run() {
                focusList = getFocusListSync(context, useCache);
            }

            @Override
            public void onPostRun() {
                if (null != listener) {
                    listener.onGetFocusList(focusList);
                }

            }
        });
    }

    /**
     * Always asks categoryKvItemUrl for the first 20 items of CATEGORY_STATION. The new FocusList
     * is passed to acquire, and its return value replaces it.
     */
    public FocusList getFocusListSync(final Context context, final boolean useCache) {
        FocusList focusList = new FocusList();
        HashMap<String, String> propertyDic = new HashMap<>();
        propertyDic.put("categorycode", CATEGORY_STATION);
        propertyDic.put("offset", String.valueOf(0));
        propertyDic.put("length", "20");

        focusList = new DataAcquirer<FocusList>().acquire(
                context, ApiUrls.getInstance().categoryKvItemUrl,
                propertyDic, focusList, DataAcquirer.getCacheTime(useCache));
        return focusList;
    }

    public void getFocusCategoryAsync(final Context context, final String categoryCode,
                                      final boolean useCache, final FocusListener listener) {

        DataRequestThreadPool.submit(new Job() {
            FocusCategoryList focusCategoryList;

            @Override
            protected void run() {
                focusCategoryList = getFocusCategorySync(context, categoryCode, useCache);
            }

            @Override
            public void onPostRun() {
                if (null != listener) {
                    listener.onGetFocusCategory(focusCategoryList);
                }

            }
        });
    }

    /**
     * Requests up to 100 menu entries from categoryMenuUrl, and always sends categoryCode as
     * "categorycode".
     */
    public FocusCategoryList getFocusCategorySync(final Context context, final String categoryCode,
                                                  final boolean useCache) {
        FocusCategoryList focusCategoryList = new FocusCategoryList();
        HashMap<String, String> propertyDic = new HashMap<>();
        propertyDic.put("categorycode", categoryCode);
        propertyDic.put("offset", String.valueOf(0));
        propertyDic.put("length", "100");

        focusCategoryList = new DataAcquirer<FocusCategoryList>().acquire(
                context, ApiUrls.getInstance().categoryMenuUrl,
                propertyDic, focusCategoryList, DataAcquirer.getCacheTime(useCache));
        return focusCategoryList;
    }

    public void getFocusNodeAsync(final Context context, final String categoryCode,
                                  final boolean useCache, final FocusListener listener) {

        DataRequestThreadPool.submit(new Job() {
            FocusCategory focusCategory;

            @Override
            protected void run() {
                focusCategory = getFocusNodeSync(context, categoryCode, useCache);
            }

            @Override
            public void onPostRun() {
                if (null != listener) {
                    listener.onGetFocusNode(focusCategory);
                }

            }
        });
    }

    /**
     * An empty code returns a FocusCategory carrying ERROR_INVALID_PARAMETER without a request. A
     * numeric code such as "123" is sent as categoryid and anything else as categorycode, so both
     * ids and codes are accepted.
     */
    public FocusCategory getFocusNodeSync(final Context context, final String categoryCode,
                                          final boolean useCache) {
        FocusCategory focusCategory = new FocusCategory();
        if (TextUtil.isEmpty(categoryCode)) {
            focusCategory.setErrorCode(BaseObject.ERROR_INVALID_PARAMETER);
            return focusCategory;
        }

        HashMap<String, String> propertyDic = new HashMap<>();
        if (TextUtil.isNumeric(categoryCode)) {
            propertyDic.put("categoryid", categoryCode);
        } else {
            propertyDic.put("categorycode", categoryCode);
        }
        propertyDic.put("offset", String.valueOf(0));
        propertyDic.put("length", "100");

        focusCategory = new DataAcquirer<FocusCategory>().acquire(
                context, ApiUrls.getInstance().categoryNodelistUrl,
                propertyDic, focusCategory, DataAcquirer.getCacheTime(useCache));
        return focusCategory;
    }

    public void getFocusListAsync(final Context context, final String categoryId, final boolean useCache, final FocusListener listener) {

        DataRequestThreadPool.submit(new Job() {
            FocusList focusList;

            @Override
            protected void run() {
                focusList = getFocusListSync(context, categoryId, useCache);
            }

            @Override
            public void onPostRun() {
                if (null != listener) {
                    listener.onGetFocusList(focusList);
                }
            }
        });
    }

    /**
     * Uses the same id/code split as getFocusNodeSync and the same categoryKvItemUrl as the
     * fixed-category overload, but takes its length from MusicHelper.getPageSize(0).
     */
    public FocusList getFocusListSync(final Context context, final String categoryId, final boolean useCache) {
        FocusList focusList = new FocusList();
        HashMap<String, String> propertyDic = new HashMap<>();
        if (TextUtil.isNumeric(categoryId)) {
            propertyDic.put("categoryid", categoryId);
        } else {
            propertyDic.put("categorycode", categoryId);
        }

        propertyDic.put("offset", String.valueOf(0));
        propertyDic.put("length", String.valueOf(MusicHelper.getPageSize(0)));

        focusList = new DataAcquirer<FocusList>().acquire(
                context, ApiUrls.getInstance().categoryKvItemUrl,
                propertyDic, focusList, DataAcquirer.getCacheTime(useCache));
        return focusList;
    }

    /**
     * Each Async method calls exactly one of these, passing whatever acquire returned.
     */
    @Keep
    public interface FocusListener {
        void onGetFocusList(FocusList list);

        void onGetFocusCategory(FocusCategoryList list);

        void onGetFocusNode(FocusCategory category);
    }

}
