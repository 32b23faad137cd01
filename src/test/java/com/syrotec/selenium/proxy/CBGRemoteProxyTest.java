/*
 * Drives CBGRemoteProxy the way the hub does, against the live node and artifact server from
 * TestGrid. getNewSession adds a chromeOptions binary inside the install folder, beforeSession has
 * the node's DesktopApp servlet install the artifact, and afterSession kills the app. Requests
 * without an artifact URL are left alone. A node that refuses the request, or that cannot be
 * reached, turns beforeSession into a RuntimeException. The rule clears the install root after
 * each test.
 */
package com.syrotec.selenium.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.syrotec.selenium.TestGrid;
import com.syrotec.selenium.objects.StandaloneApp;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.openqa.grid.common.RegistrationRequest;
import org.openqa.grid.internal.BaseRemoteProxy;
import org.openqa.grid.internal.DefaultGridRegistry;
import org.openqa.grid.internal.TestSession;
import org.openqa.grid.internal.utils.configuration.GridHubConfiguration;
import org.openqa.grid.internal.utils.configuration.GridNodeConfiguration;
import org.openqa.grid.web.Hub;

public class CBGRemoteProxyTest {

    @Rule
    public final TestGrid grid = new TestGrid();

    /** The proxy the hub makes when the node from config/node.json, on the given port, registers. */
    private static CBGRemoteProxy proxy(int port) {
        Hub hub = new Hub(GridHubConfiguration.loadFromJSON("config/hub.json"));
        GridNodeConfiguration node = GridNodeConfiguration.loadFromJSON("config/node.json");
        // Overriding the port lets proxy(1) aim at a port with nothing listening.
        node.port = port;
        // Each call builds its own hub and registry, so the proxies share no state.
        return BaseRemoteProxy.getNewInstance(RegistrationRequest.build(node), DefaultGridRegistry.newInstance(hub));
    }

    private static Map<String, Object> request(Map<String, Object> desktopApp) {
        Map<String, Object> caps = new HashMap<>();
        caps.put("browserName", "chrome");
        caps.put("osPlatform", "windows");
        Map<String, Object> cbg = new HashMap<>();
        cbg.put("desktopApp", desktopApp);
        caps.put("cbg", cbg);
        return caps;
    }

    private static Map<String, Object> desktopApp(String artifactURL) {
        Map<String, Object> desktopApp = new HashMap<>();
        desktopApp.put("artifactURL", artifactURL);
        // Uses a backslash path, which the proxy joins to the install folder with another
        // backslash.
        desktopApp.put("binaryRelativePath", "bin\\TwitchUI.exe");
        return desktopApp;
    }

    @Test
    public void sessionInstallsTheAppAndKillsItAfter() throws Exception {
        // The zip entry uses forward slashes, while the binary path in the capabilities uses
        // backslashes.
        String url = TestGrid.serve("desktop-builds.example", "app-1.2.zip", TestGrid.zip("bin/TwitchUI.exe"));
        String folder = StandaloneApp.buildFullArtifactPath(url);
        CBGRemoteProxy proxy = proxy(5555);

        TestSession session = proxy.getNewSession(request(desktopApp(url)));
        Map<?, ?> chromeOptions = (Map<?, ?>) session.getRequestedCapabilities().get("chromeOptions");
        // For example, with the folder F and the path bin\TwitchUI.exe, the expected binary is
        // F\bin\TwitchUI.exe.
        assertEquals(folder + "\\bin\\TwitchUI.exe", chromeOptions.get("binary"));

        proxy.beforeSession(session);
        // Only beforeSession downloads and unpacks, so this file appears only after the session
        // starts.
        assertTrue(new File(folder, "bin/TwitchUI.exe").isFile());

        // Started before afterSession so that the kill has a running target.
        Process app = TestGrid.startApp();
        proxy.afterSession(session);
        // true means the process ended within 5 seconds, well short of sleep's 60, so it was
        // killed.
        assertTrue(app.waitFor(5, TimeUnit.SECONDS));
        // afterSession kills the app but leaves the install folder in place.
        assertTrue(new File(folder).isDirectory());
    }

    @Test
    public void mergeKeepsGivenOptionsAndSkipsNonDesktopRequests() throws Exception {
        CBGRemoteProxy proxy = proxy(5555);
        Map<String, Object> given = request(desktopApp("https://desktop-builds.example/app-1.2.zip"));
        LinkedHashMap<String, Object> chromeOptions = new LinkedHashMap<>();
        chromeOptions.put("binary", "/opt/app/TwitchUI.exe");
        given.put("chromeOptions", chromeOptions);
        // A binary the request already names is kept rather than overwritten.
        assertEquals("/opt/app/TwitchUI.exe", ((Map<?, ?>) proxy.getNewSession(given).getRequestedCapabilities().get("chromeOptions")).get("binary"));

        Map<String, Object> otherMap = request(desktopApp("https://desktop-builds.example/app-1.2.zip"));
        // The options map is a mutable copy because merging adds a binary key next to the given
        // args.
        otherMap.put("chromeOptions", new HashMap<>(Collections.singletonMap("args", "--headless")));
        Map<?, ?> merged = (Map<?, ?>) proxy.getNewSession(otherMap).getRequestedCapabilities().get("chromeOptions");
        assertEquals("--headless", merged.get("args"));
        assertTrue(merged.containsKey("binary"));

        Map<String, Object> withoutCbg = request(null);
        withoutCbg.remove("cbg");
        Map<String, Object> withoutURL = request(desktopApp(null));
        // Neither request carries an artifact URL: one has no cbg entry and the other has a null
        // artifactURL.
        for (Map<String, Object> caps : new Map[] {withoutCbg, withoutURL}) {
            TestSession session = proxy.getNewSession(caps);
            assertFalse(session.getRequestedCapabilities().containsKey("chromeOptions"));
            proxy.beforeSession(session);
            // Passes only if beforeSession installed nothing, because any install would create the
            // root folder.
            assertFalse(new File(StandaloneApp.getRootFolder()).exists());
        }
    }

    @Test
    public void nodeRefusalOrNoAnswerFailsTheSession() throws Exception {
        String offWhitelist = TestGrid.serve("127.0.0.1", "app-2.0.zip", TestGrid.zip("bin/TwitchUI.exe"));
        assertSessionFails(proxy(5555), offWhitelist, "Unexpected response code 422");
        // Nothing listens on port 1, so the connection is refused and the error message starts
        // with the exception's class name.
        assertSessionFails(proxy(1), "https://desktop-builds.example/app-1.2.zip", "org.apache.http.conn.HttpHostConnectException");
    }

    /**
     * fail throws an AssertionError, which is not a RuntimeException, so the catch below does not
     * swallow it.
     */
    private static void assertSessionFails(CBGRemoteProxy proxy, String artifactURL, String message) {
        TestSession session = proxy.getNewSession(request(desktopApp(artifactURL)));
        try {
            proxy.beforeSession(session);
            fail("the session must fail when the node does not install the app");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith(message));
        }
    }
}
