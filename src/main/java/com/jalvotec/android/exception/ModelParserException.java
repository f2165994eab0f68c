/*
 * A checked exception that carries either a wrapped cause or a plain message.
 */
package com.jalvotec.android.exception;

public class ModelParserException extends Exception {
    public ModelParserException(Throwable throwable) {
        super(throwable);
    }

    public ModelParserException(String s) {
        super(s);
    }
}
