/*
 * Unchecked error whose message names the missing item and its requester.
 */
package com.ixdaren.ce.repomanager.info;

public class NotFoundException extends RuntimeException {
    public NotFoundException(final String what, final String byWhom) {
        super("Not found '" + what + "' that was requested by '" + byWhom + "'");
    }
}
