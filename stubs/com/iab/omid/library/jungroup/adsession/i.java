/* Stand-in for the OM SDK build (com.iab.omid.library.jungroup), which no registry serves: only the members this project calls. */
package com.iab.omid.library.jungroup.adsession;

/** The impression type. */
public enum i {
    DEFINED_BY_JAVASCRIPT
}
