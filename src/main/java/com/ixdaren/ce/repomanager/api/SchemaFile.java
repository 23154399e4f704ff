/*
 * One schema file from the schema call, as file name and content.
 */
package com.ixdaren.ce.repomanager.api;

public final class SchemaFile {
    public String fileName;
    public String content;
}
