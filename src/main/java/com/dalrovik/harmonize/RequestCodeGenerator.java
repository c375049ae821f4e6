package com.dalrovik.harmonize;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that are unique while the app runs.
 */
final class RequestCodeGenerator {

    private static final AtomicInteger lastCode = new AtomicInteger(1000);

    private RequestCodeGenerator() {
    }

    static int next() {
        return lastCode.incrementAndGet();
    }
}
