/*
 * One row of cells, each rendered by toString with null as empty, and joined with pipes. For
 * example, new TableRow("x", null, 3) gives "| x |  | 3 |".
 */
package com.ixdaren.markdowngenerator.table;

import java.util.Arrays;
import java.util.stream.Collectors;

public final class TableRow {

    private final Object[] cells;

    public TableRow(final Object... cells) {
        // The varargs array is kept without copying, so an array passed explicitly stays shared
        // with the caller.
        this.cells = cells;
    }

    /**
     * The text of a cell; a null cell is empty.
     */
    public String getCellValue(final int index) {
        // An index outside the cells throws ArrayIndexOutOfBoundsException.
        return cells[index] == null ? "" : cells[index].toString();
    }

    @Override
    public String toString() {
        return Arrays.stream(cells)
                .map(cell -> cell == null ? "" : cell.toString())
                .collect(Collectors.joining(" | ", "| ", " |"));
    }
}
