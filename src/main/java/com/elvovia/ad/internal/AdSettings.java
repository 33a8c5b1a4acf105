package com.elvovia.ad.internal;

import com.elvovia.ad.AdController;

/** The shown state of an ad's creative view: attached to a window, active, and its controller. */
public final class AdSettings {
    public boolean attached;
    public boolean active;
    public AdController controller;
}
