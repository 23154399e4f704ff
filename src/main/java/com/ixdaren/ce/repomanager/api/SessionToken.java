package com.ixdaren.ce.repomanager.api;

public final class SessionToken {
    public String sessionToken;
    /** ISO offset date-time when the session token expires. */
    public String expiresAt;
}
