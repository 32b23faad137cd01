package com.syrotec.selenium;

import com.sun.net.httpserver.HttpServer;
import com.syrotec.selenium.objects.StandaloneApp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.rules.ExternalResource;
import org.openqa.grid.selenium.GridLauncherV3;

/**
 * Starts the node from config/node.json once, and serves artifacts from 127.0.0.1, which
 * stubs/hosts also names desktop-builds.example. After each test the root folder is removed.
 */
public class TestGrid extends ExternalResource {
    public static final String DESKTOP_APP = "http://127.0.0.1:5555/extra/DesktopApp";
    public static final AtomicInteger downloads = new AtomicInteger();
    private static final Map<String, byte[]> artifacts = new ConcurrentHashMap<>();
    private static HttpServer server;

    @Override
    protected void before() throws IOException {
        start();
    }

    @Override
    protected void after() {
        FileUtils.deleteQuietly(new File(StandaloneApp.getRootFolder()));
    }

    private static synchronized void start() throws IOException {
        if (server != null) { return; }
        new GridLauncherV3().launch(new String[] {"-role", "node", "-nodeConfig", "config/node.json"});
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = artifacts.get(exchange.getRequestURI().getPath());
            downloads.incrementAndGet();
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) { exchange.getResponseBody().write(body); }
            exchange.close();
        });
        server.start();
    }

    /** Serves the content under /name and returns its URL on the given host. */
    public static String serve(String host, String name, byte[] content) {
        artifacts.put("/" + name, content);
        return String.format("http://%s:%d/%s", host, server.getAddress().getPort(), name);
    }

    /** A ZIP holding each of the named entries. */
    public static byte[] zip(String... entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String entry : entries) {
                zip.putNextEntry(new ZipEntry(entry));
                zip.write(entry.getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }

    /** Sends the request to the node's DesktopApp servlet and returns the status and body. */
    public static String[] call(String method, String query, String form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(DESKTOP_APP + query).openConnection();
        connection.setRequestMethod(method);
        if (form != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) { out.write(form.getBytes(StandardCharsets.UTF_8)); }
        }
        int status = connection.getResponseCode();
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        return new String[] {String.valueOf(status), in == null ? "" : IOUtils.toString(in, StandardCharsets.UTF_8)};
    }

    /** Runs a copy of sleep under the app's process name, from a folder that is removed when it ends. */
    public static Process startApp() throws IOException {
        Path folder = Files.createTempDirectory("app");
        File binary = folder.resolve("TwitchUI.exe").toFile();
        FileUtils.copyFile(new File("/bin/sleep"), binary);
        binary.setExecutable(true);
        Process process = new ProcessBuilder(binary.getPath(), "60").start();
        FileUtils.deleteDirectory(folder.toFile());
        return process;
    }
}
