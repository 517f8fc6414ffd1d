package de.lanvevik.wbpro.model.document;

/**
 * One entry of the document type list: the type's visible text (null for all documents) and
 * whether the current subtree has documents of it.
 */
public class DocumentTypeItem {

    private final String type;
    private final boolean enabled;

    public DocumentTypeItem(String type, boolean enabled) {
        this.type = type;
        this.enabled = enabled;
    }

    public String getType() {
        return type;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
