/*
 * Stand-in for the Facebook SDK 3 enum of the same name: the HTTP method of a Graph request. The
 * code passes none (null), so the stand-in names no method.
 */
package com.facebook;

public enum HttpMethod {
}
