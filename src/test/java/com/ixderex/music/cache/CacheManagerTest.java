/*
 * Exercises the encrypted cache round trip. source writes seeded random bytes, encode passes them
 * to CacheManager for encryption and records the callback events, and decode reads a file back
 * through the read callback. Events are appended in the order the callbacks fire, so each
 * assertion compares a whole sequence. The lists are read right after getFile returns, so the
 * tests rely on the callbacks having fired by then. CacheManager must be given init and the
 * storage permission before any of this works.
 */
package com.ixderex.music.cache;

import android.Manifest;

import com.ixderex.testing.SdkTestCase;

import org.junit.Test;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class CacheManagerTest extends SdkTestCase {

    /** Writes a source "song" of the given length and returns its path. */
    static File source(File dir, int length) throws IOException {
        byte[] data = new byte[length];
        // Seeding Random with the length makes the content repeat for each size, so a failure
        // reproduces with the same bytes.
        new Random(length).nextBytes(data);
        File src = new File(dir, "song-" + length + ".mp3");
        FileOutputStream out = new FileOutputStream(src);
        out.write(data);
        out.close();
        return src;
    }

    /** Encrypts src as song songId with the given info; returns the callback's events. */
    static List<String> encode(long songId, byte[] info, String src, String dst) {
        final List<String> events = new ArrayList<>();
        CacheManager.CreateFileCallback callback = new CacheManager.CreateFileCallback() {
            public void onStart(String s, String d) { events.add("start"); }
            public void onComplete(String s, String d) { events.add("complete"); }
            public void onError(int code, String s, String d) { events.add("error " + code); }
        };
        // A null info selects the overload that takes no song info.
        if (info == null) {
            CacheManager.getInstance().getFile(songId, src, dst, callback);
        } else {
            CacheManager.getInstance().getFile(songId, info, src, dst, callback);
        }
        return events;
    }

    /**
     * Records start and complete with their lengths, then the bytes from a single read, or null if
     * that read came up short, or the IOException.
     */
    static List<Object> decode(String file) throws IOException {
        final List<Object> events = new ArrayList<>();
        CacheManager.getInstance().getFile(file, new CacheManager.GetFileCallback() {
            public void onStart(FileInputStream fis, long length) { events.add("start " + length); }
            public void onComplete(FileInputStream fis, long length) {
                events.add("complete " + length);
                try {
                    // The cast to int assumes the length fits, which holds for the 1,500,000-byte
                    // file used here.
                    byte[] out = new byte[(int) length];
                    // A short read puts null into the list, and the later array comparison then
                    // fails.
                    events.add(fis.read(out) == length ? out : null);
                    fis.close();
                } catch (IOException e) {
                    events.add(e);
                }
            }
            public void notEncode(String src) { events.add("notEncode"); }
            public void onError(int code, String src) { events.add("error " + code); }
        });
        return events;
    }

    @Test
    public void encryptedFileReadsBackEqualWithSongInfo() throws Exception {
        // The permission is granted first because without it both directions report error 10001,
        // as the other test shows.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Both tests call init with the same string before any getFile call.
        CacheManager.getInstance().init(app, "seed-1");
        // At 1,500,000 bytes this file is meant to span several segments, unlike the 40,000-byte
        // file below.
        File src = source(app.getFilesDir(), 1500000);
        String dst = app.getFilesDir() + "/enc/42.cache";
        byte[] info = "{\"id\":42}".getBytes();

        assertEquals(Arrays.asList("start", "complete"), encode(42, info, src.getPath(), dst));
        byte[] plain = Files.readAllBytes(src.toPath());
        // The output is cut to the plain length so that a longer file still compares, and those
        // bytes must differ from the source.
        assertEquals(false, Arrays.equals(plain, Arrays.copyOf(Files.readAllBytes(new File(dst).toPath()), plain.length)));

        List<Object> events = decode(dst);
        assertEquals("start 1500000", events.get(0));
        assertEquals("complete 1500000", events.get(1));
        // Index 2 holds the buffer that onComplete added after the two status strings.
        assertArrayEquals(plain, (byte[]) events.get(2));
        // getSongInfo gives back exactly the info bytes passed to encode.
        assertArrayEquals(info, CacheManager.getInstance().getSongInfo(dst));
        // a file shorter than one segment is encrypted and read back too
        File small = source(app.getFilesDir(), 40000);
        String smallDst = app.getFilesDir() + "/enc/43.cache";
        assertEquals(Arrays.asList("start", "complete"), encode(43, info, small.getPath(), smallDst));
        List<Object> read = decode(smallDst);
        // Only the last event, the decoded bytes, is checked for the small file.
        assertArrayEquals(Files.readAllBytes(small.toPath()), (byte[]) read.get(read.size() - 1));
        // a plain file is handed back as not encrypted and has no song info
        assertEquals(Arrays.asList((Object) "notEncode"), decode(src.getPath()));
        assertNull(CacheManager.getInstance().getSongInfo(src.getPath()));
    }

    @Test
    public void missingFileOrNoPermissionReportErrors() throws Exception {
        CacheManager.getInstance().init(app, "seed-1");
        String missing = app.getFilesDir() + "/none.mp3";
        // without the storage permission nothing is written or read
        assertEquals(Arrays.asList("error 10001"), encode(1, null, missing, missing + ".c"));
        assertEquals(Arrays.asList((Object) "error 10001"), decode(missing));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With the permission granted, a missing source gives 3001 when encoding and 2001 when
        // decoding, so the two directions report different codes.
        assertEquals(Arrays.asList("error 3001"), encode(1, null, missing, missing + ".c"));
        assertEquals(Arrays.asList((Object) "error 2001"), decode(missing));
        assertNull(CacheManager.getInstance().getSongInfo(missing));
    }
}
