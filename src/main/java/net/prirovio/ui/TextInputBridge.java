/*
 * Connects a native text field to the Android soft keyboard through one invisible EditText per
 * Activity, while mirroring the field in a static Editable. Native code calls attach once per
 * Activity. It then calls setMode and configure, which stage settings for the next show, and after
 * that show, setText and hide; each posts its work to the UI thread. On show, the staged
 * configuration is applied, the view takes focus and the keyboard is requested, with timed checks
 * that retry it. IME edits arrive through ImeConnection or key events, change the shared Editable
 * under line, digit and length filters, and are pushed to native and back to the IME only when
 * state actually changed. Keyboard height comes from window insets or a probe popup, and
 * full-screen mode is reapplied only while no IME is busy.
 */
package net.prirovio.ui;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Selection;
import android.text.Spanned;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import java.text.BreakIterator;

/**
 * Native edit field through an IME-aware EditText view.
 *
 *  - One stable ImeView per Activity, hosted in a small transparent frame.
 *  - Opening a field focuses the ImeView and requests the soft keyboard,
 *    with delayed checks and retries while the field stays open.
 *  - Closing hides the keyboard and drops the view's focus.
 *  - Edits arrive through the InputConnection / KeyEvent stream and are
 *    reported to native code.
 */
public final class TextInputBridge {
  private static final String TAG = "PandoraIME";

  /**
   * The Activity whose window hosts the view; attach replaces it, and onActivityResumed replaces
   * it when a same-class activity returns.
   */
  private static Activity activity;
  private static FrameLayout host;
  private static ImeView view;
  /**
   * installed is set once the host frame is in the content view. active is true while native has a
   * field open. paused spans onActivityPaused to onActivityResumed of the tracked activity.
   */
  private static boolean installed;
  private static boolean active;
  private static boolean paused;

  // Live editor state mirror (read by the InputConnection).
  private static final Editable text = Editable.Factory.getInstance().newEditable("");
  private static String hint = "";
  private static int inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT;
  private static int imeAction = EditorInfo.IME_ACTION_SEND;
  private static boolean digitsOnly;
  private static int maxCodePoints;   // 0 = unlimited
  /**
   * Set from bit 0 of configure's flags; it selects the Next action and makes Tab submit.
   */
  private static boolean hasNext;
  /**
   * True only in mode 1; it blocks copy and cut and requests no personalized learning from the
   * IME.
   */
  private static boolean secret;

  static {
    // The caret starts at 0 in the empty text. Filters run on every replace, so all insertion
    // paths, including the IME's commits, pass FieldFilter first and then LengthFilter on its
    // output.
    Selection.setSelection(text, 0);
    text.setFilters(new InputFilter[] {new FieldFilter(), new LengthFilter()});
  }

  // Last state SENT to native (avoid redundant onText callbacks).
  private static String reportedText = "";
  /**
   * What report last sent to native; -1 means nothing reported yet or no composing span, matching
   * getComposingSpanStart's -1.
   */
  private static int reportedSelStart = -1, reportedSelEnd = -1;
  private static int reportedComposeStart = -1, reportedComposeEnd = -1;
  /**
   * Last published keyboard height in pixels; volatile, so keyboardHeight sees the latest write
   * from any calling thread.
   */
  private static volatile int keyboardPx;
  /**
   * Token of an IME extracted-text monitor request; -1 means no monitor, and flush then skips
   * updateExtractedText.
   */
  private static int extractToken = -1;
  /**
   * The connection created most recently by onCreateInputConnection; older connections compare
   * themselves against it so they never clear the current one's state.
   */
  private static ImeConnection connection;
  /**
   * Set when cancelAndHide restarted a still-served input. The next requestIme restarts again
   * before showing, and any new connection clears the flag.
   */
  private static boolean needsFreshConnection;
  private static int pendingDead;  // pending dead-key accent codepoint or 0
  private static boolean dirty;    // text/composition changed, not yet pushed

  /**
   * Used only for show checks and retries: cancelAndHide removes every callback on it, so nothing
   * else may be queued here.
   */
  private static final Handler ui = new Handler(Looper.getMainLooper());
  /**
   * Incremented by show, ensureShown and cancelAndHide; queued checks and retries compare their
   * captured copy and quit once it has moved on.
   */
  private static int showToken;
  /**
   * The showToken value during which the keyboard was last seen up; checkShown stops as soon as it
   * matches its own token.
   */
  private static int visibleToken = -1;
  /**
   * Last soft input mode written to the window; -1 forces the next setSoftMode to write. Reset
   * when attach sees a different Activity.
   */
  private static int softMode = -1;

  /**
   * Receives the result code of each showSoftInput request; checkShown's last-resort toggle
   * depends on it.
   */
  private static final ResultReceiver showResult = new ResultReceiver(ui) {
    @Override protected void onReceiveResult(int resultCode, Bundle resultData) {
      imeResult = resultCode;
      diag("showSoftInput result=" + resultCode + " visible=" + imeVisible());
    }
  };

  /**
   * Per-kind counts of IME operations since the last takeOps call; the two Noop counters count
   * deletes that left the text length unchanged.
   */
  private static int opCommit, opCompose, opDelete, opKeyDel, opSelect, opRegion, opFinish, opKeyOther, opSilent;
  private static int opDeleteNoop, opKeyDelNoop;

  /**
   * Holds the immersive and polling runnables, kept apart from ui so cancelAndHide's
   * removeCallbacksAndMessages leaves them alone.
   */
  private static final Handler aux = new Handler(Looper.getMainLooper());
  private static PopupWindow probe;
  private static boolean playerClosed;  // outside IME closed while our field was open

  // Diagnostics ring buffer.
  private static String device;
  /**
   * The last 80 diag lines; diagNext counts every line ever written, and modulo the array length
   * it gives the slot to overwrite.
   */
  private static final String[] diagRing = new String[80];
  private static int diagNext;

  private TextInputBridge() {}

  /**
   * Index of the first CR or LF, or -1; commit paths use it to decide that the input should
   * submit.
   */
  private static int indexOfBreak(CharSequence text) {
    for (int i = 0; i < text.length(); ++i) {
      char ch = text.charAt(i);
      if (ch == '\n' || ch == '\r') return i;
    }
    return -1;
  }

  /**
   * Clamps into [0, length]; a missing selection (-1) or one past the end reads as the end of the
   * text.
   */
  private static int selStart() {
    int a = Selection.getSelectionStart(text);
    return (a >= 0 && a <= text.length()) ? a : text.length();
  }

  private static int selEnd() {
    int b = Selection.getSelectionEnd(text);
    return (b >= 0 && b <= text.length()) ? b : text.length();
  }

  /** Replace the current selection with a committed string, Editable-style. */
  private static void replaceSelection(CharSequence committed) {
    BaseInputConnection.removeComposingSpans(text);
    int s = Math.min(selStart(), selEnd());
    int e = Math.max(selStart(), selEnd());
    int before = text.length();
    text.replace(s, e, committed);
    // s moves past what was actually inserted, which the filters may have shortened. Example: text
    // "abcd", selection 1..3, commit "xyz", cap 3: LengthFilter keeps one char, the length goes
    // from 4 to 3, so s = 1 + 3 − (4 − 2) = 2, right after the kept char.
    s += text.length() - (before - (e - s));
    Selection.setSelection(text, Math.max(0, Math.min(text.length(), s)));
  }

  /**
   * Shared character BreakIterator, created lazily; it is re-fed the current text on every call
   * because the text changes between calls.
   */
  private static BreakIterator clusters;

