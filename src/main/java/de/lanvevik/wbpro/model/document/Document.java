package de.lanvevik.wbpro.model.document;

/**
 * A document of the server's document list. Gson fills it by field name; DocumentStorage builds it
 * from a row with the chained setters. path is the local file, null until downloaded.
 */
public class Document {

    private long id;
    private String displayName;
    private String uniBIN;
    private String documentType;
    private String path;
    private String version;
    private long size;

    public long getId() {
        return id;
    }

    public Document setId(long id) {
        this.id = id;
        return this;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Document setDisplayName(String displayName) {
        this.displayName = displayName;
        return this;
    }

    public String getUniBIN() {
        return uniBIN;
    }

    public Document setUniBIN(String uniBIN) {
        this.uniBIN = uniBIN;
        return this;
    }

    public String getDocumentType() {
        return documentType;
    }

    public Document setDocumentType(String documentType) {
        this.documentType = documentType;
        return this;
    }

    public String getPath() {
        return path;
    }

    public Document setPath(String path) {
        this.path = path;
        return this;
    }

    public String getVersion() {
        return version;
    }

    public Document setVersion(String version) {
        this.version = version;
        return this;
    }

    public long getSize() {
        return size;
    }

    public Document setSize(long size) {
        this.size = size;
        return this;
    }
}
