/*
 * Serializes a String as an object with the single key "value" and reads it back from that key; it
 * reports no observable fields, so strings change only as whole values.
 */
package com.gluonhq.impl.cloudlink.client.data.metadata;

import java.io.StringReader;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;

/**
 * Metadata for String values, kept as {"value": string}.
 */
public class ConnectMetadataString implements ConnectMetadata<String> {

    private static final String KEY = "value";

    @Override
    public JsonObject serialize(String object) {
        // A null string becomes {"value":null}.
        return serializeField(KEY, object);
    }

    @Override
    public String deserialize(String payload) {
        try (JsonReader reader = Json.createReader(new StringReader(payload))) {
            return (String) deserializeField(KEY, reader.readObject());
        }
    }

    @Override
    public JsonObject serializeField(String field, String object) {
        return object == null ? Json.createObjectBuilder().addNull(field).build()
                : Json.createObjectBuilder().add(field, object).build();
    }

    @Override
    public Object deserializeField(String field, JsonObject json) {
        // A missing key or a value that is not a JSON string gives null.
        return json.getString(field, null);
    }

    /**
     * A String cannot be changed in place: the whole value is replaced instead.
     */
    @Override
    public void addToObject(String field, JsonObject json, String object) {
    }
}
