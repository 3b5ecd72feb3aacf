package com.example.storeagent.services;

import java.util.List;
import java.util.logging.Logger;

/**
 * An IP allowlist check based on exact string matches; there are no ranges or masks.
 */
public class SecurityService {
    private final boolean enabled;
    private final List<String> allowedIps;
    private final Logger logger;

    public SecurityService(boolean enabled, List<String> allowedIps, Logger logger) {
        this.enabled = enabled;
        this.allowedIps = allowedIps;
        this.logger = logger;
    }

    /**
     * Checks if the given IP address is allowed to access the plugin.
     *
     * @param ipAddress The IP address to check.
     * @return true if the IP is allowed, false otherwise.
     */
    public boolean isAllowed(String ipAddress) {
        if (!enabled) {
            return true; // If whitelist is disabled, allow everyone.
        }

        // Treat the IPv6 loopback address as 127.0.0.1.
        if (ipAddress.equals("0:0:0:0:0:0:0:1")) {
            ipAddress = "127.0.0.1";
        }

        return allowedIps.contains(ipAddress);
    }
}
