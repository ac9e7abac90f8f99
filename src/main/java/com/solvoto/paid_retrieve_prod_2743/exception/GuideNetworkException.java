package com.solvoto.paid_retrieve_prod_2743.exception;

/**
 * A failure to reach the content server or to read its answer.
 */
public class GuideNetworkException extends GuideException {

    public GuideNetworkException(String message, Throwable cause) {
        super(message, cause);
    }
}
