/*
 * Lists the four defect categories a task can carry, each tied to an Android string resource id
 * for its display label.
 */
package de.lanvevik.wbpro.model.task;

import de.lanvevik.wbpro.R;

public enum DefectType {

  CONSTRUCTION_PHASE(R.string.defect_type_construction),
  PREPARATION(R.string.defect_type_preparation),
  ACCEPTANCE(R.string.defect_type_acceptance),
  WARRANTY(R.string.defect_type_warranty);

  private int resId;

  public int getResId() {
    return resId;
  }

  DefectType(int resId) {
    this.resId = resId;
  }

}
