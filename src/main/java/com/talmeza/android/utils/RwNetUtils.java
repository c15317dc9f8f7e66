/*
 * Builds and drives HttpURLConnection requests for a JSON API. GetConn30/GetConn60 open an
 * instrumented connection with timeouts; the caller then adds headers and a body with
 * setGetHeaders, postJson, putJson or deleteJson, and finally reads the reply with getHttpStatus,
 * getJsonResponse or getByteResponse. Headers must be set before anything that connects
 * (getOutputStream, getResponseCode, getInputStream), because HttpURLConnection rejects
 * request-property changes once connected. Requests carry the app version, a platform name and an
 * optional authToken header, and toCurlRequest renders the pending request as a curl command for
 * debug logs with the token masked.
 */
package com.talmeza.android.utils;

import com.solviren.android.commoncore.log.L;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.URLConnectionInstrumentation;
import com.talmeza.android.data.RwLog;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

@Instrumented
public class RwNetUtils {
    static String TAG = "RwNetUtils";

    /** Http Conn Timeouts **/
    public static HttpURLConnection GetConn30(String url) throws IOException {
        URL u = new URL(url);
        // The URLConnection passes through the instrumentation wrapper before the cast; opening
        // does not connect yet, so headers can still be added. The connect timeout is 15 s and the
        // read timeout 30 s; GetConn60 differs only in allowing 60 s for reads.
        HttpURLConnection conn = (HttpURLConnection) URLConnectionInstrumentation.openConnection(u.openConnection());
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        return conn;
    }

    public static HttpURLConnection GetConn60(String url) throws IOException {
        URL u = new URL(url);
        HttpURLConnection conn = (HttpURLConnection) URLConnectionInstrumentation.openConnection(u.openConnection());
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(60000);
        return conn;
    }



    /** Compression**/
    public static byte[] compress(String string) throws IOException {
        // Gzips the string into memory with the buffer presized to the string length; gos must be
        // closed before toByteArray because GZIPOutputStream writes its trailer on close, and
        // without it the bytes would be incomplete gzip.
        ByteArrayOutputStream os = new ByteArrayOutputStream(string.length());
        GZIPOutputStream gos = new GZIPOutputStream(os);
        gos.write(string.getBytes());
        gos.close();
        byte[] compressed = os.toByteArray();
        os.close();
        return compressed;
    }


    /** delete methods ***/
    public static void deleteJson(HttpURLConnection conn, String jsonRequest, String authToken) throws IOException {
        // Sends the JSON body with DELETE; it sets no Accept-Encoding, and getOutputStream below
        // connects, so every header has to be set before it.
        String method = "DELETE";
        conn.setRequestMethod(method);
        conn.setRequestProperty("Accept", "application/json");
        conn.setRequestProperty("Content-sourceType", "application/json");
        conn.setRequestProperty("Content-Type", "application/json");
        if (authToken != null) {
            conn.setRequestProperty("authToken", authToken);
        }

        // set the device setting params
        conn.setRequestProperty("version", RwSysUtils.getVersionName());
        conn.setRequestProperty("platform", RwSysUtils.getPlatform());
        conn.setRequestProperty("charset", "utf-8");

        // Send data
        conn.setUseCaches(false);
        conn.setDoOutput(true);
        OutputStream outputstream = conn.getOutputStream();
        OutputStreamWriter out = new OutputStreamWriter(outputstream, "UTF-8");
        out.write(jsonRequest);
        out.close();

    }


