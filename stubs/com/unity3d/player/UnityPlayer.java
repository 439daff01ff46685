package com.unity3d.player;

import android.app.Activity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for Unity's UnityPlayer (Unity, the host, is not rebuilt): prints and keeps each message.
 */
public class UnityPlayer {

    public static Activity currentActivity;

    public static final List<String> messages = new CopyOnWriteArrayList<String>();

    /**
     * Records the message and prints it, instead of calling the named GameObject's method in the
     * scene as Unity's UnityPlayer does.
     */
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        String line = gameObject + "." + methodName + " " + message;
        messages.add(line);
        System.out.println(line);
    }
}
