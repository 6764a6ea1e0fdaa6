package com.elbevo.android.app.home;

import android.content.Context;
import android.os.AsyncTask;

import com.elbevo.android.R;
import com.elbevo.android.common.eventbus.Notify;
import com.elbevo.android.util.JSONParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Looks up the geolocation of the device's IP address at the ip_geo_url setting and posts it on
 * Notify.Data. Nothing is posted when the lookup fails.
 */
public class AsyncIpGeoDecodeTask extends AsyncTask<Void, Void, AsyncIpGeoDecodeTask.IPGeoLocation> {

    private final String mUrl;

    public AsyncIpGeoDecodeTask(Context context) {
        mUrl = context.getString(R.string.ip_geo_url);
    }

    @Override
    protected IPGeoLocation doInBackground(Void... params) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(mUrl).openConnection();
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(
                        connection.getInputStream(), "UTF-8"));
                StringBuilder body = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    body.append(line);
                }
                IPGeoLocation ipGeoLocation = JSONParser.parse(body.toString(), IPGeoLocation.class);
                // The service answers {"status":"fail"} for an address it cannot place.
                if (ipGeoLocation != null && "success".equals(ipGeoLocation.status)) {
                    return ipGeoLocation;
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(IPGeoLocation ipGeoLocation) {
        if (ipGeoLocation != null) {
            Notify.Data.post(ipGeoLocation);
        }
    }

    /**
     * Filled from the service's JSON by JSONParser.
     */
    public static class IPGeoLocation {
        String status;
        String countryCode;
        double lat;
        double lon;

        public String getCountryCode() {
            return countryCode;
        }

        public double getLat() {
            return lat;
        }

        public double getLon() {
            return lon;
        }
    }
}
