/*
 * Stand-in for the WebRTC media engine (io.pristine:libjingle:11139), whose native library runs
 * only on Android devices. Only the members that this library calls, with the real signatures.
 */
package org.webrtc;

/** A track starts enabled; the flag is all it keeps. */
public class MediaStreamTrack {
    final String id;
    private volatile boolean enabled = true;

    MediaStreamTrack(String id) {
        this.id = id;
    }

    public boolean enabled() {
        return enabled;
    }

    public boolean setEnabled(boolean enable) {
        enabled = enable;
        // Always true; the native track reports whether the change took.
        return true;
    }
}
