package com.elvovia.ad;

import com.elvovia.ad.internal.layouter.Layouter;

/** The slots that follow the playing movie. */
public final class AdSlots {
    public AdSlot primarySlot;
    public AdSlot secondarySlot;

    /** Lays each slot out at the movie's end. */
    public void onMovieComplete() {
        layOutAtEnd(primarySlot);
        layOutAtEnd(secondarySlot);
    }

    private static void layOutAtEnd(AdSlot slot) {
        if (slot != null && slot.presenter.layoutView != null) {
            Layouter layouter = slot.presenter.layoutView.layouter;
            layouter.layoutElements(layouter.overlay.getDurationMsFromMetaData(),
                    layouter.container.getWidth(), layouter.container.getHeight());
        }
    }
}
