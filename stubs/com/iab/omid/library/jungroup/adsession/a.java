/* Stand-in for the OM SDK build (com.iab.omid.library.jungroup), which no registry serves: only the members this project calls. */
package com.iab.omid.library.jungroup.adsession;

/** The ad events of a session. */
public final class a {
}
