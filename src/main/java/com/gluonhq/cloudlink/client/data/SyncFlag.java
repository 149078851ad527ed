/*
 * Passed to observable object and list constructors to pick which directions each follows.
 */
package com.gluonhq.cloudlink.client.data;

/**
 * Which changes an observable object or list follows from the cloud (read-through) and sends to
 * it (write-through).
 */
public enum SyncFlag {
    OBJECT_READ_THROUGH, OBJECT_WRITE_THROUGH, LIST_READ_THROUGH, LIST_WRITE_THROUGH
}
