/*
 * Holds one element parsed from project JSON: its id, its type and its raw properties object,
 * which ElementStorage copies into its table.
 */
package de.lanvevik.wbpro.model.element;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;

public class Element {
    @NonNull
    private String id;
    @NonNull
    private String type;
    @NonNull
    private JsonObject properties;

    /**
     * Package-private; instances come from ElementStorage's deserializer.
     */
    Element(@NonNull String id, @NonNull String type, @NonNull JsonObject properties) {
        this.id = id;
        this.type = type;
        this.properties = properties;
    }

    @NonNull
    public JsonObject getProperties() {
        return properties;
    }

    @NonNull
    public String getId() {
        return id;
    }

    @NonNull
    public String getType() {
        return type;
    }
}
