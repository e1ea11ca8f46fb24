// Stand-in for the Unity engine, which hosts the plug-in: the activity it runs in, and the
// messages sent to the game's objects, printed and kept in order for the host to read.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
	public static Activity currentActivity;
	public static final List<String> messages = new ArrayList<String>();

	public static void UnitySendMessage(String gameObject, String method, String message) {
		String sent = method + " \"" + message + "\"";
		System.out.println(gameObject + " <- " + sent);
		messages.add(sent);
	}
}
