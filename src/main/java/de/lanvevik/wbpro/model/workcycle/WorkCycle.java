/*
 * Gson-mapped model of one work cycle, read from JSON objects keyed "Id", "Name", "Arbeitspakete"
 * and "Farbe". WorkCycleStorage stores its id, name and color, and WorkCyclePackageStorage stores
 * its package list. The setters return this, so values can be chained.
 */
package de.lanvevik.wbpro.model.workcycle;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

public class WorkCycle {

    @SerializedName("Id")
    private String id;

    @SerializedName("Name")
    private String name;

    /**
     * Ordered work package ids. WorkCyclePackageStorage turns each id's position, counted from 1,
     * into the RELSORT column.
     */
    @SerializedName("Arbeitspakete")
    private int[] workPackageIds;

    /**
     * Read through ColorAdapter, so the JSON holds a color string while this field holds the
     * parsed int.
     */
    @SerializedName("Farbe")
    @JsonAdapter(ColorAdapter.class)
    private int color;

    public WorkCycle() {
    }

    public String getId() {
        return id;
    }

    public WorkCycle setId(String id) {
        this.id = id;
        return this;
    }

    public String getName() {
        return name;
    }

    public WorkCycle setName(String name) {
        this.name = name;
        return this;
    }

    public int[] getWorkPackageIds() {
        return workPackageIds;
    }

    public WorkCycle setWorkPackageIds(int[] workPackageIds) {
        this.workPackageIds = workPackageIds;
        return this;
    }

    public int getColor() {
        return color;
    }

    public WorkCycle setColor(int color) {
        this.color = color;
        return this;
    }
}
