package com.elvovia.ad.internal.ad;

/** An asset of an ad, known by its URL. */
public final class AdData {
    public final String url;

    public AdData(String url) {
        this.url = url;
    }
}
