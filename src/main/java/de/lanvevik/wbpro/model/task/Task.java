/*
 * Holds one task record as plain data: which project and element it belongs to, its kind and
 * state, who created and changed it and when, and free-form JSON for images and properties. Gson
 * fills the fields directly when TaskStorage deserializes a JSON array. TaskStorage also rebuilds
 * tasks from table rows through the chained setters, each of which returns this. Most setters are
 * package-private, so outside this package only the status and the recorded time can be changed.
 */
package de.lanvevik.wbpro.model.task;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Date;

public class Task {

    private String id;
    private String projectId;
    /**
     * Element key; for shaft tasks the storage filter matches it against UNI_BIN values of child
     * rows in the ELEMENTS table.
     */
    private String uniBIN;
    /**
     * Stored next to uniBIN under a shared table index.
     */
    private int treeIndex;
    private Type type;
    /**
     * Kept as free text rather than Type.Subtype, so any value is stored and read back unchanged.
     */
    private String subtype;
    private Status status;
    private String generatedBy;
    private String description;
    /**
     * createdAt, updatedAt and recordedAt are stored as epoch milliseconds, and storeTask calls
     * getTime on each, so all three must be set before a task is stored.
     */
    private Date createdAt;
    private String createdBy;
    private Date updatedAt;
    private String updatedBy;
    /**
     * TaskStorage counts and exports CONTROL_DEFECT tasks whose recorded time is strictly later
     * than a given date.
     */
    private Date recordedAt;
    private String maintenanceGroup;
    private String company;
    /**
     * Stored as JSON text; storeTask needs it non-null, and reading back requires the text to
     * parse as a JSON array.
     */
    private JsonArray images;
    /**
     * Stored as JSON text like images, but reading back requires a JSON object.
     */
    private JsonObject properties;
    private DefectType defectType;

    public Type getType() {
        return type;
    }

    public String getSubtype() {
        return subtype;
    }

    public Status getStatus() {
        return status;
    }

    public String getGeneratedBy() {
        return generatedBy;
    }

    public String getDescription() {
        return description;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public String getUpdatedBy() {
        return updatedBy;
    }

    public Date getRecordedAt() {
        return recordedAt;
    }

    public String getMaintenanceGroup() {
        return maintenanceGroup;
    }

    public String getCompany() {
        return company;
    }

    public JsonArray getImages() {
        return images;
    }

    public JsonObject getProperties() {
        return properties;
    }

    public String getId() {
        return id;
    }

    public String getProjectId() {
        return projectId;
    }

    public String getUniBIN() {
        return uniBIN;
    }

    public int getTreeIndex() {
        return treeIndex;
    }

    /**
     * Returning this lets TaskStorage build a task from one cursor row in a single chained
     * expression.
     */
    Task setId(String id) {
        this.id = id;
        return this;
    }

    Task setProjectId(String projectId) {
        this.projectId = projectId;
        return this;
    }

    Task setUniBIN(String uniBIN) {
        this.uniBIN = uniBIN;
        return this;
    }

    Task setTreeIndex(int treeIndex) {
        this.treeIndex = treeIndex;
        return this;
    }

    Task setType(Type type) {
        this.type = type;
        return this;
    }

    Task setSubtype(String subtype) {
        this.subtype = subtype;
        return this;
    }

    /**
     * Public, unlike most setters; storeTask writes the constant name, which the CONTROL_DEFECT
     * count and export compare against.
     */
    public Task setStatus(Status status) {
        this.status = status;
        return this;
    }

    Task setGeneratedBy(String generatedBy) {
        this.generatedBy = generatedBy;
        return this;
    }

    Task setDescription(String description) {
        this.description = description;
        return this;
    }

    Task setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
        return this;
    }

    Task setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
        return this;
    }

    Task setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
        return this;
    }

    Task setUpdatedBy(String updatedBy) {
        this.updatedBy = updatedBy;
        return this;
    }

    /**
     * Public so callers can move the recorded time, which decides whether a task falls after the
     * date passed to the count and export queries.
     */
    public Task setRecordedAt(Date recordedAt) {
        this.recordedAt = recordedAt;
        return this;
    }

    Task setMaintenanceGroup(String maintenanceGroup) {
        this.maintenanceGroup = maintenanceGroup;
        return this;
    }

    Task setCompany(String company) {
        this.company = company;
        return this;
    }

    Task setImages(JsonArray images) {
        this.images = images;
        return this;
    }

    Task setProperties(JsonObject properties) {
        this.properties = properties;
        return this;
    }

    public DefectType getDefectType() {
        return defectType;
    }

    Task setDefectType(DefectType defectType) {
        this.defectType = defectType;
        return this;
    }

}
