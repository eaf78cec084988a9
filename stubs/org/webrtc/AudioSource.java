/*
 * Stand-in for the WebRTC media engine (io.pristine:libjingle:11139), whose native library runs
 * only on Android devices. Only the members that this library calls, with the real signatures.
 */
package org.webrtc;

public class AudioSource {
    AudioSource() {
    }
}
