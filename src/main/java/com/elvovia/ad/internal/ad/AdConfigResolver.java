package com.elvovia.ad.internal.ad;

import com.elvovia.ad.internal.ad.format_config.AdFormatConfig;

public final class AdConfigResolver {
    private AdConfigResolver() {
    }

    /** The creative's config for the format, or null when it has none. */
    public static AdFormatConfig findFormatConfig(Creative creative, String formatId) {
        return creative.formatConfigs.get(formatId);
    }
}
