/*
 * Tests how ImageManager fetches, caches and maintains pictures, and the Image wrapper around a
 * Bitmap, using native graphics so bitmaps really decode and hold pixels. Loads go through request
 * or render and end in a callback or a view tag, which tests poll while idling the main looper.
 * The singleton is read by reflection from its instance field so tests can clear memory, inspect
 * mCache and see finish set it to null. Cache files live in the img directory under the app cache,
 * and the count from stub.hits() shows whether a load reached the network.
 */
package com.ixderex.music.manager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.ixderex.music.Re;
import com.ixderex.music.model.Music;
import com.ixderex.music.onlinedata.OnlineManagerEngine;
import com.ixderex.stubs.StubServer.Reply;
import com.ixderex.testing.SdkTestCase;
import com.ixderex.utils.OutOfMemoryHandler;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.lang.ref.SoftReference;
import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageManagerTest extends SdkTestCase {

    private static final String HOST = "http://pictures.example";

    /** Records what the load callback got. */
    static class Result implements ImageManager.IImageLoadCallback {
        /**
         * Volatile because onLoad may run on a different thread from the loop in await.
         */
        volatile boolean done;
        volatile Image img;

        public void onLoad(String url, Image img) {
            this.img = img;
            done = true;
        }

        Result await() throws InterruptedException {
            // Polls for up to 10 seconds, idling the main looper in case the callback is posted
            // there.
            for (long end = System.currentTimeMillis() + 10000; !done && System.currentTimeMillis() < end; ) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertTrue("no callback", done);
            return this;
        }
    }

    private static Bitmap solid(int w, int h, int color) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    private File cacheDir() {
        return new File(app.getCacheDir(), "img");
    }

    private static Image load(String url, int size) throws InterruptedException {
        Result result = new Result();
        // Width and height are both the requested size, and every call here passes the last three
        // arguments as 0, false and false.
        ImageManager.request(url, result, size, size, 0, false, false);
        return result.await().img;
    }

    private static ImageManager manager() throws Exception {
        // Reads the private static instance field, which is null after finish.
        Field field = ImageManager.class.getDeclaredField("instance");
        field.setAccessible(true);
        return (ImageManager) field.get(null);
    }

    @Test
    public void albumPictureOfASearchHitIsRenderedThenFoundInMemoryAndOnDisk() throws Exception {
        // The first search hit supplies the small album picture url.
        Music hit = OnlineManagerEngine.getInstance(app).getSearchManager(app)
                .searchMusic("Lights", 1, 20, false).getItems().get(0);
        ImageManager.init(app, ImageManager.POSTFIX_JPG, cacheDir().getPath(), 1 << 20);
        ImageView view = new ImageView(app);
        ImageManager.render(hit.mPicSmall, view, 120, 120, 0, false, false);
        // render reports completion only through the view tag, so the loop waits for Re.id.img_tag
        // to be set.
        for (long end = System.currentTimeMillis() + 10000; view.getTag(Re.id.img_tag) == null
                && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Image img = (Image) view.getTag(Re.id.img_tag);
        // the 240x240 album picture decoded to the requested 120x120
        assertEquals(120, img.getWidth());
        assertEquals(120, img.getHeight());
        // The view shows the very same bitmap that the Image holds.
        assertSame(img.getBitmap(), ((BitmapDrawable) view.getDrawable()).getBitmap());
        assertTrue(new File(cacheDir(), "201-JPG-240X240-ALBUM.jpg").isFile());
        // Hits recorded so far; the two later loads must add none.
        int hits = stub.hits().size();
        // the second request comes from memory, the third from the file after memory is cleared
        assertSame(img, load(hit.mPicSmall, 120));
        // clear empties only memory, so the next load reads the file on disk.
        manager().clear();
        Image fromDisk = load(hit.mPicSmall, 120);
        assertEquals(120, fromDisk.getWidth());
        // A new Image is built from disk rather than the cached object, yet still at 120.
        assertNotSame(img, fromDisk);
        assertEquals(hits, stub.hits().size());
    }

    @Test
    public void wrongContentTypeOrMissingPictureGivesNoImage() throws Exception {
        // A text reply on a .png path shows that the content type, not the extension, decides.
        stub.route("/t/page.png", request -> Reply.text(200, "not a picture"));
        ImageManager.init(app, ImageManager.POSTFIX_PNG, cacheDir().getPath(), 1 << 20);
        assertNull(load(HOST + "/t/page.png", 60));
        assertNull(load(HOST + "/t/missing.png", 60));
        // Nothing is written to disk for the rejected reply.
        assertFalse(new File(cacheDir(), "page.png").exists());
    }

    @Test
    public void imageRendersRevisesSavesAndRecyclesAfterLastView() throws Exception {
        Image img = Image.create(solid(40, 20, Color.BLUE), "d");
        ImageView view = new ImageView(app);
        img.renderTo(view);
        img.recycle();
        // still shown on a view: the recycle waits for the view to take another image
        assertFalse(img.isRecycled());
        // revise returns a new Image, and the original stays on the view until the next renderTo.
        Image other = img.revise(10, 20, 90, false, false, false);
        assertEquals(20, other.getWidth());
        assertEquals(10, other.getHeight());
        other.renderTo(view);
        // Rendering another image to the view carries out the recycle that was asked for earlier.
        assertTrue(img.isRecycled());
        assertSame(other, view.getTag(Re.id.img_tag));
        File file = new File(app.getCacheDir(), "saved/other.jpg");
        other.save(file.getPath());
        Bitmap saved = BitmapFactory.decodeFile(file.getPath());
        assertEquals(20, saved.getWidth());
        int pixel = saved.getPixel(10, 5);
        // The solid blue survives encoding and decoding with blue above 240 and red below 16,
        // allowing for small drift.
        assertTrue(Color.blue(pixel) > 240 && Color.red(pixel) < 16);
    }

    @Test
    public void cacheUpkeepRemovesOldFilesClearsAndFinishes() throws Exception {
        ImageManager.init(app, ImageManager.POSTFIX_PNG, cacheDir().getPath(), 1 << 20);
        File old = new File(cacheDir(), "old.png");
        File recent = new File(cacheDir(), "recent.png");
        for (File f : new File[] {old, recent}) {
            java.nio.file.Files.write(f.toPath(), new byte[1000]);
        }
        // Back-dated by a minute so old.png is the older of the two 1000-byte files.
        old.setLastModified(System.currentTimeMillis() - 60000);
        // A 1500-byte limit cannot hold both files' 2000 bytes, so setting it removes the older
        // file at once and keeps the newer.
        ImageManager.setMaxSpaceSize(1500);
        assertFalse(old.exists());
        assertTrue(recent.exists());
        manager().clearCache();
        assertEquals(0, cacheDir().list().length);
        ImageManager manager = manager();
        // mCache maps keys to SoftReferences of Images.
        manager.mCache.put("a", new SoftReference<Image>(Image.create(solid(1, 1, 0), "a")));
        manager.clear();
        assertTrue(manager.mCache.isEmpty());
        manager.mCache.put("b", new SoftReference<Image>(Image.create(solid(1, 1, 0), "b")));
        // finish drops the singleton, so the reflection read returns null.
        ImageManager.finish();
        assertNull(manager());
    }

    @Test
    public void outOfMemoryBroadcastTrimsTheMemoryCache() throws Exception {
        ImageManager.init(app);
        ImageManager manager = manager();
        for (int i = 0; i < 12; i++) {
            manager.mCache.put("k" + i, new SoftReference<Image>(Image.create(solid(1, 1, 0), "k" + i)));
        }
        OutOfMemoryHandler.handle();
        shadowOf(Looper.getMainLooper()).idle();
        // The trim leaves 10 of the 12 entries and keeps k11, the last one put.
        assertEquals(10, manager.mCache.size());
        assertNotNull(manager.mCache.get("k11"));
    }
}
