/*
 * An unchecked exception offering the four standard message and cause constructors, so code that
 * throws it need not declare it.
 */
package com.jalvotec.android.scioconnection.protocol;

public class ParseResponseCommandException extends RuntimeException {
    public ParseResponseCommandException() {
    }

    public ParseResponseCommandException(String message) {
        super(message);
    }

    public ParseResponseCommandException(Throwable cause) {
        super(cause);
    }

    public ParseResponseCommandException(String message, Throwable cause) {
        super(message, cause);
    }
}
