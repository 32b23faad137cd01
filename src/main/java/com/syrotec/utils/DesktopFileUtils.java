package com.syrotec.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

public class DesktopFileUtils {
    private static final Logger log = Logger.getLogger(DesktopFileUtils.class.getName());

    /**
     * Downloads a file from an URL and returns the file object
     * @param downloadURL           The URL to download the file from
     * @param destinationDirectory  The directory to download the file to. The filename is automatically generated to be the same as the downloaded file name
     * @return                      The final download file object instance
     * @throws MalformedURLException   If URL is invalid
     * @throws IOException             If there was a problem storing or downloading the file
     */
    public static File downloadFromURL(URL downloadURL, String destinationDirectory) throws MalformedURLException, IOException {
        // The file name is the last segment of the URL path, with the query ignored, e.g.
        // ".../files/app.zip?v=2" gives "app.zip". A file with that name in the directory is
        // overwritten.
        String filename = FilenameUtils.getName(downloadURL.getPath());
        String destinationPath = destinationDirectory + File.separator + filename;
        File destination = new File(destinationPath);
        destination.getParentFile().mkdirs();
        log.info(String.format("Downloading URL %s to Destination %s", downloadURL, destination));
        FileUtils.copyURLToFile(downloadURL, destination);
        return destination;
    }

    /**
     * Unzips the given file. ZIP native extractor is used.
     * @param sourceFile            The file to unzip
     * @param destinationPath       The name of the directory to store the contents of the file. Will be created if not already existing
     * @throws ZipException         If there was a problem extracting the file
     * @throws IOException          If there was a problem performing I/O
     */
    public static void extractBinary(File sourceFile, String destinationPath) throws ZipException, IOException {
        // The archive is opened first, so a source that is not a ZIP throws before any destination
        // folder is created.
        @SuppressWarnings("resource") ZipFile zipFile = new ZipFile(sourceFile);

        File extractDestination = new File(destinationPath);
        extractDestination.mkdirs();

        log.info(String.format("Unzipping the file %s to %s", sourceFile, extractDestination));
        try {
            // Canonical paths resolve ".." and links. For example, an entry "../x" resolves to a
            // sibling of the root and is rejected. The separator is appended so that a root "/out"
            // does not accept "/out2/x".
            String destinationRoot = extractDestination.getCanonicalPath();
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while(entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File entryDestination = new File(extractDestination,  entry.getName());
                // Reject entries that would be written outside of the extraction directory
                String entryPath = entryDestination.getCanonicalPath();
                if (!entryPath.equals(destinationRoot) && !entryPath.startsWith(destinationRoot + File.separator)) {
                    // Rejecting one entry aborts the whole extraction. Entries written before it
                    // stay on disk.
                    throw new ZipException("Entry is outside of the target directory: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    entryDestination.mkdirs();
                } else {
                    // Parent folders are created here because an archive may list files without
                    // separate directory entries.
                    entryDestination.getParentFile().mkdirs();
                    try (InputStream in = zipFile.getInputStream(entry);
                         OutputStream out = new FileOutputStream(entryDestination)) {
                        IOUtils.copy(in, out);
                    }
                }
            }
        } finally {
            // The archive is closed even when an entry is rejected or a copy fails.
            zipFile.close();
        }

        log.info(String.format("%s successfully unzipped to %s.", sourceFile, extractDestination));
    }

    /**
     * Deletes the given directory with retry support. It will attempt to delete multiple times before giving up
     * @param directory     The directory to delete
     * @throws IOException  If the directory still could not be deleted
     */
    public static void deleteDirectoryWithRetry(String directory) throws IOException {
        // A directory that does not exist counts as deleted.
        File appDir = new File(directory);
        log.info(String.format("Deleting Directory: %s", appDir));

        int attempts = 0;
        int maxAttempts = 10;
        // There are at most 10 attempts with a one-second pause between them, so about 9 seconds
        // of waiting before the last exception is rethrown.
        while (attempts < maxAttempts) {
            try {
                attempts++;
                FileUtils.deleteDirectory(appDir);
                // If we make it here without exception, it was deleted
                log.info(String.format("Directory deleted: %s", appDir));
                break;
            } catch (IOException e) {
                log.fine(String.format("[%d/%d] Encountered exception when deleting %s. Exception: %s", attempts, maxAttempts, appDir, ExceptionUtils.getStackTrace(e)));
                // Give up and throw the exception up the chain
                if (attempts >= maxAttempts) {
                    throw e;
                }

                // Not giving up yet, wait and re-attempt in a second
                try {
                    TimeUnit.SECONDS.sleep(1);
                } catch (InterruptedException e1) {
                    // An interrupted pause is only logged, and the next attempt starts
                    // immediately.
                    log.warning("While sleeping, encountered exception " + ExceptionUtils.getStackTrace(e1));
                }
            }
        }
    }
}
