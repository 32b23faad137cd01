/*
 * Extends the grid's default node matching with two optional keys, osPlatform and osVersion.
 * matches runs the default check first. Then, for each of those keys present in the request, it
 * requires the node to hold an equal value, ignoring case. These extra checks can only turn a
 * match into a non-match. A node that lacks a requested key, or holds null for it, does not match.
 */
package com.syrotec.selenium.capability_matcher;

import java.util.Map;
import java.util.logging.Logger;

import org.openqa.grid.internal.utils.DefaultCapabilityMatcher;

public class CBGCapabilityMatcher extends DefaultCapabilityMatcher {

    private static final Logger log = Logger.getLogger(CBGCapabilityMatcher.class.getName());
    private static String osPlatform = "osPlatform";
    private static String osVersion = "osVersion";


    @Override
    public boolean matches(Map<String, Object> nodeCapability, Map<String, Object> requestedCapability) {

        boolean match = super.matches(nodeCapability, requestedCapability);

        if (requestedCapability.containsKey(osPlatform) && match) {
            match = matchesOSPlatform(nodeCapability, requestedCapability);
        }
        if (requestedCapability.containsKey(osVersion) && match) {
            match = matchesOSVersion(nodeCapability, requestedCapability);
        }

        return match;

    }

    private boolean matchesOSVersion(Map<String, Object> nodeCapability, Map<String, Object> requestedCapability) {
        return capToStrMatch(nodeCapability,requestedCapability, osVersion);
    }

    private boolean matchesOSPlatform(Map<String, Object> nodeCapability, Map<String, Object> requestedCapability) {
        return capToStrMatch(nodeCapability,requestedCapability, osPlatform);
    }

    /**
     * Compares the toString of both values, so an Integer 10 on one side and the string "10" on
     * the other match, as do "windows" and "WINDOWS".
     */
    private boolean capToStrMatch(Map<String, Object> nodeCapability, Map<String, Object> requestedCapability, String capToMatch) {
        Boolean match = false;
        String reqCap;
        String nodeCap;

        log.fine("Preparing to check for a capability match for cap: " + capToMatch);

        if (!nodeCapability.containsKey(capToMatch) || !requestedCapability.containsKey(capToMatch) ) { return false; }

        // The keys may be present with null values

        try{
            // A key present with a null value throws here and is caught below as a non-match.
            reqCap = requestedCapability.get(capToMatch).toString();
            nodeCap = nodeCapability.get(capToMatch).toString();
            match = reqCap.equalsIgnoreCase(nodeCap);

            log.fine("Requested Capability <" + reqCap+ "> matches node capability <" + nodeCap+ ">: " + Boolean.toString(match));

            return match;

        } catch (NullPointerException e){
            log.warning("While processing capabilities, encountered " + e.getClass().toString() + e.getMessage());
            return false;
        }

    }


}
