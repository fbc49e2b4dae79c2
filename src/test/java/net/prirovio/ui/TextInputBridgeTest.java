/*
 * Checks TextInputBridge from the engine's side and the keyboard's: each test launches
 * MainActivity, calls the bridge's static methods as the engine would, drives the installed
 * EditText through an InputConnection, key events or window insets, and compares the engine's log
 * lines, read from ShadowLog under the tag engine, with the expected text, caret, composing,
 * submit, closed and keyboard reports. Mode and configure settings are made before open, and
 * t03ModesApplyOnTheNextShow shows they take effect at the next show.
 */
package net.prirovio.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Insets;
import android.text.InputType;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import java.util.ArrayList;
import java.util.Arrays;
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
 * Each test starts from MainActivity. The lifecycle hook is registered once per process, with the
 * first activity's application, so the tests run in name order and the attach test comes first.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TextInputBridgeTest {
  ActivityController<MainActivity> game;
  EditText view;
  InputMethodManager imm;
  InputConnection ime;

  /** Launches the app with window focus and finds the IME target it installed. */
  void launch() {
    game = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
    ViewGroup content = game.get().findViewById(android.R.id.content);
    // attach puts a container as the content view's last child with the EditText first in it;
    // launch relies on that layout.
    view = (EditText) ((ViewGroup) content.getChildAt(content.getChildCount() - 1)).getChildAt(0);
    imm = (InputMethodManager) game.get().getSystemService(Context.INPUT_METHOD_SERVICE);
  }

  ShadowInputMethodManager keyboard() {
    return shadowOf(imm);
  }

  static void idle() {
    ShadowLooper.idleMainLooper();
  }

  /** The engine stand-in's lines. */
  public static List<String> engine() {
    List<String> lines = new ArrayList<>();
    // Each message tagged engine is one report, in the order made, so tests compare whole lists or
    // the newest entry.
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("engine")) lines.add(item.msg);
    return lines;
  }

  static String last() {
    List<String> lines = engine();
    // Null when nothing has been logged, so an assertion on an empty log fails instead of
    // throwing.
    return lines.isEmpty() ? null : lines.get(lines.size() - 1);
  }

  @Test public void t01AttachInstallsOneTargetAndFollowsTheLifecycle() {
    launch();
    ViewGroup content = game.get().findViewById(android.R.id.content);
    // A second attach on the same activity adds nothing: content still has one child.
    TextInputBridge.attach(game.get());
    assertEquals(1, content.getChildCount());
    EditText first = view;
    game.recreate().windowFocusChanged(true);
    ViewGroup recreated = game.get().findViewById(android.R.id.content);
    assertEquals(1, recreated.getChildCount());
    // recreate builds a new activity, and it gets a new field.
    assertNotSame(first, ((ViewGroup) recreated.getChildAt(0)).getChildAt(0));
    TextInputBridge.show("", "");
    idle();
    assertTrue(keyboard().isSoftInputVisible());
    // Pausing hides the keyboard, and resuming brings it back while the field is still shown.
    game.pause();
    assertFalse(keyboard().isSoftInputVisible());
    game.resume();
    idle();
    assertTrue(keyboard().isSoftInputVisible());
  }

  @Test public void t02ShowFocusesAsksAndReports() {
    launch();
    TextInputBridge.show("hi", "name");
    idle();
    assertTrue(view.isFocused());
    assertTrue(keyboard().isSoftInputVisible());
    // The first report carries the initial text with the caret at its end, 2 for hi, and no
    // composing region.
    assertEquals("text \"hi\" caret=2 composing=false", last());
    // The keyboard did not come up: the timed re-check asks again.
    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    // 150 ms of looper time is enough for the re-check to run.
    ShadowLooper.idleMainLooper(150, TimeUnit.MILLISECONDS);
    assertTrue(keyboard().isSoftInputVisible());
  }

  @Test public void t03ModesApplyOnTheNextShow() {
    launch();
    // Mode 3 with a cap of 4 and flags 1: the initial a1b2c3d4e5 keeps its digits 12345 and is cut
    // to 1234.
    TextInputBridge.setMode(3);
    TextInputBridge.configure(4, 1);
    EditorInfo info = open("a1b2c3d4e5");
    assertEquals(InputType.TYPE_CLASS_NUMBER, info.inputType);
    assertEquals(EditorInfo.IME_ACTION_NEXT, info.imeOptions & EditorInfo.IME_MASK_ACTION);
    assertEquals("text \"1234\" caret=4 composing=false", last());
  }

  @Test public void t03EachModesInputTypeAndAction() {
    launch();
    int text = InputType.TYPE_CLASS_TEXT;
    int visible = text | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
        | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
    // mode, configured, flags, input type, action, no personalized learning
    int[][] cases = {
        {0, 0, 0, text | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT, EditorInfo.IME_ACTION_SEND, 0},
        {0, 1, 1, text | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT, EditorInfo.IME_ACTION_NEXT, 0},
        {1, 0, 0, text | InputType.TYPE_TEXT_VARIATION_PASSWORD, EditorInfo.IME_ACTION_DONE, 1},
        {2, 0, 0, visible, EditorInfo.IME_ACTION_NEXT, 1},
        {2, 1, 0, visible, EditorInfo.IME_ACTION_DONE, 1},
        {3, 0, 0, InputType.TYPE_CLASS_NUMBER, EditorInfo.IME_ACTION_DONE, 0},
    };
    // Rows run in order on one activity, and the action depends on configure as well as the mode:
    // mode 0 moves from SEND to NEXT with flags 1, and mode 2 moves from NEXT to DONE once
    // configure(0, 0) is called.
    for (int[] c : cases) {
      TextInputBridge.setMode(c[0]);
      if (c[1] == 1) TextInputBridge.configure(0, c[2]);
      EditorInfo info = open("");
      assertEquals(c[3], info.inputType);
      assertEquals(c[4], info.imeOptions & EditorInfo.IME_MASK_ACTION);
      assertEquals(c[5] == 1, (info.imeOptions & EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING) != 0);
    }
  }

  /** Opens a field and returns what the view tells the keyboard; ime is its connection. */
  EditorInfo open(String initial) {
    TextInputBridge.show(initial, "");
    idle();
    EditorInfo info = new EditorInfo();
    // onCreateInputConnection fills info as a keyboard would receive it and gives the connection
    // typed through afterwards.
    ime = view.onCreateInputConnection(info);
    return info;
  }

  @Test public void t03FiltersTurnLineBreaksIntoSpacesAndKeepDigits() {
    launch();
    open("");
    // Each of \r and \n becomes one space, so a\r\nb turns into a, two spaces, b.
    ime.setComposingText("a\r\nb", 1);
    assertEquals("a  b", typed());
    TextInputBridge.setMode(3);
    open("");
    // Mode 3 drops the line break and the letter, keeping 42.
    ime.setComposingText("4\n2x", 1);
    assertEquals("42", typed());
  }

  String typed() {
    return ime.getExtractedText(new ExtractedTextRequest(), 0).text.toString();
  }

  @Test public void t03CapCountsCodePointsAndNeverSplitsAPair() {
    launch();
    // A cap of 3 counted in code points: a plus two emoji is three code points but five chars, and
    // b is cut; caret=3 in the report also counts code points.
    TextInputBridge.configure(3, 0);
    open("");
    ime.commitText("a\uD83D\uDE00\uD83D\uDE00b", 1);
    assertEquals("text \"a\uD83D\uDE00\uD83D\uDE00\" caret=3 composing=false", last());
    // A further emoji past the cap is dropped whole, never as half a surrogate pair, so the length
    // stays 5 chars.
    ime.commitText("\uD83D\uDE00", 1);
    assertEquals(5, typed().length());
  }

  @Test public void t04TypingReachesTheEngineOnce() {
    launch();
    open("");
    ExtractedTextRequest monitor = new ExtractedTextRequest();
    ime.getExtractedText(monitor, InputConnection.GET_EXTRACTED_TEXT_MONITOR);
    ShadowLog.clear();
    // Trace: composing he; committing hello replaces it; the region 1 to 3 marks composing without
    // changing the text; finishing clears it; deleting one code point before the caret gives hell;
    // the caret moves to 1; deleting one char each side of caret 1 removes h and e, leaving ll at
    // 0.
    ime.setComposingText("he", 1);
    ime.commitText("hello", 1);
    ime.setComposingRegion(1, 3);
    ime.finishComposingText();
    ime.deleteSurroundingTextInCodePoints(1, 0);
    ime.setSelection(1, 1);
    ime.deleteSurroundingText(1, 1);
    assertEquals(Arrays.asList(
        "text \"he\" caret=2 composing=true", "text \"hello\" caret=5 composing=false",
        "text \"hello\" caret=5 composing=true", "text \"hello\" caret=5 composing=false",
        "text \"hell\" caret=4 composing=false", "text \"hell\" caret=1 composing=false",
        "text \"ll\" caret=0 composing=false"), engine());
    // The monitored extracted text ends on ll, the same as the last report.
    assertEquals("ll", ime.getExtractedText(monitor, 0).text.toString());
  }

  @Test public void t04IdenticalStateIsReportedOnceAndABatchAtItsEnd() {
    launch();
    open("ab");
    ShadowLog.clear();
    // The caret is already at 2 and nothing is composing, so neither call changes state and
    // nothing is reported.
    ime.setSelection(2, 2);
    ime.finishComposingText();
    assertTrue(engine().isEmpty());
    ime.beginBatchEdit();
    ime.beginBatchEdit();
    // Inside nested batches nothing is reported; only the outermost endBatchEdit reports, once,
    // with both c and d.
    ime.commitText("c", 1);
    ime.endBatchEdit();
    ime.commitText("d", 1);
    assertTrue(engine().isEmpty());
    ime.endBatchEdit();
    List<String> once = Arrays.asList("text \"abcd\" caret=4 composing=false");
    assertEquals(once, engine());
    // A connection closed mid-batch pushes only a changed state.
    ime.beginBatchEdit();
    ime.finishComposingText();
    ime.closeConnection();
    assertEquals(once, engine());
  }

  @Test public void t05HardwareKeys() {
    launch();
    TextInputBridge.configure(0, 1);
    open("ab");
    // Trace from ab with the caret at 2: left to 1, x gives axb at 2; Ctrl+A then Ctrl+X cuts all
    // to the clipboard; Ctrl+V pastes axb; Home and forward delete drop a, End and delete drop b,
    // and right at the end keeps caret 1.
    press(KeyEvent.KEYCODE_DPAD_LEFT, 0);
    press(KeyEvent.KEYCODE_X, 0);
    assertEquals("text \"axb\" caret=2 composing=false", last());
    press(KeyEvent.KEYCODE_A, KeyEvent.META_CTRL_ON);
    press(KeyEvent.KEYCODE_X, KeyEvent.META_CTRL_ON);
    assertEquals("text \"\" caret=0 composing=false", last());
    ClipboardManager clipboard =
        (ClipboardManager) game.get().getSystemService(Context.CLIPBOARD_SERVICE);
    assertEquals("axb", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    press(KeyEvent.KEYCODE_V, KeyEvent.META_CTRL_ON);
    press(KeyEvent.KEYCODE_MOVE_HOME, 0);
    press(KeyEvent.KEYCODE_FORWARD_DEL, 0);
    press(KeyEvent.KEYCODE_MOVE_END, 0);
    press(KeyEvent.KEYCODE_DEL, 0);
    press(KeyEvent.KEYCODE_DPAD_RIGHT, 0);
    assertEquals("text \"x\" caret=1 composing=false", last());
    // Tab submits the current text.
    press(KeyEvent.KEYCODE_TAB, 0);
    assertEquals("submit \"x\"", last());
  }

  void press(int keyCode, int meta) {
    view.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, 0, meta));
  }

  @Test public void t05BackspaceAndArrowsMoveByGraphemeCluster() {
    launch();
    // a, an emoji and e with a combining acute: delete removes e and its accent together, and
    // since carets count code points the caret after the emoji is 2.
    open("a\uD83D\uDE00e\u0301");
    press(KeyEvent.KEYCODE_DEL, 0);
    assertEquals("text \"a\uD83D\uDE00\" caret=2 composing=false", last());
    // Left skips the whole emoji to 1, and forward delete then removes it whole.
    press(KeyEvent.KEYCODE_DPAD_LEFT, 0);
    assertEquals("text \"a\uD83D\uDE00\" caret=1 composing=false", last());
    press(KeyEvent.KEYCODE_FORWARD_DEL, 0);
    assertEquals("text \"a\" caret=1 composing=false", last());
  }

  @Test public void t05DeadKeyCombinesOrFallsBackToTheAccent() {
    launch();
    open("");
    // The dead key's accent waits for the next key: with e it makes the precomposed é; with q the
    // accent is inserted by itself before q.
    view.dispatchKeyEvent(deadAcute());
    press(KeyEvent.KEYCODE_E, 0);
    assertEquals("text \"\u00E9\" caret=1 composing=false", last());
    view.dispatchKeyEvent(deadAcute());
    press(KeyEvent.KEYCODE_Q, 0);
    assertEquals("text \"\u00E9\u00B4q\" caret=3 composing=false", last());
  }

  /** The acute dead key of a keyboard layout that has one. */
  static KeyEvent deadAcute() {
    return new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_APOSTROPHE) {
      // Overridden so the event carries the combining-accent flag with the acute, whatever layout
      // the device has.
      @Override public int getUnicodeChar(int metaState) {
        return KeyCharacterMap.COMBINING_ACCENT | '\u00B4';
      }
    };
  }

  @Test public void t05ClipboardKeepsSecretsAndPastesBreaksAsSpaces() {
    launch();
    ClipboardManager clipboard =
        (ClipboardManager) game.get().getSystemService(Context.CLIPBOARD_SERVICE);
    clipboard.setPrimaryClip(ClipData.newPlainText(null, "a\r\nb"));
    // Mode 1 is a password field: select all, copy and cut leave both the field and the clipboard
    // as they were.
    TextInputBridge.setMode(1);
    open("secret");
    press(KeyEvent.KEYCODE_A, KeyEvent.META_CTRL_ON);
    press(KeyEvent.KEYCODE_C, KeyEvent.META_CTRL_ON);
    press(KeyEvent.KEYCODE_X, KeyEvent.META_CTRL_ON);
    assertEquals("text \"secret\" caret=6 composing=false", last());
    assertEquals("a\r\nb", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    open("");
    // Pasting a\r\nb gives a b: here the CRLF pair becomes one space, unlike the two spaces the
    // IME filter makes in t03.
    press(KeyEvent.KEYCODE_V, KeyEvent.META_CTRL_ON);
    assertEquals("text \"a b\" caret=3 composing=false", last());
  }

  @Test public void t06EnterActionAndLineBreakSubmit() {
    launch();
    open("hi");
    // An editor action submits and leaves the text in place for further typing.
    ime.performEditorAction(EditorInfo.IME_ACTION_SEND);
    assertEquals("submit \"hi\"", last());
    // A committed line break submits the text before it, hi you, without the break.
    ime.commitText(" you\n", 1);
    assertEquals("submit \"hi you\"", last());
    ShadowLog.clear();
    // Enter submits again after the log is cleared, so each repeated submit is reported.
    press(KeyEvent.KEYCODE_ENTER, 0);
    assertEquals("submit \"hi you\"", last());
  }

  @Test public void t06KeyCharactersWithABreakSubmitWithoutIt() {
    launch();
    open("a");
    // A multiple-characters key event with b\nc inserts bc, dropping the break, and then submits
    // abc.
    view.dispatchKeyEvent(new KeyEvent(0, "b\nc", 0, 0));
    assertEquals(Arrays.asList("text \"abc\" caret=3 composing=false", "submit \"abc\""),
        engine().subList(engine().size() - 2, engine().size()));
  }

  @Test public void t07HideBackAndEscapeClose() {
    launch();
    open("hi");
    // hide() unfocuses and closes the keyboard without reporting closed to the engine.
    TextInputBridge.hide();
    idle();
    assertFalse(keyboard().isSoftInputVisible());
    assertFalse(view.isFocused());
    assertFalse(engine().contains("closed"));
    open("hi");
    // BACK down is passed on; only BACK up is taken, and it reports closed.
    assertFalse(view.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    assertFalse(engine().contains("closed"));
    assertTrue(view.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
    assertEquals("closed", last());
    assertFalse(keyboard().isSoftInputVisible());
    open("hi");
    ShadowLog.clear();
    // Escape reports closed exactly once.
    press(KeyEvent.KEYCODE_ESCAPE, 0);
    assertEquals(Arrays.asList("closed"), engine());
    assertFalse(keyboard().isSoftInputVisible());
  }

  @Test public void t08SetTextIsNotEchoed() {
    launch();
    open("a");
    ShadowLog.clear();
    // Text set by the engine is not reported back; the next edit reports it with the caret after
    // it, 6 for hello!.
    TextInputBridge.setText("hello");
    idle();
    assertTrue(engine().isEmpty());
    ime.commitText("!", 1);
    assertEquals("text \"hello!\" caret=6 composing=false", last());
  }

  @Test public void t09KeyboardHeight() {
    launch();
    open("");
    View decor = game.get().getWindow().getDecorView();
    // The IME inset's bottom is reported as the keyboard height, and 0 marks the bridge as no
    // longer busy.
    decor.dispatchApplyWindowInsets(imeInsets(600));
    assertEquals("keyboard 600", last());
    assertEquals(600, TextInputBridge.keyboardHeight());
    // The player closes the keyboard: it stays closed when the window gets focus back.
    decor.dispatchApplyWindowInsets(imeInsets(0));
    assertEquals("keyboard 0", last());
    assertFalse(TextInputBridge.imeBusy());
    game.windowFocusChanged(false).windowFocusChanged(true);
    idle();
    assertFalse(keyboard().isSoftInputVisible());
  }

  static WindowInsets imeInsets(int bottom) {
    return new WindowInsets.Builder().setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, bottom))
        .setVisible(WindowInsets.Type.ime(), bottom > 0).build();
  }

  @Test public void t10ImmersiveHeldBackWhileAFieldIsUp() {
    launch();
    View decor = game.get().getWindow().getDecorView();
    int hidden = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
    // The immersive hook hides the navigation and status bars from launch.
    assertEquals(hidden, decor.getSystemUiVisibility() & hidden);
    // Bars shown with no field open are hidden again within 2 seconds.
    barsShow(decor);
    ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    assertEquals(hidden, decor.getSystemUiVisibility() & hidden);
    open("");
    // While a field is up the bars are left showing; after hide they are hidden again within 600
    // ms.
    assertTrue(TextInputBridge.imeBusy());
    barsShow(decor);
    ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    assertEquals(0, decor.getSystemUiVisibility() & hidden);
    TextInputBridge.hide();
    ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
    assertEquals(hidden, decor.getSystemUiVisibility() & hidden);
  }

  static void barsShow(View decor) {
    // Clears the flags and sends the change the way the system does when the bars appear.
    decor.setSystemUiVisibility(0);
    decor.dispatchSystemUiVisibilityChanged(0);
  }

  @Test public void t11ReshowBringsBackAnOpenFieldsKeyboard() {
    launch();
    open("");
    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    // reshow asks for the keyboard again only while a field is open; after hide it does nothing.
    TextInputBridge.reshow();
    idle();
    assertTrue(keyboard().isSoftInputVisible());
    TextInputBridge.hide();
    idle();
    TextInputBridge.reshow();
    idle();
    assertFalse(keyboard().isSoftInputVisible());
  }

  @Test public void t12DiagnosticsKeepTheLast80OldestFirst() {
    launch();
    Activity activity = game.get();
    // 85 entries into a log of 80: the first five, n0 to n4, are dropped and the rest come oldest
    // first.
    for (int i = 0; i < 85; i++) TextInputBridge.applyImmersive(activity, "n" + i);
    String[] lines = TextInputBridge.diagnostics().split("\n");
    assertEquals(80, lines.length);
    assertTrue(lines[0].contains("(n5)"));
    assertTrue(lines[79].contains("(n84)"));
  }
}
