package com.elvovia.ad.internal.ad.format_config;

/** The HTML an element shows. */
public final class FormatConfig {
    public String html;
}
