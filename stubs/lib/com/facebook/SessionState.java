/*
 * Stand-in for the Facebook SDK 3 enum of the same name: the states of a Session.
 */
package com.facebook;

public enum SessionState {
    CREATED, OPENED, CLOSED_LOGIN_FAILED, CLOSED
}
