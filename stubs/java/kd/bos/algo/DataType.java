// Stand-in for the platform's kd.bos.algo.DataType: the type of a data set column.
package kd.bos.algo;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;

public class DataType {
    public static final DataType IntegerType = new DataType("Integer");
    public static final DataType LongType = new DataType("Long");
    public static final DataType BigDecimalType = new DataType("BigDecimal");
    public static final DataType StringType = new DataType("String");
    public static final DataType BooleanType = new DataType("Boolean");
    public static final DataType DateType = new DataType("Date");
    public static final DataType ObjectType = new DataType("Object");

    private final String name;

    private DataType(String name) {
        this.name = name;
    }

    /** The type matching the Java type of a value; ObjectType for null or anything else. */
    public static DataType of(Object value) {
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return IntegerType;
        }
        if (value instanceof Long) {
            return LongType;
        }
        if (value instanceof BigDecimal || value instanceof BigInteger || value instanceof Double || value instanceof Float) {
            return BigDecimalType;
        }
        if (value instanceof String || value instanceof Character) {
            return StringType;
        }
        if (value instanceof Boolean) {
            return BooleanType;
        }
        if (value instanceof Date) {
            return DateType;
        }
        return ObjectType;
    }

    @Override
    public String toString() {
        return name;
    }
}
