// Stand-in for the platform's kd.bos.servicehelper.BusinessDataServiceHelper.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;

public final class BusinessDataServiceHelper {
    private BusinessDataServiceHelper() {
    }

    /** The whole document with that id (the select list is not applied), or null. */
    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return DataStore.find(entityName, pk);
    }
}
