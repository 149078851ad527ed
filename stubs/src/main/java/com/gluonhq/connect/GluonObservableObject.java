/*
 * Stand-in for the com.gluonhq.connect library, which is not fetched: only the members that this
 * project calls, written from those calls.
 */
package com.gluonhq.connect;

import javafx.beans.property.SimpleObjectProperty;

public class GluonObservableObject<T> extends SimpleObjectProperty<T> {

    /**
     * State starts null here; the library's object starts READY.
     */
    private ConnectState state;
    private Throwable exception;

    public ConnectState getState() {
        return state;
    }

    public void setState(ConnectState state) {
        this.state = state;
    }

    public Throwable getException() {
        return exception;
    }

    public void setException(Throwable exception) {
        this.exception = exception;
    }
}
