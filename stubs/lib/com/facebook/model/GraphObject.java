/*
 * Stand-in for the Facebook SDK 3 interface of the same name: a Graph answer, read by property.
 */
package com.facebook.model;

public interface GraphObject {
    Object getProperty(String propertyName);
}
