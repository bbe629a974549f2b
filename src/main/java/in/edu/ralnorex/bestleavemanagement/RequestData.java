/*
 * Checks for an active network connection and sends form-encoded POST requests, returning the
 * response body as one string. Any status other than 200 yields the error text with the HTTP code
 * appended, and any exception yields it with the exception's message.
 */
package in.edu.ralnorex.bestleavemanagement;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends the form-encoded POST requests to the BEST-LMS server. A failed request returns a text
 * that contains Utility.requestDataError, so callers show it in their alert instead of parsing it.
 */
public class RequestData {

    public boolean chkConnectivity(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network, which counts as not
        // connected.
        return networkInfo != null && networkInfo.isConnected();
    }

    public String sendPostRequest(String requestURL, HashMap<String, String> postDataParams) {
        try {
            StringBuilder form = new StringBuilder();
            // HashMap order is unspecified, so the fields may be sent in any order; a server that
            // reads them by name is unaffected.
            for (Map.Entry<String, String> entry : postDataParams.entrySet()) {
                // An ampersand goes before every pair but the first: {a=1, b="x y"} becomes
                // "a=1&b=x+y", since URLEncoder writes a space as a plus sign.
                if (form.length() > 0)
                    form.append('&');
                // A null value is sent as an empty field
                form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(requestURL).openConnection();
            // 15 seconds to connect and 15 for each read; a timeout is an exception and ends up in
            // the catch below.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setRequestMethod("POST");
            // Needed before getOutputStream, which otherwise refuses to give a request body.
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream os = conn.getOutputStream();
            os.write(form.toString().getBytes("UTF-8"));
            os.close();
            // Reading the code finishes sending the request and waits for the response status.
            int responseCode = conn.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK)
                return Utility.requestDataError + " (HTTP " + responseCode + ")";
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            StringBuilder response = new StringBuilder();
            // readLine strips line breaks, so a body of several lines comes back joined with no
            // separator.
            for (String line; (line = reader.readLine()) != null; )
                response.append(line);
            reader.close();
            return response.toString();
        } catch (Exception e) {
            // getMessage can be null, which gives the text " : null".
            return Utility.requestDataError + " : " + e.getMessage();
        }
    }
}
