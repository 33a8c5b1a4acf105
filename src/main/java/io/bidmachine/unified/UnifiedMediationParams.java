/*
 * Typed reads of mediation parameters by key, each taking the fallback to return. The primitive
 * getters and their boxed ...OrNull twins read the same kinds of value; the boxed ones let null be
 * the fallback. contains checks a key without reading it.
 */
package io.bidmachine.unified;

/**
 * Read access to mediation parameters by key, each typed read falling back to defValue.
 */
public interface UnifiedMediationParams {

    boolean contains(String key);

    String getStringOrNull(String key, String defValue);

    boolean getBoolean(String key, boolean defValue);

    Boolean getBooleanOrNull(String key, Boolean defValue);

    int getInteger(String key, int defValue);

    Integer getIntegerOrNull(String key, Integer defValue);

    float getFloat(String key, float defValue);

    Float getFloatOrNull(String key, Float defValue);

    double getDouble(String key, double defValue);

    Double getDoubleOrNull(String key, Double defValue);

    <T> T getOrNull(String key, T defValue) throws Exception;

    Object getObjectOrNull(String key, Object defValue);
}
