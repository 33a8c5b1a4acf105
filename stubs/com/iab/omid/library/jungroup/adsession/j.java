/* Stand-in for the OM SDK build (com.iab.omid.library.jungroup), which no registry serves: only the members this project calls. */
package com.iab.omid.library.jungroup.adsession;

/** Who owns a kind of event. */
public enum j {
    JAVASCRIPT,
    NONE
}
