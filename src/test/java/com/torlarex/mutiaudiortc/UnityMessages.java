/*
 * Collects System.out and lets tests wait for lines of the form "PlatformSDK.<method> <text>",
 * turning Robolectric's main looper between checks. listen must run first; await removes the
 * buffer up to each match it returns, and until and turn form the polling loop it rests on.
 */
package com.torlarex.mutiaudiortc;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.function.BooleanSupplier;

/**
 * Plays the Unity side of the messages: keeps what the UnityPlayer stand-in prints, and turns the
 * main looper, as Unity's would, while waiting for a message.
 */
final class UnityMessages {
    private static final long TIMEOUT_MS = 15000;
    /**
     * Threads that print append while the test thread searches and deletes, so a synchronized
     * buffer is used.
     */
    private static final StringBuffer printed = new StringBuffer();
    /**
     * System.out is wrapped only once per process; later listen calls only clear the buffer.
     */
    private static boolean listening = false;

    private UnityMessages() {
    }

    /** Starts keeping what is printed from now on, and forgets what came before. */
    static synchronized void listen() {
        printed.setLength(0);
        if (!listening) {
            final PrintStream console = System.out;
            System.setOut(new PrintStream(new OutputStream() {
                @Override
                public void write(int b) {
                    console.write(b);
                    // Each byte becomes one char, which matches the printed text while it stays
                    // single-byte.
                    printed.append((char) (b & 0xff));
                }
            }, true));
            listening = true;
        }
    }

    /**
     * Waits for the next PlatformSDK message to the given method and returns its text. What was
     * printed up to it is passed over, so each call waits for a later message.
     */
    static String await(String method) {
        final String prefix = "PlatformSDK." + method + " ";
        final String[] message = new String[1];
        until(prefix, () -> {
            synchronized (printed) {
                // Example: a buffer "x\nPlatformSDK.OnRtcJoinRoom {...}\nrest" yields "{...}"
                // trimmed and leaves "rest"; a matching line with no newline yet returns false and
                // keeps waiting.
                int start = printed.indexOf(prefix);
                int end = start < 0 ? -1 : printed.indexOf("\n", start);
                if (end < 0) {
                    return false;
                }
                message[0] = printed.substring(start + prefix.length(), end).trim();
                printed.delete(0, end + 1);
                return true;
            }
        });
        return message[0];
    }

    /** Turns the main looper until the condition holds; fails after a while. */
    static void until(String what, BooleanSupplier condition) {
        // The limit is wall-clock time, independent of the looper's clock, which tests may move
        // far ahead.
        long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
            turn(10);
        }
    }

    /** Runs what is due on the main looper, then lets the other threads work for a while. */
    static void turn(long millis) {
        // idle runs only tasks already due by the looper's clock; the sleep gives socket and
        // server threads time to act.
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