  /**
   * Start of the grapheme cluster before from, so Left and Backspace step over a whole surrogate
   * pair or combining sequence; if the iterator finds none, it falls back to one char back.
   */
  private static int clusterBefore(int from) {
    if (from <= 0) return 0;
    if (clusters == null) clusters = BreakIterator.getCharacterInstance();
    clusters.setText(text.toString());
    int b = clusters.preceding(from);
    return b == BreakIterator.DONE ? Math.max(0, from - 1) : b;
  }

  /**
   * End of the grapheme cluster after from, the mirror of clusterBefore; at or past the end it
   * returns the length.
   */
  private static int clusterAfter(int from) {
    if (from >= text.length()) return text.length();
    if (clusters == null) clusters = BreakIterator.getCharacterInstance();
    clusters.setText(text.toString());
    int a = clusters.following(from);
    return a == BreakIterator.DONE ? Math.min(text.length(), from + 1) : a;
  }

  /**
   * Keys the field claims: editing and navigation keys, Ctrl shortcuts that have a mapped action,
   * and any non-Back key that yields a character. Their key-ups and unhandled events are swallowed
   * so they don't reach other views.
   */
  private static boolean isEditKey(KeyEvent event) {
    switch (event.getKeyCode()) {
      case KeyEvent.KEYCODE_DEL:
      case KeyEvent.KEYCODE_FORWARD_DEL:
      case KeyEvent.KEYCODE_ENTER:
      case KeyEvent.KEYCODE_NUMPAD_ENTER:
      case KeyEvent.KEYCODE_DPAD_LEFT:
      case KeyEvent.KEYCODE_DPAD_RIGHT:
      case KeyEvent.KEYCODE_MOVE_HOME:
      case KeyEvent.KEYCODE_MOVE_END:
      case KeyEvent.KEYCODE_TAB:
      case KeyEvent.KEYCODE_ESCAPE:
        return true;
    }
    if (event.isCtrlPressed())
      return ctrlAction(event.getKeyCode()) != 0;
    return event.getKeyCode() != KeyEvent.KEYCODE_BACK
        && event.getUnicodeChar(event.getMetaState()) != 0;
  }

  private static int ctrlAction(int keyCode) {
    // Maps Ctrl shortcuts to context menu actions.
    switch (keyCode) {
      case KeyEvent.KEYCODE_A: return android.R.id.selectAll;
      case KeyEvent.KEYCODE_C: return android.R.id.copy;
      case KeyEvent.KEYCODE_V: return android.R.id.paste;
      case KeyEvent.KEYCODE_X: return android.R.id.cut;
    }
    // 0 for any other key; isEditKey and handleKey treat that as unclaimed.
    return 0;
  }

  /**
   * Runs a context-menu action on the shared text. It returns true for every handled id even when
   * nothing changed (empty selection, empty clipboard), so the IME sees the action as consumed;
   * unknown ids return false.
   */
  private static boolean menuAction(int id) {
    if (view == null) return false;
    ClipboardManager cm = (ClipboardManager)
        view.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
    // Ordered bounds, because a selection can run backwards.
    int s = Math.min(selStart(), selEnd());
    int e = Math.max(selStart(), selEnd());
    if (id == android.R.id.selectAll) {
      Selection.setSelection(text, 0, text.length());
      return true;
    }
    if (id == android.R.id.copy || id == android.R.id.cut) {
      // Never copy a secret field's contents to the clipboard.
      if (s < e && cm != null && !secret) {
        cm.setPrimaryClip(ClipData.newPlainText(null, text.subSequence(s, e).toString()));
        if (id == android.R.id.cut) replaceSelection("");
      }
      return true;
    }
    if (id == android.R.id.paste || id == android.R.id.pasteAsPlainText) {
      if (cm == null || !cm.hasPrimaryClip()) return true;
      ClipData clip = cm.getPrimaryClip();
      if (clip == null || clip.getItemCount() <= 0) return true;
      CharSequence pasted = clip.getItemAt(0).coerceToText(view.getContext());
      if (pasted != null)
        replaceSelection(pasted.toString().replace("\r", "").replace("\n", " "));
      return true;
    }
    return false;
  }

  /**
   * Applies one key event to the shared text and returns whether it was consumed; callers run
   * edited afterwards. Only ACTION_DOWN and text-bearing ACTION_MULTIPLE events change anything.
   */
  private static boolean handleKey(KeyEvent event) {
    if (event.getAction() == KeyEvent.ACTION_MULTIPLE
        && event.getKeyCode() == KeyEvent.KEYCODE_UNKNOWN) {
      // Some IMEs deliver committed text as KEYCODE_UNKNOWN with characters;
      // a line break submits, like in commitText.
      CharSequence chars = event.getCharacters();
      if (chars == null) return false;
      // Example: characters "hi\n" insert "hi" and then submit.
      if (indexOfBreak(chars) >= 0) {
        replaceSelection(chars.toString().replace("\r", "").replace("\n", ""));
        submit();
        return true;
      }
      replaceSelection(chars);
      return true;
    }
    // Key-ups and other actions are left to the caller.
    if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
    int s = Math.min(selStart(), selEnd());
    int e = Math.max(selStart(), selEnd());
    switch (event.getKeyCode()) {
      case KeyEvent.KEYCODE_DPAD_LEFT:
        // Collapse a selection to its start (left edge), like an editor.
        BaseInputConnection.removeComposingSpans(text);
        // A collapsed caret moves one cluster back; a selection only collapses, without moving
        // further.
        Selection.setSelection(text, s == e ? clusterBefore(s) : s);
        return true;
      case KeyEvent.KEYCODE_DPAD_RIGHT:
        BaseInputConnection.removeComposingSpans(text);
        // Right mirrors Left: it collapses to the selection end or moves one cluster forward.
        Selection.setSelection(text, s == e ? clusterAfter(e) : e);
        return true;
      case KeyEvent.KEYCODE_MOVE_HOME:
        Selection.setSelection(text, 0);
        return true;
      case KeyEvent.KEYCODE_MOVE_END:
        Selection.setSelection(text, text.length());
        return true;
      case KeyEvent.KEYCODE_DEL:
        BaseInputConnection.removeComposingSpans(text);
        // With a collapsed caret the range widens to the previous cluster; at position 0
        // clusterBefore returns 0, so s == e and the delete counts as a no-op.
        if (s == e) s = clusterBefore(s);
        // Count before editing, including deletes that remove nothing.
        ++opKeyDel;
        if (s < e) text.delete(s, e);
        else ++opKeyDelNoop;
        // The caret lands at the start of the removed range.
        Selection.setSelection(text, s);
        return true;
      case KeyEvent.KEYCODE_FORWARD_DEL:
        BaseInputConnection.removeComposingSpans(text);
        // Forward delete widens to the next cluster; at the end clusterAfter returns the length
        // and nothing is removed.
        if (s == e) e = clusterAfter(e);
        ++opKeyDel;
        if (s < e) text.delete(s, e);
        else ++opKeyDelNoop;
        Selection.setSelection(text, s);
        return true;
      case KeyEvent.KEYCODE_ENTER:
      case KeyEvent.KEYCODE_NUMPAD_ENTER:
        submit();
        return true;
      case KeyEvent.KEYCODE_TAB:
        if (hasNext) {
          // Fields with a "next" target submit on Tab.
          submit();
          return true;
        }
        return true; // single-line: swallow to not route focus changes
      case KeyEvent.KEYCODE_ESCAPE:
        // Escape closes the field the same way Back does in onKeyPreIme.
        hideKeyboard();
        nativeOnClosed();
        return true;
    }
    if (event.isCtrlPressed()) {
      int action = ctrlAction(event.getKeyCode());
      // Ctrl with an unmapped key returns false so default handling can take it.
      return action != 0 && menuAction(action);
    }
    int uc = event.getUnicodeChar(event.getMetaState());
    if (uc == 0) return false;
    if ((uc & KeyCharacterMap.COMBINING_ACCENT) != 0) {
      // Dead key: remember the accent and combine it with the next character.
      pendingDead = uc & KeyCharacterMap.COMBINING_ACCENT_MASK;
      return true;
    }
    // Negative values and control characters are never inserted.
    if (uc < 0 || Character.isISOControl(uc)) return false;
    String ch = new String(Character.toChars(uc));
    if (pendingDead != 0) {
      // getDeadChar returns 0 when the accent doesn't combine with uc; then the accent itself is
      // inserted, followed by the character, so the keystroke is not lost.
      int comb = KeyEvent.getDeadChar(pendingDead, uc);
      ch = comb != 0 ? new String(Character.toChars(comb))
                     : new String(Character.toChars(pendingDead)) + ch;
      pendingDead = 0;
    }
    replaceSelection(ch);
    return true;
  }

