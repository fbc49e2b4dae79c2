package net.prirovio.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.NumberFormat;

/**
 * Foreground service that keeps Pandora's process alive while the screen is off. It shows a
 * status notification and an optional floating overlay card, and holds a partial wake lock
 * only while the bot is running.
 */
public final class BackgroundService extends Service {
  private static final String TAG = "PandoraBackground", CHANNEL = "pandora_background";
  static final String PREFS = "pandora_bg";
  private static final int NOTIFICATION_ID = 4919;

  // The wake lock expires after this unless a fresh snapshot renews it, so a bot that stalls
  // cannot hold the phone awake for an unattended night.
  private static final long WAKE_TIMEOUT_MS = 3 * 60 * 1000L;

  // While the screen is off, the game keeps updating levels, kills and gold, so the bot
  // notification should too. Android rate limits notification updates, though, and update
  // attempts beyond that are dropped with no sign, so pushing every snapshot to NotificationManager
  // stops the line mid session with nothing in the log. We rate limit to once per this interval
  // instead. When the screen is on the notification is only updated once there is real change,
  // so this never applies there.
  private static final long SCREEN_OFF_MIN_MS = 30_000L;

  // Snapshot 14 fields. v, name, level, hp, mp, max_hp, max_mp, exp_per_mille, sp, gold,
  // zone, channel, conn (1 reconnecting, 2 offline) and bot (0 off, 1 run, 2 pause), then
  // optional index 14 to 17, target, kills, deaths and note.
  private static final Handler MAIN = new Handler(Looper.getMainLooper());
  private static BackgroundService instance;
  private static volatile String lastData = "";
  private static volatile boolean overlayOption = true; // overlay option, on by default
  private static volatile String[] labels = {
      "Lv", "EXP", "SP", "Gold", "CH", "HP", "MP", "Bot: running", "Bot: paused", "Bot",
      "Target", "Kills", "Deaths", "Reconnecting...", "Offline", "Tap to open the game",
  };

  private NotificationManager notifications;
  private PowerManager.WakeLock wakeLock;
  private Bitmap logoSmall;
  private Bitmap logoLarge;
  private Drawable logoDrawable;

  // Overlay window, present only while the overlay option is on and allowed.
  private WindowManager windowManager;
  private LinearLayout overlay;
  private WindowManager.LayoutParams overlayParams;
  private TextView ovName;
  private TextView ovExp;
  private TextView ovBot;
  private Bar ovExpBar;
  private Bar ovHpBar;
  private Bar ovMpBar;

  private BroadcastReceiver screenReceiver;
  private boolean screenOn = true; // assumed on until onStartCommand checks
  /**
   * Starts equal to the empty lastData, so an empty push does nothing.
   */
  private String applied = "";
  private String pending = null;
  private long lastRender;

  /**
   * Parsed snapshot. When valid is false, every field keeps its default.
   */
  private static final class Snap {
    boolean valid;
    String name = "";
    String zone = "";
    String target = "";
    String note = "";
    int level, channel, conn, bot, hp, mp, maxHp, maxMp, expPm, sp, kills, deaths;
    long gold;

    static int num(String[] parts, int index) {
      if (index >= parts.length) return 0;
      // Missing, non-numeric and out-of-int-range fields all read as 0.
      try { return Integer.parseInt(parts[index].trim()); } catch (NumberFormatException error) { return 0; }
    }

    static String str(String[] parts, int index) {
      return index < parts.length ? parts[index] : "";
    }

