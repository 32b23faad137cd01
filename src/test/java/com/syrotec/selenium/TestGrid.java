/*
 * A JUnit rule that gives every test class the same running node and local HTTPS artifact server,
 * plus helpers that build fixtures and talk to the node. The first before() call in the JVM
 * creates a key pair with keytool, points the JVM trust store at it, launches the node in-process,
 * and then starts the server with that key. The server's handler answers only paths registered by
 * serve() and counts each request in downloads. The server, the artifact map and the counter are
 * static, so they are shared by every test in the run.
 */
package com.syrotec.selenium;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.syrotec.selenium.objects.StandaloneApp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.rules.ExternalResource;
import org.openqa.grid.selenium.GridLauncherV3;

/**
 * Starts the node from config/node.json once, and serves artifacts over HTTPS from 127.0.0.1, which
 * stubs/hosts also names desktop-builds.example. The node trusts the server's self-signed
 * certificate through javax.net.ssl.trustStore. After each test the root folder is removed.
 */
public class TestGrid extends ExternalResource {
    /**
     * Plain HTTP on port 5555; call() appends its query string directly to this URL.
     */
    public static final String DESKTOP_APP = "http://127.0.0.1:5555/extra/DesktopApp";
    /**
     * Counts every request the artifact server answers, 404s included, so tests compare a reading
     * taken before and after to see whether a download happened.
     */
    public static final AtomicInteger downloads = new AtomicInteger();
    /**
     * Keyed by request path with a leading slash, as serve() stores it; tests write it while the
     * handler reads it on the server's thread.
     */
    private static final Map<String, byte[]> artifacts = new ConcurrentHashMap<>();
    /**
     * Used as the keystore password, the key password and the trust store password alike.
     */
    private static final char[] password = "changeit".toCharArray();
    /**
     * Stays null until start() completes, and its non-null value is what marks setup as done.
     */
    private static HttpsServer server;

    @Override
    protected void before() throws IOException, InterruptedException, GeneralSecurityException {
        start();
    }

    @Override
    protected void after() {
        // Runs after every test so that one test's installs cannot satisfy another's checks;
        // deleteQuietly does not throw when the folder is already gone.
        FileUtils.deleteQuietly(new File(StandaloneApp.getRootFolder()));
    }

    /**
     * Synchronized with the null check so that only the first call in the JVM does any work. The
     * trust store properties must be set before anything in this JVM first builds the default SSL
     * context, which reads them once, so they come before the node is launched.
     */
    private static synchronized void start() throws IOException, InterruptedException, GeneralSecurityException {
        if (server != null) { return; }
        File keystore = new File("target/artifacts.p12");
        // Removing the old store first makes keytool write a fresh one instead of failing on an
        // alias that already exists.
        FileUtils.deleteQuietly(keystore);
        // waitFor blocks until the store is written, since it is loaded just below; the
        // certificate names only desktop-builds.example, so a client that checks host names
        // accepts it under that name alone.
        new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA", "-validity", "2",
                "-dname", "CN=desktop-builds.example", "-ext", "SAN=dns:desktop-builds.example", "-storetype", "PKCS12",
                "-keystore", keystore.getPath(), "-storepass", new String(password)).inheritIO().start().waitFor();
        System.setProperty("javax.net.ssl.trustStore", keystore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", new String(password));
        new GridLauncherV3().launch(new String[] {"-role", "node", "-nodeConfig", "config/node.json"});
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) { keys.load(in, password); }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        // Null trust managers and random source select the defaults; the server only needs to
        // present its own key.
        context.init(keyManagers.getKeyManagers(), null, null);
        // Port 0 lets the system pick a free port, which serve() reads back; a backlog of 0 means
        // the system default.
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", exchange -> {
            // Only the path is looked up, so a query string on the request is ignored.
            byte[] body = artifacts.get(exchange.getRequestURI().getPath());
            downloads.incrementAndGet();
            // A length of -1 tells the server that no body follows, which is what a 404 sends
            // here.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) { exchange.getResponseBody().write(body); }
            exchange.close();
        });
        server.start();
    }

    /** Serves the content under /name and returns its URL on the given host. */
    public static String serve(String host, String name, byte[] content) {
        artifacts.put("/" + name, content);
        return String.format("https://%s:%d/%s", host, server.getAddress().getPort(), name);
    }

    /** A ZIP holding each of the named entries. */
    public static byte[] zip(String... entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String entry : entries) {
                // Each entry's body is its own name in UTF-8, so zip("a") holds one entry "a"
                // containing "a"; names such as "../x" are stored exactly as given.
                zip.putNextEntry(new ZipEntry(entry));
                zip.write(entry.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Closing the ZipOutputStream in the try block writes the central directory, so the bytes
        // are complete only at this point.
        return bytes.toByteArray();
    }

    /** Sends the request to the node's DesktopApp servlet and returns the status and body. */
    public static String[] call(String method, String query, String form) throws IOException {
        // The query must be empty or begin with "?", since it is joined to the URL as is.
        HttpURLConnection connection = (HttpURLConnection) new URL(DESKTOP_APP + query).openConnection();
        connection.setRequestMethod(method);
        if (form != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) { out.write(form.getBytes(StandardCharsets.UTF_8)); }
        }
        int status = connection.getResponseCode();
        // The error stream can be null when the answer has no body, and that case becomes an empty
        // string; a bodiless success reads as {"204", ""}.
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        return new String[] {String.valueOf(status), in == null ? "" : IOUtils.toString(in, StandardCharsets.UTF_8)};
    }

    /** Runs a copy of sleep under the app's process name, from a folder that is removed when it ends. */
    public static Process startApp() throws IOException {
        // Copies sleep under the name TwitchUI.exe, so killing the app by process name hits this
        // process, which otherwise runs for 60 seconds.
        Path folder = Files.createTempDirectory("app");
        File binary = folder.resolve("TwitchUI.exe").toFile();
        FileUtils.copyFile(new File("/bin/sleep"), binary);
        binary.setExecutable(true);
        Process process = new ProcessBuilder(binary.getPath(), "60").start();
        // On Unix a running process keeps its executable open, so deleting the folder right after
        // start does not stop it.
        FileUtils.deleteDirectory(folder.toFile());
        return process;
    }
}
