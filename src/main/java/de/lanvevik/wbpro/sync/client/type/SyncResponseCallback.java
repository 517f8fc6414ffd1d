package de.lanvevik.wbpro.sync.client.type;

public abstract class SyncResponseCallback {

    /**
     * Defaults to false. Subclasses override this to return true for requests whose failure should
     * not stop the sync.
     */
    public boolean continueOnFailedSync() {
        return false;
    }

    /**
     * Defines if the request that triggered this callback is part of login process reflecting in a
     * corresponding error message.
     */
    public boolean isPartOfLogin() {
        return false;
    }

}
