/*
 * Maps a plain class to JSON by reflection: the constructor picks the supported fields once, then
 * serialize, deserialize and the per-field methods read and write those fields, unwrapping or
 * filling JavaFX properties as needed. Numbers go out as a long for int and long and as a double
 * for float and double. On the way back they are converted to the field's value type.
 */
package com.gluonhq.impl.cloudlink.client.data.metadata;

import java.io.StringReader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.FloatProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.Property;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableValue;

import javax.json.Json;
import javax.json.JsonNumber;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonReader;
import javax.json.JsonString;
import javax.json.JsonValue;

/**
 * Metadata for plain classes: each non-static, non-transient declared field that holds a String, a
 * number or a boolean, directly or in a JavaFX property. Only the property fields are observable.
 */
public class ConnectMetadataObject<T> implements ConnectMetadata<T> {

    /**
     * Declared field type to the boxed type its JSON value converts to; a field whose type matches
     * none of these keys is never serialized or set.
     */
    private static final Map<Class<?>, Class<?>> VALUE_TYPES = Map.ofEntries(
            Map.entry(String.class, String.class), Map.entry(StringProperty.class, String.class),
            Map.entry(int.class, Integer.class), Map.entry(Integer.class, Integer.class), Map.entry(IntegerProperty.class, Integer.class),
            Map.entry(long.class, Long.class), Map.entry(Long.class, Long.class), Map.entry(LongProperty.class, Long.class),
            Map.entry(double.class, Double.class), Map.entry(Double.class, Double.class), Map.entry(DoubleProperty.class, Double.class),
            Map.entry(float.class, Float.class), Map.entry(Float.class, Float.class), Map.entry(FloatProperty.class, Float.class),
            Map.entry(boolean.class, Boolean.class), Map.entry(Boolean.class, Boolean.class), Map.entry(BooleanProperty.class, Boolean.class));

    private final Class<T> clazz;
    /**
     * Both maps are keyed by field name; valueTypes picks the conversion in deserializeField.
     */
    private final Map<String, Field> fields = new LinkedHashMap<>();
    private final Map<String, Class<?>> valueTypes = new LinkedHashMap<>();

    public ConnectMetadataObject(Class<T> clazz) {
        this.clazz = clazz;
        for (Field field : clazz.getDeclaredFields()) {
            // Static and transient fields are left out of the JSON entirely.
            if (Modifier.isStatic(field.getModifiers()) || Modifier.isTransient(field.getModifiers())) {
                continue;
            }
            VALUE_TYPES.forEach((type, valueType) -> {
                // A field matches when its declared type is a key or a subtype of one, so a field
                // declared as SimpleStringProperty is kept as a String field.
                if (type.isAssignableFrom(field.getType())) {
                    // Private fields must be made accessible before Field.get and Field.set can
                    // use them.
                    field.setAccessible(true);
                    fields.put(field.getName(), field);
                    valueTypes.put(field.getName(), valueType);
                }
            });
        }
    }

    @Override
    public JsonObject serialize(T object) {
        JsonObjectBuilder builder = Json.createObjectBuilder();
        // Every known field is written, a null value as JSON null. Example: a Note with title
        // "Groceries" and stars 3 gives the keys title with "Groceries" and stars with 3.
        fields.keySet().forEach(field -> add(builder, field, getValue(field, object)));
        return builder.build();
    }

    @Override
    public T deserialize(String payload) {
        try (JsonReader reader = Json.createReader(new StringReader(payload))) {
            JsonObject json = reader.readObject();
            // A no-argument constructor is required; a reflective failure becomes an
            // IllegalStateException.
            T object = clazz.getDeclaredConstructor().newInstance();
            // Keys that match no known field are ignored, and known fields missing from the
            // payload keep the values the constructor gave them.
            for (String field : json.keySet()) {
                if (fields.containsKey(field)) {
                    addToObject(field, json, object);
                }
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + clazz.getName(), e);
        }
    }

    @Override
    public JsonObject serializeField(String field, T object) {
        JsonObjectBuilder builder = Json.createObjectBuilder();
        // Gives a one-key object, for example {"stars":3} for the field stars.
        add(builder, field, getValue(field, object));
        return builder.build();
    }

    @Override
    public Object deserializeField(String field, JsonObject json) {
        JsonValue value = json.get(field);
        Class<?> valueType = valueTypes.get(field);
        // A missing key and JSON null both give null.
        if (value == null || value.getValueType() == JsonValue.ValueType.NULL) {
            return null;
        } else if (valueType == String.class) {
            return ((JsonString) value).getString();
        } else if (valueType == Boolean.class) {
            // Any JSON value other than true, false included, gives false.
            return value == JsonValue.TRUE;
        } else if (valueType == Integer.class) {
            return ((JsonNumber) value).intValue();
        } else if (valueType == Long.class) {
            return ((JsonNumber) value).longValue();
        } else if (valueType == Float.class) {
            // A float is read through double and narrowed, so it comes back at float precision.
            return (float) ((JsonNumber) value).doubleValue();
        }
        // Double fields, the only value type left, end here.
        return ((JsonNumber) value).doubleValue();
    }

    @Override
    @SuppressWarnings("unchecked")
    public void addToObject(String field, JsonObject json, T object) {
        Object value = deserializeField(field, json);
        Object held = get(field, object);
        // A property is filled in place through setValue, which keeps the property instance and
        // its listeners; a plain field is replaced through reflection.
        if (held instanceof Property) {
            ((Property<Object>) held).setValue(value);
        } else {
            try {
                fields.get(field).set(object, value);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException("Cannot set " + field, e);
            }
        }
    }

    @Override
    public Map<String, ObservableValue<?>> getObservableFields(T object) {
        Map<String, ObservableValue<?>> observables = new LinkedHashMap<>();
        fields.keySet().forEach(field -> {
            Object held = get(field, object);
            // Plain fields are skipped, so for Note only title is returned.
            if (held instanceof ObservableValue) {
                observables.put(field, (ObservableValue<?>) held);
            }
        });
        return observables;
    }

    private Object get(String field, T object) {
        try {
            return fields.get(field).get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Cannot read " + field, e);
        }
    }

    private Object getValue(String field, T object) {
        Object held = get(field, object);
        // A property is unwrapped so the JSON holds its value, not the property object.
        return held instanceof ObservableValue ? ((ObservableValue<?>) held).getValue() : held;
    }

    private static void add(JsonObjectBuilder builder, String field, Object value) {
        if (value == null) {
            builder.addNull(field);
        } else if (value instanceof String) {
            builder.add(field, (String) value);
        } else if (value instanceof Boolean) {
            builder.add(field, (Boolean) value);
        } else if (value instanceof Integer || value instanceof Long) {
            // Integer and Long both go out as a long; the remaining numbers, float and double, go
            // out as a double.
            builder.add(field, ((Number) value).longValue());
        } else {
            builder.add(field, ((Number) value).doubleValue());
        }
    }
}
