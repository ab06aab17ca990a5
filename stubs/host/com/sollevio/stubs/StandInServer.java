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
    /** The running server is kept in the JVM's properties, where every class loader finds it. */
    private static final String RUNNING = StandInServer.class.getName();

    private StandInServer() {
    }

    /** The folder the build writes the certificate, hosts file and outbox into. */
    public static File dir() {
        return new File(System.getProperty("stubs.dir", "target/stubs"));
    }

    /**
     * Starts the server once per JVM, and registers the given path prefixes that it does not
     * answer yet; those that it does keep the handler that registered them first, which may come
     * from another class loader (another Robolectric sandbox).
     */
    public static void start(String[] prefixes, HttpHandler[] handlers) throws Exception {
        synchronized (System.getProperties()) {
            HttpsServer server = (HttpsServer) System.getProperties().get(RUNNING);
            if (server == null) {
                server = create();
                if (server == null) return;
                System.getProperties().put(RUNNING, server);
            }
            for (int index = 0; index < prefixes.length; index++) {
                try {
                    server.createContext(prefixes[index], handlers[index]);
                } catch (IllegalArgumentException registered) {
                    // An earlier start registered this prefix.
                }
            }
        }
    }

    /** The started server, or null when another process holds the port. */
    private static HttpsServer create() throws Exception {
        int port = Integer.getInteger("stubs.port", 443);
        HttpsServer created;
        try {
            created = HttpsServer.create(
                    new InetSocketAddress(InetAddress.getByName(
                            System.getProperty("stubs.ip", "127.0.0.1")), port), 50);
        } catch (BindException inUse) {
            return null;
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
        created.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stand-in-server");
            thread.setDaemon(true);
            return thread;
        }));
        created.start();
        return created;
    }
}
