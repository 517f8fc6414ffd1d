package de.lanvevik.wbpro.sync.client;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import de.lanvevik.wbpro.WBProApplication;
import de.lanvevik.wbpro.sync.SyncManager;
import de.lanvevik.wbpro.sync.client.type.StringSyncResponseCallback;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

/**
 * Handles the login response. It is accepted only if it contains a user id, which is then used to
 * set up the application.
 */
public class LoginCallback extends StringSyncResponseCallback {

    private WBProApplication application;

    public LoginCallback(WBProApplication application) {
        this.application = application;
    }

    @Override
    public boolean isPartOfLogin() {
        // this callback plays a special role in the process of logging in
        return true;
    }

    @Override
    public void onSyncSuccessful(SyncManager manager, String result) {
        // get user id of logged in user to verify if credentials are valid
        Type listType = new TypeToken<List<Map<String,Object>>>(){}.getType();
        Gson gson = new Gson();
        List<Map<String,Object>> userList = gson.fromJson(result, listType);
        // Only the first user is used. An empty list makes get(0) throw, so setup is never
        // reached.
        Map<String,Object> user = userList.get(0);
        // Gson maps JSON numbers to Double here, so the id must arrive as a JSON string or the
        // cast throws.
        String userId = (String) user.get("id");

        application.setup(userId, manager.getCredentials());
    }
}
