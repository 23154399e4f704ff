/*
 * Tables are made through Builder, which collects alignments and rows in call order and hands both
 * lists to the private constructor. toString then renders them as newline-joined lines.
 */
package com.ixdaren.markdowngenerator.table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * A Markdown table: the first row is the header, then the alignment row, then the other rows.
 */
public final class Table {

    private final List<Alignment> alignments;
    private final List<TableRow> rows;

    private Table(final List<Alignment> alignments, final List<TableRow> rows) {
        this.alignments = alignments;
        this.rows = rows;
    }

    @Override
    public String toString() {
        final List<String> lines = new ArrayList<>();
        // rows.get(0) throws IndexOutOfBoundsException when no row was added, so a table needs at
        // least a header row.
        lines.add(rows.get(0).toString());
        // The alignment row has one cell per alignment, independent of how many cells the rows
        // have; for example, LEFT then RIGHT gives "| :-- | --: |".
        lines.add(alignments.stream().map(a -> a == Alignment.RIGHT ? "--:" : ":--").collect(Collectors.joining(" | ", "| ", " |")));
        rows.stream().skip(1).map(TableRow::toString).forEach(lines::add);
        return String.join("\n", lines);
    }

    public static final class Builder {
        private final List<Alignment> alignments = new ArrayList<>();
        private final List<TableRow> rows = new ArrayList<>();

        public Builder withAlignments(final Alignment... alignmentsIn) {
            alignments.addAll(Arrays.asList(alignmentsIn));
            return this;
        }

        public Builder addRow(final Object... cells) {
            return addRow(new TableRow(cells));
        }

        public Builder addRow(final TableRow row) {
            rows.add(row);
            return this;
        }

        public Table build() {
            // The builder's own lists go to the table, not copies, so rows added to the builder
            // after build also appear in the table.
            return new Table(alignments, rows);
        }
    }
}
