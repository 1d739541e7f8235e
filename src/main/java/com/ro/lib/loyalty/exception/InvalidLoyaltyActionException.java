/*
 * Separate ReserveOutException subtype so callers can catch this case alone. Both constructors
 * forward message, optional cause and format arguments to the base.
 */
package com.ro.lib.loyalty.exception;

import com.ro.lib.util.ReserveOutException;

public class InvalidLoyaltyActionException extends ReserveOutException {

    private static final long serialVersionUID = 1739856407359626853L;

    public InvalidLoyaltyActionException(String message, Object... args) {
        // The null binds to the cause parameter and args passes as the existing array, not wrapped
        // in a new one.
        this(message, null, args);
    }

    public InvalidLoyaltyActionException(String message, Throwable cause, Object... args) {
        super(message, cause, args);
    }
}