    static Snap parse(String data) {
      Snap snap = new Snap();
      if (data == null || data.isEmpty()) return snap;
      // The -1 limit keeps trailing empty fields, so a line that ends in tabs still counts all 14
      // fields.
      String[] parts = data.split("\t", -1);
      // Anything other than version "1" with at least 14 fields leaves valid false and every field
      // at its default.
      if (parts.length < 14 || !"1".equals(parts[0])) return snap; // v1 or nothing
      snap.valid = true;
      snap.name = str(parts, 1);
      snap.level = num(parts, 2);
      snap.hp = num(parts, 3);
      snap.mp = num(parts, 4);
      snap.maxHp = num(parts, 5);
      snap.maxMp = num(parts, 6);
      // Clamped to 0..1000 per mille, so 537 shows as 53.7% and the bar never overfills.
      snap.expPm = Math.max(0, Math.min(1000, num(parts, 7)));
      snap.sp = num(parts, 8);
      // Gold is a long. An unparseable or overflowing value reads as 0.
      try { snap.gold = Long.parseLong(str(parts, 9).trim()); } catch (NumberFormatException e) { snap.gold = 0; }
      snap.zone = str(parts, 10);
      snap.channel = num(parts, 11);
      snap.conn = num(parts, 12);
      snap.bot = num(parts, 13);
      // Live fields start at 14. Nothing reads index 18+, so the wire can keep growing.
      snap.target = str(parts, 14);
      snap.kills = num(parts, 15);
      snap.deaths = num(parts, 16);
      snap.note = str(parts, 17);
      return snap;
    }
  }

  // Returns false when the system refuses to start the service.
  static boolean start(Context context) {
    try {
      Intent intent = new Intent(context, BackgroundService.class);
      // From API 26, a service started this way must call startForeground soon, and onStartCommand
      // does that first.
      if (Build.VERSION.SDK_INT >= 26) context.startForegroundService(intent);
      else context.startService(intent);
      return true;
    } catch (RuntimeException error) {
      Log.w(TAG, "service start refused: " + error);
      return false;
    }
  }

  // Hides the overlay right away, then stops the service.
  static void stop(Context context) {
    BackgroundService service = instance;
    // Removing the window here hides the card at once instead of waiting for onDestroy.
    if (service != null) service.hideOverlay();
    try { context.stopService(new Intent(context, BackgroundService.class)); }
    catch (RuntimeException error) { /* not started */ }
  }

  static boolean running() {
    return instance != null;
  }

  static void push(String data) {
    if (data == null) return;
    // This is set even when no service is running, so onStartCommand can draw the newest state at
    // once.
    lastData = data;
    MAIN.post(new Runnable() { @Override public void run() {
      final BackgroundService service = instance;
      if (service != null) service.apply(data);
    }});
  }

  static void setLabels(String data) {
    if (data == null || data.isEmpty()) return;
    String[] incoming = data.split("\t", -1);
    // Copy and swap, so readers never see a half-merged array. Labels past the incoming count keep
    // their value.
    String[] merged = labels.clone(); // empty fields keep the last good translation
    for (int i = 0; i < merged.length && i < incoming.length; i++) {
      if (!incoming[i].isEmpty()) merged[i] = incoming[i];
    }
    labels = merged;
  }

  // Stores the option and shows or hides the overlay of a running service on the main thread.
  static void setOverlayOption(boolean on) {
    overlayOption = on;
    MAIN.post(new Runnable() { @Override public void run() {
      final BackgroundService service = instance;
      if (service == null) return;
      if (on) service.showOverlay();
      else service.hideOverlay();
    }});
  }

