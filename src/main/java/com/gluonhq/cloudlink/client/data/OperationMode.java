/*
 * The three storage modes DataClient passes to every writer it builds.
 */
package com.gluonhq.cloudlink.client.data;

/**
 * Where objects and lists are kept: in local private storage, in the cloud, or in both with the
 * cloud value taking precedence.
 */
public enum OperationMode {
    LOCAL_ONLY, CLOUD_ONLY, CLOUD_FIRST
}
