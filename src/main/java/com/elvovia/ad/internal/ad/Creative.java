package com.elvovia.ad.internal.ad;

import com.elvovia.ad.CreativeType;
import com.elvovia.ad.internal.ad.beacon.BeaconConfig;
import com.elvovia.ad.internal.ad.beacon.BeaconCriteria;
import com.elvovia.ad.internal.ad.format_config.AdFormatConfig;
import com.elvovia.ad.internal.movie.exoplayer.ExoPlayerHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The creative of an ad: its movie or image, how it plays and where a click leads. */
public final class Creative {
    public String ccid;
    public CreativeType creativeType;
    public Integer durationMs;
    public AdData movie;
    // the image shown before the movie, or the image of an IMAGE creative
    public AdData placeholder;
    public ExoPlayerHolder.PlayerSettings playerSettings;
    public BeaconCriteria viewabilityCondition;
    public String clickUrl;
    // where the playback events go
    public String trackingUrl;
    // whether the ready event goes there once the movie is prepared
    public boolean reportReady;
    public List<BeaconConfig> beacons = new ArrayList<>();
    // by format id
    public final Map<String, AdFormatConfig> formatConfigs = new HashMap<>();

    public String getCcid() {
        return ccid;
    }
}
