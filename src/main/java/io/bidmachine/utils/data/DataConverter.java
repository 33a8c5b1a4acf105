package io.bidmachine.utils.data;

/**
 * Converts a raw stored value to a typed one, giving defValue when it cannot.
 */
public interface DataConverter {

    String toStringOrNull(Object value, String defValue);

    boolean toBoolean(Object value, boolean defValue);

    Boolean toBooleanOrNull(Object value, Boolean defValue);

    int toInteger(Object value, int defValue);

    Integer toIntegerOrNull(Object value, Integer defValue);

    float toFloat(Object value, float defValue);

    Float toFloatOrNull(Object value, Float defValue);

    double toDouble(Object value, double defValue);

    Double toDoubleOrNull(Object value, Double defValue);

    <T> T toOrNull(Object value, T defValue) throws Exception;
}
