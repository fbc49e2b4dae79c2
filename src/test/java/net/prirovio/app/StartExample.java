/*
 * Runs one pass through the app as a player would: the engine's part is played by calling
 * TextInputBridge.show, the keyboard's by an InputConnection from the installed field, and the
 * system's by stopping the activity and running the service it asked for. It then prints the
 * engine's log lines and the notification's title, text and big text instead of asserting them.
 */
package net.prirovio.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import net.prirovio.ui.TextInputBridge;
import net.prirovio.ui.TextInputBridgeTest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Starts the app under Robolectric and plays the engine's, the keyboard's and the system's part. */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
  @Test public void start() {
    ActivityController<MainActivity> game =
        Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
    TextInputBridge.show("", "Say something");
    ShadowLooper.idleMainLooper();
    ViewGroup host = (ViewGroup) game.get().findViewById(android.R.id.content);
    // The field is the first child of the content view's last child, the same spot
    // TextInputBridgeTest.launch reads.
    InputConnection keyboard = ((ViewGroup) host.getChildAt(host.getChildCount() - 1))
        .getChildAt(0).onCreateInputConnection(new EditorInfo());
    // As TextInputBridgeTest shows, the commit is reported as text "hello" and Enter as a submit
    // of it.
    keyboard.commitText("hello", 1);
    keyboard.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));

    game.pause().stop();
    // Stopping the activity queued the service start; building from getNextStartedService runs the
    // service from that intent, and push then gives it LINE.
    Robolectric.buildService(BackgroundService.class,
        shadowOf(game.get().getApplication()).getNextStartedService()).create().startCommand(0, 1);
    BackgroundService.push(BackgroundServiceTest.LINE);
    ShadowLooper.idleMainLooper();

    // Printed in the order the engine received them.
    for (String line : TextInputBridgeTest.engine()) System.out.println("engine: " + line);
    Notification shown = shadowOf((NotificationManager) game.get()
        .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
    System.out.println("notification: " + shown.extras.getCharSequence(Notification.EXTRA_TITLE)
        + " / " + shown.extras.getCharSequence(Notification.EXTRA_TEXT));
    System.out.println(shown.extras.getCharSequence(Notification.EXTRA_BIG_TEXT));
  }
}
