/*
 * Gson-mapped work stage holding an int id and a title, read from the "Id" and "Titel" keys; the
 * setters return this for chaining.
 */
package de.lanvevik.wbpro.model.workcycle;

import com.google.gson.annotations.SerializedName;

public class WorkStage {

    @SerializedName("Id")
    private int id;

    @SerializedName("Titel")
    private String title;

    public WorkStage() {
    }

    public int getId() {
        return id;
    }

    public WorkStage setId(int id) {
        this.id = id;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public WorkStage setTitle(String title) {
        this.title = title;
        return this;
    }
}
