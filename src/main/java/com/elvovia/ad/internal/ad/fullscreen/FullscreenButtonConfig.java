/*
 * A fullscreen button: what it shows, its size ratios and a raw align code.
 */
package com.elvovia.ad.internal.ad.fullscreen;

public final class FullscreenButtonConfig {
    public FullscreenElements elements;
    public FullscreenSizeConfig size;
    public int align;
}
