/* Stand-in for the Facebook Android SDK 3.x Response: the answer of a Graph request. */
package com.facebook;

import java.util.Map;

public class Response {
    final Map<String, Object> graphObject;
    private final FacebookRequestError error;

    Response(Map<String, Object> graphObject, FacebookRequestError error) {
        this.graphObject = graphObject;
        this.error = error;
    }

    public FacebookRequestError getError() {
        return error;
    }

    @Override
    public String toString() {
        return "{Response:  responseCode: " + (error == null ? 200 : 400) + ", graphObject: " + graphObject
                + ", error: " + error + "}";
    }
}
