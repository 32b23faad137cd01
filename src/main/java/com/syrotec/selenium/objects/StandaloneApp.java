/*
 * Downloads, unpacks and removes one desktop application build on a node. The constructor parses
 * the URL and fixes the install folder under a static root, named from the file name in the URL.
 * download saves the archive under the root, install extracts it into that folder and deletes the
 * archive, and destroy deletes the folder. download must run before install, because install needs
 * the file that download sets. Each step that completes records its duration to statsd.
 */
package com.syrotec.selenium.objects;

import com.syrotec.exceptions.UnauthorizedURLException;
import com.syrotec.utils.DesktopFileUtils;
import com.syrotec.utils.StatsUtils;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Logger;
import java.util.zip.ZipException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.ArrayUtils;

/*
 * Manages a Standalone Desktop Application
 *
 */
public class StandaloneApp {

    // ------------------------------------------------------------------------
    // Class vars & methods    

    private static String rootFolder               = "C:\\Program Files\\Twitch";
    private static final Logger log                = Logger.getLogger(StandaloneApp.class.getName());
    private static final String statsdPrefix       = "node.desktopApp";
    private String[] whitelistedDownloadHosts = {"desktop-builds.example"};
    private static final String unknownFolderIdentifier = "unknown";
    /**
     * Set once in the constructor; its scheme and host are what isAuthorizedDownloadURL checks.
     */
    URL downloadURL;
    String artifactPath;
    /**
     * Set by download and cleared by install after extraction, so null means no archive is waiting
     * to be installed.
     */
    File downloadFile;


    /**
     * Turns an unset or empty root into null, which download and destroy treat as having no root.
     */
    public static String getRootFolder(){
        if (rootFolder == null) { return null; }
        if (rootFolder.isEmpty()) { return null; }
        return rootFolder;
    }

    /**
     * Any failure, such as a malformed URL, is swallowed and gives null. removeExtension drops
     * only the last extension, so a name ending .tar.gz keeps .tar.
     */
    public static String getArtifactExtractionFolder(String downloadURL) {
        String folder = null;
        try {
            String filename = new File(new URL(downloadURL).getPath()).getName(); // Turns into something like Twitch-4.5.4
            folder = FilenameUtils.removeExtension(filename);
        } catch (Exception ignore){}
        return folder;
    }

    /**
     * A URL path ending "app-1.2.zip" gives root + File.separator + "app-1.2".
     */
    public static String buildFullArtifactPath(String downloadURL) {
        String extractFolder = getArtifactExtractionFolder(downloadURL);
        if (getRootFolder() == null || getRootFolder().isEmpty() || extractFolder == null || extractFolder.isEmpty()){
            log.warning("Could not identify root/extract folder, so returning " + unknownFolderIdentifier);
            return unknownFolderIdentifier;
        }
        return getRootFolder() + File.separator + extractFolder;
    }

    /**
     * new URL throws MalformedURLException before any path is built. A valid URL with no usable
     * file name still constructs, and its artifact path is the unknown placeholder.
     */
    public StandaloneApp(String downloadURL) throws MalformedURLException {
        this.downloadURL = new URL(downloadURL);
        this.artifactPath = buildFullArtifactPath(downloadURL);

    }

    // ------------------------------------------------------------------------
    // Public methods
    public void download() throws IOException, UnauthorizedURLException {

        // Scheme and host check runs before the root check. The host is an exact, case-sensitive
        // match against the list, so subdomains are not accepted.
        if(!isAuthorizedDownloadURL()){ throw new UnauthorizedURLException();}
        if (getRootFolder() == null) {
            log.severe("Unable to download StandaloneApp. No root folder was provided.");
            throw new IOException();
        }
        long startTime = System.currentTimeMillis();
        this.downloadFile = DesktopFileUtils.downloadFromURL(this.downloadURL, getRootFolder());
        StatsUtils.getStatsdClient().recordExecutionTimeToNow(statsdPrefix + ".downloadTime", startTime);
    }

    public void install() throws ZipException, IOException {
        long startTime = System.currentTimeMillis();

        // install must follow a successful download. Calling it a second time fails here, because
        // the file reference is cleared below.
        if (this.downloadFile == null || !this.downloadFile.exists()) {
            log.severe("Unable to install StandaloneApp. Problem with the downloaded file.");
            throw new IOException();
        }

        DesktopFileUtils.extractBinary(this.downloadFile, getArtifactPath());

        log.info(String.format("Deleting %s",this.downloadFile));
        // deleteQuietly does not throw, so an archive that cannot be deleted is left in place
        // without an error.
        FileUtils.deleteQuietly(this.downloadFile);
        this.downloadFile = null;

        StatsUtils.getStatsdClient().recordExecutionTimeToNow(statsdPrefix + ".installTime", startTime);

    }

    public void destroy() throws IOException {
        long startTime = System.currentTimeMillis();

        // Without a root this only logs a warning and returns, where download throws instead.
        if (getRootFolder() == null) {
            log.warning("Unable to delete StandaloneApp as root folder is not provided.");
            return;
        } 

        DesktopFileUtils.deleteDirectoryWithRetry(getArtifactPath());
        StatsUtils.getStatsdClient().recordExecutionTimeToNow(statsdPrefix + ".deleteTime", startTime);
    }

    public URL getDownloadURL() {
        return this.downloadURL;
    }

    public String getArtifactPath() {
        return this.artifactPath;
    }

    public Boolean exists() {
        // The unknown placeholder always reports as absent, so callers treat the app as not
        // installed and install over that folder.
        if (getArtifactPath().equals(unknownFolderIdentifier)) {
            log.warning("Going to overwrite the unknown artifact folder");
            return false;
        }
        return new File(this.getArtifactPath()).exists();
    }

    /**
     * Needs https and a whitelisted host. Port and path are not checked.
     */
    public Boolean isAuthorizedDownloadURL(){
        return "https".equals(downloadURL.getProtocol()) && ArrayUtils.contains(whitelistedDownloadHosts, downloadURL.getHost());
    }
}
