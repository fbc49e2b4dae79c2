package net.prirovio.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import net.prirovio.app.MainActivity;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowInputMethodManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The jobs T1 to T12, each from MainActivity. The lifecycle hook is registered once per process,
 * with the first activity's application, so T1 runs first.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TextInputBridgeTest {
  ActivityController<MainActivity> game;
  EditText view;
  InputMethodManager imm;

  /** Launches the app with window focus and finds the IME target it installed. */
  EditText launch() {
    game = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
    ViewGroup content = game.get().findViewById(android.R.id.content);
    view = (EditText) ((ViewGroup) content.getChildAt(content.getChildCount() - 1)).getChildAt(0);
    imm = (InputMethodManager) game.get().getSystemService(Context.INPUT_METHOD_SERVICE);
    return view;
  }

  ShadowInputMethodManager keyboard() {
    return shadowOf(imm);
  }

  static void idle() {
    ShadowLooper.idleMainLooper();
  }

  static List<String> engine() {
    List<String> lines = new ArrayList<>();
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("engine")) lines.add(item.msg);
    return lines;
  }

  static String last() {
    List<String> lines = engine();
    return lines.isEmpty() ? null : lines.get(lines.size() - 1);
  }

  @Test public void t02ShowFocusesAsksAndReports() {
    launch();
    TextInputBridge.show("hi", "name");
    idle();
    assertTrue(view.isFocused());
    assertTrue(keyboard().isSoftInputVisible());
    assertEquals("text \"hi\" caret=2 composing=false", last());
    // The keyboard did not come up: the timed re-check asks again.
    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    ShadowLooper.idleMainLooper(150, TimeUnit.MILLISECONDS);
    assertTrue(keyboard().isSoftInputVisible());
  }
}
