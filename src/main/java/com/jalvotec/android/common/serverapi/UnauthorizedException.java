/*
 * Unchecked exception carrying only a message, so callers need not declare it.
 */
package com.jalvotec.android.common.serverapi;

public class UnauthorizedException extends RuntimeException {
    public UnauthorizedException(String message) {
        super(message);
    }
}
