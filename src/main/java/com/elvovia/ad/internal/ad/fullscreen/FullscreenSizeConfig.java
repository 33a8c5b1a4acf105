package com.elvovia.ad.internal.ad.fullscreen;

/** Width as a share of the screen width, and height as a share of that width, per orientation. */
public final class FullscreenSizeConfig {
    public double portraitWidthRatio;
    public double portraitAspectRatio;
    public double landscapeWidthRatio;
    public double landscapeAspectRatio;
}
