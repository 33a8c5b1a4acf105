package com.elvovia.ad.internal;

public final class CodeConverter {
    private CodeConverter() {
    }

    /** A raw code counts from 1; this gives its index from 0. */
    public static int convert(int code) {
        return code - 1;
    }
}
