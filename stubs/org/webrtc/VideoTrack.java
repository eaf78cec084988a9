/*
 * Stand-in for the WebRTC media engine (io.pristine:libjingle:11139), whose native library runs
 * only on Android devices. Only the members that this library calls, with the real signatures.
 */
package org.webrtc;

/** Never created here: video is never on. */
public class VideoTrack extends MediaStreamTrack {
    VideoTrack(String id) {
        super(id);
    }

    /**
     * Ignores the renderer; real tracks feed it frames.
     */
    public void addRenderer(VideoRenderer renderer) {
    }
}
