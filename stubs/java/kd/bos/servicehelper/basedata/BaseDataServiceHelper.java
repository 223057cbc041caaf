// Stand-in for the platform's kd.bos.servicehelper.basedata.BaseDataServiceHelper.
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

public final class BaseDataServiceHelper {
    private BaseDataServiceHelper() {
    }

    /** The basedata usable by the org: documents with no useorg or with useorg = orgId. */
    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        return new QFilter("useorg", "is null", null).or("useorg", "=", orgId);
    }
}
