/*
 * Converts values of one type to and from JSON objects, whole or one named field at a time, and
 * reports which fields can be followed for changes.
 */
package com.gluonhq.impl.cloudlink.client.data.metadata;

import java.util.Map;

import javafx.beans.value.ObservableValue;

import javax.json.JsonObject;

/**
 * How a value of type T goes to and from JSON, as a whole or one field at a time.
 */
public interface ConnectMetadata<T> {

    JsonObject serialize(T object);

    T deserialize(String payload);

    JsonObject serializeField(String field, T object);

    Object deserializeField(String field, JsonObject json);

    void addToObject(String field, JsonObject json, T object);

    /**
     * The fields of the object whose changes can be followed, by name.
     */
    default Map<String, ObservableValue<?>> getObservableFields(T object) {
        // With the default there are no fields, so DataSkel.track registers no listeners and such
        // values never send field updates.
        return Map.of();
    }
}
