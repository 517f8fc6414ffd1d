/*
 * Enumerates task states, each with a fixed German display label; TaskStorage stores and compares
 * the constant name, never the label.
 */
package de.lanvevik.wbpro.model.task;

public enum Status {
    PENDING("Zu erledigen"), DONE("Erledigt"), OK("OK"), TO_REVIEW("Prüfen"),
    DEFECTIVE("Mangel"), CONTROL_DEFECT("Mangel behoben - zu kontrollieren"),
    DEFECT_ELIMINATED("Mangel behoben - bestätigt");

    private String visibleString;

    Status(String visibleString) {
        this.visibleString = visibleString;
    }

    public String getVisibleString() {
        return visibleString;
    }
}
