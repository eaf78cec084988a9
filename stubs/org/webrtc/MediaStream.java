/*
 * Stand-in for the WebRTC media engine (io.pristine:libjingle:11139), whose native library runs
 * only on Android devices. Only the members that this library calls, with the real signatures.
 */
package org.webrtc;

import java.util.LinkedList;

public class MediaStream {
    public final LinkedList<AudioTrack> audioTracks = new LinkedList<>();
    public final LinkedList<VideoTrack> videoTracks = new LinkedList<>();
    final String label;

    MediaStream(String label) {
        this.label = label;
    }

    public boolean addTrack(AudioTrack track) {
        return audioTracks.add(track);
    }
}
