/*
 * Column alignments a Table writes: RIGHT as "--:" and LEFT as ":--".
 */
package com.ixdaren.markdowngenerator.table;

public enum Alignment {
    LEFT,
    RIGHT
}
