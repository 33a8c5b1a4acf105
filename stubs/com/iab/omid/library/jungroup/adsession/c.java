/* Stand-in for the OM SDK build (com.iab.omid.library.jungroup), which no registry serves: only the members this project calls. */
package com.iab.omid.library.jungroup.adsession;

/** How a session is configured: the creative and impression types and the owners of events. */
public final class c {
    public final f creativeType;
    public final i impressionType;
    public final j impressionOwner;
    public final j mediaEventsOwner;

    private c(f creativeType, i impressionType, j impressionOwner, j mediaEventsOwner) {
        this.creativeType = creativeType;
        this.impressionType = impressionType;
        this.impressionOwner = impressionOwner;
        this.mediaEventsOwner = mediaEventsOwner;
    }

    public static c a(f creativeType, i impressionType, j impressionOwner, j mediaEventsOwner) {
        return new c(creativeType, impressionType, impressionOwner, mediaEventsOwner);
    }
}
