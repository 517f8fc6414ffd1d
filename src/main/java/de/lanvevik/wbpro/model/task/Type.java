/*
 * Lists the four task kinds, each with a string resource id for its label; TaskStorage stores the
 * constant name, and its element filter matches only SHAFT and DOCUMENTATION tasks.
 */
package de.lanvevik.wbpro.model.task;

import de.lanvevik.wbpro.R;

public enum Type {

    SHAFT(R.string.shaft),
    DIARY(R.string.diary),
    QUALITY_CHECK(R.string.quality_check),
    DOCUMENTATION(R.string.documentation);

    private int resId;

    public enum Subtype {
        DOCUMENTATION,
        DEFECT,
        REVIEW,
        WEATHER,
        PROJECT_STATE,
        ATTENDANCE,
        PLANNING,
        EXPENCES,
        SPECIAL_EVENTS,
        COMMENTS,
        DISCUSSIONS,
        CONTROLLING
    }

    public int getResId() {
        return resId;
    }

    Type(int resId) {
        this.resId = resId;
    }

}
