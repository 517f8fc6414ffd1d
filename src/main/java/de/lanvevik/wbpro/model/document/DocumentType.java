/*
 * Fixed set of document types, each with the name that is shown and stored in the TYPE column, and
 * an order value that DocumentStorage stores alongside to sort types.
 */
package de.lanvevik.wbpro.model.document;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public enum DocumentType {
    PLAN(0, "Plan"),
    PROTOKOLL(1, "Protokoll"),
    SCHRIFTVERKEHR(2, "Schriftverkehr"),
    VERTRAG(3, "Vertrag"),
    SONSTIGE_INFOS(4, "Sonstige Infos"),
    ANLEITUNGEN(5, "Anleitungen"),
    ANLEITUNGEN_LANVEVIK(6, "Anleitungen lanvevik");

    private final int typeOrderVal;

    @NonNull
    private final String visibleText;

    DocumentType(int typeOrderVal, @NonNull String visibleText) {
        this.typeOrderVal = typeOrderVal;
        this.visibleText = visibleText;
    }

    public int getTypeOrderVal() {
        return typeOrderVal;
    }

    public String getVisibleText() {
        return visibleText;
    }

    /**
     * Matches the exact visible text; null or unknown names give Integer.MAX_VALUE, so such types
     * sort after every known one.
     */
    public static int getOrderValFromVisibleName(@Nullable String visibleName) {
        for (DocumentType docType : DocumentType.values()) {
            if (docType.visibleText.equals(visibleName)) {
                return docType.getTypeOrderVal();
            }
        }
        return Integer.MAX_VALUE;
    }
}
