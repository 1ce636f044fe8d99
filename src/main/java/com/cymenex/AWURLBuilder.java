package com.cymenex;

/**
 * The base always ends in "/". The result contains exactly one slash at each join unless a
 * component starts with "//", since only one leading slash is stripped.
 */
public class AWURLBuilder {

    private String baseURL;
    private String fullURL;

    public AWURLBuilder(String aBaseURL) {
        if(aBaseURL.endsWith("/")) {
            baseURL = aBaseURL;
        } else {
            baseURL = aBaseURL + "/";
        }
        fullURL = baseURL;
    }


    public AWURLBuilder appendPathComponent(String pathComponent) {
        if (pathComponent.startsWith("/")) {
            pathComponent = pathComponent.substring(1);
        }
        if (fullURL.endsWith("/")) {
            fullURL = fullURL+pathComponent;
        } else {
            fullURL = fullURL + "/" + pathComponent;
        }
        return this;
    }

    public String build() {
        return fullURL;
    }
}
