package kd.macc.aca.algox.utils;

import java.math.BigDecimal;

/**
 * BigDecimal helpers for the report functions.
 */
public class BigDecimalUtil {

    /** The value, or zero when it is null. */
    public static BigDecimal getOrZero(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
