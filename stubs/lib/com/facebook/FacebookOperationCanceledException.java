/*
 * Stand-in for the Facebook SDK 3 class of the same name: the user cancelled a Facebook dialog.
 */
package com.facebook;

public class FacebookOperationCanceledException extends FacebookException {
    private static final long serialVersionUID = 1L;

    public FacebookOperationCanceledException(String message) {
        super(message);
    }
}
