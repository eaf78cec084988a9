/*
 * Unity runs the named object's method; nothing runs here.
 */
package com.unity3d.player;

/**
 * Stand-in for Unity, the host that loads this library; it is not served. It has only the call
 * that the library makes, and prints each message as one line: "object.method message".
 */
public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println(gameObject + "." + method + " " + message);
    }
}
