/*
 * Splits both strings into alternating runs of digits and non-digits and compares them run by run.
 * Two digit runs are compared by numeric value; any other pair is compared as plain text.
 */
package com.ixdaren.ce.repomanager.util;

import java.util.Comparator;

/**
 * Orders names so that runs of digits compare as numbers: "Section 2" comes before "Section 10".
 */
public final class AlphaNumericComparator implements Comparator<String> {

    /**
     * Returns the longest run from start that is all digits or all non-digits; for example,
     * "ab12c" gives "ab" from 0 and "12" from 2. start must be below the length.
     */
    private static String chunk(final String s, final int start) {
        final boolean digits = Character.isDigit(s.charAt(start));
        int end = start + 1;
        while (end < s.length() && Character.isDigit(s.charAt(end)) == digits) {
            end++;
        }
        return s.substring(start, end);
    }

    private static int compareNumbers(final String a, final String b) {
        // Leading zeros are dropped but one digit is kept, so "000" becomes "0". A longer number
        // is then larger, and equal lengths compare digit by digit, so no overflow can occur. For
        // example, "007" against "10" becomes "7" against "10", which is shorter and so smaller.
        final String x = a.replaceFirst("^0+(?=.)", "");
        final String y = b.replaceFirst("^0+(?=.)", "");
        if (x.length() != y.length()) {
            return Integer.compare(x.length(), y.length());
        }
        return x.compareTo(y);
    }

    @Override
    public int compare(final String a, final String b) {
        int i = 0;
        int j = 0;
        while (i < a.length() && j < b.length()) {
            final String x = chunk(a, i);
            final String y = chunk(b, j);
            // A digit run against a letter run falls back to text order, where digits sort before
            // letters.
            final int result = Character.isDigit(x.charAt(0)) && Character.isDigit(y.charAt(0))
                    ? compareNumbers(x, y)
                    : x.compareTo(y);
            if (result != 0) {
                return result;
            }
            i += x.length();
            j += y.length();
        }
        // When one string runs out, the one with characters left sorts later, so "Section" comes
        // before "Section 2". Numbers differing only in leading zeros, such as "07" and "7",
        // compare equal.
        return Integer.compare(a.length() - i, b.length() - j);
    }
}
