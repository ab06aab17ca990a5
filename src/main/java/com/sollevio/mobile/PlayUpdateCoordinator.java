/*
 * Checks a remote JSON manifest for a newer build of this app and, once the user agrees,
 * downloads, verifies and installs it through a package installer session. The user-started check
 * and the quiet background check both fetch the manifest through latest, which validates it into a
 * Release, on one shared single-thread executor, then return to the UI thread to show dialogs and
 * record the outcome in the reminder preferences. The static flags manualPending and
 * backgroundQueued keep each kind of check from being queued twice. A quiet check that finds an
 * update parks it in pendingOffer for up to six hours, so a later foreground call can show it.
 * install checks size, SHA-256, package name, version code and the single signing certificate
 * against the installed app before writing the APK into a session whose result goes to a result
 * activity.
 */
package com.sollevio.mobile;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class PlayUpdateCoordinator {

  private static final String MANIFEST = "https://updates.example/downloads/android-latest.json";
  /**
   * Upper bound on the declared APK size: 200 × 1024 × 1024 = 209,715,200 bytes; release rejects a
   * manifest that declares more.
   */
  private static final long MAX_APK_BYTES = 200L * 1024L * 1024L;
  /**
   * One worker thread, so queued manifest fetches and downloads run one after another in
   * submission order, never concurrently.
   */
  private static final ExecutorService WORK = Executors.newSingleThreadExecutor();
  /**
   * True from the start of a user-started check until its UI callback runs; it blocks a second
   * check and any quiet check meanwhile.
   */
  private static boolean manualPending;
  /**
   * True while a quiet check is queued or running, so repeated checkQuietly calls don't enqueue
   * duplicates.
   */
  private static boolean backgroundQueued;
  /**
   * Update found by a quiet check but not yet shown; cleared once shown, when older than six
   * hours, or when a user check starts.
   */
  private static Release pendingOffer;
  private static long pendingOfferAt;

  private PlayUpdateCoordinator() {
  }

  /**
   * Shows a cancelable progress dialog, fetches the manifest off the UI thread, then shows one
   * result dialog and records the outcome in the reminder preferences.
   */
  static void check(Activity activity) {
    if (activity.isFinishing() || activity.isDestroyed() || manualPending) {
      return;
    }
    manualPending = true;
    // A user check supersedes any parked quiet offer, so the same update is not offered twice.
    pendingOffer = null;
    AlertDialog progress = new GvDialogBuilder(activity)
        .setTitle(AppLanguage.text(activity, R.string.ui_check_updates))
        .setMessage(AppLanguage.text(activity, R.string.ui_page_loading))
        .setNegativeButton(AppLanguage.text(activity, R.string.cancel), null)
        .create();
    progress.show();
    WORK.execute(() -> {
      Release release = null;
      String state;
      try {
        release = latest(activity);
        // For example, manifest versionCode 42 against installed 41 gives "available"; 41 or lower
        // gives "current".
        state = release.versionCode > installedCode(activity) ? "available" : "current";
      } catch (Exception failure) {
        // Any exception from fetching, validating or reading the installed version lands here, so
        // the dialog reports an unknown result instead of the worker failing.
        state = "unknown";
      }
      Release result = release;
      String finalState = state;
      activity.runOnUiThread(() -> {
        manualPending = false;
        // If the user pressed cancel, the progress dialog is no longer showing, so the result is
        // dropped and the reminder preferences stay untouched.
        if (!progress.isShowing()) return;
        progress.dismiss();
        if (activity.isFinishing() || activity.isDestroyed()) return;
        int message = "current".equals(finalState) ? R.string.ui_website_version_current
            : "available".equals(finalState) ? R.string.ui_website_update_available
            : R.string.ui_update_unknown;
        GvDialogBuilder dialog = new GvDialogBuilder(activity);
        dialog
            .setTitle(AppLanguage.text(activity, R.string.ui_check_updates))
            .setMessage(AppLanguage.text(activity, message)
                + ("available".equals(finalState) ? "\n" + result.versionName : ""));
        if ("available".equals(finalState)) {
          dialog
              .setPositiveButton(AppLanguage.text(activity, R.string.ui_install_update), (ignored, which) -> install(activity, result))
              .setNegativeButton(AppLanguage.text(activity, R.string.cancel), null)
              .show();
        } else {
          dialog.setPositiveButton(AppLanguage.text(activity, R.string.close), null).show();
        }
        SharedPreferences reminders = UpdateReminderPolicy.preferences(activity);
        if ("available".equals(finalState)) {
          UpdateReminderPolicy.shown(reminders, result.versionCode);
        } else if ("current".equals(finalState)) {
          UpdateReminderPolicy.succeeded(reminders);
        } else {
          UpdateReminderPolicy.failed(reminders);
        }
      });
    });
  }

  /**
   * Background variant: runs only when the activity is foreground-ready, no check is in flight and
   * the reminder policy says a check is due; an update it finds is parked and offered without a
   * progress dialog.
   */
  static void checkQuietly(Activity activity) {
    if (!UpdateReminderPolicy.foregroundReady(activity) || backgroundQueued || manualPending) {
      return;
    }
    SharedPreferences state = UpdateReminderPolicy.preferences(activity);
    if (pendingOffer != null) {
      // A parked offer younger than six hours (6 × 60 × 60 × 1000 = 21,600,000 ms) is shown
      // without refetching; an older one is dropped and a fresh check may run.
      if (UpdateReminderPolicy.recent(pendingOfferAt, System.currentTimeMillis(), 6L * 60L * 60L * 1000L)) {
        showQuietOffer(activity, state);
        return;
      }
      pendingOffer = null;
    }
    if (!UpdateReminderPolicy.due(state)) {
      return;
    }
    backgroundQueued = true;
    WORK.execute(() -> {
      Release available = null;
      try {
        Release latest = latest(activity);
        if (latest.versionCode > installedCode(activity)) {
          available = latest;
        } else {
          // Here the reminder state is updated on the worker thread, whereas check updates it on
          // the UI thread.
          UpdateReminderPolicy.succeeded(state);
        }
      } catch (Exception failure) {
        UpdateReminderPolicy.failed(state);
      }
      Release result = available;
      activity.runOnUiThread(() -> {
        backgroundQueued = false;
        // Nothing to offer when the app is current or the fetch failed; the preferences were
        // already updated on the worker.
        if (result == null) return;
        pendingOffer = result;
        // Stamped so that a later checkQuietly can show the offer again if showQuietOffer cannot
        // show it now.
        pendingOfferAt = System.currentTimeMillis();
        showQuietOffer(activity, state);
      });
    });
  }

  /**
   * Leaves pendingOffer intact when the activity is not foreground-ready, so a later call can
   * retry. If the policy refuses a prompt for this version against the build's own version code,
   * the offer is discarded and recorded as a success.
   */
  private static void showQuietOffer(Activity activity, SharedPreferences state) {
    if (pendingOffer == null || !UpdateReminderPolicy.foregroundReady(activity)) {
      return;
    }
    Release result = pendingOffer;
    if (!UpdateReminderPolicy.mayPrompt(state, result.versionCode, BuildConfig.VERSION_CODE)) {
      pendingOffer = null;
      UpdateReminderPolicy.succeeded(state);
      return;
    }
    new GvDialogBuilder(activity)
        .setTitle(AppLanguage.text(activity, R.string.ui_check_updates))
        .setMessage(AppLanguage.text(activity, R.string.ui_website_update_available) + "\n" + result.versionName)
        .setPositiveButton(AppLanguage.text(activity, R.string.ui_install_update), (ignored, which) -> install(activity, result))
        .setNegativeButton(AppLanguage.text(activity, R.string.cancel), null)
        .show();
    // Cleared after showing, so the next quiet check does not repeat the same offer.
    pendingOffer = null;
    UpdateReminderPolicy.shown(state, result.versionCode);
  }

  /**
   * check and checkQuietly compare manifest codes against this installed long version code, while
   * showQuietOffer uses BuildConfig.VERSION_CODE.
   */
  private static long installedCode(Activity activity) throws Exception {
    return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).getLongVersionCode();
  }

  /**
   * Throws on a non-200 status, on a media type other than application/json (parameters after ';'
   * are ignored), on an empty body or on a body over 8192 bytes.
   */
  private static Release latest(Activity activity) throws Exception {
    HttpURLConnection connection = connection(new URL(MANIFEST));
    try {
      if (connection.getResponseCode() != 200) throw new IllegalStateException("manifest unavailable");
      String type = connection.getContentType();
      if (type == null || !"application/json".equalsIgnoreCase(type.split(";", 2)[0].trim())) {
        throw new IllegalStateException("manifest content type");
      }
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      try (InputStream input = connection.getInputStream()) {
        byte[] buffer = new byte[1024];
        for (int read; (read = input.read(buffer)) != -1; ) {
          body.write(buffer, 0, read);
          // Checked while reading, so an oversized body stops after at most one extra 1024-byte
          // chunk instead of being buffered whole.
          if (body.size() > 8192) throw new IllegalStateException("manifest size");
        }
      }
      byte[] raw = body.toByteArray();
      if (raw.length == 0 || raw.length > 8192) throw new IllegalStateException("manifest size");
      JSONObject root = new JSONObject(new String(raw, StandardCharsets.UTF_8));
      return release(root, activity.getPackageName());
    } finally {
      connection.disconnect();
    }
  }

  /**
   * Accepts only the fixed HTTPS host on the default port or 443, with no user info. Redirects are
   * off, so a 3xx reply reaches callers as a non-200 status and is rejected.
   */
  private static HttpURLConnection connection(URL url) throws Exception {
    if (!"https".equals(url.getProtocol())
        || !"updates.example".equalsIgnoreCase(url.getHost())
        || (url.getPort() != -1 && url.getPort() != 443)
        || url.getUserInfo() != null) {
      throw new IllegalArgumentException("update origin");
    }
    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    connection.setConnectTimeout(7000);
    connection.setReadTimeout(15000);
    connection.setInstanceFollowRedirects(false);
    connection.setUseCaches(false);
    return connection;
  }

  /**
   * Package name must match; versionCode at least 1; sizeBytes between 1,048,576 and
   * MAX_APK_BYTES; versionName 1–40 letters, digits, '.', '_' or '-'; sha256 exactly 64 hex
   * digits; the APK URL under /downloads/, ending in .apk, with no query or fragment and on the
   * same origin. Missing keys throw from the JSONObject getters.
   */
  private static Release release(JSONObject root, String packageName) throws Exception {
    if (!packageName.equals(root.getString("packageName"))) throw new IllegalArgumentException("package");
    long code = root.getLong("versionCode");
    long size = root.getLong("sizeBytes");
    String name = root.getString("versionName");
    // Lowercased so that it compares equal with hex, which emits lowercase, even when the manifest
    // digest is upper-case.
    String sha = root.getString("sha256").toLowerCase(Locale.ROOT);
    URL url = new URL(root.getString("apkUrl"));
    if (code < 1 || size < 1024 * 1024 || size > MAX_APK_BYTES
        || !name.matches("[A-Za-z0-9._-]{1,40}")
        || !sha.matches("[0-9a-f]{64}")
        || !url.getPath().matches("/downloads/[A-Za-z0-9._-]+\\.apk")
        || url.getQuery() != null
        || url.getRef() != null) {
      throw new IllegalArgumentException("release fields");
    }
    if (!"https".equals(url.getProtocol())
        || !"updates.example".equalsIgnoreCase(url.getHost())
        || (url.getPort() != -1 && url.getPort() != 443)
        || url.getUserInfo() != null) {
      throw new IllegalArgumentException("release origin");
    }
    return new Release(code, name, url, size, sha);
  }

  /**
   * Downloads, verifies and hands the APK to the package installer on the worker thread, behind a
   * non-cancelable progress dialog; any failure shows the unknown-update dialog.
   */
  private static void install(Activity activity, Release release) {
    if (activity.isFinishing() || activity.isDestroyed()) {
      return;
    }
    AlertDialog progress = new GvDialogBuilder(activity)
        .setTitle(AppLanguage.text(activity, R.string.ui_check_updates))
        .setMessage(AppLanguage.text(activity, R.string.ui_page_loading))
        .create();
    progress.setCancelable(false);
    progress.show();
    WORK.execute(() -> {
      boolean success = false;
      File downloaded = null;
      try {
        File directory = new File(activity.getCacheDir(), "verified-update");
        if (!directory.isDirectory() && !directory.mkdirs()) {
          throw new IllegalStateException("update cache");
        }
        // A fresh temp file in its own cache subdirectory, deleted in the finally block once the
        // session holds its own copy or the install has failed.
        downloaded = File.createTempFile("gv-update-", ".apk", directory);
        HttpURLConnection connection = connection(release.apkUrl);
        try {
          if (connection.getResponseCode() != 200) {
            throw new IllegalStateException("update response");
          }
          long declared = connection.getContentLengthLong();
          // A Content-Length of -1 means unknown and is allowed; any known length must equal the
          // manifest's sizeBytes.
          if (declared >= 0 && declared != release.sizeBytes) {
            throw new IllegalStateException("update response size");
          }
          MessageDigest digest = MessageDigest.getInstance("SHA-256");
          long copied = 0;
          try (InputStream input = connection.getInputStream();
              OutputStream output = new FileOutputStream(downloaded)) {
            byte[] buffer = new byte[32768];
            for (int count; (count = input.read(buffer)) != -1; ) {
              copied += count;
              // Stops as soon as the stream exceeds the declared size, before the extra bytes are
              // hashed or written.
              if (copied > release.sizeBytes) throw new IllegalStateException("update size");
              digest.update(buffer, 0, count);
              output.write(buffer, 0, count);
            }
          }
          if (copied != release.sizeBytes || !hex(digest.digest()).equals(release.sha256)) {
            throw new IllegalStateException("update digest");
          }
        } finally {
          connection.disconnect();
        }
        PackageManager packages = activity.getPackageManager();
        PackageInfo candidate = packages.getPackageArchiveInfo(
            downloaded.getAbsolutePath(), PackageManager.GET_SIGNING_CERTIFICATES);
        PackageInfo installed = packages.getPackageInfo(
            activity.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
        // The archive must parse, name this package and carry the manifest's version code, and
        // both the archive and the installed app must report signing info.
        if (candidate == null
            || !activity.getPackageName().equals(candidate.packageName)
            || candidate.getLongVersionCode() != release.versionCode
            || candidate.signingInfo == null
            || installed.signingInfo == null) {
          throw new IllegalStateException("update identity");
        }
        Signature[] newSigners = candidate.signingInfo.getApkContentsSigners();
        Signature[] installedSigners = installed.signingInfo.getApkContentsSigners();
        // Each side needs exactly one content signer, with byte-equal certificates, so packages
        // with several signers are rejected. MessageDigest.isEqual compares in time that does not
        // depend on where the bytes differ.
        if (newSigners.length != 1 || installedSigners.length != 1
            || !MessageDigest.isEqual(
                newSigners[0].toByteArray(), installedSigners[0].toByteArray())) {
          throw new IllegalStateException("update signer");
        }
        PackageInstaller installer = packages.getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
            PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(activity.getPackageName());
        // On Android 12 and later, explicitly require the user to confirm the install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
          params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED);
        }
        int sessionId = installer.createSession(params);
        // If writing or committing throws, the session is abandoned and the exception is rethrown
        // to the outer handler.
        try {
          try (PackageInstaller.Session session = installer.openSession(sessionId);
              InputStream input = new FileInputStream(downloaded)) {
            // The written stream must be closed before the session is committed.
            try (OutputStream output = session.openWrite("base.apk", 0, release.sizeBytes)) {
              byte[] buffer = new byte[32768];
              for (int count; (count = input.read(buffer)) != -1; ) {
                output.write(buffer, 0, count);
              }
              session.fsync(output);
            }
            // Commit only queues the install, and the result arrives through the callback intent,
            // so success below means handed off, not installed.
            session.commit(
                PlayUpdateCoordinator.installerCallback(activity, sessionId).getIntentSender());
          }
        } catch (Exception failure) {
          installer.abandonSession(sessionId);
          throw failure;
        }
        success = true;
      } catch (Exception failure) {
        success = false;
      } finally {
        if (downloaded != null) {
          //noinspection ResultOfMethodCallIgnored
          downloaded.delete();
        }
      }
      boolean result = success;
      // The progress dialog is dismissed on every outcome; only a failure shows a dialog here.
      activity.runOnUiThread(() -> {
        progress.dismiss();
        if (!result && !activity.isFinishing() && !activity.isDestroyed()) {
          new GvDialogBuilder(activity)
              .setTitle(AppLanguage.text(activity, R.string.ui_check_updates))
              .setMessage(AppLanguage.text(activity, R.string.ui_update_unknown))
              .setPositiveButton(AppLanguage.text(activity, R.string.close), null)
              .show();
        }
      });
    });
  }

  /**
   * Builds the intent the installer fires with the session result, opening
   * WebsiteUpdateResultActivity in a new task. The session id is the request code, so different
   * sessions get distinct intents, and the mutable flag lets the installer fill in its status
   * extras.
   */
  static PendingIntent installerCallback(Activity activity, int sessionId) {
    Intent callback = new Intent(activity, WebsiteUpdateResultActivity.class);
    callback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    ActivityOptions options = ActivityOptions.makeBasic();
    // From Android 15 the creator opts in to background activity starts, so the result activity
    // can open when the intent fires; API 36 and later pass the raw mode value.
    if (Build.VERSION.SDK_INT >= 36) {
      options.setPendingIntentCreatorBackgroundActivityStartMode(
          4);
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
      options.setPendingIntentCreatorBackgroundActivityStartMode(
          ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED);
    }
    return PendingIntent.getActivity(activity, sessionId, callback,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE,
        options.toBundle());
  }

  /**
   * Two lowercase hex digits per byte; masking with 0xff turns a byte of -1 into 255, so it prints
   * as ff.
   */
  private static String hex(byte[] bytes) {
    StringBuilder text = new StringBuilder(bytes.length * 2);
    for (byte value : bytes) {
      text.append(String.format(Locale.ROOT, "%02x", value & 0xff));
    }
    return text.toString();
  }

  /**
   * Validated manifest entry; instances come only from release.
   */
  private record Release(long versionCode, String versionName, URL apkUrl, long sizeBytes, String sha256) {}
}
