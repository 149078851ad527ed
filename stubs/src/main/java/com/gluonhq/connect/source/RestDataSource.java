/*
 * Stand-in for the com.gluonhq.connect library, which is not fetched: sends one HTTP request with
 * java.net.HttpURLConnection and gives its response body.
 */
package com.gluonhq.connect.source;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;

public class RestDataSource implements IODataSource {

    private String host;
    private String path = "";
    private String method = "GET";
    private String consumerKey;
    private String consumerSecret;
    private int readTimeout;
    private int connectTimeout;
    private final StringJoiner formParams = new StringJoiner("&");
    private final Map<String, String> headers = new LinkedHashMap<>();
    private int responseCode;

    public void setHost(String host) {
        this.host = host;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void setConsumerKey(String consumerKey) {
        this.consumerKey = consumerKey;
    }

    public void setConsumerSecret(String consumerSecret) {
        this.consumerSecret = consumerSecret;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public void addFormParam(String name, String value) {
        formParams.add(URLEncoder.encode(name, StandardCharsets.UTF_8) + "="
                + URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8));
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    public int getResponseCode() {
        return responseCode;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        boolean post = "POST".equals(method);
        String query = post || formParams.length() == 0 ? "" : "?" + formParams;
        HttpURLConnection connection = (HttpURLConnection) new URL(host + path + query).openConnection();
        connection.setRequestMethod(method);
        connection.setReadTimeout(readTimeout);
        connection.setConnectTimeout(connectTimeout);
        headers.forEach(connection::setRequestProperty);
        // This stub sends the consumer key and secret as HTTP Basic credentials, unlike Gluon
        // Connect, which uses them to sign the request with OAuth 1.0a.
        if (consumerKey != null) {
            String credentials = consumerKey + ":" + consumerSecret;
            connection.setRequestProperty("Authorization",
                    "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        }
        if (post) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(formParams.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        responseCode = connection.getResponseCode();
        if (responseCode >= 400) {
            throw new IOException("HTTP " + responseCode + " from " + host + path);
        }
        return connection.getInputStream();
    }

    @Override
    public OutputStream getOutputStream() {
        // This stub always throws, so nothing can be written through this source, unlike Gluon
        // Connect, whose REST source gives a stream for writing the request body.
        throw new UnsupportedOperationException("A REST data source is only read.");
    }
}
