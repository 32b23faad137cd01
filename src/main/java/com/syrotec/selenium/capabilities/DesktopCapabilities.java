/*
 * Reads the nested desktopApp map from a cbg capabilities map and keeps its artifactURL and
 * binaryRelativePath strings. When that entry is missing or is not a map, the constructor returns
 * early and leaves both fields null, so empty reports true.
 */
package com.syrotec.selenium.capabilities;

import java.util.Map;
import java.util.logging.Logger;

public class DesktopCapabilities {
    private String artifactURL;
    private String binaryRelativePath;
    private Map<String, Object> desktopCapabilities;
    private final String capabilityIdentifier = "desktopApp";
    private static final Logger log = Logger.getLogger(DesktopCapabilities.class.getName());


    public DesktopCapabilities(Map<String, Object> cbgCapabilities) {
        if (!cbgCapabilities.containsKey(capabilityIdentifier)){
            log.fine("Not creating DesktopCapabilities object as the capability identifier " + capabilityIdentifier + " was not provided.");
            return;
        } else if (!(cbgCapabilities.get(capabilityIdentifier) instanceof Map)){
            log.warning("Not creating DesktopCapabilities object as the capabilities were not an instance of a map");
            return;
        }
        desktopCapabilities = (Map<String, Object>) cbgCapabilities.get(capabilityIdentifier);
        // Both values must be Strings or absent; any other type makes the cast throw
        // ClassCastException out of the constructor.
        artifactURL          = (String) desktopCapabilities.get("artifactURL");
        binaryRelativePath = (String) desktopCapabilities.get("binaryRelativePath");
    }

    public String getArtifactURL() { return artifactURL; }
    public String getBinaryRelativePath() { return binaryRelativePath; }
    public boolean empty() { return artifactURL == null && binaryRelativePath == null; }

}
