/*
 * Shared base for list entries and object values: keeps the value, its operation mode and the
 * proxy values set from the server. While tracked, it listens on the value's observable fields as
 * the metadata reports them. A change whose new value differs from the field's proxy queues a
 * field reader, built by the subclass, onto one thread shared by every skeleton.
 */
package com.gluonhq.impl.cloudlink.client.data;

import com.gluonhq.cloudlink.client.data.OperationMode;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.beans.InvalidationListener;
import javafx.beans.value.ObservableValue;

/**
 * Holds one value. While tracked, each change of an observable field of the value is sent as a
 * field update, unless the field changes to its proxy value, the value last received from the
 * server.
 */
public abstract class DataSkel<T> {
    /**
     * One daemon thread sends all field updates in the order of the changes.
     */
    private static final ExecutorService fieldUpdateService = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "FieldUpdater");
        t.setDaemon(true);
        return t;
    });

    private OperationMode operationMode;
    private T object;
    /**
     * Field name to the last value received from the server; a change to exactly that value is not
     * sent, which keeps incoming updates from echoing back out.
     */
    private final Map<String, Object> proxyValues = new HashMap<>();
    private final Map<ObservableValue<?>, InvalidationListener> listeners = new HashMap<>();

    public OperationMode getOperationMode() {
        return operationMode;
    }

    public void setOperationMode(OperationMode operationMode) {
        this.operationMode = operationMode;
    }

    public T getObject() {
        return object;
    }

    public void setObject(T object) {
        this.object = object;
    }

    public void setProxyValue(String field, Object value) {
        proxyValues.put(field, value);
    }

    public void track(GluonObservableImpl<T> observable) {
        // Without a value there are no fields to follow.
        if (object == null) {
            return;
        }
        observable.getMetadata().getObservableFields(object).forEach((field, value) -> {
            InvalidationListener listener = o -> {
                // Reading the value here also revalidates a JavaFX property, so its invalidation
                // listener fires again on the next change. Example: with proxy "old", setting the
                // field to "old" sends nothing and setting it to "new" sends an update.
                if (!Objects.equals(value.getValue(), proxyValues.get(field))) {
                    fieldUpdateService.submit(createFieldReader(field, observable)::readObject);
                }
            };
            value.addListener(listener);
            // Kept so untrack can remove exactly these listeners.
            listeners.put(value, listener);
        });
    }

    public void untrack(GluonObservableImpl<T> observable) {
        listeners.forEach(ObservableValue::removeListener);
        listeners.clear();
    }

    abstract GluonCloudUpdateFieldReader<T> createFieldReader(String field, GluonObservableImpl<T> observable);
}
