package com.elvovia.ad.internal.view;

/** Builds the views of a fullscreen ad. */
public final class ViewBuilder {
}
