/*
 * Wraps an element's properties JSON and exposes the three tree values that ElementStorage filters
 * on. The constants are JSON keys read here and in ElementStorage.
 */
package de.lanvevik.wbpro.model.element;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;

public class ElementProperties {

    @NonNull
    public static final String NAME = "name";

    @NonNull
    public static final String SHORTNAME = "kurzname";

    @NonNull
    public static final String UNIBIN = "uniBIN";

    @NonNull
    public static final String LOCATION = "location";

    @NonNull
    public static final String WORKCYCLES = "workCycles";

    @NonNull
    public static final String TREE_INDEX = "treeIndex";

    @NonNull
    public static final String DEPTH = "depth";

    @NonNull
    public static final String LAST_DESCENDANT_TREE_INDEX = "lastDescendantTreeIndex";


    @NonNull
    private final JsonObject propertiesObject;
    private int treeIndex;
    private int depth;
    private int lastDescendantTreeIndex;

    /**
     * Reads the three tree values once, so the object must hold tree index, depth and
     * last-descendant keys as numbers. Later changes to the JSON object do not show up in these
     * getters.
     */
    public ElementProperties(@NonNull JsonObject propertiesObject) {
        this.propertiesObject = propertiesObject;
        this.treeIndex = propertiesObject.get(TREE_INDEX).getAsInt();
        this.depth = propertiesObject.get(DEPTH).getAsInt();
        this.lastDescendantTreeIndex = propertiesObject.get(LAST_DESCENDANT_TREE_INDEX).getAsInt();
    }

    public int getLastDescendantTreeIndex() {
        return lastDescendantTreeIndex;
    }

    public int getTreeIndex() {
        return treeIndex;
    }

    public int getDepth() {
        return depth;
    }

    public JsonObject getProperties() {
        return propertiesObject;
    }
}
