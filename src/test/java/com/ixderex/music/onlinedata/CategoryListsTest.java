/*
 * Reads charts, topics, focus banners, and fresh and hot songs through their managers from
 * OnlineManagerEngine, and checks counts and titles against the stub catalogue. Every call is
 * synchronous with caching off.
 */
package com.ixderex.music.onlinedata;

import com.ixderex.music.model.FocusList;
import com.ixderex.music.model.MusicList;
import com.ixderex.music.model.TopListDescriptionList;
import com.ixderex.music.model.Topic;
import com.ixderex.testing.SdkTestCase;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Charts, topics, focus banners, fresh and hot songs. */
public class CategoryListsTest extends SdkTestCase {

    @Test
    public void chartsTopicsBannersFreshAndHotSongs() {
        OnlineManagerEngine engine = OnlineManagerEngine.getInstance(app);
        TopListManager charts = engine.getTopListManager(app);
        // With a page size of 3, getCount is still 7, the chart's full length, and index 2 is the
        // third song.
        MusicList hot = charts.getTopListSync(app, TopListManager.EXTRA_TYPE_HOT_SONGS, 1, 3, false);
        assertEquals(7, hot.getCount());
        assertEquals("Neon Rain", hot.getItems().get(2).mTitle);
        TopListDescriptionList desc = charts.getTopListDescSync(app, 2, false);
        // The description list holds 3 charts, and the first one carries 2 entries in its items
        // field.
        assertEquals(3, desc.getItems().size());
        assertEquals(2, desc.getItems().get(0).items.size());
        assertEquals("Song charts", charts.getToplistCategorySync(app, false).getItems().get(0).mTitle);

        TopicManager topics = engine.getTopicManager(app);
        assertEquals(2, topics.getTopicListSync(app, 1, 20, false).getItems().size());
        Topic sea = topics.getTopicSync(app, "712", false);
        // Topic 712 holds four songs.
        assertEquals(4, sea.getMusicList().size());
        assertEquals("Genre_Subject", topics.getTopicCategorySync(app, false).getItems().get(0).getCode());

        FocusManager focus = engine.getFocusManager(app);
        FocusList banners = focus.getFocusListSync(app, false);
        assertEquals(5, banners.getItems().size());
        // Each banner wraps an item; banner 1 points at the song Neon Rain.
        assertEquals("Neon Rain", banners.getItems().get(1).mItem.mTitle);
        assertEquals(2, focus.getFocusCategorySync(app, "Group_KV", false).getItems().size());
        // Both the category and node calls take the group code, and the node list's second entry
        // is the radio banner code.
        assertEquals("KV_Radio", focus.getFocusNodeSync(app, "Group_KV", false).getItems().get(1).getCode());

        FreshMusicManager fresh = engine.getFreshMusicManager(app);
        assertEquals("Two Shores", fresh.getFreshMusicListSync(app, 20, false).getItems().get(0).mTitle);
        // getHotMusicSync with a limit of 20 reports 5 songs.
        assertEquals(5, fresh.getHotMusicSync(app, 20, false).getCount());
    }
}
