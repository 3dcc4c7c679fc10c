/*
 * Fetches topic (subject) data from the category endpoints in ApiUrls: paged topic lists, a single
 * topic's items, and topic categories. Each Sync method builds a parameter map, calls
 * DataAcquirer.acquire with the cache time derived from isCache, and returns its result. An
 * invalid page or empty id returns a model carrying BaseObject.ERROR_INVALID_PARAMETER without a
 * request. Each Async method wraps its Sync counterpart in a Job on DataRequestThreadPool and
 * reports through one TopicListener callback in onPostRun().
 */
package com.ixderex.music.onlinedata;

import android.content.Context;
import android.support.annotation.Keep;

import com.ixderex.music.helper.DataAcquirer;
import com.ixderex.music.helper.MusicHelper;
import com.ixderex.music.manager.DataRequestThreadPool;
import com.ixderex.music.manager.Job;
import com.ixderex.music.model.BaseObject;
import com.ixderex.music.model.Topic;
import com.ixderex.music.model.TopicCategoryList;
import com.ixderex.music.model.TopicList;
import com.ixderex.utils.TextUtil;

import java.util.HashMap;

@Keep
public class TopicManager {

    /**
     * Sent as categorycode to the category-menu path to list topic categories.
     */
    private final static String CATEGORY_MENU = "Group_Subject";
    /**
     * Default code used by the id-less getTopicListSync. The String-id overload sends the same
     * request when given this code as its id.
     */
    private final static String CATEGORY_STATION = "Genre_Subject";

    private static volatile TopicManager instance;

    protected TopicManager(Context context) {
    }

    /**
     * Double-checked creation; the Context is used only for the first construction and is then
     * discarded.
     */
    protected static TopicManager getInstance(Context context) {
        if (null != instance) {
            return instance;
        }

        synchronized (TopicManager.class) {
            if (null == instance) {
                instance = new TopicManager(context);
            }
        }

        return instance;
    }

    /**
     * 获取Topic
     */
    public void getTopicListAsync(final Context context, final int page, final int pageSize, final boolean isCache,
                                  final TopicListener listener) {
        // The result is held in the Job's field between run() and onPostRun(). A null listener
        // still triggers the request.
        DataRequestThreadPool.submit(new Job() {
            TopicList topicList;

            @Override
            protected void run() {
                topicList = getTopicListSync(context, page, pageSize, isCache);
            }

            @Override
            public void onPostRun() {
                if (null != listener) {
                    listener.onGetTopicList(topicList);
                }
            }
        });
    }

    /**
     * 获取所有Topic的描述以及每条Topic
     *
     * @param page     指定分页的页数（第某页）
     * @param pageSize 每页大小
     * @param isCache  是否取缓存
     * @return TopicList Topic的列表信息
     */
    public TopicList getTopicListSync(final Context context, final int page, final int pageSize, final boolean isCache) {
        TopicList topicList = new TopicList();

        // Pages are 1-based, so page 0 or below is rejected.
        if (page <= 0) {
            topicList.setErrorCode(BaseObject.ERROR_INVALID_PARAMETER);
            return topicList;
        }

        // If MusicHelper.getPageSize returns 10, page 2 sends offset 10 and length 10.
        int realPageSize = MusicHelper.getPageSize(pageSize);
        HashMap<String, String> params = new HashMap<>();
        params.put("categorycode", CATEGORY_STATION);
        params.put("offset", String.valueOf((page - 1) * realPageSize));
        params.put("length", String.valueOf(realPageSize));

        DataAcquirer<TopicList> dataAcquirer = new DataAcquirer<>();
        topicList = dataAcquirer.acquire(context, ApiUrls.getInstance().categoryStationUrl,
                params, topicList, DataAcquirer.getCacheTime(isCache));

        return topicList;
    }

    /**
     * 获取单个Topic
     *
     * @param id      专题的ID
     * @param isCache 是否取缓存
     */
    public void getTopicAsync(final Context context, final String id, final boolean isCache,
                              final TopicListener listener) {
        DataRequestThreadPool.submit(new Job() {
            Topic topic;

            @Override
            protected void run() {
                topic = getTopicSync(context, id, isCache);
            }

            @Override
            public void onPostRun() {
                if (null != listener) {
                    listener.onGetTopic(topic);
                }
            }
        });
    }

