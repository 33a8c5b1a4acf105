package io.bidmachine.utils.data;

/**
 * Converts between what was put and what is read: a number from a number or a numeric string, a
 * boolean from a Boolean or "true"/"false", a string from any value. A null value, or one that
 * cannot be converted, gives the default.
 */
public class SmartDataConverter implements DataConverter {

    @Override
    public String toStringOrNull(Object value, String defValue) {
        return value != null ? String.valueOf(value) : defValue;
    }

    @Override
    public boolean toBoolean(Object value, boolean defValue) {
        return toBooleanOrNull(value, defValue);
    }

    @Override
    public Boolean toBooleanOrNull(Object value, Boolean defValue) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof String) {
            String text = ((String) value).trim();
            if ("true".equalsIgnoreCase(text)) {
                return true;
            }
            if ("false".equalsIgnoreCase(text)) {
                return false;
            }
        }
        return defValue;
    }

    @Override
    public int toInteger(Object value, int defValue) {
        return toIntegerOrNull(value, defValue);
    }

    @Override
    public Integer toIntegerOrNull(Object value, Integer defValue) {
        Number number = toNumber(value);
        return number != null ? Integer.valueOf(number.intValue()) : defValue;
    }

    @Override
    public float toFloat(Object value, float defValue) {
        return toFloatOrNull(value, defValue);
    }

    @Override
    public Float toFloatOrNull(Object value, Float defValue) {
        Number number = toNumber(value);
        return number != null ? Float.valueOf(number.floatValue()) : defValue;
    }

    @Override
    public double toDouble(Object value, double defValue) {
        return toDoubleOrNull(value, defValue);
    }

    @Override
    public Double toDoubleOrNull(Object value, Double defValue) {
        Number number = toNumber(value);
        return number != null ? Double.valueOf(number.doubleValue()) : defValue;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T toOrNull(Object value, T defValue) throws Exception {
        return value != null ? (T) value : defValue;
    }

    // A Number as it is, or a string parsed as an integer or a decimal; null otherwise.
    private static Number toNumber(Object value) {
        if (value instanceof Number) {
            return (Number) value;
        }
        if (value instanceof String) {
            String text = ((String) value).trim();
            try {
                return Long.valueOf(text);
            } catch (NumberFormatException e) {
                try {
                    return Double.valueOf(text);
                } catch (NumberFormatException notDecimal) {
                    return null;
                }
            }
        }
        return null;
    }
}