  /**
   * Snapshot of the whole text for the IME; partial offsets of -1 mean the full text replaces the
   * IME's copy rather than a range of it.
   */
  private static ExtractedText extracted() {
    ExtractedText e = new ExtractedText();
    e.text = text.toString();
    e.startOffset = 0;
    e.partialStartOffset = -1;
    e.partialEndOffset = -1;
    e.selectionStart = selStart();
    e.selectionEnd = selEnd();
    e.flags = ExtractedText.FLAG_SINGLE_LINE;
    return e;
  }

  private static void edited() {
    // dirty stays set through a batch so the outer endBatchEdit knows a flush is owed.
    dirty = true;
    // Inside a batch edit the flush is deferred to endBatchEdit; otherwise the
    // state is pushed only when it actually changed since the last report.
    if (connection != null && connection.nest > 0) return;
    if (changedSinceReport()) flush();
    else dirty = false;
  }

  /**
   * A delete that asked for characters but left the length unchanged is counted as a no-op; a
   * zero-length request is not.
   */
  private static void countDelete(int lengthBefore, int requestedDeletedLength) {
    ++opDelete;
    if (requestedDeletedLength > 0 && text.length() == lengthBefore) ++opDeleteNoop;
  }

  /**
   * Returns an empty string when nothing happened since the last call. Either way every counter is
   * reset, so each diagnostic line covers only its own span.
   */
  private static String takeOps() {
    String ops = (opCommit + opCompose + opDelete + opKeyDel + opSelect
        + opRegion + opFinish + opKeyOther + opSilent) > 0
        ? (" ops commit=" + opCommit + " compose=" + opCompose + " region=" + opRegion
           + " finish=" + opFinish + " select=" + opSelect + " delete=" + opDelete
           + "/noop" + opDeleteNoop
           + " keyDel=" + opKeyDel + "/noop" + opKeyDelNoop
           + " keyOther=" + opKeyOther + " silent=" + opSilent
           + " len=" + text.length()
           + " sel=" + selStart() + "-" + selEnd()
           + " comp=" + BaseInputConnection.getComposingSpanStart(text))
        : "";
    opCommit = opCompose = opDelete = opKeyDel = opSelect = opRegion = opFinish = opKeyOther
        = opSilent = opDeleteNoop = opKeyDelNoop = 0;
    return ops;
  }

