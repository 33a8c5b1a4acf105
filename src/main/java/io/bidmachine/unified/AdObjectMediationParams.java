/*
 * Stores mediation parameters in a map and reads them back as typed values. Each typed getter
 * first resolves the raw value through getObjectOrNull. That returns the mapped value when the key
 * is present and the given default otherwise. The getter then hands both the raw value and the
 * default to the DataConverter for conversion. The map is shared with whoever supplied it, so put
 * and clear act on that same map.
 */
package io.bidmachine.unified;

import io.bidmachine.utils.data.DataConverter;
import io.bidmachine.utils.data.SmartDataConverter;

import java.util.HashMap;
import java.util.Map;

public class AdObjectMediationParams implements UnifiedMediationParams {

    /**
     * Assigned as passed in the constructor and returned as is by getData, so changes made through
     * either reference are seen by every getter.
     */
    private final Map<String, Object> params;
    private final DataConverter dataConverter;

    public Map<String, Object> getData() {
        return params;
    }

    public AdObjectMediationParams() {
        // The no-argument form starts with a new empty HashMap and a SmartDataConverter.
        this(new HashMap<String, Object>(), new SmartDataConverter());
    }

    public AdObjectMediationParams(Map<String, Object> data, DataConverter dataConverter) {
        this.params = data;
        this.dataConverter = dataConverter;
    }

    public void put(String key, Object value) {
        getData().put(key, value);
    }

    public void clear() {
        getData().clear();
    }

    @Override
    public boolean contains(String key) {
        return getData().containsKey(key);
    }

    @Override
    public String getStringOrNull(String key, String defValue) {
        // The default is used twice: once as the raw value when the key is absent, and once as the
        // converter's own fallback argument.
        return dataConverter.toStringOrNull(getObjectOrNull(key, defValue), defValue);
    }

    @Override
    public boolean getBoolean(String key, boolean defValue) {
        return dataConverter.toBoolean(getObjectOrNull(key, defValue), defValue);
    }

    @Override
    public Boolean getBooleanOrNull(String key, Boolean defValue) {
        return dataConverter.toBooleanOrNull(getObjectOrNull(key, defValue), defValue);
    }

    @Override
    public int getInteger(String key, int defValue) {
        return dataConverter.toInteger(getObjectOrNull(key, defValue), defValue);
    }

    @Override
    public Integer getIntegerOrNull(String key, Integer defValue) {
        return dataConverter.toIntegerOrNull(getObjectOrNull(key, defValue), defValue);
    }

    @Override
    public float getFloat(String key, float defValue) {
        return dataConverter.toFloat(getObjectOrNull(key, defValue), defValue);
    }

    @Override
    public Float getFloatOrNull(String key, Float defValue) {
        return dataConverter.toFloatOrNull(getObjectOrNull(key, defValue), defValue);
    }

    @Override
    public double getDouble(String key, double defValue) {
        return dataConverter.toDouble(getObjectOrNull(key, defValue), defValue);
    }

    @Override
    public Double getDoubleOrNull(String key, Double defValue) {
        return dataConverter.toDoubleOrNull(getObjectOrNull(key, defValue), defValue);
    }

    @Override
    public <T> T getOrNull(String key, T defValue) throws Exception {
        // Declared to throw because the converter's generic conversion is allowed to throw;
        // nothing here catches it.
        return dataConverter.toOrNull(getObjectOrNull(key, defValue), defValue);
    }

    @Override
    public Object getObjectOrNull(String key, Object defValue) {
        // Uses containsKey rather than a null check, so a key stored with a null value yields
        // null, not the default; for example, after put("a", null), getObjectOrNull("a", "x")
        // returns null.
        return contains(key) ? getData().get(key) : defValue;
    }
}
