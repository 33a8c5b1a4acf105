package com.elvovia.ad;

/** A slot that shows an ad beside the playing one, laid out by its presenter's layout view. */
public final class AdSlot {
    public final AdController presenter;

    public AdSlot(AdController presenter) {
        this.presenter = presenter;
    }
}
