/*
 * Loads the native "game" library when the class loads, joins the text input bridge and its
 * immersive hook to each created activity, starts BackgroundService when the activity stops and
 * stops it when it starts again, and passes screen state into native code through deliverScreen.
 */
package net.prirovio.app;

import android.app.Activity;
import android.os.Bundle;

import net.prirovio.ui.TextInputBridge;

/**
 * The game's start: loads the native engine and joins the Android layer to it.
 */
public final class MainActivity extends Activity {
  static {
    System.loadLibrary("game");
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    TextInputBridge.attach(this);
    TextInputBridge.hookImmersive(this);
  }

  // The player is back: stop() hides the overlay card at once.
  @Override protected void onStart() {
    super.onStart();
    BackgroundService.stop(this);
  }

  // Out of sight, the service keeps the process, and so the game, alive.
  @Override protected void onStop() {
    BackgroundService.start(this);
    super.onStop();
  }

  static void deliverScreen(boolean on) {
    nativeOnScreen(on);
  }

  private static native void nativeOnScreen(boolean on);
}
