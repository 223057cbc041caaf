package kd.macc.cad.common.utils;

import java.math.BigDecimal;
import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Display steps shared by the report forms.
 */
public class ReportUtils {

    /**
     * "Merge same": a row whose key fields hold the same values as the row before it (as that row
     * came, before any blanking) gets its clearFields blanked (null), so a repeated value shows
     * once per run of rows. Basedata values compare by id, numbers by value.
     */
    public static void clearFileNameValue(String[] keyFields, DynamicObjectCollection rowData, String[] clearFields) {
        if (keyFields == null || keyFields.length == 0 || rowData == null || clearFields == null) {
            return;
        }
        Object[] previousKeys = null;
        for (DynamicObject row : rowData) {
            Object[] keys = new Object[keyFields.length];
            for (int i = 0; i < keyFields.length; i++) {
                keys[i] = comparable(row.get(keyFields[i]));
            }
            if (previousKeys != null && Arrays.equals(keys, previousKeys)) {
                for (String field : clearFields) {
                    if (row.containsProperty(field)) {
                        row.set(field, null);
                    }
                }
            }
            previousKeys = keys;
        }
    }

    /** A value in a form that compares equal when the shown value is the same. */
    private static Object comparable(Object value) {
        if (value instanceof DynamicObject) {
            return comparable(((DynamicObject) value).getPkValue());
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).stripTrailingZeros();
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString()).stripTrailingZeros();
        }
        return value;
    }
}
