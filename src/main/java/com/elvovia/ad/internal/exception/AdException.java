/*
 * A checked SDK error carrying its code; an empty message leaves just the code as the exception
 * text.
 */
package com.elvovia.ad.internal.exception;

import com.elvovia.ad.internal.AdErrorCode;

public final class AdException extends Exception {
    public final AdErrorCode code;

    public AdException(AdErrorCode code, String message) {
        super(code + (message.isEmpty() ? "" : ": " + message));
        this.code = code;
    }
}
