/*
 * Robolectric tests for AdObjectMediationParams, a key-value store whose typed getters convert the
 * stored value or return the given default. The tests store strings and boxed values and read them
 * back as other types.
 */
package io.bidmachine.unified;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdObjectMediationParamsTest {
    private final AdObjectMediationParams params = new AdObjectMediationParams();

    @Test
    public void typedReadsConvertWhatWasPut() {
        params.put("count", "12");
        params.put("ratio", "2.5");
        params.put("number", 3);
        params.put("flag", "true");
        params.put("enabled", false);

        assertEquals(12, params.getInteger("count", 0));
        assertEquals(Double.valueOf(2.5), params.getDoubleOrNull("ratio", null));
        // A stored "2.5" reads as Integer 2, so integer reads drop the fraction.
        assertEquals(Integer.valueOf(2), params.getIntegerOrNull("ratio", null));
        // A stored int 3 reads as the string "3" and as 3f.
        assertEquals("3", params.getStringOrNull("number", null));
        assertEquals(Float.valueOf(3f), params.getFloatOrNull("number", null));
        assertTrue(params.getBoolean("flag", false));
        assertEquals(Boolean.FALSE, params.getBooleanOrNull("enabled", null));
    }

    @Test
    public void missingOrUnconvertibleValuesGiveTheDefault() throws Exception {
        params.put("word", "twelve");
        params.put("number", 3);
        params.put("nothing", null);

        // A non-numeric string gives the default for numeric reads, as does a missing key for a
        // string read.
        assertEquals(7, params.getInteger("word", 7));
        assertEquals(Double.valueOf(1.5), params.getDoubleOrNull("word", 1.5));
        assertTrue(params.getBoolean("number", true));
        assertNull(params.getBooleanOrNull("word", null));
        assertEquals("default", params.getStringOrNull("missing", "default"));
        // getOrNull returns the stored value, not the default, whenever the key exists.
        assertEquals(Integer.valueOf(3), params.<Integer>getOrNull("number", 9));
        assertEquals("fallback", params.getOrNull("missing", "fallback"));

        // A key stored with null reads null, not the default; the typed reads then fall back.
        assertTrue(params.contains("nothing"));
        assertNull(params.getObjectOrNull("nothing", "default"));
        assertEquals(4, params.getInteger("nothing", 4));

        // clear() removes the keys, so contains() turns false.
        params.clear();
        assertFalse(params.contains("word"));
    }
}
