/*
 * Element tree levels with the depth at which each appears, from PROJECT at 0 to SHAFT at 6.
 * ElementStorage uses the ROOM and AREA depths to limit and split its queries.
 */
package de.lanvevik.wbpro.model.element;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public enum Level {

    PROJECT(0, "Bauvorhaben"),
    STRUCTURE(1, "Baukoerper"),
    SECTION(2, "Gebaeudeteil"),
    FLOOR(3, "Geschoss"),
    AREA(4, "Bereich"),
    ROOM(5, "Raum"),
    SHAFT(6, "Schacht");

    private final int depth;

    @NonNull
    private final String typeName;

    Level(int depth, @NonNull String typeName) {
        this.depth = depth;
        this.typeName = typeName;
    }

    public int getDepth() {
        return depth;
    }

    /**
     * Returns null for depths outside 0 to 6.
     */
    @Nullable
    public static Level fromDepth(int depth) {
        for (Level l : Level.values()) {
            if (l.getDepth() == depth) {
                return l;
            }
        }
        return null;
    }
}
