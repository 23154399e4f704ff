package com.ixdaren.ce.repomanager.model;

/**
 * Kinds of BigQuery script that `policies generate` makes from a logic.
 */
public enum GenerateCommand {
    DEBUG,
    TEST,
    CAPTURE_TEST_DATA
}
