/* Stand-in for the Facebook Android SDK 3.x GraphUser: the Graph "me" user, by its Graph field names. */
package com.facebook.model;

public interface GraphUser {
    String getId();

    String getFirstName();

    String getLastName();

    String getBirthday();

    Object getProperty(String propertyName);
}
