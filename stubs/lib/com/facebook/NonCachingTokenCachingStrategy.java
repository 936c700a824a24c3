/*
 * Stand-in for the Facebook SDK 3 class of the same name: the session's token is kept nowhere, so
 * every session signs in anew. The stand-in keeps no token anyway, so there is nothing to do.
 */
package com.facebook;

public class NonCachingTokenCachingStrategy {
}
