/*
 * Stand-in for the sign-in context, which is not part of this library: nobody is signed in
 * unless the calling code sets the details itself.
 */
package com.ro.lib.auth.service;

public final class AuthContext {

    private static final ThreadLocal<AuthenticationDetails> CURRENT = new ThreadLocal<>();

    private AuthContext() {
    }

    /**
     * @return the details of who is signed in on this thread, or null when nobody is
     */
    public static AuthenticationDetails getCurrentAuthenticationDetails() {
        return CURRENT.get();
    }

    public static void setCurrentAuthenticationDetails(AuthenticationDetails details) {
        CURRENT.set(details);
    }

    public static class AuthenticationDetails {

        private final long principalId;

        public AuthenticationDetails(long principalId) {
            this.principalId = principalId;
        }

        public long getPrincipalId() {
            return principalId;
        }
    }
}
