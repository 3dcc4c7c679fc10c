/*
 * Robolectric tests of TingAd's popup ads inside a real activity. They cover the before-play,
 * after-play and pause slots: showing picture popups, playing cached audio, reporting impressions
 * and clicks, opening the target on a click or a shake, and removing everything afterwards. Each
 * test starts with a fresh ad whose completion listener sets a flag, and the ad is removed after
 * each test. Playback length comes from a media-info provider that reads it from the cached files,
 * so advancing the main looper's clock is what finishes the audio.
 */
package com.ixderex.aliad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.widget.PopupWindow;

import com.ixderex.testing.Await;
import com.ixderex.testing.SdkTestCase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.URLDecoder;
import java.util.concurrent.TimeUnit;

import static com.ixderex.aliad.AdDataTest.reports;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TingAdTest extends SdkTestCase {

    private Activity activity;
    private TingAd ad;
    /**
     * Set by the ad's completion listener; tests check it before and after advancing time.
     */
    private boolean completed;

    @Before
    public void host() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // as a device does, the player takes a file's duration from the file (its WAV header)
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            for (File f : new File(AdUtil.getCacheDir(app)).listFiles()) {
                if (DataSource.toDataSource(f.getPath()).equals(source)) {
                    try (RandomAccessFile in = new RandomAccessFile(f, "r")) {
                        // WAV headers are little-endian while RandomAccessFile reads big-endian,
                        // hence reverseBytes; offset 28 holds the byte rate and offset 40 the size
                        // of the sample data.
                        in.seek(28);
                        int byteRate = Integer.reverseBytes(in.readInt());
                        in.seek(40);
                        // Duration in ms is size * 1000 / byteRate; for example 88200 bytes at
                        // 44100 bytes per second gives 2000 ms, and the long product keeps size *
                        // 1000 from overflowing.
                        return new ShadowMediaPlayer.MediaInfo((int) (Integer.reverseBytes(in.readInt()) * 1000L / byteRate), 0);
                    } catch (Exception e) {
                        // An unreadable cache file gives no media info instead of failing the
                        // test.
                        return null;
                    }
                }
            }
            // Sources that are not files in the ad cache directory get no media info.
            return null;
        });
        ad = TingAd.createAd();
        ad.setOnAdCompletionListener(() -> completed = true);
    }

    @After
    public void remove() {
        // Removing the ad closes its popups and clears it from TingAd's ad list, so the next test
        // starts without it.
        TingAd.removeAd(activity, ad);
    }

    private PopupWindow awaitPopup() throws Exception {
        // The popup appears after the show call has returned, so the test polls until the
        // application's latest popup exists.
        Await.until(() -> shadowOf(app).getLatestPopupWindow() != null);
        return shadowOf(app).getLatestPopupWindow();
    }

    private String lastFetch() throws Exception {
        String last = null;
        for (String hit : stub.hits()) {
            last = hit.contains("/fetch_creative?") ? hit : last;
        }
        // URL-decoding the last fetch_creative request makes its JSON parameters readable for the
        // key_words match.
        return URLDecoder.decode(last, "UTF-8");
    }

    @Test
    public void beforePlayShowsPicturePlaysAudioAndIsRemoved() throws Exception {
        ad.setMusic("m1");
        ad.setAlbum("a1");
        ad.setCategoryType("radio", 7);
        ad.setArtist(new String[]{"s1"});
        int imps = reports("imp 5101");
        ad.showAdBeforePlayAudio(activity, true, true);
        // The ad becomes the playing ad as soon as it is shown, before any popup appears.
        assertSame(ad, TingAd.getPlayAd());
        PopupWindow big = awaitPopup();
        assertTrue(big.isShowing());
        // the popup draws the downloaded picture
        Canvas canvas = new Canvas();
        big.getContentView().draw(canvas);
        // The drawn bitmap's description names its source file, which shows the picture was loaded
        // from the ad cache directory.
        assertTrue(shadowOf(canvas).getDescription().contains("Bitmap for file:" + AdUtil.getCacheDir(app) + "/"));
        // the keywords go out as music, category id, interval, album, category type, artists
        assertTrue(lastFetch(), lastFetch().matches(".*\"key_words\":\"m1,7,\\d,a1,radio,s1\".*"));
        // The audio is still playing, so completion has not fired yet.
        assertFalse(completed);

        // Two seconds of looper time let playback reach the duration read from the WAV header,
        // which fires completion.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertTrue(completed);
        // the big picture closes with the audio and the small one takes its place
        assertFalse(big.isShowing());
        PopupWindow small = shadowOf(app).getLatestPopupWindow();
        assertNotSame(big, small);
        assertTrue(small.isShowing());
        // the impression URL is sent for the big picture, the audio start and the small picture
        Await.until(() -> reports("imp 5101") == imps + 3);

        TingAd.removeAd(activity, ad);
        assertFalse(small.isShowing());
        // Removal also drops the ad from the static list and clears the playing ad.
        assertFalse(TingAd.getAdList().contains(ad));
        assertNull(TingAd.getPlayAd());
    }

    @Test
    public void clickOpensTargetReportsClickAndGotoOpensAlbum() throws Exception {
        int imps = reports("imp 5101");
        int clicks = reports("click 5101");
        ad.showAdBeforePlayAudio(activity, true, false);
        PopupWindow big = awaitPopup();
        // a picture without audio: the impression goes out once
        Await.until(() -> reports("imp 5101") == imps + 1);
        // Clicking the picture starts an ACTION_VIEW activity for the creative's target, and a
        // click is reported for the same creative.
        big.getContentView().performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        String target = view.getDataString();
        assertEquals("http://www.music-app.example/albumid=1001", target);
        Await.until(() -> reports("click 5101") == clicks + 1);

        AdData data = AdData.getInstance(activity);
        // The target is an album link, so the rank, playlist and FM handlers all refuse it, and
        // only gotoAlbum starts an activity, passing the albumid value from the link as its extra.
        assertFalse(data.gotoRank(activity, Activity.class, target) || data.gotoPlaylist(activity, Activity.class, target)
                || data.gotoFm(activity, Activity.class, target));
        assertTrue(data.gotoAlbum(activity, Activity.class, target));
        assertEquals("1001", shadowOf(activity).getNextStartedActivity().getStringExtra(AdData.EXTRA_ALBUM_ID));
    }

    @Test
    public void afterPlayWithoutPictureShowsSmallAndOpensTargetOnShake() throws Exception {
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The accelerometer is added before the ad is shown so that the ad has a sensor to
        // register its shake listener on.
        shadowOf(sensors).addSensor(accelerometer);
        ad.showAdAfterPlayAudio(activity, true, true);
        assertTrue(awaitPopup().isShowing());
        // One second of looper time is enough for this slot's audio to end.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertTrue(completed);

        int clicks = reports("click 5102");
        // A jolt of 25 m/s² on x, with gravity on z, counts as a shake; it opens the after-play
        // creative's target and reports its click.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{25, 0, 9.8f}).build());
        assertEquals("https://shop.example.com/promo/5102", shadowOf(activity).getNextStartedActivity().getDataString());
        Await.until(() -> reports("click 5102") == clicks + 1);
        TingAd.removeAd(activity, ad);
        // Removing the ad must also unregister its sensor listener.
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    @Test
    public void slotWithoutCreativeOnlyCompletes() throws Exception {
        // The pause slot has no creative, so the ad only calls the completion listener and never
        // shows a popup.
        ad.showAdPauseAudio(activity);
        Await.until(() -> completed);
        assertNull(shadowOf(app).getLatestPopupWindow());
    }
}
