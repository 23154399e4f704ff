package com.ixdaren.ce.repomanager.model;

/**
 * Status that a logic condition or its otherwise gives to a record.
 */
public enum Status {
    COMPLIANT,
    INCOMPLIANT,
    INAPPLICABLE,
    UNDETERMINED
}
