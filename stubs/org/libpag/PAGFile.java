/*
 * Stand-in for libpag's PAGFile (libpag's native renderer does not load on a JVM). Load opens the
 * asset and returns null when it is missing or unreadable, as the real loader does. The stand-in
 * does not decode the PAG format: every loaded file stands as a blank one-second composition at
 * 30 frames per second with no intrinsic size and no video layers.
 */
package org.libpag;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;

public class PAGFile {

    static final long STAND_IN_DURATION_US = 1_000_000L;
    static final float STAND_IN_FRAME_RATE = 30f;

    private PAGFile() {
    }

    public static PAGFile Load(AssetManager manager, String path) {
        try (InputStream in = manager.open(path)) {
            return new PAGFile();
        } catch (IOException e) {
            return null;
        }
    }

    /** Duration in microseconds. */
    public long duration() {
        return STAND_IN_DURATION_US;
    }

    public int width() {
        return 0;
    }

    public int height() {
        return 0;
    }

    public int numVideos() {
        return 0;
    }
}
