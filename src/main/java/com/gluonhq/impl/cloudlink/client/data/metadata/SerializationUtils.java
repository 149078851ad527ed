/*
 * Turns a JSON object into its JSON text.
 */
package com.gluonhq.impl.cloudlink.client.data.metadata;

import javax.json.JsonObject;

public class SerializationUtils {

    public static String serializeToString(JsonObject jsonObject) {
        return jsonObject.toString();
    }
}
