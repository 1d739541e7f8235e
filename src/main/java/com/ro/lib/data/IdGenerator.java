package com.ro.lib.data;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicLong;

import org.hibernate.engine.spi.SharedSessionContractImplementor;
import org.hibernate.id.IdentifierGenerator;

/**
 * Gives 19-digit ids: the current time in milliseconds followed by six more digits, always
 * greater than the last id given in this JVM.
 */
public class IdGenerator implements IdentifierGenerator {

    private static final AtomicLong LAST = new AtomicLong();

    @Override
    public Serializable generate(SharedSessionContractImplementor session, Object object) {
        // For example, 1,700,000,000,000 ms times 1,000,000 gives 1.7e18, which stays below the
        // long maximum of about 9.22e18.
        long now = System.currentTimeMillis() * 1000000L;
        // Ids rise by at least one even within one millisecond or when the clock goes back. The
        // counter is per JVM only.
        return LAST.updateAndGet(last -> Math.max(last + 1, now));
    }
}
