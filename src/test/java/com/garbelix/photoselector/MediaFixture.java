package com.garbelix.photoselector;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.MimeTypeMap;

import java.util.function.BooleanSupplier;

/**
 * What the picker tests share: the platform's MIME table, a MediaStore with known rows, and
 * waiting for work of the picker's threads to reach the main thread.
 */
public class MediaFixture {

    /**
     * Passed to I18NHelper.init by the tests, which then expect English texts such as "OK" and
     * "Recent pictures".
     */
    public static final String ENGLISH_GAME = "1025010102";

    /** Images of two buckets (one empty, one too small for the album list, one gif) and videos. */
    public static void install() {
        // The shadow MimeTypeMap knows only the mappings added here. Without them, a lookup such
        // as "mp4" finds no type.
        String[][] types = {{"png", "image/png"}, {"jpg", "image/jpeg"}, {"jpeg", "image/jpeg"},
                {"bmp", "image/bmp"}, {"webp", "image/webp"}, {"gif", "image/gif"}, {"mp4", "video/mp4"}};
        for (String[] type : types) {
            shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping(type[0], type[1]);
        }
        FakeMediaProvider.install();
        // Each row tests an album rule: id 2 has size 0, id 3 is under 10 KB, id 4 is a gif, and
        // video 12's path is not an .mp4 file.
        FakeMediaProvider.image(1, "Camera", "beach", "image/png", 20_000, 100);
        FakeMediaProvider.image(2, "Camera", "broken", "image/png", 0, 300);
        FakeMediaProvider.image(3, "Screenshots", "shot", "image/jpeg", 5_000, 200);
        FakeMediaProvider.image(4, "Camera", "anim", "image/gif", 30_000, 400);
        FakeMediaProvider.video(11, "Camera", "clip", 900_000, 250, "/sdcard/DCIM/clip.mp4");
        FakeMediaProvider.video(12, "Camera", "old", 900_000, 50, "/sdcard/DCIM/old.3gp.part");
    }

    /** Lets the main looper run until the condition holds (or about 5 s pass). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 250 tries of 20 ms is about 5 s. It returns without failing, so the caller's next
        // assertion is what reports a timeout.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
