/*
 * Handles HTTP requests that install or remove a desktop application on this node. A POST reads
 * the artifactURL parameter, builds a StandaloneApp from it, and downloads and installs the app
 * unless it already exists. A DELETE can kill the app's processes and then delete the install
 * root. Each failure maps to an Error constant that sets the HTTP status and a JSON error body,
 * and each successful request ends with 204 No Content. doPost is synchronized, so installs on one
 * servlet instance run one at a time while they share the app field.
 */
package com.syrotec.selenium.servlets;

import com.syrotec.exceptions.UnauthorizedURLException;
import com.syrotec.selenium.objects.StandaloneApp;
import com.syrotec.utils.DesktopFileUtils;
import com.syrotec.utils.StatsUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.logging.Logger;
import java.util.zip.ZipException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

public class DesktopApp extends HttpServlet {
    private static final long serialVersionUID = 8625877641262288475L;
    private static final Logger log = Logger.getLogger(DesktopApp.class.getName());
    private static final String statsdPrefix = "node.desktopApp";

    /**
     * Replaced on every POST that passes the parameter check, and cleared by destroyApp after a
     * failed install. DELETE never reads it; it deletes StandaloneApp.getRootFolder() directly.
     */
    private StandaloneApp app;

    /**
     * Downloads the application from the artifactURL, extracts the binary, and stores the binary in a known location
     * @param request   The HTTP request. The required parameters are: artifactURL
     * @param response  The HTTP response
     * @throws ServletException
     * @throws IOException
     */
    public synchronized void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // Ensure the POST request has the required parameter
        if (!downloadURLIsPresent(request)) {
            // A missing or empty artifactURL returns 422 before the install counter is
            // incremented, so such requests are not counted.
            response = returnErrorFromEnum(response, Error.MissingArtifactURL);
            return;
        }

        // Counted before the URL is validated, so the counter includes installs that later fail
        // with 400, 422 or 500.
        StatsUtils.getStatsdClient().incrementCounter(statsdPrefix + ".install");

        // Download, install, and set status
        String downloadURL = getDownloadURL(request);

        // Verify the download URL is proper
        try {
            // Any exception from the constructor, not only a URL parse error, is reported as 400
            // MalformedURL.
            app = new StandaloneApp(downloadURL);
        } catch (Exception e) {
            response = returnErrorFromEnum(response, Error.MalformedURL);
            log.info(String.format("When downloading from URL [%s], encountered exception: %s", downloadURL, ExceptionUtils.getStackTrace(e)));
            return;
        }

        // Download the file if it doesn't already exist
        if (!app.exists()) {
            try {
                // An IOException returns 500 and an UnauthorizedURLException returns 422. Neither
                // path calls destroyApp, so the app field keeps the new instance.
                app.download();
            } catch (IOException e) {
                response = returnErrorFromEnum(response, Error.IOException);
                log.warning(String.format("When downloading from URL [%s], encountered exception: %s", app.getDownloadURL(), ExceptionUtils.getStackTrace(e)));
                return;
            } catch (UnauthorizedURLException e) {
                response = returnErrorFromEnum(response, Error.UnauthorizedURL);
                log.info(String.format("Unauthorized URL [%s] was attempted to be downloaded", app.getDownloadURL()));
                return;
            }

            // Install the downloaded zip file
            try {
                // Either extraction failure calls destroyApp, which clears the field. A cleanup
                // failure is only logged, and the client still receives the original extraction
                // error.
                app.install();
            } catch (ZipException e) {
                response = returnErrorFromEnum(response, Error.ZipException);
                log.info(String.format("When extracting the file, encountered exception: %s", ExceptionUtils.getStackTrace(e)));
                try {
                    destroyApp();
                } catch (IOException eCleanup) {
                    log.warning(String.format("There was a problem cleaning up and deleting the app files. Exception: %s", ExceptionUtils.getStackTrace(eCleanup)));
                }
                return;
            } catch (IOException e) {
                response = returnErrorFromEnum(response, Error.IOException);
                log.warning(String.format("When extracting the file, encountered exception: %s", ExceptionUtils.getStackTrace(e)));
                try {
                    destroyApp();
                } catch (IOException eCleanup) {
                    log.warning(String.format("There was a problem cleaning up and deleting the app files. Exception: %s", ExceptionUtils.getStackTrace(eCleanup)));
                }
                return;
            }
        } else {
            // Only exists() decides this, so an existing install is reused without being
            // downloaded or extracted again.
            log.info("Application already exists. Skipping Download/Install");
        }

