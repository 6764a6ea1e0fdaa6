/* Stand-in for the Facebook Android SDK 3.x HttpMethod of Graph requests. */
package com.facebook;

public enum HttpMethod {
    GET, POST
}
