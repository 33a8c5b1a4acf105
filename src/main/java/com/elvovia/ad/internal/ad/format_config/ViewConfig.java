package com.elvovia.ad.internal.ad.format_config;

public final class ViewConfig {
    // raw code: 2 stops and reports a completed end, 3 stops and reports an incomplete one
    public int completionBehavior;
}
