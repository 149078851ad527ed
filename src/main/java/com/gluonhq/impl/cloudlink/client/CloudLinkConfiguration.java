/*
 * Reads the host and the application credentials from system properties when an instance is built;
 * get() always builds a fresh instance, so each call sees the properties as they stand then and
 * later changes leave earlier instances unchanged.
 */
package com.gluonhq.impl.cloudlink.client;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The data service's base URL and the application's credentials, read from system properties.
 */
public class CloudLinkConfiguration {
    private static final Logger LOGGER = Logger.getLogger(CloudLinkConfiguration.class.getName());

    private final String host = System.getProperty("com.gluonhq.cloudlink.client.host");
    private final String applicationKey = System.getProperty("com.gluonhq.cloudlink.client.applicationKey");
    private final String applicationSecret = System.getProperty("com.gluonhq.cloudlink.client.applicationSecret");

    /**
     * The configuration as the system properties stand at the time of the call.
     */
    public static CloudLinkConfiguration get() {
        return new CloudLinkConfiguration();
    }

    public String getHost() {
        return host;
    }

    /**
     * Joins host and namespace with a slash: host H and namespace data give H/data.
     */
    public String getHost(String namespace) {
        return host + "/" + namespace;
    }

    public String getApplicationKey() {
        return applicationKey;
    }

    public String getApplicationSecret() {
        return applicationSecret;
    }

    /**
     * Both key and secret must be set and non-empty.
     */
    public boolean hasValidCredentials() {
        return applicationKey != null && !applicationKey.isEmpty()
                && applicationSecret != null && !applicationSecret.isEmpty();
    }

    public void validateCredentials() {
        // Only logs a warning; the caller carries on without credentials.
        if (!hasValidCredentials()) {
            LOGGER.log(Level.WARNING, "The application key and secret are not configured.");
        }
    }
}
