/*
 * Pulls the cbg map out of a full requested-capabilities map and wraps its desktopApp part in a
 * DesktopCapabilities object.
 */
package com.syrotec.selenium.objects;

import com.syrotec.selenium.capabilities.DesktopCapabilities;

import java.util.Map;
import java.util.logging.Logger;

public class CBGCapabilities {

    private DesktopCapabilities desktopCapabilities;
    private Map<String, Object> cbgCapabilities;
    private final String capabilityIdentifier = "cbg";
    private static final Logger log = Logger.getLogger(CBGCapabilities.class.getName());

    public CBGCapabilities(Map<String, Object> requestedCapability) {
        if (!requestedCapability.containsKey(capabilityIdentifier)){
            log.fine("Not creating object as the capability identifier " + capabilityIdentifier + " was not provided.");
            return;
        } else if (!(requestedCapability.get(capabilityIdentifier) instanceof Map)){
            log.warning("Not creating object as the capabilities were not an instance of a map");
            return;
        }
        cbgCapabilities = (Map<String, Object>) requestedCapability.get(capabilityIdentifier);
        // Built whenever the cbg map exists, even with no desktopApp entry, so a non-null result
        // may itself be empty.
        desktopCapabilities = new DesktopCapabilities(cbgCapabilities);
    }

    public DesktopCapabilities getDesktopCapabilities() { return desktopCapabilities; }

    /**
     * True only when the cbg key was missing or not a map; it does not check whether the desktop
     * part is empty.
     */
    public boolean empty() { return desktopCapabilities == null; }
}
