/*
 * Calls the node's DesktopApp servlet over HTTP through TestGrid.call. A POST with artifactURL
 * downloads a zip and unpacks it into a folder named after the archive, and a repeat of the same
 * URL downloads nothing. DELETE kills the app and by default also uninstalls it. Each failure
 * answers with its Error's status code and a JSON body.
 */
package com.syrotec.selenium.servlets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.syrotec.selenium.TestGrid;
import com.syrotec.selenium.objects.StandaloneApp;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;

public class DesktopAppTest {
    /**
     * The name the certificate is issued for, so artifact URLs built with it pass the node's
     * checks.
     */
    private static final String host = "desktop-builds.example";

    @Rule
    public final TestGrid grid = new TestGrid();

    @Test
    public void postInstallsTheZipOnce() throws Exception {
        String url = TestGrid.serve(host, "app-1.2.zip", TestGrid.zip("bin/TwitchUI.exe", "readme.txt"));
        // A baseline is needed because the counter is static and grows across every test in the
        // run.
        int downloads = TestGrid.downloads.get();

        assertEquals("204", TestGrid.call("POST", "", "artifactURL=" + url)[0]);
        File folder = new File(StandaloneApp.getRootFolder(), "app-1.2");
        assertTrue(new File(folder, "bin/TwitchUI.exe").isFile());
        assertTrue(new File(folder, "readme.txt").isFile());
        // Only the unpacked contents remain, not the archive itself.
        assertFalse(new File(StandaloneApp.getRootFolder(), "app-1.2.zip").exists());

        assertEquals("204", TestGrid.call("POST", "", "artifactURL=" + url)[0]);
        // Both POSTs together raised the counter by one, so the second install of the same URL
        // downloaded nothing.
        assertEquals(downloads + 1, TestGrid.downloads.get());
    }

    @Test
    public void deleteKillsTheAppAndUninstallsByDefault() throws Exception {
        String url = TestGrid.serve(host, "app-1.3.zip", TestGrid.zip("bin/TwitchUI.exe"));
        TestGrid.call("POST", "", "artifactURL=" + url);
        File folder = new File(StandaloneApp.buildFullArtifactPath(url));
        Process app = TestGrid.startApp();

        // kill=true with uninstall=false stops the app but keeps its folder.
        assertEquals("204", TestGrid.call("DELETE", "?kill=true&uninstall=false", null)[0]);
        assertTrue(app.waitFor(5, TimeUnit.SECONDS));
        assertTrue(folder.isDirectory());

        // Without parameters DELETE also uninstalls, which removes the whole root folder.
        assertEquals("204", TestGrid.call("DELETE", "", null)[0]);
        assertFalse(new File(StandaloneApp.getRootFolder()).exists());
    }

    @Test
    public void errorsAnswerTheirStatusAndJsonBody() throws Exception {
        // The cases run from no form at all, through an empty value, a URL that cannot parse, a
        // loopback host, plain http on the allowed host and a port with nothing listening, to a
        // body that is not a zip.
        assertError(DesktopApp.Error.MissingArtifactURL, TestGrid.call("POST", "", null));
        assertError(DesktopApp.Error.MissingArtifactURL, TestGrid.call("POST", "", "artifactURL="));
        assertError(DesktopApp.Error.MalformedURL, TestGrid.call("POST", "", "artifactURL=not-a-url"));
        assertError(DesktopApp.Error.UnauthorizedURL, TestGrid.call("POST", "", "artifactURL=" + TestGrid.serve("127.0.0.1", "app-2.0.zip", TestGrid.zip("a"))));
        String plainHttp = TestGrid.serve(host, "app-2.1.zip", TestGrid.zip("a")).replace("https:", "http:");
        assertError(DesktopApp.Error.UnauthorizedURL, TestGrid.call("POST", "", "artifactURL=" + plainHttp));
        assertError(DesktopApp.Error.IOException, TestGrid.call("POST", "", "artifactURL=https://" + host + ":1/missing.zip"));
        String notAZip = TestGrid.serve(host, "text.zip", "plain text".getBytes(StandardCharsets.UTF_8));
        assertError(DesktopApp.Error.ZipException, TestGrid.call("POST", "", "artifactURL=" + notAZip));
    }

    @Test
    public void zipEntryOutsideTheTargetFolderIsRefused() throws Exception {
        // The entry "../x" would land one level above the target folder, that is, directly in the
        // root folder.
        String url = TestGrid.serve(host, "slip.zip", TestGrid.zip("../x"));

        assertError(DesktopApp.Error.ZipException, TestGrid.call("POST", "", "artifactURL=" + url));
        assertFalse(new File(StandaloneApp.getRootFolder(), "x").exists());
    }

    private static void assertError(DesktopApp.Error error, String[] response) {
        // The body must be exactly {"error":"<description>"}, compared as a string together with
        // the status code.
        assertArrayEquals(new String[] {String.valueOf(error.getStatusCode()), String.format("{\"error\":\"%s\"}", error.getDescription())}, response);
    }
}
