/*
 * Tests two recommendation managers, each time for a user newly logged in with a partner uid. The
 * first manager's radio is created from an artist name, and its look-ahead list changes after a
 * dislike event and tuning. Its guess-you-like list follows a cloud favourite. The second
 * manager's radios need both a login and a created radio. Request counts taken before and after
 * show which calls send nothing.
 */
package com.ixderex.music.onlinedata;

import com.ixderex.music.login.LoginManager;
import com.ixderex.music.model.Music;
import com.ixderex.music.model.RecommendMusic;
import com.ixderex.music.model.TirMusic;
import com.ixderex.testing.Await;
import com.ixderex.testing.SdkTestCase;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class RecommendManagerTest extends SdkTestCase {

    private RecommendManager gn;
    private RecommendManager2 tir;

    @Before
    public void login() {
        gn = OnlineManagerEngine.getInstance(app).getRecommendManager(app);
        tir = RecommendManager2.getInstance(app);
        LoginManager.getInstance().loginByPartnerUID(app, "radio-" + System.nanoTime());
    }

    /**
     * Turns a result into strings for comparison: a TirMusic gives its item id and name joined by
     * a space, such as "3009 Neon Rain", and any other Music gives only its id.
     */
    private static List<String> ids(RecommendMusic music) {
        List<String> ids = new ArrayList<>();
        for (Music m : music.getItems()) {
            ids.add(m instanceof TirMusic ? ((TirMusic) m).getItemId() + " " + ((TirMusic) m).getItemName() : m.mId);
        }
        return ids;
    }

    @Test
    public void gnRadioPlaysItsSeedsAndFollowsTuningAndEvents() {
        assertTrue(gn.gnCreateRadioByNameSync(new String[]{"North Wind"}, null));
        // close songs first, then the rest of the genre-matching catalogue
        assertEquals("[3006, 3007, 3008]", ids(gn.gnLookAheadSync()).subList(0, 3).toString());
        // Disliking 3007 must succeed before tuning, so that the next look-ahead can leave that
        // song out.
        assertTrue(gn.gnReportEventSync(RecommendManager.EVENT_TRACK_DISLIKE, new String[]{"3007"}).isAvailable());
        assertTrue(gn.gnTuningRadioSync(0, 1500).isAvailable());
        // similarity 1000 keeps the seed artist's songs only, the disliked one left out
        assertEquals("[3006, 3008]", ids(gn.gnLookAheadSync()).toString());
        // a radio exists now: creating again sends nothing
        int before = Await.requests(this);
        assertTrue(gn.gnCreateRadioByIdSync(new String[]{"101"}, null));
        assertEquals(before, Await.requests(this));
    }

    @Test
    public void guessYouLikeFollowsFavourites() {
        // Adding 3004 to the user's cloud songs is expected to put it first in the guess-you-like
        // list, ahead of 3005 and 3011.
        OnlineManagerEngine.getInstance(app).getCloundManager(app).addCloundSong(app, "3004");
        RecommendMusic music = gn.gnRecommandSync();
        assertTrue(music.isAvailable());
        assertEquals("[3004, 3005, 3011]", ids(music).subList(0, 3).toString());
    }

    @Test
    public void tirRadiosNeedALoginAndARadio() throws Exception {
        // Before any radio is created, the private radio call is expected to return 22005.
        assertEquals(22005, tir.tirPrivateRadioSync(5).getErrorCode());
        assertTrue(tir.tirCreateRadioSync());
        RecommendMusic daily = tir.tirDailyRcmdSync(3);
        assertEquals(3, daily.getItems().size());
        assertEquals("daily", daily.getSceneId());

        // The alike radio for 3009, asked for 2 songs, starts with 3009 itself and then 3010.
        RecommendMusic alike = tir.tirAlikeRadioSync(3009, 2);
        assertEquals("[3009 Neon Rain, 3010 Last Train]", ids(alike).toString());
        // Reporting a delete of 3010 with the radio's scene and trace ids keeps it out of a later
        // private radio of 20 songs.
        assertTrue(tir.tirReportEventSync(alike.getSceneId(), new String[]{"3010"},
                RecommendManager2.ACTION_DELETE, alike.getTraceId()).isAvailable());
        assertFalse(ids(tir.tirPrivateRadioSync(20)).contains("3010 Last Train"));
        // a report needs a scene and songs
        assertEquals(22005, tir.tirReportEventSync("", new String[]{"3001"}, 2, null).getErrorCode());
        assertEquals(22005, tir.tirReportEventSync("s", new String[0], 2, null).getErrorCode());

        // After logout, creating a radio returns false without a request, and the daily
        // recommendation returns -904.
        Await.logout(this);
        int before = Await.requests(this);
        assertFalse(tir.tirCreateRadioSync());
        assertEquals(before, Await.requests(this));
        assertEquals(-904, tir.tirDailyRcmdSync(3).getErrorCode());
    }
}
