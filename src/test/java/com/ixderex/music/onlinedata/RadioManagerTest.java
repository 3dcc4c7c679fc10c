/*
 * Covers the radio manager. It checks the category menu, the public channel's stations and a page
 * of one channel's songs, all fetched synchronously. It also checks the recommended radio, which
 * is only reachable through a listener. The second test keeps idling the main looper so that the
 * callback can be delivered, then checks which thread ran it.
 */
package com.ixderex.music.onlinedata;

import android.os.Looper;

import com.ixderex.music.model.Channel;
import com.ixderex.music.model.Radio;
import com.ixderex.music.model.ServRadio;
import com.ixderex.testing.SdkTestCase;

import org.junit.Test;

import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

public class RadioManagerTest extends SdkTestCase {

    @Test
    public void radioCategoriesStationsAndChannelSongs() {
        RadioManager radio = OnlineManagerEngine.getInstance(app).getRadioManager(app);
        assertEquals("Artist radio", radio.getRadioCategorySync(RadioManager.CATEGORY_MENU, false).getItems().get(1).mTitle);
        Radio publicRadio = radio.getRadioSync(RadioManager.RADIO_PUBLIC_CHANNEL, false);
        assertEquals(2, publicRadio.getItems().size());
        assertEquals("Rock Radio", publicRadio.getItems().get(1).mName);
        // Channel 751 is expected to report a song count of "6", held as a string, and to have
        // "Rainy Window" as the second item of the returned page.
        Channel pop = radio.getChannelSync(751, 2, 4, false);
        assertEquals("6", pop.mMusicCount);
        assertEquals("Rainy Window", pop.getItems().get(1).mTitle);
    }

    /** The recommended radio comes only through its listener, on SDKEngine's handler thread. */
    @Test
    public void recommendedRadioReachesItsListenerOnTheHandlerThread() throws Exception {
        final AtomicReference<ServRadio> got = new AtomicReference<>();
        final AtomicReference<Thread> on = new AtomicReference<>();
        OnlineManagerEngine.getInstance(app).getRadioManager(app).getServRadioAsync(app, false,
                new RadioManager.ServRadioListener() {
                    public void onGetServRadio(ServRadio radio) {
                        got.set(radio);
                        on.set(Thread.currentThread());
                    }

                    // The other two listener callbacks are left empty because only the recommended
                    // radio is checked.
                    public void onGetFavorivateRadio(ServRadio radio) {
                    }

                    public void onRadioAction(ServRadio radio) {
                    }
                });
        // Sleeps 50 ms and idles the main looper up to 200 times, giving up after about ten
        // seconds; the idling lets callbacks posted to that looper run.
        for (int i = 0; i < 200 && got.get() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(got.get());
        assertSame(Looper.getMainLooper().getThread(), on.get());
        // The recommended radio is expected to hold eleven items.
        assertEquals(11, got.get().getItems().size());
    }
}
