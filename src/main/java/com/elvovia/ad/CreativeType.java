/*
 * Kinds of creative, each carrying its numeric code: image is 1, movie is 2.
 */
package com.elvovia.ad;

public enum CreativeType {
    IMAGE(1), MOVIE(2);

    public final int value;

    CreativeType(int value) {
        this.value = value;
    }
}
