/*
 * Stand-in for the com.gluonhq.connect library, which is not fetched: the states this project sets.
 */
package com.gluonhq.connect;

public enum ConnectState {
    /**
     * Only two states here; the library also has READY, RUNNING, SUCCEEDED and CANCELLED.
     */
    FAILED, REMOVED
}
