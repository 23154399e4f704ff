/*
 * Root of an extracts file: the list of extracts under the required "extracts" key.
 */
package com.ixdaren.ce.repomanager.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public final class ExtractsFile {

    @JsonProperty(value = "extracts", required = true)
    private List<Extract> extracts;

    public List<Extract> getExtracts() {
        return this.extracts;
    }
}