        log.info("Finished preparing the application. Returning.");
        // Reached only on success, and the 204 carries no body.
        response.setStatus(HttpServletResponse.SC_NO_CONTENT);
    }

    /**
     * Removes the Desktop application and installed files from the node. Supports the following parameters:
     *  - "kill": when "true", the desktop app processes are killed.
     *  - "uninstall": when absent or "true", the installed files are removed.
     * @param request   The HTTP request. Optional parameters are: uninstall, kill
     * @param response  The HTTP response
     * @throws ServletException
     * @throws IOException
     */
    public void doDelete(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // Each name is killed in turn with a command built for the host OS.
        String[] processNames = {"TwitchUI.exe", "TwitchAgent.exe"};
        String uninstall = request.getParameter("uninstall");
        String kill = request.getParameter("kill");

        log.fine(String.format("Params: Uninstall %s Kill %s", uninstall, kill));

        StatsUtils.getStatsdClient().incrementCounter(statsdPrefix + ".uninstall");

        // Kill the desktop processes only when explicitly requested
        if (kill != null && kill.equals("true")) {
            log.info("Killing Desktop processes");
            for (int i=0; i < processNames.length; i++) {
                String command;

                // The OS check gives the same result on every iteration. On an unsupported OS the
                // first pass returns 500, so nothing is killed and the uninstall step never runs.
                if (SystemUtils.IS_OS_WINDOWS) {
                    command = String.format("taskkill /F /IM %s", processNames[i]);
                } else if (SystemUtils.IS_OS_MAC || SystemUtils.IS_OS_LINUX) {
                    command = String.format("pkill %s", processNames[i]);
                } else {
                    log.severe("Could not determine OS for killing process. OS Name: " + SystemUtils.OS_NAME);
                    returnErrorFromEnum(response, Error.CannotKillProcessUnknownOS);
                    return;
                }
                log.fine("Executing " + command);
                // exec starts the command and returns without waiting for it or checking its exit
                // code, which is why a short sleep follows the loop.
                Runtime.getRuntime().exec(command);
            }

            // Give the killed processes a moment to release their files
            try {Thread.sleep(300);} catch (Exception e) {}
        }

        // Uninstall is the default. For example, "kill=true" alone both kills and deletes, and
        // only an uninstall value other than "true", such as "false", keeps the files.
        if (uninstall == null || uninstall.equals("true")) {
            log.info("Uninstalling Desktop Application");
            try {
                // deleteDirectoryWithRetry makes up to 10 attempts one second apart and rethrows
                // the last IOException, which becomes a 500 here.
                DesktopFileUtils.deleteDirectoryWithRetry(StandaloneApp.getRootFolder());
            } catch (IOException e) {
                log.warning(String.format("There was a problem cleaning up and deleting the app files. Exception: %s", ExceptionUtils.getStackTrace(e)));
                response = returnErrorFromEnum(response, Error.IOException);
                return;
            }
        }

        response.setStatus(HttpServletResponse.SC_NO_CONTENT);
    }



    // Errors
    public static enum Error {
        /**
         * Each constant pairs an HTTP status with the message written into the JSON error body.
         */
        MalformedURL(400, "The provided artifact url was not valid"),
        IOException(500, "There was a problem processing the artifact file. Please contact the server administrator"),
        CannotKillProcessUnknownOS(500, "There was a problem killing the desktop application process. Could not determine the OS"),
        ZipException(400, "There was a problem extracting the download contents. Ensure contents are of type ZIP"),
        UnauthorizedURL(422, "The artifactURL is not valid. Contact the server administrator."),
        MissingArtifactURL(422, "The required parameter artifactURL was not provided");

        private final int statusCode;
        private final String description;

        Error(int statusCode, String description) {
            this.statusCode = statusCode;
            this.description = description;
        }

        public String getDescription() {
            return description;
        }
        public int getStatusCode() {
            return statusCode;
        }
    }

    /**
     * Does nothing when no app is held, so calling it twice is harmless.
     */
    private void destroyApp() throws IOException {
        if (app != null) {
            app.destroy();
            app = null;
        }
    }

    private boolean downloadURLIsPresent(HttpServletRequest request) {
        String artifactURL = getDownloadURL(request);
        // An empty string counts as missing, the same as an absent parameter.
        return artifactURL != null && !artifactURL.isEmpty();
    }

    private String getDownloadURL(HttpServletRequest request) {
        return request.getParameter("artifactURL");
    }

    /**
     * Unpacks the enum into the status and message that returnError writes.
     */
    private HttpServletResponse returnErrorFromEnum(HttpServletResponse response, Error err) throws IOException {
        return returnError(response, err.getStatusCode(), err.getDescription());
    }
    private HttpServletResponse returnError(HttpServletResponse response, int statusCode, String errorMsg) throws IOException {
        response.setStatus(statusCode);
        response.setContentType("application/json");
        PrintWriter out = response.getWriter();
        // Inserts the message as it is into the "error" field, for example {"error":"The required
        // parameter artifactURL was not provided"}.
        out.print(String.format("{\"error\":\"%s\"}", errorMsg));
        return response;
    }
}
