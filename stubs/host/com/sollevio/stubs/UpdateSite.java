/*
 * Stand-in for the update website, https://updates.example/downloads/: it serves
 * android-latest.json computed from the APK it is given (package, version, size, sha256 and the
 * APK's URL on this host) and the APK itself, on the shared StandInServer. A test may change a
 * field of the manifest to play a broken release.
 */
package com.sollevio.stubs;

import android.content.pm.PackageInfo;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

import org.json.JSONObject;

public final class UpdateSite implements HttpHandler {
    private static File apk;
    private static final Map<String, Object> changes = new HashMap<>();

    /** The release the build makes and signs with the test key. */
    public static File release() {
        return new File(StandInServer.dir(), "release/release.apk");
    }

    /** Serves this APK from now on, with a manifest that tells its own fields. */
    public static synchronized void serve(File file) throws Exception {
        apk = file;
        changes.clear();
        StandInServer.start(new String[] {"/downloads/"}, new HttpHandler[] {new UpdateSite()});
    }

    /** Changes one field of the manifest the site serves. */
    public static synchronized void change(String field, Object value) {
        changes.put(field, value);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] body = null;
            synchronized (UpdateSite.class) {
                if (apk != null && path.equals("/downloads/android-latest.json")) {
                    body = manifest().getBytes(StandardCharsets.UTF_8);
                    exchange.getResponseHeaders().set("Content-Type", "application/json");
                } else if (apk != null && path.equals("/downloads/" + apk.getName())) {
                    body = Files.readAllBytes(apk.toPath());
                    exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
                }
            }
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            // A fixed length makes the server send Content-Length.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(body);
            }
        } catch (IOException failure) {
            throw failure;
        } catch (Exception failure) {
            throw new IOException(failure);
        } finally {
            exchange.close();
        }
    }

    private static String manifest() throws Exception {
        PackageInfo release = ShadowUpdatePackageManager.archive(apk, 0);
        JSONObject manifest = new JSONObject()
                .put("packageName", release.packageName)
                .put("versionCode", release.getLongVersionCode())
                .put("versionName", release.versionName)
                .put("sizeBytes", apk.length())
                .put("sha256", HexFormat.of().formatHex(
                        MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(apk.toPath()))))
                .put("apkUrl", "https://updates.example/downloads/" + apk.getName());
        for (Map.Entry<String, Object> change : changes.entrySet()) {
            manifest.put(change.getKey(), change.getValue());
        }
        return manifest.toString();
    }
}
