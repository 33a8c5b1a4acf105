package com.elvovia.ad.internal.ad.fullscreen;

/** The sound image: one element while sound is enabled, another while it is disabled. */
public final class FullscreenImageConfig {
    public FullscreenElements enabledElements;
    public FullscreenElements disabledElements;
    public FullscreenSizeConfig size;
    public int align;
}