  static boolean overlayAllowed(Context context) {
    return Settings.canDrawOverlays(context);
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    instance = this;
    notifications = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    createChannel();
    loadLogo();
    try {
      // POST_NOTIFICATIONS may be denied, in which case the notification never shows but
      // the foreground service still holds the process alive, which is the point.
      Notification first = buildNotification(Snap.parse(lastData));
      if (Build.VERSION.SDK_INT >= 29) {
        // API 29 and up takes a foreground service type, declared here as data sync.
        startForeground(NOTIFICATION_ID, first, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
      } else {
        startForeground(NOTIFICATION_ID, first);
      }
    } catch (RuntimeException error) {
      // Android 12 and up can refuse to start a foreground service from the background.
      // Stopping quietly beats crashing the app.
      Log.w(TAG, "startForeground refused: " + error);
      stopSelf();
      return START_NOT_STICKY;
    }
    PowerManager power = (PowerManager) getSystemService(POWER_SERVICE);
    // With no PowerManager, the screen is assumed on.
    screenOn = power == null || power.isInteractive();
    registerScreenReceiver();
    MainActivity.deliverScreen(screenOn);
    // startForeground already drew lastData. Marking it applied stops the first matching push from
    // notifying again.
    applied = lastData;
    showOverlay();
    updateOverlay(Snap.parse(lastData));
    updateWakeLock(Snap.parse(lastData));
    return START_NOT_STICKY; // never restarted by the system after being killed
  }

  @Override public void onDestroy() {
    hideOverlay();
    releaseWakeLock();
    if (screenReceiver != null) {
      // Unregistering can throw if registration never completed.
      try { unregisterReceiver(screenReceiver); } catch (RuntimeException ignored) {}
      screenReceiver = null;
    }
    // A newer instance that is already registered is left in place.
    if (instance == this) instance = null;
    try { stopForeground(true); } catch (RuntimeException ignored) {}
    // A killed service leaves no later screen event, so hand control back once to be safe.
    MainActivity.deliverScreen(true);
    super.onDestroy();
  }

  @Override public IBinder onBind(Intent intent) {
    return null;
  }

  private void registerScreenReceiver() {
    // A second start of a running service keeps the receiver it already registered.
    if (screenReceiver != null) return;
    screenReceiver = new BroadcastReceiver() { @Override public void onReceive(Context context, Intent intent) {
      String action = intent == null ? null : intent.getAction();
      if (Intent.ACTION_SCREEN_OFF.equals(action)) {
        screenOn = false;
        MainActivity.deliverScreen(false);
      } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
        screenOn = true;
        MainActivity.deliverScreen(true);
        // Draw whatever was held back while the screen was off.
        if (pending != null) {
          String held = pending;
          pending = null;
          render(held);
        }
      }
    }};
    IntentFilter filter = new IntentFilter();
    filter.addAction(Intent.ACTION_SCREEN_OFF);
    filter.addAction(Intent.ACTION_SCREEN_ON);
    registerReceiver(screenReceiver, filter);
  }

  private void apply(String data) {
    // Identical snapshots stop here, before the wake lock is touched, so only a changed snapshot
    // renews its timeout. A bot that keeps sending the same line loses the lock after
    // WAKE_TIMEOUT_MS.
    if (data.equals(applied)) return;
    updateWakeLock(Snap.parse(data));
    // While the screen is off, a snapshot that arrives within 30 s of the last render is held
    // instead of drawn. lastRender starts at 0, so the first snapshot always draws.
    if (!screenOn && SystemClock.elapsedRealtime() - lastRender < SCREEN_OFF_MIN_MS) {
      // No timer flushes this. A held snapshot is drawn when the screen turns on, or when a later,
      // different snapshot arrives after the interval.
      pending = data; // the newest state catches up within the limit
      return;
    }
    pending = null;
    render(data);
  }

  private void render(String data) {
    // applied tracks what was drawn, not what was received, so a held snapshot does not count as
    // shown.
    applied = data;
    lastRender = SystemClock.elapsedRealtime();
    Snap snap = Snap.parse(data);
    try {
      if (notifications != null) notifications.notify(NOTIFICATION_ID, buildNotification(snap));
    } catch (RuntimeException error) {
      Log.w(TAG, "notify failed: " + error);
    }
    // While the screen is off, the overlay keeps the last state it drew.
    if (screenOn) updateOverlay(snap);
  }

