package com.ixdaren.ce.repomanager.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public final class ExtractsFileImport {

    /** Path relative to the policy directory, or absolute from the repository root. */
    @JsonProperty(value = "file", required = true)
    private String file;

    public String getFile() {
        return this.file;
    }
}
