package com.sollevio.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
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
    private static final String GEOIP =
            "{\"name\":\"geoip.dat\",\"sha256\":\"638fb144f00b94f1240ff634e63837c31841b308ab17dac64ff91875f1b8520c\"}";
    private static final String GEOSITE =
            "{\"name\":\"geosite.dat\",\"sha256\":\"b28b81896eb41688b5ac068e9c37b802a9bc8d0b787935dd9f53ad8fc0fccdab\"}";

    private byte[] asset(String name) throws Exception {
        try (var input = app.getAssets().open("routing/" + name)) {
            return input.readAllBytes();
        }
    }

    /** The app's context with routing assets of its own. */
    private Context withAssets(String manifest, byte[] geoip) throws Exception {
        File zip = new File(app.getCacheDir(), "routing-" + System.nanoTime() + ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            String[] entries = {"manifest.json", "geoip.dat", "geosite.dat"};
            byte[][] bodies = {manifest.getBytes(StandardCharsets.UTF_8), geoip, asset("geosite.dat")};
            for (int i = 0; i < 3; i++) {
                out.putNextEntry(new ZipEntry("assets/routing/" + entries[i]));
                out.write(bodies[i]);
            }
        }
        AssetManager assets = new AssetManager();
        assets.addAssetPath(zip.getPath());
        return new ContextWrapper(app) {
            @Override public AssetManager getAssets() { return assets; }
        };
    }

    @Test
    public void copiesBothFilesAndKeepsAnIntactCopy() throws Exception {
        RoutingAssets.ensure(app);
        File geoip = new File(app.getFilesDir(), "geoip.dat");
        assertArrayEquals(asset("geoip.dat"), Files.readAllBytes(geoip.toPath()));
        assertArrayEquals(asset("geosite.dat"), Files.readAllBytes(new File(app.getFilesDir(), "geosite.dat").toPath()));
        geoip.setLastModified(1_000_000L);
        RoutingAssets.ensure(app);
        assertEquals(1_000_000L, geoip.lastModified());
        Files.write(geoip.toPath(), new byte[]{1});
        RoutingAssets.ensure(app);
        assertArrayEquals(asset("geoip.dat"), Files.readAllBytes(geoip.toPath()));
    }

    private void refused(String manifest, byte[] geoip, String message) throws Exception {
        try {
            RoutingAssets.ensure(withAssets(manifest, geoip));
            fail(message);
        } catch (Exception expected) {
            assertEquals(message, expected.getMessage());
        }
    }

    @Test
    public void refusesABadManifestOrChecksumAndKeepsThePreviousFile() throws Exception {
        byte[] geoip = asset("geoip.dat");
        refused("{\"assets\":[" + GEOIP + "]}", geoip, "Incomplete routing assets");
        refused("{\"assets\":[" + GEOIP + "," + GEOSITE + "," + GEOSITE + "]}", geoip, "Incomplete routing assets");
        refused("{\"assets\":[" + GEOIP + "," + GEOSITE.replace("geosite.dat", "../geosite.dat") + "]}",
                geoip, "Invalid routing asset manifest");
        refused("{\"assets\":[" + GEOIP.replace("638fb", "638FB") + "," + GEOSITE + "]}",
                geoip, "Invalid routing asset manifest");
        File target = new File(app.getFilesDir(), "geoip.dat");
        Files.write(target.toPath(), new byte[]{9});
        refused("{\"assets\":[" + GEOIP + "," + GEOSITE + "]}", new byte[]{1, 2}, "Routing asset checksum mismatch");
        assertArrayEquals(new byte[]{9}, Files.readAllBytes(target.toPath()));
    }
}
