package com.ixdaren.ce.repomanager.api;

public final class SObjectMetadataLight {
    /** API name of the Salesforce type. */
    public String contextName;
}
