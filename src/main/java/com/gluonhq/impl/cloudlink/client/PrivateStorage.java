/*
 * Locates the storage folder from a system property, or .cloudlink under the user's home, creating
 * it when missing; an existing folder is returned as it is.
 */
package com.gluonhq.impl.cloudlink.client;

import java.io.File;

/**
 * The folder that holds the local object and list files.
 */
public class PrivateStorage {

    public static File get() {
        String path = System.getProperty("com.gluonhq.cloudlink.client.privateStorage");
        File folder = path != null ? new File(path) : new File(System.getProperty("user.home"), ".cloudlink");
        folder.mkdirs();
        return folder;
    }
}
