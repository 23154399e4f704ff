package com.ixdaren.markdowngenerator.table;

public enum Alignment {
    LEFT(":--"),
    RIGHT("--:");

    private final String marker;

    Alignment(final String marker) {
        this.marker = marker;
    }

    public String getMarker() {
        return marker;
    }
}
