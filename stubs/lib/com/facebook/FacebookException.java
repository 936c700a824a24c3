/*
 * Stand-in for the Facebook SDK 3 class of the same name: an error of a Facebook call.
 */
package com.facebook;

public class FacebookException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public FacebookException(String message) {
        super(message);
    }
}
