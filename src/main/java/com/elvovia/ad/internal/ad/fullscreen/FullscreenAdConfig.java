/*
 * Fullscreen settings that match FullscreenConfig but have no sound image; each override field
 * sits beside its base value.
 */
package com.elvovia.ad.internal.ad.fullscreen;

import com.elvovia.ad.internal.ad.AdData;
import com.elvovia.ad.internal.ad.custom_layout.CustomLayout;

public final class FullscreenAdConfig {
    public Boolean soundEnabled;
    public FullscreenButtonConfig secondaryButton;
    public FullscreenButtonConfig primaryButton;
    public CustomLayout customLayout;
    public CustomLayout customLayoutOverride;
    public AdData adData;
    public AdData adDataOverride;
}
