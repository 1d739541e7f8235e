package com.ro.lib.util;

/**
 * Unchecked base exception whose message is a format string filled with the given arguments.
 */
public class ReserveOutException extends RuntimeException {

    private static final long serialVersionUID = -3316826564398817407L;

    public ReserveOutException(String message, Throwable cause, Object... args) {
        // The message is formatted at once, so a literal percent sign in it must be written as %%.
        super(String.format(message, args), cause);
    }
}
