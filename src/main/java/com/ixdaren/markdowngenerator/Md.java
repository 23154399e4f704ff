/*
 * Static helpers that return Markdown fragments. Text is inserted as is, with no escaping; for
 * example, heading("Intro", 2) gives "## Intro".
 */
package com.ixdaren.markdowngenerator;

/**
 * Markdown snippets.
 */
public final class Md {

    private Md() {
    }

    public static String heading(final String text, final int level) {
        return "#".repeat(level) + " " + text;
    }

    public static String code(final String text) {
        return "`" + text + "`";
    }

    public static String link(final String text, final String url) {
        return "[" + text + "](" + url + ")";
    }
}
