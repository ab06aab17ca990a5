/*
 * Shadow of the device's package manager for what Robolectric lacks in an update: the archive
 * info of a real APK (package name, version and the certificate of its verified signer, read with
 * apksig), and the installed app's own signing certificate, which is the test key the build signs
 * the release with (target/stubs/release/key.p12), as the device would know it.
 */
package com.sollevio.stubs;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import com.android.apksig.ApkVerifier;
import com.android.apksig.apk.ApkUtils;
import com.android.apksig.internal.apk.AndroidBinXmlParser;
import com.android.apksig.util.DataSources;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowSigningInfo;

@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class ShadowUpdatePackageManager extends ShadowApplicationPackageManager {

    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String path, int flags) {
        try {
            return archive(new File(path), flags);
        } catch (Exception unreadable) {
            return null;
        }
    }

    @Implementation
    @Override
    protected PackageInfo getPackageInfo(String packageName, int flags)
            throws PackageManager.NameNotFoundException {
        PackageInfo info = super.getPackageInfo(packageName, flags);
        // For the app's own package the signer is the certificate in the test key store, whereas
        // Android reports the certificates the installed APK was signed with.
        if ((flags & PackageManager.GET_SIGNING_CERTIFICATES) != 0
                && RuntimeEnvironment.getApplication().getPackageName().equals(packageName)) {
            try {
                KeyStore keys = KeyStore.getInstance("PKCS12");
                try (InputStream input = new FileInputStream(
                        new File(StandInServer.dir(), "release/key.p12"))) {
                    keys.load(input, "changeit".toCharArray());
                }
                info.signingInfo = signing(List.of((X509Certificate) keys.getCertificate("release")));
            } catch (Exception unreadable) {
                throw new IllegalStateException("test key", unreadable);
            }
        }
        return info;
    }

    /** The package name, version and, if asked for, verified signers of an APK file. */
    public static PackageInfo archive(File apk, int flags) throws Exception {
        PackageInfo info = new PackageInfo();
        try (RandomAccessFile file = new RandomAccessFile(apk, "r")) {
            AndroidBinXmlParser xml = new AndroidBinXmlParser(
                    ApkUtils.getAndroidManifest(DataSources.asDataSource(file)));
            while (xml.next() != AndroidBinXmlParser.EVENT_START_ELEMENT) {
            }
            // Only package, versionCode and versionName are read, whereas Android's archive info
            // also fills fields such as applicationInfo.
            for (int index = 0; index < xml.getAttributeCount(); index++) {
                switch (xml.getAttributeName(index)) {
                    case "package" -> info.packageName = xml.getAttributeStringValue(index);
                    // Android puts versionCodeMajor in the upper 32 bits of the long version code,
                    // but that part always stays zero here.
                    case "versionCode" -> info.setLongVersionCode(xml.getAttributeIntValue(index) & 0xffffffffL);
                    case "versionName" -> info.versionName = xml.getAttributeStringValue(index);
                    default -> { }
                }
            }
        }
        if ((flags & PackageManager.GET_SIGNING_CERTIFICATES) != 0) {
            ApkVerifier.Result result = new ApkVerifier.Builder(apk).build().verify();
            if (!result.isVerified()) return null;
            info.signingInfo = signing(result.getSignerCertificates());
        }
        return info;
    }

    private static SigningInfo signing(List<X509Certificate> certificates) throws Exception {
        Signature[] signers = new Signature[certificates.size()];
        for (int index = 0; index < signers.length; index++) {
            signers[index] = new Signature(certificates.get(index).getEncoded());
        }
        SigningInfo info = new SigningInfo();
        ((ShadowSigningInfo) Shadow.extract(info)).setSignatures(signers);
        return info;
    }
}
