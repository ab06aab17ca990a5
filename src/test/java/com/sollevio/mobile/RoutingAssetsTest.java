/*
 * Checks RoutingAssets.ensure, which copies routing data files from the app assets into the files
 * directory. The first test compares the copies byte for byte. It also shows that a matching copy
 * is left untouched, judged by its modification time, and that a damaged copy is replaced. The
 * second test loads a zip of substitute assets around a changed manifest or geoip data. It checks
 * each refusal message and that a checksum failure leaves the earlier copy in place.
 */
package com.sollevio.mobile;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RoutingAssetsTest {
    private final Context app = RuntimeEnvironment.getApplication();

    private byte[] asset(String name) throws Exception {
        // Reads the packaged file from the routing asset folder, as the reference the copies must
        // equal.
        try (var input = app.getAssets().open("routing/" + name)) {
            return input.readAllBytes();
        }
    }

    private byte[] copy(String name) throws Exception {
        return Files.readAllBytes(new File(app.getFilesDir(), name).toPath());
    }

    /** Runs ensure over assets with this manifest and geoip.dat. */
    private void ensureWith(String manifest, byte[] geoip) throws Exception {
        // Packs three entries under assets/routing/ into a temp zip and adds it as the asset path,
        // so ensure reads these bytes in place of the packaged ones. geosite.dat stays the
        // packaged file.
        File zip = File.createTempFile("routing", ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            Object[] entries = {"manifest.json", manifest.getBytes(), "geoip.dat", geoip, "geosite.dat", asset("geosite.dat")};
            // The array holds name and bytes pairs, so the index steps by 2 over six slots.
            for (int i = 0; i < 6; i += 2) {
                out.putNextEntry(new ZipEntry("assets/routing/" + entries[i]));
                out.write((byte[]) entries[i + 1]);
            }
        }
        AssetManager assets = new AssetManager();
        assets.addAssetPath(zip.getPath());
        RoutingAssets.ensure(new ContextWrapper(app) {
            @Override public AssetManager getAssets() { return assets; }
        });
    }

    @Test
    public void copiesBothFilesAndKeepsAnIntactCopy() throws Exception {
        RoutingAssets.ensure(app);
        assertArrayEquals(asset("geoip.dat"), copy("geoip.dat"));
        assertArrayEquals(asset("geosite.dat"), copy("geosite.dat"));
        File geoip = new File(app.getFilesDir(), "geoip.dat");
        // A marker timestamp that survives the next ensure shows a copy matching its asset is not
        // rewritten.
        geoip.setLastModified(1_000_000L);
        RoutingAssets.ensure(app);
        assertEquals(1_000_000L, geoip.lastModified());
        // A one-byte overwrite damages the copy; ensure must restore the full asset.
        Files.write(geoip.toPath(), new byte[]{1});
        RoutingAssets.ensure(app);
        assertArrayEquals(asset("geoip.dat"), copy("geoip.dat"));
    }

    @Test
    public void refusesABadManifestOrChecksumAndKeepsThePreviousFile() throws Exception {
        String manifest = new String(asset("manifest.json"));
        // Three bad manifests: one with an empty asset list, one whose geosite path climbs with
        // ../, and one that upper-cases the 638fb text. Each must fail with its listed message.
        String[][] refused = {{"{assets:[]}", "Incomplete routing assets"},
                {manifest.replace("\"geosite.dat", "\"../geosite.dat"), "Invalid routing asset manifest"},
                {manifest.replace("638fb", "638FB"), "Invalid routing asset manifest"}};
        for (String[] bad : refused) {
            assertEquals(bad[1], assertThrows(Exception.class, () -> ensureWith(bad[0], asset("geoip.dat"))).getMessage());
        }
        // The marker byte 9 must still be there after the checksum failure, so a rejected file
        // never replaces the previous copy.
        Files.write(new File(app.getFilesDir(), "geoip.dat").toPath(), new byte[]{9});
        assertEquals("Routing asset checksum mismatch",
                assertThrows(Exception.class, () -> ensureWith(manifest, new byte[]{1, 2})).getMessage());
        assertArrayEquals(new byte[]{9}, copy("geoip.dat"));
    }
}
