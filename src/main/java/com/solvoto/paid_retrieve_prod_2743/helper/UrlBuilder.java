/*
 * Assembles a URL string from a base, an ordered parameter map, a raw custom query tail and a
 * fragment. Setters change this shared state and return this for chaining. getUrl, toString, toUrl
 * and toUri each render the current state anew on every call.
 */
package com.solvoto.paid_retrieve_prod_2743.helper;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;

public class UrlBuilder {

    /**
     * Keeps insertion order, so parameters print in the order first added; re-adding a key
     * replaces its value but keeps its place. Keys compare by equals, so Integer 1 and "1" are
     * separate entries that both print as 1.
     */
    private final Map<Object, Object> parameters = new LinkedHashMap<Object, Object>();

    private String baseUrl = "";
    private String bookmark = "";
    private String customParameters = "";

    public UrlBuilder() {
	}

    public UrlBuilder(String baseUrl) {
        this.setBaseUrl(baseUrl);
    }

    /**
     * getUrl here yields Logout.spr?integer=9&String=10&integerAsString=4&booleanValue=true&, then
     * the custom pairs and #footer; the result is discarded.
     */
    public static void main(String[] args) {
        UrlBuilder urlBuilder = new UrlBuilder("Logout.spr");
        urlBuilder.addParameter("integer", 9);
        urlBuilder.addParameter("String", "10");
        urlBuilder.addParameter("integerAsString", "4");
        urlBuilder.addParameter("booleanValue", true);
        urlBuilder.setCustomParameters("myname=Alice&yourname=Bob");
        urlBuilder.setBookmark("footer");
        urlBuilder.getUrl();
    }

    public UrlBuilder addParameters(Map parameters) {
        Iterator<Object> iterator = parameters.keySet().iterator();
        while (iterator.hasNext()) {
            Object key = iterator.next();
            // Keys become strings here, unlike keys passed straight to addParameter.
            addParameter(key.toString(), parameters.get(key));
        }

        return this;
    }

    public UrlBuilder addParameter(Object key, Object value) {
        // The value is stored as its toString, so a null value throws NullPointerException;
        // neither key nor value is encoded.
        parameters.put(key, value.toString());
        return this;
    }

    public UrlBuilder addParameterEncoded(Object key, Object value) {
        try {
            // URLEncoder turns spaces into '+' and reserved characters into %XX; if UTF-8 were
            // unsupported, the raw value is stored.
            this.addParameter(key, URLEncoder.encode(value.toString(), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            this.addParameter(key, value.toString());
        }
        return this;
    }

    public UrlBuilder setBaseUrl(String url) {
        this.baseUrl = url;

        //copy any parameters found after the first '?'
        if (url.contains("?")) {
            // For example, "a/b?x=1&y" gives base "a/b", x=1 and y with an empty value, while
            // "k=v=w" keeps only "v". Parsed pairs join the map, so a second setBaseUrl adds to
            // earlier parameters instead of replacing them.
            int parameterIndex = url.indexOf("?");
            this.baseUrl = url.substring(0, parameterIndex);

            String[] parameters = url.substring(parameterIndex + 1).split("&");
            for (String parameter : parameters) {
                String[] keyAndValue = parameter.split("=");
                String key = keyAndValue[0];
                String value = keyAndValue.length > 1 ? keyAndValue[1] : "";
                this.addParameter(key, value);
            }
        }

        return this;
    }

    public UrlBuilder setCustomParameters(String parameters) {
        // A null or empty argument leaves earlier custom parameters in place. One leading '?' or
        // '&' is dropped because getUrl appends this text right after a '?' or '&'.
        if (parameters != null && parameters.length() != 0) {
            String fistChar = parameters.substring(0, 1);
            if (fistChar.equals("?") || fistChar.equals("&")) {
                customParameters = parameters.substring(1);
            } else {
                customParameters = parameters;
            }
        }

        return this;
    }

    public UrlBuilder setBookmark(String bookmark) {
        this.bookmark = bookmark;

        return this;
    }

    public String getUrl() {
        assertNotEmpty("baseUrl", baseUrl);

        StringBuffer url = new StringBuffer(baseUrl);
        url.append("?");

        Iterator<Entry<Object, Object>> iterator = parameters.entrySet().iterator();
        while (iterator.hasNext()) {
            Entry<Object, Object> entry = iterator.next();
            String key = entry.getKey().toString();
            String value = entry.getValue().toString();
            url.append(key).append("=").append(value).append("&");
        }

        if (customParameters.length() != 0) {
            url.append(customParameters);
        }

        // Only one trailing character is trimmed: with no parameters or custom text, "base?"
        // becomes "base"; otherwise the final '&' goes.
        int charPosAt = url.length() - 1;
        String lastCharacter = url.substring(charPosAt);
        if (lastCharacter.equals("&") || lastCharacter.equals("?")) {
            url = new StringBuffer(url.substring(0, charPosAt));
        }

        // The fragment is added after trimming, so "#..." never follows a bare '?' or '&'.
        if (bookmark.length() != 0) {
            url.append("#").append(bookmark);
        }

        return url.toString();
    }

    public URL toUrl()
            throws MalformedURLException {
        return new URL(getUrl());
    }

    public URI toUri()
            throws MalformedURLException {
        // Goes through toString and so parses the same string getUrl returns.
        return URI.create(this.toString());
    }

    private void assertNotEmpty(String name, String value) {
        if (value == null || value.length() == 0) {
            throw new IllegalStateException(String.format("%s attribute must be set for each usage of the UrlBuilder", name));
        }
    }

    @Override
    public String toString() {
        return this.getUrl();
    }
}