    /**
     * 获取单个Topic
     *
     * @param id      专题的ID
     * @param isCache 是否取缓存
     */
    public Topic getTopicSync(final Context context, final String id, final boolean isCache) {
        Topic topic = new Topic();
        // An empty id is rejected before any request is built.
        if (TextUtil.isEmpty(id)) {
            topic.setErrorCode(BaseObject.ERROR_INVALID_PARAMETER);
            return topic;
        }
        HashMap<String, String> params = new HashMap<>();

        // The id is always sent as categoryid, even when it is not numeric. The list and rank-list
        // overloads switch to categorycode in that case.
        params.put("categoryid", id);
        params.put("offset", "0");
        params.put("length", "100");

        DataAcquirer<Topic> dataAcquirer = new DataAcquirer<>();
        topic = dataAcquirer.acquire(context, ApiUrls.getInstance().categoryItemUrl,
                params, topic, DataAcquirer.getCacheTime(isCache));

        return topic;
    }

    /**
     * 获取Topic大类
     */
    public void getTopicCategoryAsync(final Context context,
                                      final boolean isCache, final TopicListener listener) {
        DataRequestThreadPool.submit(new Job() {
            TopicCategoryList topicCategoryList;

            @Override
            protected void run() {
                topicCategoryList = getTopicCategorySync(context, isCache);
            }

            @Override
            public void onPostRun() {
                if (null != listener) {
                    listener.onGetTopicCategory(topicCategoryList);
                }
            }
        });
    }

    /**
     * 获取Topic大类
     *
     * @param isCache 是否取缓存
     * @return TopicCategoryList Topic大类的列表信息
     */
    public TopicCategoryList getTopicCategorySync(final Context context, final boolean
            isCache) {

        TopicCategoryList topicCategoryList = new TopicCategoryList();

        HashMap<String, String> params = new HashMap<>();
        params.put("categorycode", CATEGORY_MENU);
        params.put("offset", "0");
        // Length is whatever MusicHelper.getPageSize returns for 0, not the fixed 100 used by the
        // rank-list category request.
        params.put("length", String.valueOf(MusicHelper.getPageSize(0)));

        DataAcquirer<TopicCategoryList> dataAcquirer = new DataAcquirer<>();
        topicCategoryList = dataAcquirer.acquire(context, ApiUrls.getInstance()
                        .categoryMenuUrl, params, topicCategoryList,
                DataAcquirer.getCacheTime(isCache));

        return topicCategoryList;
    }

    public TopicList getTopicListSync(final Context context, final String id, final int page,
                                      final int pageSize, final boolean isCache) {
        TopicList topicList = new TopicList();
        // Both an empty id and a page below 1 are rejected.
        if (TextUtil.isEmpty(id) || (page <= 0)) {
            topicList.setErrorCode(BaseObject.ERROR_INVALID_PARAMETER);
            return topicList;
        }

        int realPageSize = MusicHelper.getPageSize(pageSize);
        HashMap<String, String> params = new HashMap<>();
        // TextUtil.isNumeric decides whether the id is sent as categoryid or categorycode. The
        // paging then follows the same offset rule as the id-less overload.
        if (TextUtil.isNumeric(id)) {
            params.put("categoryid", id);
        } else {
            params.put("categorycode", id);
        }
        params.put("offset", String.valueOf((page - 1) * realPageSize));
        params.put("length", String.valueOf(realPageSize));

        DataAcquirer<TopicList> dataAcquirer = new DataAcquirer<>();
        topicList = dataAcquirer.acquire(context, ApiUrls.getInstance()
                .categoryStationUrl, params, topicList, DataAcquirer.getCacheTime(isCache));

        return topicList;
    }

    /**
     * 获取所有Topic的描述以及每条Topic
     *
     * @param page     指定分页的页数（第某页）
     * @param pageSize 每页大小
     * @param isCache  是否取缓存
     * @param listener 回调
     */
    public void getTopicListAsync(final Context context, final String id, final int page,
                                  final int pageSize, final boolean isCache, final TopicListener listener) {
        // Async form of the String-id overload; its result is also delivered through
        // onGetTopicList.
        DataRequestThreadPool.submit(new Job() {
            TopicList topicList;

            @Override
            protected void run() {
                topicList = getTopicListSync(context, id, page, pageSize, isCache);
            }

            @Override
            public void onPostRun() {
                if (null != listener) {
                    listener.onGetTopicList(topicList);
                }
            }
        });
    }

    /**
     * Each Async method calls only one of these callbacks, so an implementer must still provide
     * all three.
     */
    @Keep
    public interface TopicListener {
        void onGetTopicList(TopicList toplists);

        void onGetTopic(Topic toplist);

        void onGetTopicCategory(TopicCategoryList types);
    }
}