  private void updateWakeLock(Snap snap) {
    // Only the running state (1) keeps the lock. Paused, off and unknown states release it.
    if (snap.bot == 1) {
      try {
        if (wakeLock == null) {
          PowerManager power = (PowerManager) getSystemService(POWER_SERVICE);
          if (power == null) return;
          wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "pandora:bot");
          // The lock is not reference counted, so acquiring it on every snapshot does not stack
          // and one release frees it.
          wakeLock.setReferenceCounted(false);
        }
        wakeLock.acquire(WAKE_TIMEOUT_MS); // a fresh timeout on every new snapshot
      } catch (RuntimeException error) {
        // A missing wake lock only costs play while the screen is off, nothing that
        // matters enough to crash the service over.
        Log.w(TAG, "wake lock failed: " + error);
      }
    } else {
      releaseWakeLock();
    }
  }

  private void releaseWakeLock() {
    try {
      if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
    } catch (RuntimeException ignored) {}
    // This is cleared even if release failed, so the next run builds a fresh lock.
    wakeLock = null;
  }

  private void createChannel() {
    if (Build.VERSION.SDK_INT < 26 || notifications == null) return;
    NotificationChannel channel = new NotificationChannel(
        CHANNEL, "Pandora Mobile", NotificationManager.IMPORTANCE_LOW);
    channel.setSound(null, null);
    channel.enableVibration(false);
    channel.enableLights(false);
    channel.setShowBadge(false);
    channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    notifications.createNotificationChannel(channel);
  }

  private void loadLogo() {
    if (logoDrawable != null) return;
    try {
      // getIdentifier returns 0 when no launcher mipmap exists.
      int id = getResources().getIdentifier("ic_launcher", "mipmap", getPackageName());
      if (id == 0) return;
      logoDrawable = getResources().getDrawable(id);
      if (logoDrawable == null) return;
      // 128 px for the large icon and the overlay, 48 px for the small icon.
      logoLarge = toBitmap(logoDrawable, 128);
      logoSmall = toBitmap(logoDrawable, 48);
    } catch (RuntimeException error) {
      Log.w(TAG, "logo: " + error);
    }
  }

  private static Bitmap toBitmap(Drawable drawable, int size) {
    Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    drawable.setBounds(0, 0, size, size);
    drawable.draw(canvas);
    return bitmap;
  }

  private PendingIntent openGameIntent() {
    // Bring the existing task to front instead of launching a second activity.
    Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
    if (intent == null) intent = new Intent();
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every rebuild.
    // FLAG_IMMUTABLE is required from Android 12.
    return PendingIntent.getActivity(this, 0, intent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  /* Splash text and EXP fraction from the last snapshot, the same numbers the notification
     shows. Null and 0 mean there is no valid snapshot. */
  static String[] splashLines() {
    Snap snap = Snap.parse(lastData);
    if (!snap.valid) return null;
    return new String[] {
        snap.name + "  " + labels[0] + " " + snap.level,
        labels[1] + " " + pct(snap.expPm) + "   " + labels[2] + " " + snap.sp,
    };
  }

  static float splashExp() {
    Snap snap = Snap.parse(lastData);
    // e.g. 537 per mille gives 0.537.
    return snap.valid ? snap.expPm / 1000f : 0f;
  }

  private static String pct(int expPm) {
    // Per mille to one decimal, e.g. 537 gives "53.7%" and 1000 gives "100.0%". It expects a
    // non-negative value.
    return (expPm / 10) + "." + (expPm % 10) + "%";
  }

  private static int percent(int value, int max) {
    // The long product cannot overflow. hp 750 of 1000 gives 75, and hp above max clamps to 100.
    return max <= 0 ? 0 : Math.max(0, Math.min(100, (int) ((long) value * 100 / max)));
  }

  private static String gold(long value) {
    // Grouped by the default locale, e.g. 1234567 reads "1,234,567" in English.
    return NumberFormat.getIntegerInstance().format(value);
  }

  // The bot state, target and counts line under the stats. Empty when the bot is off.
  private static String botLine(Snap snap) {
    if (snap.bot == 0) return "";
    StringBuilder line = new StringBuilder();
    // Any nonzero state other than 1 shows the paused label.
    line.append(labels[snap.bot == 1 ? 7 : 8]);
    if (!snap.target.isEmpty()) line.append(" | ").append(snap.target);
    line.append(" | ").append(labels[11]).append(' ').append(snap.kills);
    line.append(" | ").append(labels[12]).append(' ').append(snap.deaths);
    if (!snap.note.isEmpty()) line.append(" | ").append(snap.note);
    return line.toString();
  }

  private static String connLine(Snap snap) {
    if (snap.conn == 1) return labels[13];
    if (snap.conn == 2) return labels[14];
    return "";
  }

  private Notification buildNotification(Snap snap) {
    Notification.Builder builder = Build.VERSION.SDK_INT >= 26
        ? new Notification.Builder(this, CHANNEL)
        : new Notification.Builder(this);
    if (logoSmall != null) builder.setSmallIcon(Icon.createWithBitmap(logoSmall));
    else builder.setSmallIcon(android.R.drawable.ic_dialog_info);
    if (logoLarge != null) builder.setLargeIcon(logoLarge);
    builder.setOngoing(true)
        .setOnlyAlertOnce(true)
        .setShowWhen(false)
        .setCategory(Notification.CATEGORY_SERVICE);
    builder.setVisibility(Notification.VISIBILITY_PUBLIC);
    // From API 26, the channel's low importance sets the priority instead.
    if (Build.VERSION.SDK_INT < 26) builder.setPriority(Notification.PRIORITY_LOW);
    builder.setContentIntent(openGameIntent());
    if (!snap.valid) {
      builder.setContentTitle("Pandora Mobile").setContentText(labels[15]);
      return builder.build();
    }
    StringBuilder title = new StringBuilder(snap.name).append("  ")
        .append(labels[0]).append(' ').append(snap.level);
    StringBuilder compact = new StringBuilder().append(labels[1]).append(' ')
        .append(pct(snap.expPm)).append("  ").append(labels[2]).append(' ').append(snap.sp);
    String conn = connLine(snap);
    if (!conn.isEmpty()) compact.append("  ").append(conn);
    builder.setContentTitle(title.toString()).setContentText(compact.toString());
    builder.setProgress(1000, Math.max(0, Math.min(1000, snap.expPm)), false);

    StringBuilder detail = new StringBuilder();
    detail.append(labels[1]).append(' ').append(pct(snap.expPm))
        .append("  |  ").append(labels[2]).append(' ').append(snap.sp)
        .append("  |  ").append(labels[3]).append(' ').append(gold(snap.gold));
    detail.append('\n').append(labels[5]).append(' ').append(percent(snap.hp, snap.maxHp))
        .append("%  |  ").append(labels[6]).append(' ').append(percent(snap.mp, snap.maxMp)).append('%');
    StringBuilder place = new StringBuilder(snap.zone);
    // Zone "Forest" on channel 3 reads "Forest CH3". A channel of 0 or less adds nothing.
    if (snap.channel > 0) place.append(place.length() > 0 ? " " : "")
        .append(labels[4]).append(snap.channel);
    if (place.length() > 0) detail.append('\n').append(place);
    if (!conn.isEmpty()) detail.append('\n').append(conn);
    String bot = botLine(snap);
    if (!bot.isEmpty()) detail.append('\n').append(bot);
    builder.setStyle(new Notification.BigTextStyle().bigText(detail.toString()));
    return builder.build();
  }

  // Thin rounded progress bar. The fill jumps to the new value without animation.
  private static final class Bar extends View {
    private final Paint back = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    /**
     * frac starts below any clamped value, so the first set, even to 0, triggers a draw.
     */
    private float frac = -1f;

    Bar(Context context, int color) {
      super(context);
      back.setColor(0x55FFFFFF);
      fill.setColor(color);
    }

    void set(float value) {
      float clamped = Math.max(0f, Math.min(1f, value));
      if (clamped == frac) return; // no redraw when nothing changed
      frac = clamped;
      invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
      float w = getWidth(), h = getHeight();
      rect.set(0, 0, w, h);
      canvas.drawRoundRect(rect, h / 2f, h / 2f, back);
      if (frac > 0f) {
        // The fill is never narrower than the bar is high. With h 8 px, w 200 px and frac 0.01 it
        // is 8 px, not 2.
        rect.right = Math.max(h, w * frac); // any nonzero value shows at least a round dot
        canvas.drawRoundRect(rect, h / 2f, h / 2f, fill);
      }
    }
  }

  private int dp(float value) {
    // Rounds to the nearest pixel, e.g. 12 dp at density 2.75 gives 33.
    return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
  }

  private boolean overlayWanted() {
    return overlayOption && overlayAllowed(this);
  }

  private void showOverlay() {
    // This does nothing when a card is already shown or when the option or permission is off, so
    // repeated calls are harmless.
    if (overlay != null || !overlayWanted()) return;
    try {
      windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
      if (windowManager == null) return;
      overlay = buildOverlayView();
      int type = Build.VERSION.SDK_INT >= 26
          ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
          : WindowManager.LayoutParams.TYPE_PHONE;
      // The card is not focusable and not touch modal, so keys and touches outside the card reach
      // the app below.
      overlayParams = new WindowManager.LayoutParams(
          WindowManager.LayoutParams.WRAP_CONTENT,
          WindowManager.LayoutParams.WRAP_CONTENT,
          type,
          WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
              | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
              | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
          PixelFormat.TRANSLUCENT);
      // Top-start gravity makes x and y plain offsets from the top-left corner, which matches the
      // drag math.
      overlayParams.gravity = Gravity.TOP | Gravity.START;
      SharedPreferences shared = getSharedPreferences(PREFS, MODE_PRIVATE);
      // The saved position is in pixels. The defaults are 12 and 48 dp.
      overlayParams.x = shared.getInt("ovx", dp(12));
      overlayParams.y = shared.getInt("ovy", dp(48));
      windowManager.addView(overlay, overlayParams);
      // Draws the last rendered snapshot, not one held back while the screen was off.
      updateOverlay(Snap.parse(applied));
    } catch (RuntimeException error) {
      Log.w(TAG, "overlay refused: " + error);
      // overlay is left null after a failure, so a later call can try again.
      overlay = null;
    }
  }

  private void hideOverlay() {
    if (overlay == null) return;
    try {
      // The immediate removal takes the window down before stop() goes on to stop the service.
      if (windowManager != null) windowManager.removeViewImmediate(overlay);
    } catch (RuntimeException ignored) {}
    overlay = null;
    overlayParams = null;
  }

  private TextView text(float sizeSp, int color, boolean bold) {
    TextView label = new TextView(this);
    label.setTextSize(sizeSp);
    label.setTextColor(color);
    label.setSingleLine(true);
    label.setEllipsize(TextUtils.TruncateAt.END);
    label.setIncludeFontPadding(false);
    if (bold) label.setTypeface(Typeface.DEFAULT_BOLD);
    return label;
  }

  private LinearLayout buildOverlayView() {
    LinearLayout card = new LinearLayout(this);
    card.setOrientation(LinearLayout.HORIZONTAL);
    card.setGravity(Gravity.CENTER_VERTICAL);
    card.setPadding(dp(6), dp(5), dp(8), dp(5));
    GradientDrawable shape = new GradientDrawable();
    shape.setColor(0xD0101418); // dark, translucent
    shape.setCornerRadius(dp(8));
    shape.setStroke(dp(1), 0x99B8955A);
    card.setBackground(shape);

    if (logoDrawable != null) {
      ImageView icon = new ImageView(this);
      icon.setImageBitmap(logoLarge);
      card.addView(icon, new LinearLayout.LayoutParams(dp(34), dp(34)));
    }

    LinearLayout lines = new LinearLayout(this);
    lines.setOrientation(LinearLayout.VERTICAL);
    LinearLayout.LayoutParams linesParams = new LinearLayout.LayoutParams(dp(132), ViewGroup.LayoutParams.WRAP_CONTENT);
    linesParams.leftMargin = dp(6);
    ovName = text(12, Color.WHITE, true);
    lines.addView(ovName);
    ovExp = text(10, 0xFFE6C77A, false); // muted gold, a support line not a headline
    lines.addView(ovExp);

    ovExpBar = new Bar(this, 0xFFE0B040); // gold EXP
    LinearLayout.LayoutParams expParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(4));
    expParams.topMargin = dp(2);
    lines.addView(ovExpBar, expParams);
    ovHpBar = new Bar(this, 0xFFD04040); // red HP
    LinearLayout.LayoutParams hpParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(3));
    hpParams.topMargin = dp(3);
    lines.addView(ovHpBar, hpParams);
    ovMpBar = new Bar(this, 0xFF4070D8); // blue MP
    LinearLayout.LayoutParams mpParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(3));
    mpParams.topMargin = dp(2);
    lines.addView(ovMpBar, mpParams);

    ovBot = text(9, 0xFFB8D8A8, false);
    ovBot.setVisibility(View.GONE);
    lines.addView(ovBot);
    card.addView(lines, linesParams);

    card.setOnTouchListener(new DragListener());
    return card;
  }

  private void updateOverlay(Snap snap) {
    if (overlay == null || ovName == null) return;
    if (!snap.valid) {
      ovName.setText("Pandora Mobile");
      ovExp.setText(labels[15]);
      return; // bars keep their last value
    }
    ovName.setText(snap.name + "  " + labels[0] + " " + snap.level);
    ovExp.setText(labels[1] + " " + pct(snap.expPm) + "   " + labels[2] + " " + snap.sp);
    ovExpBar.set(snap.expPm / 1000f);
    // A zero or negative max gives an empty bar. hp above max is clamped by Bar.set.
    ovHpBar.set(snap.maxHp <= 0 ? 0f : (float) snap.hp / snap.maxHp);
    ovMpBar.set(snap.maxMp <= 0 ? 0f : (float) snap.mp / snap.maxMp);
    // A connection problem replaces the bot line.
    String line = snap.conn != 0 ? connLine(snap) : botLine(snap);
    ovBot.setVisibility(line.isEmpty() ? View.GONE : View.VISIBLE);
    ovBot.setText(line);
  }

  // Dragging moves the card and saves its position; a short touch that never moved past the
  // touch slop is a tap, which opens the game.
  private final class DragListener implements View.OnTouchListener {
    private float downX, downY;
    private int startX, startY;
    private long downAt;
    private boolean moved;

    @Override public boolean onTouch(View view, MotionEvent event) {
      // Returns false once the overlay is gone, so stale touches are not consumed.
      if (overlayParams == null || windowManager == null) return false;
      switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
          downX = event.getRawX();
          downY = event.getRawY();
          startX = overlayParams.x;
          startY = overlayParams.y;
          downAt = SystemClock.elapsedRealtime();
          moved = false;
          // Consuming DOWN is what lets MOVE and UP reach this listener.
          return true;
        case MotionEvent.ACTION_MOVE: {
          float dx = event.getRawX() - downX, dy = event.getRawY() - downY;
          int slop = ViewConfiguration.get(BackgroundService.this).getScaledTouchSlop();
          // Until the finger leaves the touch slop, movement is ignored and the touch may still be
          // a tap.
          if (!moved && Math.abs(dx) < slop && Math.abs(dy) < slop) return true;
          moved = true;
          // Only the left and top edges are bounded.
          overlayParams.x = Math.max(0, startX + (int) dx);
          overlayParams.y = Math.max(0, startY + (int) dy);
          try { windowManager.updateViewLayout(overlay, overlayParams); }
          catch (RuntimeException ignored) {}
          return true;
        }
        case MotionEvent.ACTION_UP:
          if (moved) {
            // The position is saved once per drag, at release, not on every move.
            getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                .putInt("ovx", overlayParams.x).putInt("ovy", overlayParams.y).apply();
          } else if (SystemClock.elapsedRealtime() - downAt < 600) {
            bringGameToFront();
          }
          return true;
        default:
          return true;
      }
    }
  }

  private void bringGameToFront() {
    try {
      Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
      if (intent != null) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
      }
    } catch (RuntimeException error) {
      Log.w(TAG, "bring to front: " + error);
    }
  }
}