    /** get methods ***/
    public static byte[] getByteResponse(HttpURLConnection urlConnection) {
        // Reads the whole body into memory in 4 KB chunks; any IOException, including the one
        // getInputStream throws for 4xx/5xx statuses, is logged and yields null.
        try {
            InputStream in = urlConnection.getInputStream();
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int read; (read = in.read(buffer)) != -1; ) {
                bo.write(buffer, 0, read);
            }

            return bo.toByteArray();
        } catch (MalformedURLException e) {
            L.e("DEBUG: ", e.toString());
            return null;
        } catch (IOException e) {
            L.e("DEBUG: ", e.toString());
            return null;
        }
    }

    public static int getHttpStatus(HttpURLConnection urlConnection) {
        // Returns 400 if reading the status fails on both attempts; the nested call is one more
        // attempt after the first IOException.
        int responseCode = 400;

        try {
            responseCode = urlConnection.getResponseCode();
        } catch (IOException e) {
            try {
                responseCode = urlConnection.getResponseCode();
            } catch (IOException e1) {

            }
        }
        return responseCode;
    }

    public static String getJsonResponse(HttpURLConnection urlConnection) throws IOException {
        String line;
        String newLine = System.getProperty("line.separator");

        boolean flag = false;
        StringBuilder builder = new StringBuilder();

        // Reading the status connects and sends the request if that has not happened yet.
        int api_status = urlConnection.getResponseCode();


        String api_content_type = urlConnection.getContentType();
        // Only JSON bodies are read; any other or missing Content-Type is logged and returns null
        // without touching the stream.
        if ((api_content_type != null) && (api_content_type.contains("application/json"))) {
            String api_encoding = urlConnection.getContentEncoding();

            InputStream inputstream;

            // not quite sure how to handle 200 but json body with auth errors...
            if (api_status >= 400) {
                inputstream = urlConnection.getErrorStream();
            } else {
                inputstream = urlConnection.getInputStream();
            }
            InputStream content;

            // gzip is decoded here because sendJson and setGetHeaders ask for it with
            // Accept-Encoding; any other encoding is read as-is.
            if (api_encoding != null && api_encoding.equalsIgnoreCase("gzip")) {
                content = new GZIPInputStream(inputstream);
            } else {
                content = new BufferedInputStream(inputstream);
            }

            final BufferedReader reader = new BufferedReader(new InputStreamReader(content));
            while ((line = reader.readLine()) != null) {
                builder.append(line);
                if (flag){
                    builder.append(newLine);
                }
                flag = true;
            }
            reader.close();
            return builder.toString();
        } else {
            RwLog.log(TAG, "contentType != JSON: " + api_content_type, null, 1);
            return null;
        }
    }


    /** Post methods ***/
    public static void postJson(HttpURLConnection urlConnection, String jsonRequest, String authToken) throws IOException {
        // POST and PUT both go through sendJson with the body uncompressed.
        sendJson(urlConnection, "POST", jsonRequest, authToken, false, false);
    }

    public static void putJson(HttpURLConnection urlConnection, String jsonRequest, String authToken) throws IOException {
        sendJson(urlConnection, "PUT", jsonRequest, authToken, false, false);
    }

    /**
     * Sets every header, logs the curl form, then writes the body; the logging must stay before
     * getOutputStream because getRequestProperties throws once the connection is established.
     */
    private static void sendJson(HttpURLConnection urlConnection, String method, String jsonRequest, String authToken, Boolean compress, Boolean isNoEncode) throws IOException {
        // set the config params
        urlConnection.setRequestMethod(method);
        urlConnection.setRequestProperty("Accept", "application/json");
        urlConnection.setRequestProperty("Accept-Encoding", "gzip");

        // set the device setting params
        urlConnection.setRequestProperty("version", RwSysUtils.getVersionName());
        urlConnection.setRequestProperty("platform", RwSysUtils.getPlatform());
        urlConnection.setRequestProperty("charset", "utf-8");
        // An empty token is left out here, while deleteJson and setGetHeaders send any non-null
        // token as-is.
        if ((authToken != null) && (!authToken.isEmpty())) {
            urlConnection.setRequestProperty("authToken", authToken);
        }

        // When compress is true the body is gzipped, and Content-Encoding tells the server to
        // decode it.
        if (compress) {
            urlConnection.setRequestProperty("Content-Encoding", "gzip");
            urlConnection.setRequestProperty("Content-sourceType", "application/json");
            urlConnection.setRequestProperty("Content-Type", "application/json");
        } else {
            urlConnection.setRequestProperty("Content-Type", "application/json");
        }


        // Send data
        // create curl
        L.d("API call: " + toCurlRequest(urlConnection, jsonRequest.getBytes()));

        urlConnection.setUseCaches(false);
        urlConnection.setDoOutput(true);
        OutputStream outputstream = urlConnection.getOutputStream();

        // The compressed path writes raw gzip bytes, while the plain path encodes the string as
        // UTF-8.
        if (compress) {
            outputstream.write(compress(jsonRequest));
            outputstream.close();
        } else {
            OutputStreamWriter out = new OutputStreamWriter(outputstream, "UTF-8");
            out.write(jsonRequest);
            out.flush();
            out.close();
        }
    }


    /** comm profile **/
    public static void setGetHeaders(HttpURLConnection conn, String authToken) {
        // Prepares a GET: no method is set, so the connection keeps its default GET, and nothing
        // here connects.
        if (authToken != null) {
            conn.setRequestProperty("authToken", authToken);
        }

        // set the config params
        conn.setRequestProperty("Accept", "application/json");
        conn.setRequestProperty("Accept-Encoding", "gzip");

        // set the device setting params
        conn.setRequestProperty("version", RwSysUtils.getVersionName());
        conn.setRequestProperty("platform", RwSysUtils.getPlatform());
        conn.setRequestProperty("charset", "utf-8");
        // max-stale=604800 accepts a cached response up to 7 days (604800 s) past its expiry.
        conn.addRequestProperty("Cache-Control", "max-stale=" + 604800);
        conn.setUseCaches(true);
    }


    /** debug curl **/
    public static String toCurlRequest(HttpURLConnection conn, byte[] data) {
        // Produces e.g. curl -v -X POST, one -H line per header with its values separated by
        // spaces, an optional -d body and the quoted URL, joined with backslash-newline
        // continuations. It must run before connecting because getRequestProperties throws
        // afterwards.
        StringBuilder ret = new StringBuilder("curl -v ");
        ret.append("-X ");
        ret.append(conn.getRequestMethod());
        ret.append(" \\\n  ");
        for (Map.Entry<String, List<String>> entry : conn.getRequestProperties().entrySet()) {
            ret.append("-H \"");
            ret.append(entry.getKey());
            ret.append(":");
            // the auth token is masked so it does not end up in the logs
            boolean isAuthHeader = "authToken".equalsIgnoreCase(entry.getKey());
            for (String value : entry.getValue()) {
                ret.append(" ");
                ret.append(isAuthHeader ? "***" : value);
            }
            ret.append("\" \\\n  ");
        }
        if (data != null) {
            ret.append("-d '");
            // The body bytes are decoded with the platform default charset, the same one the
            // getBytes call in sendJson used.
            ret.append(new String(data));
            ret.append("' \\\n  ");
        }

        ret.append("\"");
        ret.append(conn.getURL());
        ret.append("\"");

        L.d("CURL : " + ret.toString());
        return ret.toString();
    }


    /**
     * Lets the caller choose gzip for the body; compress must be non-null because sendJson unboxes
     * it.
     */
    public static void postJson(HttpURLConnection urlConnection, String jsonRequest, String authToken, Boolean compress) throws IOException {
        sendJson(urlConnection, "POST", jsonRequest, authToken, compress, false);
    }

}
