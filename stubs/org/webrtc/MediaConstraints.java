/*
 * Stand-in for the WebRTC media engine (io.pristine:libjingle:11139), whose native library runs
 * only on Android devices. Only the members that this library calls, with the real signatures.
 */
package org.webrtc;

import java.util.LinkedList;
import java.util.List;

public class MediaConstraints {
    public final List<KeyValuePair> mandatory = new LinkedList<>();

    public static class KeyValuePair {
        /**
         * Key and value are dropped; the real pair stores both.
         */
        public KeyValuePair(String key, String value) {
        }
    }
}