  /** Push current editor state to native and to the IME. */
  private static void flush() {
    dirty = false;
    report();
    // A closed field never pushes state to the IME.
    if (view != null && active) {
      InputMethodManager imm =
          (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
      if (imm != null) {
        imm.updateSelection(view, selStart(), selEnd(),
            BaseInputConnection.getComposingSpanStart(text),
            BaseInputConnection.getComposingSpanEnd(text));
        if (extractToken >= 0)
          imm.updateExtractedText(view, extractToken, extracted());
      }
    }
  }

  private static void report() {
    String exact = text.toString();
    // The caret sent is the selection end.
    String upto = exact.substring(0, selEnd());
    // The caret is reported in code points, not UTF-16 units.
    int sel = upto.codePointCount(0, upto.length());
    reportedText = exact;
    reportedSelStart = selStart();
    reportedSelEnd = selEnd();
    reportedComposeStart = BaseInputConnection.getComposingSpanStart(text);
    reportedComposeEnd = BaseInputConnection.getComposingSpanEnd(text);
    // Native gets only whether a composition is open, not its range.
    nativeOnText(exact, sel, reportedComposeStart >= 0);
  }

  /**
   * Compares selection, composing range and content with the last report; contentEquals compares
   * characters only, so span changes alone don't count.
   */
  private static boolean changedSinceReport() {
    return selStart() != reportedSelStart
        || selEnd() != reportedSelEnd
        || BaseInputConnection.getComposingSpanStart(text) != reportedComposeStart
        || BaseInputConnection.getComposingSpanEnd(text) != reportedComposeEnd
        || !reportedText.contentEquals(text);
  }

  /**
   * The composition is finished first, so the final report says composing=false before native gets
   * the submitted string.
   */
  private static void submit() {
    BaseInputConnection.removeComposingSpans(text);
    flush(); // report current state, then the submit itself
    nativeOnSubmit(text.toString());
  }

  /**
   * Used for text coming from native. It records the result as already reported, caret at the end,
   * so the next edited() doesn't echo it back through nativeOnText. The filters still apply, so
   * the stored text can be shorter than newText.
   */
  private static void replaceAll(String newText) {
    BaseInputConnection.removeComposingSpans(text);
    text.replace(0, text.length(), newText);
    Selection.setSelection(text, text.length());
    reportedText = text.toString();
    reportedSelStart = reportedSelEnd = text.length();
    reportedComposeStart = reportedComposeEnd = -1;
  }

  /** Attach to the current Activity. */
  public static void attach(final Activity a) {
    a.runOnUiThread(new Runnable() {
      @Override public void run() {
        // A different Activity has its own window, so the cached soft mode is dropped to force a
        // fresh write.
        if (activity != a) softMode = -1;
        activity = a;
        setSoftMode(false); // clear IME-blocking window flags, keyboard hidden
        if (installed) {
          if (view != null && view.isAttachedToWindow()
              && view.getContext() == a) {
            return;
          }
          // Activity recreated: rebuild against the new window.
          if (host != null && host.getParent() instanceof ViewGroup)
            ((ViewGroup) host.getParent()).removeView(host);
          // Clearing active means a field open across recreation stays closed until native calls
          // show again.
          installed = false;
          active = false;
          connection = null;
        }
        hookLifecycle(a);
        view = new ImeView(a);
        host = new FrameLayout(a);
        // The host takes neither clicks nor focus, so it doesn't intercept input meant for the
        // content.
        host.setClickable(false);
        host.setFocusable(false);
        if (Build.VERSION.SDK_INT >= 26)
          host.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        // The IME target is at least 48dp square.
        int px = Math.max(48, (int) (48 * a.getResources().getDisplayMetrics().density));
        host.addView(view, new FrameLayout.LayoutParams(px, px));
        a.addContentView(host, new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Keyboard-height detection: window insets on API 30+, a probe window below.
        trackKeyboard((ViewGroup) a.getWindow().getDecorView());
        installed = true;
        diag("attached EditText IME target");
      }
    });
  }

  private static boolean lifecycleHooked;

  /**
   * Registers application-wide callbacks once per process. They compare against the tracked
   * activity, so other activities are ignored.
   */
  private static void hookLifecycle(Activity activity) {
    if (lifecycleHooked) return;
    lifecycleHooked = true;
    activity.getApplication().registerActivityLifecycleCallbacks(
        new Application.ActivityLifecycleCallbacks() {
          @Override public void onActivityPaused(Activity a) {
            if (a != TextInputBridge.activity) return;
            paused = true;
            // Pausing hides the keyboard and restarts a served input, so the resumed activity
            // binds a fresh connection.
            cancelAndHide("pause", /*restart=*/true);
          }
          @Override public void onActivityResumed(Activity a) {
            // Follow a recreated activity of the same class; an open field
            // gets its keyboard back.
            if (a != TextInputBridge.activity
                && (TextInputBridge.activity == null
                    || a.getClass() != TextInputBridge.activity.getClass()))
              return;
            TextInputBridge.activity = a;
            paused = false;
            // playerClosed keeps the keyboard down if the user dismissed it during this field
            // session.
            if (installed && active && !playerClosed && view != null)
              view.post(new Runnable() { @Override public void run() { ensureShown(); } });
          }
          @Override public void onActivityCreated(Activity a, Bundle b) {}
          @Override public void onActivityStarted(Activity a) {}
          @Override public void onActivityStopped(Activity a) {}
          @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
          @Override public void onActivityDestroyed(Activity a) {}
        });
  }

  /**
   * Last showSoftInput result code; cancelAndHide resets it to -1.
   */
  private static volatile int imeResult = -1;

  /**
   * The single sink for all height sources (insets listener, poll, probe). Negative input clamps
   * to 0, and repeats are dropped, so native hears only changes.
   */
  private static void publishHeight(int px) {
    if (px < 0) px = 0;
    if (px == keyboardPx) return;
    // The keyboard went away while the field is open and the window still has
    // focus: treat it as closed by the player.
    if (px == 0 && keyboardPx > 0 && active && !paused && view != null
        && view.hasWindowFocus()) playerClosed = true;
    boolean wasUp = keyboardPx > 0;
    keyboardPx = px;
    // Marks the current show attempt as successful, which stops its remaining checks.
    if (px > 0) visibleToken = showToken;
    nativeOnKeyboardHeight(px);
    if (px > 0 && !wasUp) diag("ime-height-up px=" + px);
    if (px == 0 && wasUp) {
      diag("ime-height-down");
      // Once the keyboard is gone, full-screen is retried after 350 ms if the window still has
      // focus and no IME is busy.
      scheduleImmersive("ime-hidden", 350);
    }
  }

  /** True while an IME may be visible or a field is open. */
  public static boolean imeBusy() {
    if (keyboardPx > 0) return true;
    // An open field counts as busy unless the user closed the keyboard, so full-screen can return
    // with the field still open.
    if (active && !paused && !playerClosed) return true;
    if (Build.VERSION.SDK_INT >= 30 && activity != null) {
      WindowInsets wi = activity.getWindow().getDecorView().getRootWindowInsets();
      if (wi != null && wi.isVisible(WindowInsets.Type.ime()))
        return true;
    }
    return false;
  }

  /** Hides the system bars and lays out into cutouts, unless the IME is busy. */
  public static void applyImmersive(Activity a, String why) {
    if (a == null) return;
    if (imeBusy()) { diag("immersive-skip (" + why + ")"); return; }
    Window w = a.getWindow();
    if (w == null) return;
    w.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    if (Build.VERSION.SDK_INT >= 28) {
      WindowManager.LayoutParams wl = w.getAttributes();
      // API 30+ uses ALWAYS and 28–29 use SHORT_EDGES; the attributes are rewritten only when the
      // mode differs.
      int cutoutMode = Build.VERSION.SDK_INT >= 30
          ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
          : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
      if (wl.layoutInDisplayCutoutMode != cutoutMode) {
        wl.layoutInDisplayCutoutMode = cutoutMode;
        w.setAttributes(wl);
      }
    }
    View content = w.getDecorView();
    // Sticky immersive flags, written on every call.
    content.setSystemUiVisibility(
        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    if (Build.VERSION.SDK_INT >= 30) {
      try {
        w.setDecorFitsSystemWindows(false);
        WindowInsetsController c = w.getInsetsController();
        if (c != null) {
          c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
          c.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
        }
      } catch (Throwable t) {
        Log.w(TAG, "insets controller full screen failed: " + t);
      }
    }
    diag("immersive-apply (" + why + ")");
  }

  /** Reapply the full-screen mode whenever the system bars appear. */
  public static void hookImmersive(final Activity a) {
    if (a == null) return;
    if (activity == null) activity = a;
    a.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
        new View.OnSystemUiVisibilityChangeListener() {
          @Override public void onSystemUiVisibilityChange(int vis) {
            // Both bits must be set; if either is missing, the bars are showing.
            if ((vis & (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                      | View.SYSTEM_UI_FLAG_FULLSCREEN))
                  != (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                      | View.SYSTEM_UI_FLAG_FULLSCREEN)) {
              diag("bars-visible vis=0x" + Integer.toHexString(vis));
              scheduleImmersiveFor(
                  a, "bars-back", 2000);
            }
          }
        });
    applyImmersive(a, "create");
  }

  /** Delayed immersive application, only while the activity has focus and no IME is busy. */
  private static void scheduleImmersiveFor(
      final Activity a, final String why, int delayMs) {
    aux.postDelayed(new Runnable() { @Override public void run() {
      if (paused || !a.hasWindowFocus() || imeBusy()) return;
      applyImmersive(a, why);
    }}, delayMs);
  }

  /**
   * Unlike scheduleImmersiveFor, reads the tracked activity when it runs, so it follows an
   * activity replaced in the meantime.
   */
  private static void scheduleImmersive(final String why, int delayMs) {
    aux.postDelayed(new Runnable() { @Override public void run() {
      if (activity == null || paused || !activity.hasWindowFocus() || imeBusy()) return;
      applyImmersive(activity, why);
    }}, delayMs);
  }

  // Polls the IME insets while a field is open or the keyboard is up.
  private static boolean polling;

  /**
   * Stops itself, clearing polling, once no field is open and the height is 0. Otherwise it reads
   * the IME insets every 250 ms on API 30+; below that it only reschedules, and the probe supplies
   * the heights.
   */
  private static final Runnable pollTick = new Runnable() {
    @Override public void run() {
      if (!active && keyboardPx == 0) { polling = false; return; }
      if (Build.VERSION.SDK_INT >= 30 && activity != null && !paused) {
        WindowInsets wi = activity.getWindow().getDecorView().getRootWindowInsets();
        if (wi != null)
          publishHeight(wi.isVisible(WindowInsets.Type.ime())
              ? wi.getInsets(WindowInsets.Type.ime()).bottom : 0);
      }
      aux.postDelayed(this, 250);
    }
  };

  /**
   * The polling flag keeps a single chain running, even though show calls this every time.
   */
  private static void startPoll() {
    if (polling) return;
    polling = true;
    aux.postDelayed(pollTick, 250);
  }

  /**
   * Built once and cached. A vendor UI version property is read through reflection; any failure
   * leaves it empty, so only SDK, manufacturer and model appear.
   */
  private static String device() {
    if (device == null) {
      String miui = "";
      try {
        miui = (String) Class.forName("android.os.SystemProperties")
            .getMethod("get", String.class, String.class)
            .invoke(null, "ro.miui.ui.version.name", "");
      } catch (Throwable ignored) {}
      device = "sdk=" + Build.VERSION.SDK_INT
          + " oem=" + Build.MANUFACTURER + "/" + Build.MODEL
          + ((miui != null && miui.length() > 0) ? " miui=" + miui : "");
    }
    return device;
  }

  /** One diagnostic line with focus, connection and window state; logged and kept in the ring. */
  static void diag(String event) {
    StringBuilder sb = new StringBuilder(200);
    sb.append(new java.text.SimpleDateFormat("HH:mm:ss.SSS", java.util.Locale.ROOT)
        .format(new java.util.Date()));
    sb.append(" IME ").append(event).append(" | ").append(device());
    try {
      InputMethodManager imm = imm();
      sb.append(" winFocus=").append(view != null && view.hasWindowFocus());
      sb.append(" viewFocus=").append(view != null && view.isFocused());
      sb.append(" served=").append(imm != null && view != null && imm.isActive(view));
      sb.append(" conn=").append(connection != null).append(needsFreshConnection ? "/stale" : "");
      sb.append(" active=").append(active).append(" paused=").append(paused);
      sb.append(" playerClosed=").append(playerClosed).append(" showResult=").append(imeResult);
      sb.append(" px=").append(keyboardPx);
      if (activity != null) {
        View dv = activity.getWindow().getDecorView();
        sb.append(" sysui=0x").append(Integer.toHexString(dv.getSystemUiVisibility()));
        sb.append(" soft=0x").append(Integer.toHexString(activity.getWindow().getAttributes().softInputMode));
        if (Build.VERSION.SDK_INT >= 30) {
          WindowInsets wi = dv.getRootWindowInsets();
          if (wi != null)
            sb.append(" insetsIme=").append(wi.isVisible(WindowInsets.Type.ime()))
              .append('/').append(wi.getInsets(WindowInsets.Type.ime()).bottom)
              .append(" bars=").append(wi.isVisible(WindowInsets.Type.statusBars()))
              .append('/').append(wi.isVisible(WindowInsets.Type.navigationBars()));
        }
      }
    } catch (Throwable t) { sb.append(" err=").append(t.getClass().getSimpleName()); }
    String line = sb.toString();
    Log.i(TAG, line);
    // Writes share the lock with diagnostics(); after 80 lines the oldest slot is overwritten.
    synchronized (diagRing) { diagRing[diagNext++ % diagRing.length] = line; }
  }

  /** The diag ring, oldest first. */
  public static String diagnostics() {
    StringBuilder sb = new StringBuilder();
    synchronized (diagRing) {
      int n = Math.min(diagNext, diagRing.length);
      for (int i = diagNext - n; i < diagNext; ++i)
        sb.append(diagRing[i % diagRing.length]).append('\n');
    }
    return sb.toString();
  }

  private static void trackKeyboard(ViewGroup decor) {
    if (Build.VERSION.SDK_INT >= 30) {
      decor.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
        @Override public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
          publishHeight(insets.isVisible(WindowInsets.Type.ime())
              ? insets.getInsets(WindowInsets.Type.ime()).bottom : 0);
          // The view's own insets handling still runs, so layout is unaffected by the listener.
          return v.onApplyWindowInsets(insets);
        }
      });
    } else {
      // API < 30: measure the keyboard through an invisible probe window.
      installProbe(decor);
    }
  }

  /**
   * Replaces any earlier probe. The listener and runnables check probe == p, so a replaced probe
   * stops publishing and reopening.
   */
  private static void installProbe(final ViewGroup decor) {
    if (probe != null) {
      try { probe.dismiss(); } catch (RuntimeException ignored) {}
      probe = null;
    }
    // Zero-width, full-height, non-touchable popup that resizes with the IME.
    final View sensor = new View(decor.getContext());
    final PopupWindow p = new PopupWindow(sensor, 0, ViewGroup.LayoutParams.MATCH_PARENT, false);
    p.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    p.setTouchable(false);
    // With ADJUST_RESIZE and INPUT_METHOD_NEEDED, the popup's visible frame shrinks when the
    // keyboard appears, which is what the listener measures.
    p.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    p.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
    sensor.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override public void onGlobalLayout() {
        if (probe != p) return;
        Rect frame = new Rect();
        sensor.getWindowVisibleDisplayFrame(frame);
        int[] location = new int[2];
        decor.getLocationOnScreen(location);
        int bottom = location[1] + decor.getHeight();
        // Space hidden below the visible frame; a sixth of the window or less
        // counts as no keyboard.
        int dockedHeight = bottom - frame.bottom;
        // Example: decor 2400 px tall at screen y 0, frame bottom 1500: docked height 900 > 400,
        // so 900 is published. A 120 px gap is ≤ 400 and reads as 0.
        int keyboardHeight = dockedHeight > decor.getHeight() / 6 ? dockedHeight : 0;
        publishHeight(keyboardHeight);
      }
    });
    probe = p;
    // The popup is shown only once the decor has a window token, and only if it is still the
    // current probe and not already showing.
    final Runnable open = new Runnable() { @Override public void run() {
      if (probe == p && !p.isShowing() && decor.getWindowToken() != null) {
        try { p.showAtLocation(decor, Gravity.NO_GRAVITY, 0, 0); }
        catch (RuntimeException ignored) {}
      }
    }};
    decor.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
      // Reattachment reopens the probe; detachment dismisses it.
      @Override public void onViewAttachedToWindow(View v) { decor.post(open); }
      @Override public void onViewDetachedFromWindow(View v) {
        if (probe == p) try { p.dismiss(); } catch (RuntimeException ignored) {}
      }
    });
    if (decor.getWindowToken() != null) decor.post(open);
  }

  /**
   * True if a height was published or, on API 30+, the insets report the IME; unlike imeBusy, an
   * open field alone doesn't count.
   */
  private static boolean imeVisible() {
    if (keyboardPx > 0) return true;
    if (Build.VERSION.SDK_INT >= 30 && activity != null) {
      WindowInsets wi = activity.getWindow().getDecorView().getRootWindowInsets();
      if (wi != null && wi.isVisible(WindowInsets.Type.ime())) return true;
    }
    return false;
  }

  private static InputMethodManager imm() {
    if (activity == null) return null;
    return (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
  }

  /**
   * True only when the device has a keyboard that is currently exposed.
   */
  private static boolean hardKeyboard() {
    if (activity == null) return false;
    Configuration cfg = activity.getResources().getConfiguration();
    return cfg.keyboard != Configuration.KEYBOARD_NOKEYS
        && cfg.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO;
  }

  /** Clears window flags that block the IME and sets the soft input state (visible while open). */
  private static void setSoftMode(boolean open) {
    if (activity == null) return;
    Window w = activity.getWindow();
    if (w == null) return;
    // NOT_FOCUSABLE and ALT_FOCUSABLE_IM keep the window from taking the IME, so they are cleared
    // on every call.
    int blockingFlags = w.getAttributes().flags
        & (WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    if (blockingFlags != 0) {
      Log.w(TAG, "clearing window flags 0x" + Integer.toHexString(blockingFlags));
      w.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
          | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    }
    // ADJUST_NOTHING keeps the content from resizing or panning; the height goes to native
    // instead.
    int mode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
        | (open ? WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                : WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    // The window is written only when the mode differs from the cached one.
    if (mode != softMode) {
      softMode = mode;
      w.setSoftInputMode(mode);
    }
  }

  /** Focus must be settable on every open: dropFocus removes focusability. */
  private static void makeFocusable() {
    if (view == null) return;
    if (!view.isFocusable()) view.setFocusable(true);
    if (!view.isFocusableInTouchMode()) view.setFocusableInTouchMode(true);
  }

  private static void dropFocus() {
    if (view == null) return;
    view.clearFocus();
    // Not focusable in either mode until the next open.
    view.setFocusableInTouchMode(false);
    view.setFocusable(false);
  }

  /**
   * Cancel pending checks, hide the keyboard and drop focus. With restart, an
   * active connection is restarted and marked stale.
   */
  private static void cancelAndHide(String why, boolean restart) {
    // Bumping the token voids posted re-show runnables, and clearing ui drops every scheduled
    // check.
    ++showToken;
    ui.removeCallbacksAndMessages(null);
    if (view == null) return;
    if (Build.VERSION.SDK_INT >= 30) {
      try {
        WindowInsetsController c = view.getWindowInsetsController();
        if (c != null) c.hide(WindowInsets.Type.ime());
      } catch (Throwable ignored) {}
    }
    InputMethodManager imm = imm();
    if (imm != null) {
      imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
      // Only a connection that is still active is restarted and marked stale.
      if (restart && imm.isActive(view)) {
        imm.restartInput(view);
        needsFreshConnection = true;
      }
    }
    // Focus is dropped after the hide request, so the view can't be refocused until makeFocusable
    // runs on the next open.
    dropFocus();
    setSoftMode(false);
    // A fresh show sequence starts with no known result.
    imeResult = -1;
    diag("cancel+hide (" + why + ")" + takeOps());
  }

  /**
   * Plain showSoftInput without the insets controller.
   */
  private static void showNow(InputMethodManager imm, int flags) { showNow(imm, flags, false); }

  /** showSoftInput, optionally preceded by a WindowInsetsController show on API 30+. */
  private static void showNow(InputMethodManager imm, int flags, boolean allowWindowInsets) {
    // The controller show is tried only while the view has window focus; any failure falls through
    // to showSoftInput.
    if (allowWindowInsets && Build.VERSION.SDK_INT >= 30
        && view.hasWindowFocus()) {
      try {
        WindowInsetsController c = view.getWindowInsetsController();
        if (c != null) c.show(WindowInsets.Type.ime());
      } catch (Throwable ignored) {}
    }
    imm.showSoftInput(view, flags, showResult);
  }

  /** Focus the IME target and request the keyboard; rebind restarts the input first. */
  private static void requestIme(boolean rebind) {
    if (paused || !active || view == null || !view.isAttachedToWindow()) return;
    setSoftMode(true);
    makeFocusable();
    boolean alreadyFocused = view.isFocused();
    if (!alreadyFocused) view.requestFocus();
    // Without window focus nothing is shown; onWindowFocusChanged re-enters ensureShown.
    if (!view.hasWindowFocus()) return;
    InputMethodManager imm = imm();
    if (imm == null) return;
    // A connection marked stale by cancelAndHide is restarted once even without rebind; the new
    // connection then clears the flag.
    boolean staleBind = !rebind && needsFreshConnection && imm.isActive(view);
    if (rebind || staleBind) imm.restartInput(view);
    showNow(imm, 0);
    diag("show request hadFocus=" + alreadyFocused + " rebind=" + rebind + " fresh=" + staleBind);
    // Focus just granted: repeat the show once after the view system settled.
    if (!alreadyFocused) {
      // The token is captured so a later show or hide cancels this one retry.
      final int t = showToken;
      view.post(new Runnable() { @Override public void run() {
        if (t == showToken && active && !paused && view != null) {
          if (view.isFocused() && view.hasWindowFocus() && !imeVisible())
            showNow(imm, 0);
        }
      }});
    }
  }

  /**
   * Delays in ms from the request for each check. The check at 2500 ms may use SHOW_FORCED, and
   * the one at 3500 ms the forced toggle.
   */
  private static final int[] CHECK_MS = {150, 300, 600, 1000, 1600, 2500, 3500};

  /**
   * All seven checks are queued at once on ui; each exits early once the token has moved or the
   * keyboard was seen.
   */
  private static void scheduleChecks(final int token) {
    for (int i = 0; i < CHECK_MS.length; ++i) {
      final int attempt = i;
      ui.postDelayed(new Runnable() { @Override public void run() { checkShown(token, attempt); } }, CHECK_MS[i]);
    }
  }

  private static void checkShown(int token, int attempt) {
    if (paused || !installed || !active || token != showToken || view == null) return;
    // Once the keyboard was seen during this token, later checks do nothing even if it went away
    // again.
    if (visibleToken == token) return;
    if (imeVisible()) { visibleToken = token; return; }
    if (!view.isAttachedToWindow() || !view.hasWindowFocus()) return;
    InputMethodManager imm = imm();
    if (imm == null) return;
    setSoftMode(true);
    if (!view.isFocused()) { makeFocusable(); view.requestFocus(); }
    // Not served by the IME: request again, rebinding from the second check on.
    if (!imm.isActive(view)) {
      // Example: attempt 0 requests without rebinding; attempts 1 to 6 restart input first.
      requestIme(attempt >= 1);
      return;
    }
    // With a hardware keyboard attached the soft keyboard may never appear.
    if (hardKeyboard()) return;
    // Last resort below Android 12: forced toggle.
    if (attempt == CHECK_MS.length - 1 && Build.VERSION.SDK_INT < 31
        && (imeResult == InputMethodManager.RESULT_UNCHANGED_HIDDEN
            || imeResult == InputMethodManager.RESULT_HIDDEN)) {
      Log.w(TAG, "keyboard still hidden after retries: toggleSoftInput fallback");
      imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
      return;
    }
    diag("check " + attempt + " not visible: show again");
    // On API < 31, attempt 5 (2500 ms) adds SHOW_FORCED; from attempt 2 on, the insets controller
    // is tried too.
    showNow(imm, attempt == CHECK_MS.length - 2 && Build.VERSION.SDK_INT < 31
        ? InputMethodManager.SHOW_FORCED : 0, attempt >= 2);
  }

  /** Lifecycle-only recovery. Never call from ordinary selection movement. */
  private static void ensureShown() {
    if (!installed || !active || paused || view == null) return;
    // Doing nothing while the keyboard shows keeps repeated lifecycle calls harmless.
    if (imeVisible()) return;   // observed-state idempotency
    // A new token cancels the checks of any earlier request.
    final int token = ++showToken;
    InputMethodManager imm = imm();
    // Rebinds only when the IME isn't serving the view.
    requestIme(imm != null && !imm.isActive(view));
    scheduleChecks(token);
  }

  /** Re-establish the IME if a field is open. */
  public static void reshow() {
    if (activity == null) return;
    activity.runOnUiThread(new Runnable() { @Override public void run() { ensureShown(); } });
  }

  /**
   * Start (or replace) an edit session. Text and hint may be null. Pending
   * mode/configuration is applied here.
   */
  public static void show(final String initialText, final String fieldHint) {
    if (activity == null) return;
    activity.runOnUiThread(new Runnable() {
      @Override public void run() {
        if (!installed) return;
        // Consumes the staged settings even when none were set, which resets the field to mode 0
        // with no cap.
        boolean rebindNeeded = applyConfig();
        String nextHint = fieldHint != null ? fieldHint : "";
        if (!nextHint.equals(hint)) { hint = nextHint; rebindNeeded = true; }
        String content = initialText != null ? initialText : "";
        // Text is replaced only when it differs, so resending the same string keeps the caret and
        // composition.
        if (!text.toString().equals(content)) {
          replaceAll(content);
          rebindNeeded = true;
        }
        boolean wasActive = active;
        active = true;
        // A new session: a later outside close counts again.
        playerClosed = false;
        final int token = ++showToken;
        InputMethodManager imm = imm();
        // Restart an already-bound connection only when the field changed or
        // was not open before.
        if (imm != null && view.hasFocus() && imm.isActive(view)
            && (rebindNeeded || !wasActive)) imm.restartInput(view);

        diag("show() field");
        requestIme(false);
        // Runs even when nothing changed, so native always gets the state at the start of the
        // session.
        report();  // mirror the state to native synchronously
        scheduleChecks(token);
        startPoll();
      }
    });
  }

  private static void hideKeyboard() {
    active = false;
    // Drop any open composition so no composing span survives into the next session.
    BaseInputConnection.removeComposingSpans(text);
    // Input is restarted with the hide, so the IME drops its view of this field.
    cancelAndHide("hide", true);
    // Full-screen is retried 600 ms after the field closes.
    scheduleImmersive("field-closed", 600);
  }

  /** Close the open field, if any. */
  public static void hide() {
    if (activity == null) return;
    activity.runOnUiThread(new Runnable() {
      @Override public void run() { if (installed) hideKeyboard(); }
    });
  }

  /**
   * Same-text calls do nothing. A change restarts a served input so the IME rereads the text,
   * since replaceAll doesn't notify it.
   */
  public static void setText(final String newText) {
    if (activity == null) return;
    activity.runOnUiThread(new Runnable() {
      @Override public void run() {
        if (!installed) return;
        String safe = newText != null ? newText : "";
        if (!text.toString().equals(safe)) {
          replaceAll(safe);
          InputMethodManager imm = imm();
          if (active && imm != null && imm.isActive(view))
            imm.restartInput(view);
        }
      }
    });
  }

  // Pending configuration, applied on the NEXT show().
  private static int pendingMode;
  private static int pendingMax;
  private static int pendingFlags;
  private static boolean pendingConfigured;

  /**
   * Staged only; takes effect on the next show and is cleared there.
   */
  public static void setMode(final int mode) {
    if (activity == null) return;
    activity.runOnUiThread(new Runnable() {
      @Override public void run() {
        pendingMode = mode;
      }
    });
  }

  /**
   * Staged for the next show. applyConfig reads only bit 0 of flags, the Next target.
   */
  public static void configure(final int maxCodePoints, final int flags) {
    if (activity == null) return;
    activity.runOnUiThread(new Runnable() {
      @Override public void run() {
        pendingMax = maxCodePoints;
        pendingFlags = flags;
        pendingConfigured = true;
      }
    });
  }

  /** Returns true when the IME descriptor changed and a restart is required. */
  private static boolean applyConfig() {
    int mode = pendingMode;
    boolean wasConfigured = pendingConfigured;
    int flags = pendingFlags;
    hasNext = (flags & 1) != 0;
    // Without a configure call since the last show the cap is 0, meaning unlimited; negative caps
    // clamp to 0.
    maxCodePoints = wasConfigured ? Math.max(0, pendingMax) : 0;
    // All staged values are reset, so each show needs its own setMode and configure.
    pendingMode = 0;
    pendingMax = 0;
    pendingFlags = 0;
    pendingConfigured = false;

    int type;
    int action;
    switch (mode) {
      case 1: // password
        type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
        action = hasNext ? EditorInfo.IME_ACTION_NEXT : EditorInfo.IME_ACTION_DONE;
        break;
      case 2: // visible text without suggestions
        type = InputType.TYPE_CLASS_TEXT
            | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        // Mode 2 without configure uses Next; with configure it uses Done unless hasNext.
        action = hasNext ? EditorInfo.IME_ACTION_NEXT
            : (wasConfigured ? EditorInfo.IME_ACTION_DONE : EditorInfo.IME_ACTION_NEXT);
        break;
      case 3: // digits
        type = InputType.TYPE_CLASS_NUMBER;
        action = hasNext ? EditorInfo.IME_ACTION_NEXT : EditorInfo.IME_ACTION_DONE;
        break;
      default: // 0 free text
        type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT;
        action = hasNext ? EditorInfo.IME_ACTION_NEXT : EditorInfo.IME_ACTION_SEND;
    }
    boolean nextSecret = mode == 1;
    boolean nextDigits = mode == 3;
    boolean imeConfigChanged = type != inputType || action != imeAction || nextDigits != digitsOnly;
    inputType = type;
    imeAction = action;
    secret = nextSecret;
    digitsOnly = nextDigits;
    // Re-insert the current text so the filters apply the new cap / digit rule.
    if (maxCodePoints > 0 || nextDigits) {
      String current = text.toString();
      replaceAll("");
      replaceAll(current);
    }
    // The hint and text changes in show are checked separately and can still force a restart.
    return imeConfigChanged;
  }

  /**
   * Last published height in pixels, 0 while no keyboard is seen.
   */
  public static int keyboardHeight(){ return keyboardPx; }

  private static native void nativeOnClosed();
  /**
   * caret is the selection end in code points; composing tells whether a composing span exists.
   */
  private static native void nativeOnText(String text, int caret, boolean composing);
  private static native void nativeOnSubmit(String text);
  private static native void nativeOnKeyboardHeight(int heightPx);

  // ---- The one stable IME target ---------------------------------------------------------

  private static final class ImeView extends EditText {
    ImeView(Context c) {
      super(c);
      setBackground(null);
      // Text, hint, highlight and cursor are transparent or off, so nothing shows on screen.
      setTextColor(Color.TRANSPARENT);
      setHintTextColor(Color.TRANSPARENT);
      setHighlightColor(Color.TRANSPARENT);
      setCursorVisible(false);
      setPadding(0, 0, 0, 0);
      setLongClickable(false);
      // With state saving off, a recreated activity doesn't restore text into the view.
      setSaveEnabled(false);
      if (Build.VERSION.SDK_INT >= 26)
        setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
      // Not focusable until a field opens (see makeFocusable).
      setFocusable(false);
      setFocusableInTouchMode(false);
    }

    /**
     * Counts as a text editor only while a field is open and not paused, so no IME binds to it
     * otherwise.
     */
    @Override public boolean onCheckIsTextEditor() { return active && !paused; }

    @Override public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
      // Returning null refuses a connection when no field is open.
      if (!active || paused) return null;
      outAttrs.inputType = inputType;
      // No fullscreen or extract UI; no personalized learning for secret or
      // no-suggestion fields.
      final int imeFlags = EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN
          | (secret || (inputType & InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS) != 0
              ? EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING : 0);
      // The action from applyConfig is combined with the flags above into imeOptions.
      outAttrs.imeOptions = imeFlags | imeAction;
      outAttrs.hintText = hint;
      outAttrs.initialSelStart = Selection.getSelectionStart(text);
      outAttrs.initialSelEnd = Selection.getSelectionEnd(text);
      outAttrs.initialCapsMode = 0;
      // API 30+ passes the current text up front, so the IME needn't query it.
      if (Build.VERSION.SDK_INT >= 30)
        outAttrs.setInitialSurroundingText(text);
      // A new connection starts without a monitor token until the IME asks again.
      extractToken = -1;
      connection = new ImeConnection(this);
      // A new connection is fresh.
      needsFreshConnection = false;
      return connection;
    }

    @Override public boolean onKeyPreIme(int keyCode, KeyEvent event) {
      // Back closes the open field.
      if (active && keyCode == KeyEvent.KEYCODE_BACK) {
        // Only the key-up closes the field; the key-down goes on to default handling.
        if (event.getAction() == KeyEvent.ACTION_UP) {
          hideKeyboard();
          nativeOnClosed();
          return true;
        }
      }
      return super.onKeyPreIme(keyCode, event);
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
      // Key events delivered to the view directly (e.g. hardware keyboards).
      if (active && handleKey(event)) { edited(); return true; }
      return super.onKeyDown(keyCode, event);
    }

    @Override public boolean onKeyUp(int keyCode, KeyEvent event) {
      // Swallow key-ups of keys the field handles.
      if (active && isEditKey(event)) return true;
      return super.onKeyUp(keyCode, event);
    }

    @Override public boolean onKeyMultiple(int keyCode, int repeat, KeyEvent event) {
      // Some IMEs deliver committed text as KEYCODE_UNKNOWN+characters.
      if (active && handleKey(event)) { edited(); return true; }
      return super.onKeyMultiple(keyCode, repeat, event);
    }

    @Override public void onWindowFocusChanged(boolean hasWindowFocus) {
      if (!hasWindowFocus) {
        // Window focus lost: hide without restarting the connection.
        cancelAndHide("focus-lost", false);
        super.onWindowFocusChanged(false);
        return;
      }
      super.onWindowFocusChanged(true);
      // Regaining focus reshows only if the user didn't dismiss the keyboard. The token check
      // drops the post if a show or hide came first.
      if (active && !paused && !playerClosed && !imeVisible()) {
        final int t = showToken;
        post(new Runnable() { @Override public void run() { if (t == showToken) ensureShown(); } });
      }
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
      return false; // never consume touches
    }
  }

  /**
   * A full-editor BaseInputConnection over the shared text. Each mutating call sets dirty and ends
   * in edited, and nest defers flushing to the outermost endBatchEdit.
   */
  private static final class ImeConnection extends BaseInputConnection {
    int nest;

    ImeConnection(View target) { super(target, true); }

    @Override public Editable getEditable() { return text; }

    @Override public boolean beginBatchEdit() { ++nest; return true; }

    @Override public boolean endBatchEdit() {
      if (nest > 0) --nest;
      if (nest == 0 && connection == this) {
        // Changes inside the batch that no tracked op flagged are counted as silent and still
        // flushed.
        if (!dirty && changedSinceReport()) { ++opSilent; dirty = true; }
        if (dirty) edited();
      }
      // Returns whether a batch is still open.
      return nest > 0;
    }

    @Override public boolean commitText(CharSequence newText, int newCursorPosition) {
      // Committed text containing a line break is entered without the break,
      // then the field submits.
      if (newText != null && indexOfBreak(newText) >= 0) {
        String submitted = newText.toString().replace("\r", "").replace("\n", "");
        dirty = true;
        // Example: "ok\n" enters "ok" then submits. A bare line break only finishes the
        // composition, so composed text is kept, and then submits.
        if (submitted.length() > 0)
          super.commitText(submitted, newCursorPosition);
        else
          super.finishComposingText();
        edited();
        submit();
        return true;
      }
      ++opCommit;
      dirty = true;
      boolean done = super.commitText(newText, newCursorPosition);
      edited();
      return done;
    }

    @Override public boolean setComposingText(CharSequence newText, int newCursorPosition) {
      ++opCompose;
      dirty = true;
      boolean done = super.setComposingText(newText, newCursorPosition);
      edited();
      return done;
    }

    @Override public boolean setComposingRegion(int start, int end) {
      ++opRegion;
      dirty = true;
      boolean done = super.setComposingRegion(start, end);
      edited();
      return done;
    }

    @Override public boolean finishComposingText() {
      ++opFinish;
      dirty = true;
      boolean done = super.finishComposingText();
      edited();
      return done;
    }

    @Override public boolean deleteSurroundingText(int before, int after) {
      int lengthBefore = text.length();
      dirty = true;
      boolean done = super.deleteSurroundingText(before, after);
      // Counted after the call so countDelete can compare lengths.
      countDelete(lengthBefore, before + after);
      edited();
      return done;
    }

    @Override public boolean deleteSurroundingTextInCodePoints(int before, int after) {
      int lengthBefore = text.length();
      dirty = true;
      boolean done = super.deleteSurroundingTextInCodePoints(before, after);
      countDelete(lengthBefore, before + after);
      edited();
      return done;
    }

    @Override public boolean setSelection(int start, int end) {
      ++opSelect;
      dirty = true;
      boolean done = super.setSelection(start, end);
      edited();
      return done;
    }

    @Override public boolean sendKeyEvent(KeyEvent event) {
      // Count key-downs other than the delete keys.
      if (event.getAction() == KeyEvent.ACTION_DOWN
          && event.getKeyCode() != KeyEvent.KEYCODE_DEL
          && event.getKeyCode() != KeyEvent.KEYCODE_FORWARD_DEL)
        ++opKeyOther;
      // Keys the field claims but didn't handle, such as key-ups, are swallowed; all others go to
      // the base implementation.
      if (handleKey(event)) { edited(); return true; }
      if (isEditKey(event)) return true;
      return super.sendKeyEvent(event);
    }

    @Override public boolean performEditorAction(int actionCode) {
      // Any editor action submits the field.
      submit();
      return true;
    }

    @Override public boolean performContextMenuAction(int id) {
      if (!menuAction(id)) return false;
      edited();
      return true;
    }

    @Override public ExtractedText getExtractedText(ExtractedTextRequest request, int flags) {
      // Only a monitoring request stores the token, which lets flush send extracted-text updates.
      if (request != null && (flags & InputConnection.GET_EXTRACTED_TEXT_MONITOR) != 0)
        extractToken = request.token;
      return extracted();
    }

    @Override public void closeConnection() {
      super.closeConnection();
      // An open batch can't outlive the connection.
      nest = 0;
      // A replaced connection must not clear the current one's state.
      if (connection == this) {
        connection = null;
        extractToken = -1;
        // Pending edits are pushed before the connection goes, so native does not miss the last
        // change; like endBatchEdit, only a changed state is sent.
        if (dirty) edited();
      }
    }
  }

  /**
   * Returns null, meaning accept as is, when every char passes. Otherwise it rebuilds the text:
   * breaks become spaces (dropped in digit mode), and digit mode drops non-digits. Example: digit
   * mode "1a\n2" gives "12"; text mode "a\r\nb" gives two spaces between a and b.
   */
  private static final class FieldFilter implements InputFilter {
    @Override public CharSequence filter(CharSequence src, int s, int e, Spanned dst,
                                         int ds, int de) {
      boolean ok = true;
      for (int i = s; ok && i < e; ++i) {
        char c = src.charAt(i);
        if (c == '\n' || c == '\r' || (digitsOnly && (c < '0' || c > '9'))) ok = false;
      }
      if (ok) return null;
      StringBuilder r = new StringBuilder(e - s);
      for (int i = s; i < e; ++i) {
        char c = src.charAt(i);
        if (c == '\n' || c == '\r') {
          // Line breaks become spaces (dropped in digit fields).
          if (!digitsOnly) r.append(' ');
        }
        else if (!digitsOnly || (c >= '0' && c <= '9')) r.append(c);
      }
      return r.toString();
    }
  }

  private static final class LengthFilter implements InputFilter {
    @Override public CharSequence filter(CharSequence src, int s, int e, Spanned dst,
                                         int ds, int de) {
      if (maxCodePoints <= 0) return null; // 0 = unlimited
      // Room left after the replaced range is removed. Example: cap 5, dst "abcd" with "cd" being
      // replaced: free = 5 − (4 − 2) = 3, so inserting "xyzw" keeps "xyz".
      int free = maxCodePoints
          - (Character.codePointCount(dst, 0, dst.length())
              - Character.codePointCount(dst, ds, de));
      // With no room, the insertion is dropped entirely.
      if (free <= 0) return "";
      int add = Character.codePointCount(src, s, e);
      if (add <= free) return null;
      // Truncate by CODE POINTS: astral-plane glyphs (2 chars) must never be
      // split mid-pair.
      int end = Character.offsetByCodePoints(src, s, free);
      return src.subSequence(s, end);
    }
  }
}
