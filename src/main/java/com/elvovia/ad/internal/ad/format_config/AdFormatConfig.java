/*
 * The settings of a creative for one format, found by format id, holding its view config.
 */
package com.elvovia.ad.internal.ad.format_config;

public final class AdFormatConfig {
    public ViewConfig viewConfig;
}
