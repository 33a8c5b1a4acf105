/*
 * Holds either a value or an AdErrorInfo. It can be built only through success or failure, so a
 * success always has a null error and a failure a null value. The value is untyped, so readers
 * cast it.
 */
package com.elvovia.ad.internal.util;

import com.elvovia.ad.internal.AdErrorInfo;

/** A value, or the error that stood in its way. */
public final class Result {
    public final boolean isSuccess;
    public final Object value;
    public final AdErrorInfo error;

    private Result(boolean isSuccess, Object value, AdErrorInfo error) {
        this.isSuccess = isSuccess;
        this.value = value;
        this.error = error;
    }

    public static Result success(Object value) {
        return new Result(true, value, null);
    }

    public static Result failure(AdErrorInfo error) {
        return new Result(false, null, error);
    }
}
