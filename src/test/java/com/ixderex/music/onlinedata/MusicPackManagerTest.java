/*
 * Walks the music pack hierarchy one level at a time: pack groups, menus, packs, sub-packs and
 * sub-pack items, and finally a single item's file link. Each level is queried with its own
 * category id, always on page 1 with page size 20. The last two calls show that the same song gets
 * a link from one sub-pack but an error code from a priced one.
 */
package com.ixderex.music.onlinedata;

import com.ixderex.music.model.MusicPackMenu;
import com.ixderex.testing.SdkTestCase;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MusicPackManagerTest extends SdkTestCase {

    @Test
    public void packGroupsMenusPacksItemsAndLinks() {
        MusicPackManager packs = OnlineManagerEngine.getInstance(app).getMusicPackManager();
        // The first group of the "musicpack" type must name category "800", which is the id the
        // menu query below uses.
        assertEquals("800", packs.getMusicPackGroupSync(app, "musicpack", 1, 20, false).getItems().get(0).getCategoryId());
        MusicPackMenu menu = packs.getMusicPackMenuSync(app, "800", 1, 20, false).getItems().get(0);
        assertEquals("Driving packs", menu.getCategoryName());
        assertEquals(2, menu.getItems().size());
        assertEquals("City night pack", packs.getMusicPacksSync(app, "810", 1, 20, false).getItems().get(0)
                .getItems().get(1).getCategoryName());
        // The delta of 0 requires the second sub-pack's unit price to be exactly 6.0.
        assertEquals(6.0, packs.getSubMusicPacksSync(app, "820", 1, 20, false).getItems().get(0)
                .getItems().get(1).getUnitPrice(), 0);
        assertEquals("Northern Lights", packs.getSubMusicPackItemsSync(app, "830", 1, 20, false).getItems().get(0)
                .getItems().get(1).mTitle);
        // The link for song 3006 in sub-pack 830, at the 128K bitrate, must end with the file path
        // shown.
        String link = packs.getSubMusicPackItemUrlSync(app, "830", "3006", "Streaming", MusicManager.BITRATE_128K).mFileLink;
        assertTrue(link, link.endsWith("/file/3006-MP3-128K-FTD.wav"));
        // a priced sub-pack is not paid for: no link
        assertEquals(22465, packs.getSubMusicPackItemUrlSync(app, "831", "3006", "Streaming", MusicManager.BITRATE_128K)
                .getErrorCode());
    }
}
