/*
 * Copies the two routing data files bundled under routing/ in the app assets into the app's
 * private files directory, checking each against a SHA-256 listed in a bundled manifest. ensure
 * reads and validates the manifest first. It skips any file whose copy on disk already hashes to
 * the expected value. Otherwise it streams the asset through AtomicFile while hashing it, so a
 * partly written or mismatched copy is discarded rather than committed. hash and hex produce the
 * lowercase hex digest used in both comparisons.
 */
package com.sollevio.mobile;

import android.content.Context;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RoutingAssets {
  private RoutingAssets() {
  }

  /**
   * Synchronized on the class, so concurrent callers never write the targets at the same time. Any
   * manifest or asset problem is thrown, and files committed before the failure stay in place.
   */
  public static synchronized void ensure(Context context) throws Exception {
    byte[] manifestBytes;
    try (InputStream input = context.getAssets().open("routing/manifest.json");
         ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[4096];
      int count;
      while ((count = input.read(buffer)) != -1) {
        // The size is checked before writing, so the 16 KiB cap is exact: 16384 bytes pass and
        // 16385 fail.
        if (output.size() + count > 16 * 1024) throw new IOException("Manifest too large");
        output.write(buffer, 0, count);
      }
      manifestBytes = output.toByteArray();
    }
    JSONObject manifest = new JSONObject(new String(manifestBytes, StandardCharsets.UTF_8));
    JSONArray assets = manifest.getJSONArray("assets");
    if (assets.length() != 2) throw new IOException("Incomplete routing assets");
    for (int index = 0; index < assets.length(); index += 1) {
      JSONObject asset = assets.getJSONObject(index);
      String name = asset.getString("name");
      String expected = asset.getString("sha256");
      // Only the two known names are accepted, which keeps the target a plain file in the files
      // directory. The digest must be 64 lowercase hex characters, the form hex produces.
      if (!("geoip.dat".equals(name) || "geosite.dat".equals(name))
          || !expected.matches("[a-f0-9]{64}")) {
        throw new IOException("Invalid routing asset manifest");
      }
      File target = new File(context.getFilesDir(), name);
      // An existing copy that already matches is kept without rewriting.
      if (target.isFile() && expected.equals(hash(target))) continue;
      AtomicFile atomic = new AtomicFile(target);
      FileOutputStream output = atomic.startWrite();
      try (InputStream input = context.getAssets().open("routing/" + name)) {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[8192];
        int total = 0;
        int count;
        while ((count = input.read(buffer)) != -1) {
          total += count;
          // The cap is 8 MiB (8388608 bytes), and it is checked before the chunk that would cross
          // it is written.
          if (total > 8 * 1024 * 1024) throw new IOException("Routing asset too large");
          output.write(buffer, 0, count);
          digest.update(buffer, 0, count);
        }
        // The digest covers exactly the bytes written, so the file is committed only if the copied
        // content matches the manifest.
        if (!expected.equals(hex(digest.digest()))) {
          throw new IOException("Routing asset checksum mismatch");
        }
        atomic.finishWrite(output);
      } catch (Exception error) {
        atomic.failWrite(output);
        throw error;
      }
    }
  }

  private static String hash(File file) throws Exception {
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    try (InputStream input = new FileInputStream(file)) {
      byte[] buffer = new byte[8192];
      int count;
      while ((count = input.read(buffer)) != -1) digest.update(buffer, 0, count);
    }
    return hex(digest.digest());
  }

  private static String hex(byte[] value) {
    StringBuilder text = new StringBuilder();
    // item & 0xff turns a negative byte such as -1 into 255, which prints as ff. Locale.ROOT keeps
    // the digits ASCII.
    for (byte item : value) text.append(String.format(Locale.ROOT, "%02x", item & 0xff));
    return text.toString();
  }
}
