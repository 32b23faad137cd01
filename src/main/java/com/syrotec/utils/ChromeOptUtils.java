package com.syrotec.utils;

import com.syrotec.selenium.objects.CBGCapabilities;
import com.syrotec.selenium.objects.ChromeOptCapabilities;

import java.util.logging.Logger;

public class ChromeOptUtils {
    private static final Logger log = Logger.getLogger(ChromeOptUtils.class.getName());

    /**
     * Adds the --binary option to ChromeDriver. Will not override the '--binary' flag if it was previously provided
     * @param cbgCaps                 The capabilities passed in during a ChromeDriver request
     * @param cOpts                  The construction ChromeOptCapabilities
     * @param desktopAppStorageFolder The name of the folder everything is extracted into
     * @return The finalized ChromeOptions
     */
    public static ChromeOptCapabilities mergeDesktopBinaryFromCapabilities(CBGCapabilities cbgCaps, ChromeOptCapabilities cOpts, String desktopAppStorageFolder) {
        // Without a non-empty relative path in the desktop capabilities, cOpts is returned
        // unchanged.
        if (cbgCaps == null || cbgCaps.getDesktopCapabilities() == null || cbgCaps.getDesktopCapabilities().getBinaryRelativePath() == null || cbgCaps.getDesktopCapabilities().getBinaryRelativePath().isEmpty()) {
            return cOpts;
        }
        // An existing binary path always wins. The path is joined with a backslash, e.g. folder
        // "C:\apps" and "bin\app.exe" give "C:\apps\bin\app.exe". The same cOpts object is
        // modified and returned.
        if (cOpts.getBinaryPath() == null || cOpts.getBinaryPath().isEmpty()) {
            final String path = cbgCaps.getDesktopCapabilities().getBinaryRelativePath();
            cOpts.setBinaryPath(String.format("%s\\%s", desktopAppStorageFolder, path));
        }
        return cOpts;
    }
}
