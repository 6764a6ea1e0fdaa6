/*
 * Stand-in for the Facebook Android SDK 3.x Request (Graph API). No network: a request is answered
 * from com.facebook.LocalFacebook when its session carries the local identity's token. GET "me"
 * answers the identity's profile; a POST is recorded as a share there and succeeds. The callback
 * runs on the main thread, as with executeAsync in the SDK.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import java.util.LinkedHashMap;
import java.util.Map;

public class Request {
    private static int postCount;

    private final Session session;
    private final String graphPath;
    private final Bundle parameters;
    private final HttpMethod httpMethod;
    private final Callback callback;

    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.session = session;
        this.graphPath = graphPath;
        this.parameters = parameters == null ? new Bundle() : new Bundle(parameters);
        this.httpMethod = httpMethod == null ? HttpMethod.GET : httpMethod;
        this.callback = callback;
    }

    public static Request newMeRequest(Session session, final GraphUserCallback callback) {
        return new Request(session, "me", null, HttpMethod.GET, new Callback() {
            @Override
            public void onCompleted(Response response) {
                if (callback != null) {
                    callback.onCompleted(response.getError() == null ? new LocalGraphUser(response.graphObject) : null,
                            response);
                }
            }
        });
    }

    /**
     * The request runs at once on the calling thread and nothing is returned, whereas the SDK's
     * executeAsync sends it from a background task and returns a RequestAsyncTask.
     */
    public void executeAsync() {
        final Response response = execute();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onCompleted(response);
                }
            }
        });
    }

    private Response execute() {
        String id;
        String token;
        Map<String, Object> profile;
        synchronized (LocalFacebook.class) {
            id = LocalFacebook.id();
            token = LocalFacebook.token();
            profile = LocalFacebook.profile();
        }
        if (session == null || !session.isOpened() || token == null || !token.equals(session.getAccessToken())) {
            return new Response(null, new FacebookRequestError(190, "Error validating access token."));
        }
        Map<String, Object> graphObject = new LinkedHashMap<String, Object>();
        if (httpMethod == HttpMethod.POST) {
            Map<String, Object> share = new LinkedHashMap<String, Object>();
            share.put("type", "graph");
            share.put("path", graphPath);
            for (String key : parameters.keySet()) {
                share.put(key, parameters.get(key));
            }
            LocalFacebook.recordShare(share);
            synchronized (Request.class) {
                // The post id is made locally, unlike the server-assigned id in the SDK: the
                // identity's id, an underscore and a process-wide count, for example "42_1" for
                // the first post.
                graphObject.put("id", id + "_" + (++postCount));
            }
            return new Response(graphObject, null);
        }
        graphObject.putAll(profile);
        graphObject.put("id", id);
        return new Response(graphObject, null);
    }

    public interface Callback {
        void onCompleted(Response response);
    }

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    private static class LocalGraphUser implements GraphUser {
        private final Map<String, Object> properties;

        LocalGraphUser(Map<String, Object> properties) {
            this.properties = properties;
        }

        @Override
        public String getId() {
            return (String) properties.get("id");
        }

        @Override
        public String getFirstName() {
            return (String) properties.get("first_name");
        }

        @Override
        public String getLastName() {
            return (String) properties.get("last_name");
        }

        @Override
        public String getBirthday() {
            return (String) properties.get("birthday");
        }

        @Override
        public Object getProperty(String propertyName) {
            return properties.get(propertyName);
        }
    }
}
