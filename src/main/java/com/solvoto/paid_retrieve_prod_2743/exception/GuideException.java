package com.solvoto.paid_retrieve_prod_2743.exception;

/**
 * A failure while loading or processing guide content.
 */
public class GuideException extends Exception {

    public GuideException(String message, Throwable cause) {
        super(message, cause);
    }

    public GuideException(Throwable cause) {
        super(cause);
    }
}
