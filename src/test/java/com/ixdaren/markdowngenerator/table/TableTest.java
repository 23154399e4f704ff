/*
 * Builds a two-column table and checks its Markdown: the first row is the header, alignments give
 * ":--" and "--:", null cells render empty, and there is no trailing newline.
 */
package com.ixdaren.markdowngenerator.table;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class TableTest {

    @Test
    void rendersHeaderAlignmentsAndRowsWithEmptyNullCells() {
        final Table table = new Table.Builder()
                .withAlignments(Alignment.LEFT, Alignment.RIGHT)
                .addRow(null, "Count")
                .addRow(new TableRow("a", 3))
                .addRow("b", null)
                .build();

        assertEquals("|  | Count |\n| :-- | --: |\n| a | 3 |\n| b |  |", table.toString());
    }
}
