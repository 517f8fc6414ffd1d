/*
 * Gson-mapped model of one work package, read from JSON keyed "Id", "Name", "Start", "Ende",
 * "Gewerk", "Firma" and "Arbeitsschritte". WorkPackageStorage writes it to the database and can
 * rebuild it from a row. WorkPackageStageStorage reads its stage ids to fill the link table. The
 * setters return this, so values can be chained.
 */
package de.lanvevik.wbpro.model.workcycle;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class WorkPackage {

    /**
     * An int, unlike WorkCycle's String id. It is stored in an INTEGER PRIMARY KEY column and
     * matched against the link tables' PACKAGEID.
     */
    @SerializedName("Id")
    private int id;

    @SerializedName("Name")
    private String name;

    /**
     * WorkPackageStorage stores the normalized long of this date, and getWorkPackage rebuilds the
     * field with new Date from that stored value.
     */
    @SerializedName("Start")
    private Date start;

    @SerializedName("Ende")
    private Date end;

    @SerializedName("Gewerk")
    private String maintenanceGroup;

    @SerializedName("Firma")
    private String company;

    /**
     * Ordered stage ids. Each id's position, counted from 1, becomes RELSORT in
     * WorkPackageStageStorage. getWorkPackage does not restore this field, so it stays null on
     * packages read back from the database.
     */
    @SerializedName("Arbeitsschritte")
    private int[] workStageIds;

    public WorkPackage() {
    }

    public String getName() {
        return name;
    }

    public WorkPackage setName(String name) {
        this.name = name;
        return this;
    }

    public int getId() {
        return id;
    }

    public WorkPackage setId(int id) {
        this.id = id;
        return this;
    }

    public Date getStart() {
        return start;
    }

    public WorkPackage setStart(Date start) {
        this.start = start;
        return this;
    }

    public Date getEnd() {
        return end;
    }

    public WorkPackage setEnd(Date end) {
        this.end = end;
        return this;
    }

    public String getMaintenanceGroup() {
        return maintenanceGroup;
    }

    public WorkPackage setMaintenanceGroup(String maintenanceGroup) {
        this.maintenanceGroup = maintenanceGroup;
        return this;
    }

    public String getCompany() {
        return company;
    }

    public WorkPackage setCompany(String company) {
        this.company = company;
        return this;
    }

    public int[] getWorkStageIds() {
        return workStageIds;
    }

    public WorkPackage setWorkStageIds(int[] workStageIds) {
        this.workStageIds = workStageIds;
        return this;
    }
}
