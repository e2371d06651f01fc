package com.talnenex.fieldcompanion.androidgpsplugin;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * Plays Unity: an activity, the callback names and init(), as a Unity script starts the plug-in;
 * what the UnityPlayer stand-in prints is what Unity received.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PluginTest {
  private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
  private PrintStream stdout;
  protected ActivityController<Activity> controller;
  protected Activity activity;

  @Before
  public void startPlugin() {
    stdout = System.out;
    System.setOut(new PrintStream(printed, true));
    controller = Robolectric.buildActivity(Activity.class).setup();
    activity = controller.get();
    UnityPlayer.currentActivity = activity;
    MainManager.GameObjectCb = "GPS";
    MainManager.CbMessage = "OnMessage";
    MainManager.CbError = "OnError";
    MainManager.CbData = "OnData";
    MainManager.init();
    idle();
  }

  @After
  public void restoreOutput() {
    System.setOut(stdout);
  }

  protected static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** What Unity received so far, one message a line. */
  protected String received() {
    return printed.toString();
  }

  /** Waits up to five seconds for Unity to receive the message. */
  protected void waitFor(String method, String message) throws InterruptedException {
    String line = "GPS " + method + " " + message + "\n";
    for (int i = 0; i < 500 && !received().contains(line); i++) {
      Thread.sleep(10);
    }
    assertTrue("Unity did not get " + line + "got:\n" + received(), received().contains(line));
  }

  protected void clearReceived() {
    printed.reset();
  }
}
