/*
 * Reads and bulk-loads work-cycle data across the storage tables. getWorkCursor finds the cycle
 * ids that apply to a LocalizedElement: those listed on it and on its ancestors, plus those
 * indexed anywhere in its subtree. It then returns the packages of those cycles whose date range
 * covers the given date, together with the cycle name and color. storeWorkCycleContent refreshes
 * all five tables from one JSON object, storing cycles and packages before the link tables built
 * from them.
 */
package de.lanvevik.wbpro.model.workcycle;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.lanvevik.wbpro.localization.LocalizedElement;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class WorkCycleStorageManager {

    private DateNormalizer dateNormalizer = new DateNormalizer();

    private SQLiteDatabase db;

    public WorkCycleStorageManager(SQLiteDatabase database) {
        this.db = database;
    }

    public Cursor getWorkCursor(LocalizedElement localized, Date date) {
        Collection<String> workCycleIds = collectWorkCycleIds(localized);
        int countWorkCycleIds = workCycleIds.size();
        // The normalizer gets argument 12 here. WorkPackageStorage stores START with argument 1
        // and END with 23, and the query keeps rows where START <= dateValue <= END.
        long dateValue = dateNormalizer.normalizeDate(date, 12);

        // One "?" per cycle id, so 3 ids give "?,?,?". With no ids the string is empty, SQLite's
        // IN () matches nothing, and the cursor comes back empty.
        String whereClause = TextUtils.join(",", Collections.nCopies(countWorkCycleIds, "?"));
        // The array is two slots longer than the id count. toArray fills the leading slots,
        // leaving the last two for the date bindings. This matches the placeholder order: ids
        // first, then START<=?, then ?<=END.
        String[] values = workCycleIds.toArray(new String[countWorkCycleIds + 2]);
        values[countWorkCycleIds] = String.valueOf(dateValue);
        values[countWorkCycleIds + 1] = String.valueOf(dateValue);

        // Rows are ordered by cycle name, then by the package's position within its cycle. A
        // package linked to several matching cycles appears once per cycle.
        String query =
                "SELECT P." + WorkPackageStorage.ID + ", P." + WorkPackageStorage.NAME +
                ", P." + WorkPackageStorage.START + ", P." +  WorkPackageStorage.END +
                ", C." + WorkCycleStorage.NAME + ", C." + WorkCycleStorage.COLOR +
                " FROM " + WorkCycleStorage.TABLE + " C JOIN " + WorkCyclePackageStorage.TABLE +
                " CP ON C." + WorkCycleStorage.ID + "=CP." + WorkCyclePackageStorage.CYCLEID +
                " JOIN " + WorkPackageStorage.TABLE + " P ON CP." + WorkCyclePackageStorage.PACKAGEID + "=P." + WorkPackageStorage.ID +
                " WHERE C."+ WorkCycleStorage.ID + " IN (" + whereClause + ")" +
                " AND P." + WorkPackageStorage.START + "<=?" +
                " AND ?<=P." + WorkPackageStorage.END +
                " ORDER BY C." + WorkCycleStorage.NAME + ", CP." + WorkCyclePackageStorage.RELATIVE_SORT;
        // The caller owns the returned cursor and must close it.
        return db.rawQuery(query, values);
    }

    private Collection<String> collectWorkCycleIds(LocalizedElement localized) {
        // Union of both sources; the Set keeps one copy of an id that both return.
        Set<String> workCycleIds = new HashSet<>(collectCycleIdsFromParents(localized));
        workCycleIds.addAll(collectCycleIdsFromTreeIndex(localized));
        return workCycleIds;
    }

    private Collection<String> collectCycleIdsFromTreeIndex(LocalizedElement localized) {
        // The subtree spans tree indices from the element's own index to its last descendant's
        // index, inclusive.
        int treeIndex = localized.getTreeIndex();
        int toIndex = localized.getLastDescendantTreeIndex();
        WorkCycleTreeIndexStorage storage = new WorkCycleTreeIndexStorage(db);
        return storage.getWorkCycleIds(treeIndex, toIndex);
    }

    private Collection<String> collectCycleIdsFromParents(LocalizedElement localized) {
        Collection<String> workCycleIds = new HashSet<>();
        // Walks from the element up through getParent until null, adding every id in each
        // "workCycles" property along the way.
        for (LocalizedElement current = localized; current != null; current = current.getParent()) {
            JsonElement jsonCycleIds = current.getProperties().get("workCycles");
            if (jsonCycleIds != null) {
                JsonArray jsonArray = jsonCycleIds.getAsJsonArray();
                for (JsonElement jsonElement : jsonArray) {
                    workCycleIds.add(jsonElement.getAsString());
                }
            }
        }
        return workCycleIds;
    }

    /**
     * Cycles and packages are stored first because their returned arrays feed the two link tables.
     * If any of the three keys is missing, get returns null and the chained call throws.
     */
    public void storeWorkCycleContent(JsonObject content) {
        WorkCycleStorage workCycleStorage = new WorkCycleStorage(db);
        WorkCycle[] workCycles = workCycleStorage.storeWorkCycles(content.get("workCycles").getAsJsonArray());

        WorkPackageStorage workPackageStorage = new WorkPackageStorage(db);
        WorkPackage[] workPackages = workPackageStorage.storeWorkPackages(content.get("workPackages").getAsJsonArray());

        WorkStageStorage workStageStorage = new WorkStageStorage(db);
        workStageStorage.storeWorkStages(content.get("workStages").getAsJsonArray());

        WorkCyclePackageStorage workCyclePackageStorage = new WorkCyclePackageStorage(db);
        workCyclePackageStorage.storeWorkCyclePackages(workCycles);

        WorkPackageStageStorage workPackageStageStorage = new WorkPackageStageStorage(db);
        workPackageStageStorage.storeWorkPackageStage(workPackages);
    }
}
