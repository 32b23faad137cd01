/*
 * Keeps a private copy of a request's chromeOptions map, so a binary path can be read or set on it
 * and the copy written back into a capabilities map. The copy is made once, in the constructor.
 * setBinaryPath changes only the copy until getFullCapabilities puts it into the map passed in.
 */
package com.syrotec.selenium.objects;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

public class ChromeOptCapabilities {

    private LinkedHashMap<String, Object> chromeOptions;
    private static final Logger log = Logger.getLogger(ChromeOptCapabilities.class.getName());
    private final String capabilityIdentifier = "chromeOptions";
    private final String binaryKey = "binary";


    public ChromeOptCapabilities(Map<String, Object> fullCapabilities) {

        chromeOptions = parseChromeCaps(fullCapabilities);
    }

    /**
     * Returns a new empty map when the key is absent, else a copy of the given options. If the
     * value is not a Map, the cast fails and the empty map is kept.
     */
    private LinkedHashMap<String, Object> parseChromeCaps(Map<String, Object> caps) {
        LinkedHashMap<String, Object> chromeOpts = new LinkedHashMap<>();
        if (!caps.containsKey(capabilityIdentifier)) {
            return chromeOpts;
        }

        try {
            chromeOpts = new LinkedHashMap<>((Map<String, Object>) caps.get(capabilityIdentifier));
        } catch (ClassCastException e) {
            log.warning("Could not cast ChromeOptions. Exception: " + e.toString());
        }

        return chromeOpts;
    }

    public Map<String, Object> getChromeOptions() {
        return chromeOptions;
    }

    public Map<String, Object> getFullCapabilities(Map<String, Object> origCaps) {
        // An empty copy is not written back, so a request with no options and no binary set keeps
        // its map unchanged and gains no chromeOptions key.
        if (!chromeOptions.isEmpty()) {
            origCaps.put(capabilityIdentifier, chromeOptions);
        }
        return origCaps;
    }

    public void setBinaryPath(String path) {
        chromeOptions.put(binaryKey, path);
    }

    public String getBinaryPath() {
        if (chromeOptions.containsKey(binaryKey)){
            // Assumes the stored binary value is a String; any other type makes the cast throw.
            return (String) chromeOptions.get(binaryKey);
        }
        return null;

    }
}
