/*
 * Checked exception carrying only a message about a profile problem.
 */
package com.ixdaren.ce.repomanager.auth;

public class ProfileException extends Exception {
    public ProfileException(final String message) {
        super(message);
    }
}
