/*
 * Stand-in for Unity's player, which is not rebuilt here: Unity sets currentActivity, and each
 * UnitySendMessage is printed as one line (game object, method, message), so a run shows what
 * Unity would receive.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {

  public static Activity currentActivity;

  public static void UnitySendMessage(String gameObject, String method, String message) {
    System.out.println(gameObject + " " + method + " " + message);
  }
}
