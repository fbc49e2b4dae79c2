/*
 * Drives BackgroundService through MainActivity under Robolectric; every test begins with
 * background(), which builds the activity, pauses and stops it, then runs the service from the
 * intent that the stop asked for. Snapshots are tab-separated lines handed to the static push,
 * followed by an idle of the main looper before the notification, overlay card, wake lock or
 * splash values are read. The service keeps its snapshot, labels and overlay option in statics, so
 * leave() puts them back after each test. Engine output is read as log lines through
 * TextInputBridgeTest.engine().
 */
package net.prirovio.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.graphics.drawable.Icon;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import net.prirovio.ui.TextInputBridgeTest;
import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The service as the game starts it from MainActivity, then the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BackgroundServiceTest {
  /**
   * Field by field, as the assertions read it: 0 is 1 for a snapshot the splash accepts, 1 name, 2
   * level, 3 over 5 gives HP (750/1000 = 75%), 4 over 6 gives MP (300/400 = 75%), 7 is EXP in
   * tenths of a percent (537 shows as 53.7%), 8 SP, 9 gold, 10 place, 11 channel, 12 connection
   * state, 13 bot state; fields after 13 add a target, kills, deaths and a note.
   */
  static final String LINE = "1\tAria\t42\t750\t300\t1000\t400\t537\t12\t1234567\tForest\t3\t0\t1";

  ActivityController<MainActivity> game;
  ServiceController<BackgroundService> service;
  Application app;

  /** Launches the game, sends it to the background and runs the service it starts. */
  void background() {
    // setup() runs create, start and resume; pause().stop() then reaches onStop, which asks for
    // the service, and getNextStartedService returns that request so the service runs from the
    // activity's own intent.
    game = Robolectric.buildActivity(MainActivity.class).setup().pause().stop();
    app = game.get().getApplication();
    Intent started = shadowOf(app).getNextStartedService();
    // startCommand(0, 1) passes no flags and start id 1; running() stays true from here until
    // destroy.
    service = Robolectric.buildService(BackgroundService.class, started).create().startCommand(0, 1);
  }

  @After public void leave() {
    // The service's statics live as long as the process: the next test starts from no snapshot.
    BackgroundService.push("");
    // Tests turn the overlay option off, so it goes back to on before the next test.
    BackgroundService.setOverlayOption(true);
    ShadowLooper.idleMainLooper();
    // The guard skips tests that already destroyed the service themselves.
    if (BackgroundService.running()) service.destroy();
  }

  /**
   * Idles the main looper after each push so anything the service queued there has run before a
   * test reads its notification or overlay.
   */
  static void push(String line) {
    BackgroundService.push(line);
    ShadowLooper.idleMainLooper();
  }

  /** The snapshot LINE with the given fields replaced, index then value. */
  static String line(Object... changes) {
    String[] fields = LINE.split("\t");
    // Pairs are index then value: line(2, "43", 12, "2") gives LINE with level 43 and field 12 set
    // to 2; an odd count throws on changes[i + 1].
    for (int i = 0; i < changes.length; i += 2) fields[(Integer) changes[i]] = (String) changes[i + 1];
    return String.join("\t", fields);
  }

  NotificationManager notifications() {
    return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
  }

  Notification shown() {
    // get(0) is the service's notification; nothing else here posts one.
    return shadowOf(notifications()).getAllNotifications().get(0);
  }

  String text(String key) {
    CharSequence value = shown().extras.getCharSequence(key);
    // A missing extra stays null so an equality check fails instead of throwing.
    return value == null ? null : value.toString();
  }

  @Test public void b01StartAndStopFollowTheGame() {
    background();
    assertTrue(BackgroundService.running());
    assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC, service.get().getForegroundServiceType());
    assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
    assertTrue((shown().flags & Notification.FLAG_ONGOING_EVENT) != 0);
    assertEquals(Icon.TYPE_BITMAP, shown().getSmallIcon().getType()); // the launcher logo
    assertEquals(NotificationManager.IMPORTANCE_LOW,
        notifications().getNotificationChannel(shown().getChannelId()).getImportance());
    // restart() runs onRestart and onStart, and onStart asks to stop the service; the controller
    // does not destroy it, so destroy is called by hand to see running() turn false.
    game.restart();
    assertEquals(BackgroundService.class.getName(),
        shadowOf(app).getNextStoppedService().getComponent().getClassName());
    service.destroy();
    assertFalse(BackgroundService.running());
  }

  @Test public void b02SnapshotsUpdateTheNotification() {
    background();
    // Before any snapshot the notification shows only the tap hint.
    assertEquals("Tap to open the game", text(Notification.EXTRA_TEXT));
    push(LINE);
    // From LINE: the title is name and Lv level; the short text is EXP 537/10 = 53.7% and SP 12;
    // the big text adds gold with group separators, HP and MP as whole percents, place with CH3
    // from field 11, and the bot line, running from field 13 = 1, with kills and deaths 0 when no
    // extra fields follow.
    assertEquals("Aria  Lv 42", text(Notification.EXTRA_TITLE));
    assertEquals("EXP 53.7%  SP 12", text(Notification.EXTRA_TEXT));
    assertEquals("EXP 53.7%  |  SP 12  |  Gold 1,234,567\nHP 75%  |  MP 75%\nForest CH3\n"
        + "Bot: running | Kills 0 | Deaths 0", text(Notification.EXTRA_BIG_TEXT));
    // The progress value is field 7 unchanged, 537, not the percent.
    assertEquals(537, shown().extras.getInt(Notification.EXTRA_PROGRESS));
    Notification drawn = shown();
    push(LINE);
    // An identical line leaves the posted notification object in place: nothing new is built.
    assertSame(drawn, shown());
    // A two-field line falls back to the tap hint, so a short line clears the shown snapshot
    // rather than keeping the last one.
    push("1\tAria");
    assertEquals("Tap to open the game", text(Notification.EXTRA_TEXT));
  }

  @Test public void b02ParseVersionFieldsNumbersAndGold() {
    background();
    // A non-numeric level reads as 0, EXP 1500 is capped at 100.0%, and gold 5,000,000,000 is past
    // the int range yet still shows, so gold is read wider than int.
    push(line(2, "x", 7, "1500", 9, "5000000000"));
    assertEquals("Aria  Lv 0", text(Notification.EXTRA_TITLE));
    assertEquals("EXP 100.0%  SP 12", text(Notification.EXTRA_TEXT));
    assertTrue(text(Notification.EXTRA_BIG_TEXT).contains("Gold 5,000,000,000\n"));
    // EXP -5 is raised to 0.0%, and gold past the long range reads as 0 instead of failing the
    // line.
    push(line(7, "-5", 9, "12345678901234567890"));
    assertTrue(text(Notification.EXTRA_BIG_TEXT).startsWith("EXP 0.0%  |  SP 12  |  Gold 0\n"));
    // With every field after the level empty, the fourteen fields still count as a snapshot, with
    // EXP and SP shown as 0.
    push("1\tAria\t42\t\t\t\t\t\t\t\t\t\t\t");
    assertEquals("EXP 0.0%  SP 0", text(Notification.EXTRA_TEXT));
    // LINE minus its last field has 13 fields and is rejected, so 14 fields is the minimum.
    push(LINE.substring(0, LINE.lastIndexOf('\t')));
    assertEquals("Tap to open the game", text(Notification.EXTRA_TEXT));
  }

  @Test public void b02PercentsPlaceConnectionAndBotLines() {
    background();
    // Field 3 = 1200 over 1000 caps HP at 100%; field 6 = 0 gives MP 0% instead of dividing by
    // zero; EXP 5 shows as 0.5%; an empty place leaves CH3 alone; connection 1 adds
    // Reconnecting... to both texts; bot 2 reads paused; the four extra fields give target Wolf,
    // kills 5, deaths 1 and the note.
    push(line(3, "1200", 6, "0", 7, "5", 10, "", 12, "1", 13, "2") + "\tWolf\t5\t1\tlow hp");
    assertEquals("EXP 0.5%  SP 12  Reconnecting...", text(Notification.EXTRA_TEXT));
    assertEquals("EXP 0.5%  |  SP 12  |  Gold 1,234,567\nHP 100%  |  MP 0%\nCH3\nReconnecting...\n"
        + "Bot: paused | Wolf | Kills 5 | Deaths 1 | low hp", text(Notification.EXTRA_BIG_TEXT));
    // Channel 0 drops the CH part, connection 2 shows Offline, and bot state 0 leaves out the bot
    // line, so the text ends at Offline.
    push(line(11, "0", 12, "2", 13, "0"));
    assertTrue(text(Notification.EXTRA_BIG_TEXT).endsWith("MP 75%\nForest\nOffline"));
  }

  @Test public void b02ScreenOffHoldsUpdatesFor30Seconds() {
    background();
    push(LINE);
    app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
    // Once the screen is off, the next change is held back: level 43 is not shown.
    push(line(2, "43"));
    assertEquals("Aria  Lv 42", text(Notification.EXTRA_TITLE));
    ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
    // After 30 seconds one update goes through (44), and the one right after it is held again
    // (45), so with the screen off an update waits out a 30-second gap.
    push(line(2, "44"));
    assertEquals("Aria  Lv 44", text(Notification.EXTRA_TITLE));
    push(line(2, "45"));
    assertEquals("Aria  Lv 44", text(Notification.EXTRA_TITLE));
    // Screen on shows the held snapshot at once, level 45.
    app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
    ShadowLooper.idleMainLooper();
    assertEquals("Aria  Lv 45", text(Notification.EXTRA_TITLE));
  }

  @Test public void b03WakeLockOnlyWhileTheBotRuns() {
    background();
    push(LINE);
    // A running bot (field 13 = 1) takes a wake lock.
    PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
    assertTrue(lock.isHeld());
    ShadowLooper.idleMainLooper(2, TimeUnit.MINUTES);
    // A changed snapshot two minutes in renews the lock, so it is still held two minutes later.
    push(line(2, "43"));
    ShadowLooper.idleMainLooper(2, TimeUnit.MINUTES);
    assertTrue(lock.isHeld());
    // The same line again renews nothing: the lock runs out.
    push(line(2, "43"));
    ShadowLooper.idleMainLooper(2, TimeUnit.MINUTES);
    // The lock ran out within four minutes of the renewal at level 43 but not within two.
    assertFalse(lock.isHeld());
    push(LINE);
    assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    // A new running snapshot takes the lock again, and bot state 2 releases it at once without
    // waiting for the timeout.
    push(line(13, "2"));
    assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
  }

  @Test public void b04LabelsKeepTheLastValueForEmptyFields() {
    background();
    // Labels are tab-separated and replace the words in order: Niv for Lv, the empty second field
    // keeps EXP, PC for SP.
    BackgroundService.setLabels("Niv\t\tPC");
    push(LINE);
    assertEquals("Aria  Niv 42", text(Notification.EXTRA_TITLE));
    assertEquals("EXP 53.7%  PC 12", text(Notification.EXTRA_TEXT));
    // Labels are static, so the defaults go back before the next test.
    BackgroundService.setLabels("Lv\t\tSP");
  }

  @Test public void b05OverlayCardDragsAndTaps() {
    // The card needs the draw-over-apps permission, which overlayAllowed reports.
    ShadowSettings.setCanDrawOverlays(true);
    assertTrue(BackgroundService.overlayAllowed(RuntimeEnvironment.getApplication()));
    background();
    // Connection 2 puts Offline on the card's third text.
    push(line(12, "2"));
    ViewGroup card = overlay();
    assertEquals("Aria  Lv 42", texts(card).get(0));
    assertEquals("Offline", texts(card).get(2));
    // A drag of 60 by 90 pixels moves the card, saves its window position under ovx and ovy, and
    // does not open the game.
    touch(card, MotionEvent.ACTION_DOWN, 100, 100);
    touch(card, MotionEvent.ACTION_MOVE, 160, 190);
    touch(card, MotionEvent.ACTION_UP, 160, 190);
    WindowManager.LayoutParams place = (WindowManager.LayoutParams) card.getLayoutParams();
    SharedPreferences saved = app.getSharedPreferences(BackgroundService.PREFS, Context.MODE_PRIVATE);
    assertEquals(place.x, saved.getInt("ovx", -1));
    assertEquals(place.y, saved.getInt("ovy", -1));
    assertNull(shadowOf(app).getNextStartedActivity());
    // Down and up at the same point is a tap and starts MainActivity.
    touch(card, MotionEvent.ACTION_DOWN, 100, 100);
    touch(card, MotionEvent.ACTION_UP, 100, 100);
    assertEquals(MainActivity.class.getName(),
        shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    // Turning the option off removes the card.
    BackgroundService.setOverlayOption(false);
    ShadowLooper.idleMainLooper();
    assertNull(overlay());
  }

  @Test public void b05OverlayNeedsTheOptionAndThePermission() {
    background();
    // The option on without the permission shows no card.
    BackgroundService.setOverlayOption(true);
    ShadowLooper.idleMainLooper();
    assertNull(overlay());
    ShadowSettings.setCanDrawOverlays(true);
    // The permission without the option shows no card either; only both together give one.
    BackgroundService.setOverlayOption(false);
    ShadowLooper.idleMainLooper();
    assertNull(overlay());
    BackgroundService.setOverlayOption(true);
    ShadowLooper.idleMainLooper();
    assertNotNull(overlay());
    // Returning to the game removes the card at once, with no idle in between.
    game.restart();
    assertNull(overlay());
  }

  @Test public void b05SmallMovesAreTapsAndLongPressesAreNot() {
    ShadowSettings.setCanDrawOverlays(true);
    background();
    touch(overlay(), MotionEvent.ACTION_DOWN, 100, 100);
    // A 2-by-1 pixel move stays a tap.
    touch(overlay(), MotionEvent.ACTION_MOVE, 102, 101);
    touch(overlay(), MotionEvent.ACTION_UP, 102, 101);
    assertNotNull(shadowOf(app).getNextStartedActivity());
    touch(overlay(), MotionEvent.ACTION_DOWN, 100, 100);
    // Holding 700 ms before release is not a tap, so nothing starts.
    ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);
    touch(overlay(), MotionEvent.ACTION_UP, 100, 100);
    assertNull(shadowOf(app).getNextStartedActivity());
  }

  /**
   * Finds the card as the window-manager view whose context is the service, so other windows are
   * skipped; null when no card is shown.
   */
  ViewGroup overlay() {
    WindowManager windows = (WindowManager) service.get().getSystemService(Context.WINDOW_SERVICE);
    for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews())
      if (view.getContext() == service.get()) return (ViewGroup) view;
    return null;
  }

  /**
   * Depth-first text of every TextView under the view, in child order, so indexes follow the
   * card's layout.
   */
  static List<String> texts(View view) {
    List<String> found = new ArrayList<>();
    if (view instanceof TextView) found.add(((TextView) view).getText().toString());
    else if (view instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(texts(((ViewGroup) view).getChildAt(i)));
    return found;
  }

  /**
   * Down time and event time are both now, so a long press has to be made by idling the looper
   * between events, as b05SmallMovesAreTapsAndLongPressesAreNot does.
   */
  static void touch(View view, int action, float x, float y) {
    long now = SystemClock.uptimeMillis();
    view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
  }

  @Test public void b06ScreenStateReachesTheEngine() {
    background();
    service.startCommand(0, 2); // started again while running
    app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
    ShadowLooper.idleMainLooper();
    List<String> lines = TextInputBridgeTest.engine();
    // Screen off reaches the engine as its newest log line.
    assertEquals("screen off", lines.get(lines.size() - 1));
    app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
    ShadowLooper.idleMainLooper();
    service.destroy();
    lines = TextInputBridgeTest.engine();
    // Screen off appears once, so the second start registered no second receiver; the broadcast
    // gave one screen on and the last one comes from destroy.
    assertEquals(List.of("screen on", "screen off", "screen on", "screen on"),
        lines.subList(lines.size() - 4, lines.size()));
    app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF)); // no receiver outlives the service
    ShadowLooper.idleMainLooper();
    assertEquals(lines, TextInputBridgeTest.engine());
  }

  @Test public void b07SplashFromTheLastSnapshot() {
    background();
    push(LINE);
    // Splash lines put three spaces before SP, unlike the notification's two, and splashExp is
    // field 7 over 1000.
    assertArrayEquals(new String[] {"Aria  Lv 42", "EXP 53.7%   SP 12"}, BackgroundService.splashLines());
    assertEquals(0.537f, BackgroundService.splashExp(), 0f);
    // A first field of 2 instead of 1 leaves the splash empty: no lines and EXP 0.
    push("2" + LINE.substring(1));
    assertNull(BackgroundService.splashLines());
    assertEquals(0f, BackgroundService.splashExp(), 0f);
  }

  @Test public void b08NotificationTapBringsTheGameToFront() {
    background();
    // getSavedIntent reads the intent inside the content PendingIntent; REORDER_TO_FRONT brings an
    // existing game activity forward instead of starting another.
    Intent open = shadowOf(shown().contentIntent).getSavedIntent();
    assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
    assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, open.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
  }
}
