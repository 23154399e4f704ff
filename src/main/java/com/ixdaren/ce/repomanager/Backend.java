package com.ixdaren.ce.repomanager;

/**
 * Where the compliance API is: its base URL.
 */
public final class Backend {

    private final String url;

    public Backend(final String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
