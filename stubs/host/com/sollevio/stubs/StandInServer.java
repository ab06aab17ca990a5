/*
 * Stand-in for the servers the app names and can't reach here (api.control.example and
 * updates.example): one HTTPS server on this machine, with the self-signed certificate the build
 * makes (target/stubs/tls), reached through -Djdk.net.hosts.file and -Djavax.net.ssl.trustStore.
 * Each stand-in registers its own path prefix here.
 */
package com.sollevio.stubs;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {
    private static HttpsServer server;

    private StandInServer() {
    }

    /** The folder the build writes the certificate, hosts file and outbox into. */
    public static File dir() {
        return new File(System.getProperty("stubs.dir", "target/stubs"));
    }

    /**
     * Starts the server once per class loader, with the given path prefixes. A server that another
     * class loader of this JVM started already holds the port; it answers the same paths.
     */
    public static synchronized void start(String[] prefixes, HttpHandler[] handlers) throws Exception {
        if (server != null) return;
        int port = Integer.getInteger("stubs.port", 443);
        HttpsServer created;
        try {
            created = HttpsServer.create(
                    new InetSocketAddress(InetAddress.getByName(
                            System.getProperty("stubs.ip", "127.0.0.1")), port), 50);
        } catch (BindException inUse) {
            return;
        }
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(new File(dir(), "tls/server.p12"))) {
            keys.load(input, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        created.setHttpsConfigurator(new HttpsConfigurator(context));
        for (int index = 0; index < prefixes.length; index++) {
            created.createContext(prefixes[index], handlers[index]);
        }
        created.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stand-in-server");
            thread.setDaemon(true);
            return thread;
        }));
        created.start();
        server = created;
    }
}
