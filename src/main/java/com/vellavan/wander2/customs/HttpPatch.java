/*
 * Gives Apache HttpClient a PATCH request that can carry a body; the constructor parses the url
 * string with URI.create.
 */
package com.vellavan.wander2.customs;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

import java.net.URI;

/**
 * A PATCH request for Apache HttpClient.
 */
public class HttpPatch extends HttpEntityEnclosingRequestBase {

    public HttpPatch(String url) {
        setURI(URI.create(url));
    }

    @Override
    public String getMethod() {
        return "PATCH";
    }
}
