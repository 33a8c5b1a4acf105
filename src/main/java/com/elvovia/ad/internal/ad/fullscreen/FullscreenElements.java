package com.elvovia.ad.internal.ad.fullscreen;

import com.elvovia.ad.internal.ad.AdData;

/** What a fullscreen button or image shows. */
public final class FullscreenElements {
    public enum Type {
        TEXT_BUTTON, IMAGE
    }

    public Type type;
    public TextButtonConfig textButton;
    public AdData image;
}
