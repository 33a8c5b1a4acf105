/* Stand-in for the OM SDK build (com.iab.omid.library.jungroup), which no registry serves: only the members this project calls. */
package com.iab.omid.library.jungroup.adsession;

/** The OM partner: its name and version. */
public final class k {
    public final String name;
    public final String version;

    public k(String name, String version) {
        this.name = name;
        this.version = version;
    }
}
