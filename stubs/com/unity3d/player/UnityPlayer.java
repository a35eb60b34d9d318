// Stand-in for Unity's UnityPlayer: the engine that hosts the activity and receives the plug-in's
// messages. Unity is not rebuilt; each message is printed and kept in `sent` for the tests and the
// example host.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {

	public static Activity currentActivity;

	/** Every message as "object.method(text)", in the order sent. */
	public static final List<String> sent = Collections.synchronizedList(new ArrayList<String>());

	public static void UnitySendMessage(String object, String method, String text) {
		String message = object + "." + method + "(" + text + ")";
		System.out.println("UnitySendMessage " + message);
		sent.add(message);
	}
}
