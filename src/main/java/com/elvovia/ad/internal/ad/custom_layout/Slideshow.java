/*
 * Data for a slideshow element: its images, an interval in milliseconds and a loop flag;
 * AuxCacheTask downloads the images.
 */
package com.elvovia.ad.internal.ad.custom_layout;

import com.elvovia.ad.internal.ad.AdData;

import java.util.ArrayList;
import java.util.List;

public final class Slideshow {
    public List<AdData> images = new ArrayList<>();
    public long intervalMs;
    public boolean loop;
}
