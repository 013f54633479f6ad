/*
 * Answers connectivity questions and turns an input stream into text. hasConnection only asks the
 * system whether the active network reports itself connected, while noConnection also sends a HEAD
 * request to a caller-given URL, so it reports no connection when there is no connected network or
 * the request throws. Any exception during these checks is logged and read as no connection.
 */
package net.lanlemex.viewer.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import net.lanlemex.viewer.MagazineApplication;

public class NetworkUtils {
	/**
	 * Uses the application instance as the context.
	 */
	public static boolean hasConnection() {
        return hasConnection(MagazineApplication.getInstance());
	}

    public static boolean hasConnection(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(
                    Context.CONNECTIVITY_SERVICE);
            NetworkInfo nInfo = cm.getActiveNetworkInfo();
            return nInfo != null && nInfo.isConnected();
        } catch (Exception e) {
            Log.w(e);
        }
        return false;
    }

    public static boolean noConnection(Context context, String pingUrl) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(
                    Context.CONNECTIVITY_SERVICE);
            NetworkInfo nInfo = cm.getActiveNetworkInfo();
            // Because of short-circuiting, the HEAD request runs only once a connected network has
            // been found.
            return nInfo == null || !nInfo.isConnected() || !ping(pingUrl);
        } catch (Exception e) {
            Log.w(e);
        }
        return true;
    }

    private static boolean ping(String pingUrl) {
        boolean ret = false;
        HttpURLConnection connection = null;
        try {
            URL u = new URL(pingUrl);
            connection = (HttpURLConnection) u.openConnection();
            connection.setRequestMethod("HEAD");
            connection.setRequestProperty("Accept-Encoding", "");
            // Any status code, including an error status, counts as reachable; only an exception
            // makes the result false.
            connection.getResponseCode();
            ret = true;
        } catch (Exception e) {
            Log.i(e);
            ret = false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return ret;
    }

    public static String streamToString(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                // Every line, including the last, gets a trailing "\n", so original line
                // terminators become "\n".
                sb.append(line).append("\n");
            }
        } catch (IOException e) {
            Log.w(e);
        } finally {
            try {
                // The stream is closed even after a read failure; the text read up to that point
                // is still returned.
                is.close();
            } catch (IOException e) {
                Log.w(e);
            }
        }
        return sb.toString();
    }
}
