/*
 * Stand-in for the com.gluonhq.connect library, which is not fetched: collects the settings of one
 * request for a RestDataSource.
 */
package com.gluonhq.connect.provider;

import com.gluonhq.connect.source.RestDataSource;

public class RestClient {

    private final RestDataSource dataSource = new RestDataSource();

    public static RestClient create() {
        return new RestClient();
    }

    public RestClient method(String method) {
        dataSource.setMethod(method);
        return this;
    }

    public RestClient host(String host) {
        dataSource.setHost(host);
        return this;
    }

    public RestClient path(String path) {
        dataSource.setPath(path);
        return this;
    }

    public RestClient readTimeout(int readTimeout) {
        dataSource.setReadTimeout(readTimeout);
        return this;
    }

    public RestClient connectTimeout(int connectTimeout) {
        dataSource.setConnectTimeout(connectTimeout);
        return this;
    }

    public RestClient formParam(String name, String value) {
        dataSource.addFormParam(name, value);
        return this;
    }

    public RestClient header(String name, String value) {
        dataSource.addHeader(name, value);
        return this;
    }

    public RestClient consumerKey(String consumerKey) {
        dataSource.setConsumerKey(consumerKey);
        return this;
    }

    public RestClient consumerSecret(String consumerSecret) {
        dataSource.setConsumerSecret(consumerSecret);
        return this;
    }

    /**
     * Every call returns the same data source, so later builder calls still change it; the
     * library's RestClient builds a new one each call.
     */
    public RestDataSource createRestDataSource() {
        return dataSource;
    }
}
