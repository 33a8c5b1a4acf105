/*
 * An immutable error record. The shorter constructors leave the unused parts null, and toString
 * joins only the parts that are present.
 */
package com.elvovia.ad.internal;

/** An error: its code, with a message, a cause and details where there are any. */
public final class AdErrorInfo {
    public final AdErrorCode code;
    public final String message;
    public final Throwable cause;
    public final String details;

    public AdErrorInfo(AdErrorCode code) {
        this(code, null, null, null);
    }

    public AdErrorInfo(AdErrorCode code, String message) {
        this(code, message, null, null);
    }

    public AdErrorInfo(AdErrorCode code, Throwable cause) {
        this(code, null, cause, null);
    }

    public AdErrorInfo(AdErrorCode code, String message, Throwable cause, String details) {
        this.code = code;
        this.message = message;
        this.cause = cause;
        this.details = details;
    }

    @Override
    public String toString() {
        // Each part is appended only when it is non-null. For example, SLIDESHOW_ERROR with
        // message "bad", no cause and details "d" prints "SLIDESHOW_ERROR: bad d".
        return code + (message != null ? ": " + message : "") + (cause != null ? " (" + cause + ")" : "")
                + (details != null ? " " + details : "");
    }
}
