/*
 * Checks the capability matcher from config/hub.json against the first capability set in
 * config/node.json. A request matches when its osPlatform and osVersion agree with the node's
 * regardless of case. It fails when a value differs, when the node lacks a requested key, or when
 * the browser differs.
 */
package com.syrotec.selenium.capability_matcher;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.openqa.grid.internal.utils.CapabilityMatcher;
import org.openqa.grid.internal.utils.configuration.GridHubConfiguration;
import org.openqa.grid.internal.utils.configuration.GridNodeConfiguration;

public class CBGCapabilityMatcherTest {

    @Test
    public void hubMatchesOsPlatformAndVersionIgnoringCase() {
        CapabilityMatcher matcher = GridHubConfiguration.loadFromJSON("config/hub.json").capabilityMatcher;
        Map<String, Object> node = GridNodeConfiguration.loadFromJSON("config/node.json").capabilities.get(0).asMap();

        assertTrue(matcher.matches(node, request("chrome", "osPlatform", "WINDOWS", "osVersion", "10")));
        assertFalse(matcher.matches(node, request("chrome", "osPlatform", "Linux")));
        assertFalse(matcher.matches(node, request("chrome", "osVersion", "7")));
        Map<String, Object> nodeWithoutVersion = new HashMap<>(node);
        nodeWithoutVersion.remove("osVersion");
        // A request that names osVersion does not match a node that has no osVersion at all.
        assertFalse(matcher.matches(nodeWithoutVersion, request("chrome", "osVersion", "10")));
        assertFalse(matcher.matches(node, request("firefox", "osPlatform", "windows")));
    }

    /**
     * keysAndValues alternate key and value; an odd count throws on the missing value at i + 1.
     */
    private static Map<String, Object> request(String browserName, String... keysAndValues) {
        Map<String, Object> caps = new HashMap<>();
        caps.put("browserName", browserName);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            caps.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return caps;
    }
}
