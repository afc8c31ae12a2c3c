/*
 * Builds a URL as text by appending URL-encoded query parameters to a base and converting the
 * result to a java.net.URL in build. The base must have no query string of its own, because the
 * first appended parameter always starts with '?'.
 */
package com.mivofen.gce;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

class URLBuilder {
    private final StringBuilder builder;
    /**
     * Counts only parameters actually appended, which decides between '?' and '&'; skipped null
     * values are not counted.
     */
    private int queryParamCount = 0;

    public URLBuilder(String baseURL) {
        this.builder = new StringBuilder(baseURL);
    }

    public URL build() throws MalformedURLException {
        return new URL(builder.toString());
    }

    public void appendQueryParam(String param, long value) throws UnsupportedEncodingException {
        appendQueryParam(param, Long.toString(value), false);
    }

    public void appendQueryParam(String param, String value) throws UnsupportedEncodingException {
        appendQueryParam(param, value, false);
    }

    public void appendQueryParam(String param, String value, boolean required) throws UnsupportedEncodingException {
        // A null value is dropped silently unless required, in which case IllegalArgumentException
        // names the parameter.
        if (value == null) {
            if (required) {
                throw new IllegalArgumentException(param + " cannot be null");
            } else {
                return;
            }
        }
        if (queryParamCount > 0) {
            builder.append("&");
        } else {
            builder.append("?");
        }
        queryParamCount++;
        builder.append(param).append("=").append(URLEncoder.encode(value, StandardCharsets.UTF_8.name()));
    }

    @Override
    public String toString() {
        return builder.toString();
    }
}
