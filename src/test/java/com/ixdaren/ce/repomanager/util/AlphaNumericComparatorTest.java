/*
 * Sorts mixed names with AlphaNumericComparator and expects numbers ordered by value, so "Section
 * 2" and "Section 2.1" come before "Section 10", and "Section" before all three.
 */
package com.ixdaren.ce.repomanager.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class AlphaNumericComparatorTest {

    @Test
    void digitRunsCompareAsNumbers() {
        final List<String> names = new ArrayList<>(List.of("Section 10", "Section 2", "B", "Section 2.1", "A 1", "Section"));
        names.sort(new AlphaNumericComparator());

        assertEquals(List.of("A 1", "B", "Section", "Section 2", "Section 2.1", "Section 10"), names);
    }
}
