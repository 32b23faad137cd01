package com.syrotec.selenium.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.syrotec.selenium.TestGrid;
import com.syrotec.selenium.objects.StandaloneApp;

import java.io.File;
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

    /** The proxy the hub makes when the node from config/node.json registers. */
    private static CBGRemoteProxy proxy() {
        Hub hub = new Hub(GridHubConfiguration.loadFromJSON("config/hub.json"));
        RegistrationRequest request = RegistrationRequest.build(GridNodeConfiguration.loadFromJSON("config/node.json"));
        return BaseRemoteProxy.getNewInstance(request, DefaultGridRegistry.newInstance(hub));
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
        desktopApp.put("binaryRelativePath", "bin\\TwitchUI.exe");
        return desktopApp;
    }

    @Test
    public void sessionInstallsTheAppAndKillsItAfter() throws Exception {
        String url = TestGrid.serve("desktop-builds.example", "app-1.2.zip", TestGrid.zip("bin/TwitchUI.exe"));
        String folder = StandaloneApp.buildFullArtifactPath(url);
        CBGRemoteProxy proxy = proxy();

        TestSession session = proxy.getNewSession(request(desktopApp(url)));
        Map<?, ?> chromeOptions = (Map<?, ?>) session.getRequestedCapabilities().get("chromeOptions");
        assertEquals(folder + "\\bin\\TwitchUI.exe", chromeOptions.get("binary"));

        proxy.beforeSession(session);
        assertTrue(new File(folder, "bin/TwitchUI.exe").isFile());

        Process app = TestGrid.startApp();
        proxy.afterSession(session);
        assertTrue(app.waitFor(5, TimeUnit.SECONDS));
        assertTrue(new File(folder).isDirectory());
    }

    @Test
    public void mergeKeepsGivenBinaryAndSkipsNonDesktopRequests() throws Exception {
        CBGRemoteProxy proxy = proxy();
        Map<String, Object> given = request(desktopApp("http://desktop-builds.example/app-1.2.zip"));
        LinkedHashMap<String, Object> chromeOptions = new LinkedHashMap<>();
        chromeOptions.put("binary", "/opt/app/TwitchUI.exe");
        given.put("chromeOptions", chromeOptions);
        assertEquals("/opt/app/TwitchUI.exe", ((Map<?, ?>) proxy.getNewSession(given).getRequestedCapabilities().get("chromeOptions")).get("binary"));

        Map<String, Object> withoutCbg = request(null);
        withoutCbg.remove("cbg");
        Map<String, Object> withoutURL = request(desktopApp(null));
        for (Map<String, Object> caps : new Map[] {withoutCbg, withoutURL}) {
            TestSession session = proxy.getNewSession(caps);
            assertFalse(session.getRequestedCapabilities().containsKey("chromeOptions"));
            proxy.beforeSession(session);
            assertFalse(new File(StandaloneApp.getRootFolder()).exists());
        }
    }

    @Test
    public void nodeRefusalFailsTheSession() throws Exception {
        CBGRemoteProxy proxy = proxy();
        String offWhitelist = TestGrid.serve("127.0.0.1", "app-2.0.zip", TestGrid.zip("bin/TwitchUI.exe"));
        TestSession session = proxy.getNewSession(request(desktopApp(offWhitelist)));
        try {
            proxy.beforeSession(session);
            fail("a 422 from the node must fail the session");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Unexpected response code 422"));
        }
    }
}
